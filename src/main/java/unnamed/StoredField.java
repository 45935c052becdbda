package unnamed;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

/**
 * Base of the saved-field stores of a partition. The partition's saved-field file starts with
 * the header of FieldStoreHeaders; each field's data follows, written by writeTo (or writeBlocks
 * when partitions merge) and read back by the subclass's RandomAccessFile constructor.
 */
public abstract class StoredField extends FieldStoreHeaders {
    /** The file a read field comes from; readers seek and synchronize on it */
    public RandomAccessFile file;
    public String fieldName;
    /** Last entry while indexing; the number of docs once read */
    public int lastIndex;
    public int lastDoc;
    /** Doc of each entry while indexing */
    public int[] docIds;
    /** Bits of a block before it is written out */
    public int blockLimit;
    public int blockCount;
    public long[] blockStarts;
    public int currentBlock;
    public boolean cached;

    /**
     * For a field read from a file.
     */
    public StoredField() {
        // blockSize times 8, so the limit counts bits.
        blockLimit = StringSavedField.blockSize * 8;
        // -1: no block loaded yet.
        currentBlock = -1;
    }

    /**
     * For a field built while indexing.
     */
    public StoredField(Config config) {
        // this() first so a built field gets the same block limit as a read one.
        this();
        fieldName = config.name;
        // Only a built field gets docIds; for a read field it stays null.
        docIds = new int[16];
    }

    /**
     * Grows docIds to hold at least n entries.
     */
    public void ensureCapacity(int n) {
        if (n > docIds.length)
            docIds = ArrayUtil.resizeInts(docIds, Math.max(n, docIds.length * 2));
    }

    /** 5 for a string field, 2 for a float field */
    public abstract int getType();

    /** Adds a value of doc; docs come in increasing order */
    public abstract void setText(int doc, String text);

    /** The value of doc, null when it has none */
    public abstract Object getValue(int doc) throws IOException;

    /** Writes the field built so far, for docs 1..maxDocs, at the file's position */
    public abstract void writeTo(int maxDocs, RandomAccessFile out) throws IOException;

    /**
     * Writes the fields of merged partitions as one: sources.get(i) is the field of partition i
     * (or null), mapping[i][oldDoc] its doc's new number among the docs it keeps (0 or less:
     * dropped; a null map keeps all), sizes[i] the number of docs it keeps; the docs of partition
     * i follow those of the partitions before it.
     */
    protected abstract void writeBlocks(ArrayList sources, int[][] mapping, int[] sizes,
            int maxDoc, RandomAccessFile out) throws IOException;

    /** The docs of partition whose value stands in relation flags to value */
    public abstract TermPostings createCursor(FieldInfo partition, int flags, Object value);
}
