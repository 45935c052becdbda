/*
 * Maps a doc id and a frequency to a float score.
 */
package unnamed;

public interface Scorer {
    float score(int doc, int freq);
}
