package unnamed;

/**
 * The deletion map of a partition as FieldInfo.deletions gives it.
 */
public class DeletionMap {
    protected BitBuffer buffer;

    public DeletionMap(BitBuffer buffer) {
        // A null buffer is kept as given and means no document is deleted.
        this.buffer = buffer;
    }

    /**
     * The map (bit d set = document d deleted), null when no document is deleted.
     */
    public BitBuffer getBuffer() {
        return buffer;
    }
}
