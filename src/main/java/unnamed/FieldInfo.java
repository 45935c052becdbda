package unnamed;

import java.io.IOException;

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
    public float[] weightsFor(String column, int index) {
        throw new UnsupportedOperationException("open: Index manager, partitions and pipelines: open, index, flush, delete, merge, purge, recover, close");
    }
    public int compareTo(Object o) {
        throw new UnsupportedOperationException("open: Index manager, partitions and pipelines: open, index, flush, delete, merge, purge, recover, close");
    }
}
