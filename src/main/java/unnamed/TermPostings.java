package unnamed;

/**
 * A cursor over the documents of one term (or one saved-field match) in a partition.
 */
public interface TermPostings {
    /**
     * True when the cursor holds doc, as TermAccumulator.matches reads it.
     */
    boolean advanceTo(int doc);
    boolean nextDoc();
    int getDocId();
    int[] getPositions();
    int[][] getFieldOffsets();
    void reset();
}
