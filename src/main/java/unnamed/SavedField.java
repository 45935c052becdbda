package unnamed;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

/**
 * A saved field holding one int per document. Layout: int maxDocs, the set of docs with a value
 * (a DocSet), then a BitBuffer of 32 bits for each doc 1..maxDocs (0 where there is no value).
 */
public abstract class SavedField extends StoredField {
    /** Docs that have a value */
    protected DocSet present;
    /** Value by doc */
    protected int[] values;

    /**
     * Reads in the order write() puts out: maxDocs, the present set, then one int per doc.
     */
    public SavedField(RandomAccessFile file) throws IOException {
        this.file = file;
        lastIndex = file.readInt();
        present = new DocSet(file);
        BitBuffer bits = new BitBuffer(file);
        // Slot 0 is unused; docs count from 1.
        values = new int[lastIndex + 1];
        for (int doc = 1; doc <= lastIndex; doc++)
            values[doc] = bits.readInt();
    }

    public SavedField(Config config) {
        super(config);
        present = new DocSet();
        values = new int[16];
    }

    /**
     * Sets the value of doc; a second value for the same doc replaces the first.
     */
    public void setValue(int doc, int value) {
        if (doc >= values.length)
            values = ArrayUtil.resizeInts(values, Math.max(doc + 1, values.length * 2));
        values[doc] = value;
        // values cannot tell 0 from no value; present does.
        present.add(doc);
    }

    /**
     * The int stored for doc as an Integer, null when doc has no value.
     */
    public Object getInt(int doc) throws IOException {
        return present.contains(doc) ? new Integer(values[doc]) : null;
    }

    public void writeTo(int maxDocs, RandomAccessFile out) throws IOException {
        write(maxDocs, present, values, out);
    }

    protected void writeBlocks(ArrayList sources, int[][] mapping, int[] sizes,
            int maxDoc, RandomAccessFile out) throws IOException {
        DocSet merged = new DocSet();
        // Indexed by new doc number; slots no doc maps to stay 0.
        int[] mergedValues = new int[maxDoc + 1];
        int base = 0;
        for (int i = 0; i < sources.size(); i++) {
            SavedField source = (SavedField) sources.get(i);
            // A null source adds no docs, but its size still moves the base.
            for (int doc = 1; source != null && doc <= source.lastIndex; doc++) {
                // With sizes [3, 4], doc 2 of partition 1 mapped to 2 becomes doc 5.
                int newDoc = mapping[i] == null ? doc : mapping[i][doc];
                // Dropped docs (0 or less) and docs without a value are left out.
                if (newDoc > 0 && source.present.contains(doc)) {
                    merged.add(base + newDoc);
                    mergedValues[base + newDoc] = source.values[doc];
                }
            }
            // Moves by the docs kept, not by lastIndex.
            base += sizes[i];
        }
        write(maxDoc, merged, mergedValues, out);
    }

    protected static void write(int maxDocs, DocSet present, int[] values, RandomAccessFile out)
            throws IOException {
        out.writeInt(maxDocs);
        present.writeTo(out);
        // One 32-bit slot for each doc 1..maxDocs.
        BitBuffer bits = new BitBuffer(maxDocs * 32);
        for (int doc = 1; doc <= maxDocs; doc++)
            bits.writeInt(doc < values.length ? values[doc] : 0);
        bits.writeTo(out);
    }
}
