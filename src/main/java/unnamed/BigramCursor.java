package unnamed;

public class BigramCursor extends BigramEntry implements Comparable {
    public BigramCursor(BigramTable table, BigramEntry entry) {
        super(entry.first, entry.second, entry.count, entry.postings);
        throw new UnsupportedOperationException("open: Saved fields: string and float values, bigram matching");
    }
    public int compareTo(Object o) {
        throw new UnsupportedOperationException("open: Saved fields: string and float values, bigram matching");
    }
}
