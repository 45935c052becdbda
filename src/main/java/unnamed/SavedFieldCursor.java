/*
 * Subclasses fill docs through add in ascending order; advanceTo binary-searches it, nextDoc steps
 * along it, and reset rewinds.
 */
package unnamed;

/**
 * The matching docs of a saved field, found when the cursor is made; a match has no positions.
 */
public abstract class SavedFieldCursor implements TermPostings {
    /** The matching docs, ascending */
    protected int[] docs = new int[16];
    protected int count;
    protected int index;
    protected int docId;

    protected void add(int doc) {
        if (count == docs.length)
            docs = ArrayUtil.resizeInts(docs, count * 2);
        docs[count++] = doc;
    }

    public boolean advanceTo(int doc) {
        // Example: docs 3,7,9 and target 8 give i = -3, so index 2, docId 9, and the result is
        // false.
        int i = ArrayUtil.binarySearchInts(docs, 0, count - 1, doc);
        index = i < 0 ? -i - 1 : i;
        // Past the last doc, index equals count and docId keeps its old value.
        if (index < count)
            docId = docs[index];
        return i >= 0;
    }

    public boolean nextDoc() {
        if (index + 1 >= count) {
            // Parks index at count so later calls keep returning false.
            index = count;
            return false;
        }
        docId = docs[++index];
        return true;
    }

    public int getDocId() {
        return docId;
    }

    public int[] getPositions() {
        throw new UnsupportedOperationException("a saved-field match has no positions");
    }

    public int[][] getFieldOffsets() {
        throw new UnsupportedOperationException("a saved-field match has no field offsets");
    }

    public void reset() {
        // Call before the first nextDoc, since index starts at 0 and nextDoc would then skip
        // docs[0].
        index = -1;
        docId = 0;
    }
}
