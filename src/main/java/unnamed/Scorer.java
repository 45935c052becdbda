package unnamed;

public interface Scorer {
    float score(int field, int freq);
}
