package unnamed;

import java.util.Arrays;

/**
 * Parallel document ids and scores, in use up to size, of which liveCount are live (a dropped
 * entry has id -1). An entry may also own rows of positions: rows[start[i]..end[i]), stride ints
 * each.
 */
public class IndexBuffer {
    public int[] ids;
    public float[] scores;
    public int size;
    public int liveCount;
    public int[] rows;
    public int stride;
    public int[] start;
    public int[] end;
    protected int rowsUsed;
    protected int lastEntry;

    /**
     * Empties the buffer, with room for n entries.
     */
    public void reset(int n) {
        if (ids == null || ids.length < n) {
            // At least 1, so the arrays exist even for n = 0. scores always matches the length of
            // ids.
            ids = new int[Math.max(n, 1)];
            scores = new float[ids.length];
        }
        size = 0;
        liveCount = 0;
        // The next addRow makes new row arrays, with start and end sized to ids.
        rows = null;
        start = null;
        end = null;
        stride = 0;
        rowsUsed = 0;
    }

    /**
     * Copies the rows from..to (stride ints each) of other rows to the entry at index.
     */
    public void addSpan(int index, int[] rows, int stride, int from, int to) {
        // from and to are int offsets, stepping by stride. With stride 3, from 6 and to 12 copy
        // two rows.
        for (int r = from; r < to; r += stride) {
            addRow(index, Arrays.copyOfRange(rows, r, r + stride));
        }
    }

    /**
     * Appends a copy of row to the rows of the entry at index; the first row sets the stride.
     */
    public void addRow(int index, int[] row) {
        if (rows == null) {
            stride = row.length;
            rows = new int[stride * 8];
            start = new int[ids.length];
            end = new int[ids.length];
            lastEntry = -1;
        }
        if (rowsUsed + stride > rows.length) {
            // Doubling plus one stride always makes room for the row being added.
            rows = ArrayUtil.resizeInts(rows, rows.length * 2 + stride);
        }
        // An entry's rows must be added in one run. Adding to it again after another entry moves
        // its start and loses its earlier rows.
        if (index != lastEntry) {
            start[index] = rowsUsed;
            lastEntry = index;
        }
        System.arraycopy(row, 0, rows, rowsUsed, stride);
        rowsUsed += stride;
        end[index] = rowsUsed;
    }

    /**
     * Sorts the live entries by id and drops the others (and repeated ids).
     */
    public void compact() {
        long[] order = new long[size];
        int n = 0;
        for (int i = 0; i < size; i++) {
            if (ids[i] != -1) {
                // Id in the high half, index in the low half, so the sort orders by id and then by
                // original position.
                order[n++] = ((long) ids[i] << 32) | i;
            }
        }
        Arrays.sort(order, 0, n);
        int[] newIds = new int[Math.max(n, 1)];
        float[] newScores = new float[newIds.length];
        int[] newStart = (start == null) ? null : new int[newIds.length];
        int[] newEnd = (start == null) ? null : new int[newIds.length];
        int m = 0;
        for (int k = 0; k < n; k++) {
            int i = (int) order[k];
            // For a repeated id, the entry added first keeps its score and rows.
            if (m > 0 && newIds[m - 1] == ids[i]) {
                continue;
            }
            newIds[m] = ids[i];
            newScores[m] = scores[i];
            // The rows themselves stay where they are; only their spans move with the entry.
            if (start != null) {
                newStart[m] = start[i];
                newEnd[m] = end[i];
            }
            m++;
        }
        ids = newIds;
        scores = newScores;
        start = newStart;
        end = newEnd;
        size = m;
        liveCount = m;
        // The next addRow starts a new span even for the same index.
        lastEntry = -1;
    }

    public void ensureCapacity(int n) {
        if (ids.length >= n) {
            return;
        }
        // Grows at least twofold, so repeated small requests stay cheap.
        int len = Math.max(n, ids.length * 2);
        ids = ArrayUtil.resizeInts(ids, len);
        scores = ArrayUtil.resizeFloats(scores, len);
        if (start != null) {
            start = ArrayUtil.resizeInts(start, len);
            end = ArrayUtil.resizeInts(end, len);
        }
    }
}
