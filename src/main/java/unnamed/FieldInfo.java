package unnamed;

import java.io.IOException;
import java.util.Arrays;

public class FieldInfo implements Comparable {
    public int docCount;
    public int partitionId;
    public FieldInfo(int partitionId, Document index, String directory) throws IOException {
        throw new UnsupportedOperationException("open: Index manager, partitions and pipelines: open, index, flush, delete, merge, purge, recover, close");
    }
    public BitBuffer getPostings() {
        throw new UnsupportedOperationException("open: Index manager, partitions and pipelines: open, index, flush, delete, merge, purge, recover, close");
    }
    public int[] newInts(int[] reuse) {
        throw new UnsupportedOperationException("open: Index manager, partitions and pipelines: open, index, flush, delete, merge, purge, recover, close");
    }
    public int getLength(int doc) {
        throw new UnsupportedOperationException("open: Index manager, partitions and pipelines: open, index, flush, delete, merge, purge, recover, close");
    }
    public Object getRawFieldValue(String fieldName, int doc) {
        throw new UnsupportedOperationException("open: Index manager, partitions and pipelines: open, index, flush, delete, merge, purge, recover, close");
    }
    public DeletionMap postings(boolean b) {
        throw new UnsupportedOperationException("open: Index manager, partitions and pipelines: open, index, flush, delete, merge, purge, recover, close");
    }
    public int[] mapPositions(BitBuffer snapshot) {
        throw new UnsupportedOperationException("open: Index manager, partitions and pipelines: open, index, flush, delete, merge, purge, recover, close");
    }
    public void addDocument(int doc) {
        throw new UnsupportedOperationException("open: Index manager, partitions and pipelines: open, index, flush, delete, merge, purge, recover, close");
    }
    public void finish() {
        throw new UnsupportedOperationException("open: Index manager, partitions and pipelines: open, index, flush, delete, merge, purge, recover, close");
    }
    public DocSet getFilter() {
        throw new UnsupportedOperationException("open: Index manager, partitions and pipelines: open, index, flush, delete, merge, purge, recover, close");
    }
    public int size() {
        throw new UnsupportedOperationException("open: Index manager, partitions and pipelines: open, index, flush, delete, merge, purge, recover, close");
    }
    public String getName() {
        throw new UnsupportedOperationException("open: Index manager, partitions and pipelines: open, index, flush, delete, merge, purge, recover, close");
    }
    /**
     * The weights by field id of this partition (slot 0 the whole document): column holds field
     * multipliers as name=value pairs separated by commas (names ignore case); the fields it does
     * not name, and slot 0, weigh index.
     */
    public float[] weightsFor(String column, int index) {
        float[] weights = new float[newInts(null).length];
        Arrays.fill(weights, index);
        String[] pairs = column.split(",");
        for (int i = 0; i < pairs.length; i++) {
            int eq = pairs[i].indexOf('=');
            for (int id = 1; eq > 0 && id < weights.length; id++) {
                if (pairs[i].substring(0, eq).equalsIgnoreCase(fieldName(id))) {
                    weights[id] = Float.parseFloat(pairs[i].substring(eq + 1));
                }
            }
        }
        return weights;
    }
    public int compareTo(Object o) {
        throw new UnsupportedOperationException("open: Index manager, partitions and pipelines: open, index, flush, delete, merge, purge, recover, close");
    }
}
