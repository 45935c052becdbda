package unnamed;

public class DeletionMap {
    public BitBuffer getBuffer() {
        throw new UnsupportedOperationException("open: Index manager, partitions and pipelines: open, index, flush, delete, merge, purge, recover, close");
    }
}
