package unnamed;

import java.util.Arrays;

/**
 * A DocEnumerator that also gives the positions of the term in the current document and the
 * position ranges of the document's values of each field that holds it. Given field ids, only
 * the occurrences in those fields count, and documents without one are passed over.
 */
public class PositionEnumerator extends DocEnumerator {
    /** The field ids kept, null for all */
    protected int[] fields;

    /** Where the positions of the current entry start */
    protected int positionStart;

    public PositionEnumerator(Index ix, Scorer scorer, BitBuffer data, int[] fields,
                              float[] weights) {
        super(ix, scorer, data, weights);
        this.fields = fields;
    }

    protected boolean readNext(int newDocId) {
        // Skips documents that hold the term only in fields not kept; newDocId applies to the
        // first read only.
        while (super.readNext(newDocId)) {
            newDocId = -1;
            // Counts come before the positions in the buffer, so they must be decoded before
            // positionStart is taken.
            if (!decoded) decodePositionCounts();
            positionStart = postings.getPosition();
            if (holdsKeptField()) return true;
        }
        return false;
    }

    public boolean advanceTo(int rec) {
        // the current document may be one that was read and passed over
        return super.advanceTo(rec) && holdsKeptField();
    }

    protected boolean keeps(int field) {
        if (fields == null) return true;
        for (int i = 0; i < fields.length; i++) {
            if (fields[i] == field) return true;
        }
        return false;
    }

    protected boolean holdsKeptField() {
        // Slot 0 holds the total over all fields, so field ids start at 1.
        for (int f = 1; f < fieldCounts.length; f++) {
            if (fieldCounts[f] > 0 && keeps(f)) return true;
        }
        return false;
    }

    /**
     * [n, p1..pn]: the positions of the term in the kept fields of the current document, in
     * increasing order.
     */
    public int[] getPositions() {
        // Sized for every occurrence; when fields are dropped the unused tail is cut off below.
        int[] result = new int[fieldCounts[0] + 1];
        int n = 0;
        postings.seek(positionStart);
        for (int f = 1; f < fieldCounts.length; f++) {
            boolean keep = keeps(f);
            // Positions are delta-coded and restart at 0 for each field: deltas 3, 2, 4 give 3, 5,
            // 9.
            int position = 0;
            // Positions of fields not kept are still read, to step past them in the buffer.
            for (int i = 0; i < fieldCounts[f]; i++) {
                position += postings.readCount();
                if (keep) result[++n] = position;
            }
        }
        // Fields are stored one after another, so positions from several fields must be merged by
        // sorting.
        Arrays.sort(result, 1, n + 1);
        result[0] = n;
        // Copies only when some positions were dropped.
        return n + 1 == result.length ? result : (int[]) ArrayUtil.copyArrayPrefix(result, n + 1);
    }

    /**
     * One row [n, start1, end1, ...] per kept field holding the term: the inclusive position
     * ranges of the current document's values of that field.
     */
    public int[][] getFieldOffsets() {
        int rows = 0;
        for (int f = 1; f < fieldCounts.length; f++) {
            if (fieldCounts[f] > 0 && keeps(f)) rows++;
        }
        int[][] result = new int[rows][];
        rows = 0;
        for (int f = 1; f < fieldCounts.length; f++) {
            if (fieldCounts[f] > 0 && keeps(f)) {
                // Rows follow increasing field id.
                result[rows++] = getPartition().valueRanges(docId, f);
            }
        }
        return result;
    }
}
