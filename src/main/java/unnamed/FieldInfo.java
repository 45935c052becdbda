package unnamed;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * One partition of an index: the documents written by one flush or merge, numbered 1..size().
 * Its files in the index folder are named after it (getName(), e.g. p3):
 *
 * p3.idx  UTF  PostingEntry.entryHeader + name
 *         int  field count, then the name of each field id from 1 (the index's field ids when
 *              the partition was written)
 *         int  document count, then per document: UTF key, int value count, and per field value
 *              holding words: int field id, int first position, int last position
 *         the postings of each term (AbstractPostings.writeTo), in dictionary order
 *         the dictionary (CompactTrie.writeTo)
 *         long where the dictionary starts
 * p3.fs   the saved fields: FieldStoreHeaders.header11, int field count, per field UTF name,
 *         int type and long offset of its data; then the data of each field
 * p3.del  the deletion map (BitBuffer.writeTo: bit d set = document d deleted), once there is one
 */
public class FieldInfo implements Comparable {
    public int docCount;
    public int partitionId;

    protected Document index;

    protected File directory;

    /** Field names by id; slot 0 is unused */
    protected String[] fieldNames;

    /** Document keys by document number */
    protected String[] keys;

    /** Key to the last document number with that key */
    protected Map keyDocs = new HashMap();

    /** (field id, first position, last position) of the values of all documents */
    protected int[] ranges;

    /** Where the ranges of each document start; the last slot is the end */
    protected int[] rangeStarts;

    protected CompactTrie dictionary;

    protected RandomAccessFile postingsFile;

    protected RandomAccessFile savedFile;

    /** Field name to StringSavedField or FloatSavedField */
    protected Map savedFields = new TreeMap();

    protected DocSet deleted;

    protected int deletedCount;

    /** When the deletion map file was last read or written */
    protected long deletedStamp;

    public FieldInfo(int partitionId, Document index, String directory) throws IOException {
        this.partitionId = partitionId;
        this.index = index;
        this.directory = new File(directory);
        DataInputStream in = input(file(".idx"), 0);
        try {
            if (!in.readUTF().equals(PostingEntry.entryHeader + getName())) {
                throw new IOException("Not the postings of " + getName() + " in " + directory);
            }
            // One slot more than the field count, so field id i is fieldNames[i] and slot 0 stays
            // null.
            fieldNames = new String[in.readInt() + 1];
            for (int i = 1; i < fieldNames.length; i++) {
                fieldNames[i] = in.readUTF();
            }
            docCount = in.readInt();
            keys = new String[docCount + 1];
            // Two extra slots: slot 0 is no document, and rangeStarts[docCount + 1] ends the last
            // document, so rangeStarts[d + 1] works for every d.
            rangeStarts = new int[docCount + 2];
            // Sized for one value per document (3 ints each); grown below when documents hold
            // more.
            ranges = new int[docCount * 3];
            int n = 0;
            for (int d = 1; d <= docCount; d++) {
                keys[d] = in.readUTF();
                // A later document with the same key replaces the earlier one here.
                keyDocs.put(keys[d], new Integer(d));
                rangeStarts[d] = n;
                // Three ints per value: 2 values make 6 ints.
                int values = in.readInt() * 3;
                if (n + values > ranges.length) {
                    // Grows to at least what is needed and otherwise doubles, so many small
                    // documents don't resize each time.
                    ranges = ArrayUtil.resizeInts(ranges, Math.max(n + values, ranges.length * 2));
                }
                for (int i = 0; i < values; i++) {
                    ranges[n++] = in.readInt();
                }
            }
            rangeStarts[docCount + 1] = n;
        } finally {
            in.close();
        }
        // Stays open for readPostings, which seeks in it by term offset.
        postingsFile = new RandomAccessFile(file(".idx"), "r");
        // The last 8 bytes hold where the dictionary starts.
        postingsFile.seek(postingsFile.length() - 8);
        in = input(file(".idx"), postingsFile.readLong());
        try {
            dictionary = new CompactTrie(in);
        } finally {
            in.close();
        }
        // Without a .fs file savedFile stays null and the partition has no saved fields.
        if (file(".fs").exists()) {
            readSavedFields();
        }
        readDeletions();
    }

    protected File file(String suffix) {
        return new File(directory, getName() + suffix);
    }

    static DataInputStream input(File file, long skip) throws IOException {
        FileInputStream in = new FileInputStream(file);
        in.skip(skip);
        return new DataInputStream(new BufferedInputStream(in));
    }

    static DataOutputStream output(File file) throws IOException {
        return new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
    }

    protected void readSavedFields() throws IOException {
        savedFile = new RandomAccessFile(file(".fs"), "r");
        // The header is compared one byte per char in ISO-8859-1, so it is read as that many
        // bytes.
        byte[] header = new byte[FieldStoreHeaders.header11.length()];
        savedFile.readFully(header);
        if (!new String(header, "ISO-8859-1").equals(FieldStoreHeaders.header11)) {
            throw new IOException("Not a field store: " + file(".fs"));
        }
        String[] names = new String[savedFile.readInt()];
        int[] types = new int[names.length];
        long[] offsets = new long[names.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = savedFile.readUTF();
            types[i] = savedFile.readInt();
            offsets[i] = savedFile.readLong();
        }
        // The whole table is read before any seek, since seeking to a field's data moves off the
        // table.
        for (int i = 0; i < names.length; i++) {
            savedFile.seek(offsets[i]);
            // Type 2 is a float field; every other type is read as strings.
            if (types[i] == 2) {
                savedFields.put(names[i], new FloatSavedField(savedFile));
            } else {
                savedFields.put(names[i], new StringSavedField(savedFile));
            }
        }
    }

    protected synchronized void readDeletions() throws IOException {
        File f = file(".del");
        if (!f.exists()) {
            return;
        }
        // The time is taken before reading, so a write during the read leaves a newer time and the
        // next refresh reads again.
        long stamp = f.lastModified();
        DataInputStream in = input(f, 0);
        DocSet map = new DocSet();
        try {
            map.readFrom(in);
        } finally {
            in.close();
        }
        deletedCount = 0;
        // Only bits 1..docCount count; bit 0 and bits past the documents are no deleted documents.
        for (int d = 1; d <= docCount; d++) {
            if (map.contains(d)) deletedCount++;
        }
        // Replaced only once the whole map is read; a failed read keeps the old map and count.
        deleted = map;
        deletedStamp = stamp;
    }

    /**
     * Re-reads the deletion map when another process has written it.
     */
    void refresh() {
        // File.lastModified gives 0 for a missing file, which matches the starting stamp, so no
        // .del means no re-read.
        if (file(".del").lastModified() != deletedStamp) {
            deletions(true);
        }
    }

    /**
     * A copy of the deletion map (bit d set = document d deleted; bit 0 unused), null when no
     * document is deleted.
     */
    public synchronized BitBuffer copyDeletions() {
        // A copy, so later markDeleted calls don't change what the caller holds.
        return deleted == null ? null : BitBuffer.copyOf(deleted);
    }

    /**
     * The deletion map, re-read from disk first when reread is set.
     */
    public DeletionMap deletions(boolean reread) {
        if (reread) {
            try {
                readDeletions();
            } catch (IOException e) {
                Logger.error(Document.logTag, 1, "Cannot read the deletions of " + getName(), e);
            }
        }
        return new DeletionMap(copyDeletions());
    }

    /**
     * The deletion map as a DocSet, null when no document is deleted.
     */
    public DocSet getFilter() {
        // Not a copy: later markDeleted calls show through.
        return deleted;
    }

    /**
     * Marks doc deleted; writeDeletions() writes the map.
     */
    public synchronized void markDeleted(int doc) {
        if (deleted == null) {
            deleted = new DocSet();
        }
        // Checked first so deletedCount counts each document once.
        if (!deleted.contains(doc)) {
            deleted.add(doc);
            deletedCount++;
        }
    }

    public synchronized void writeDeletions() throws IOException {
        if (deleted == null) {
            return;
        }
        // The map is written in full to a temporary file before Document.replace puts it at .del;
        // a failing write leaves .del as it was.
        File tmp = file(".del.tmp");
        DataOutputStream out = output(tmp);
        try {
            deleted.writeTo(out);
        } finally {
            out.close();
        }
        Document.replace(tmp, file(".del"));
        // Taken after the write so refresh does not re-read the map this process just wrote.
        deletedStamp = file(".del").lastModified();
    }

    /**
     * The docmap of a deletion map read from its start: docmap[d] = the new number of document d
     * among the live ones, -1 when deleted; docmap[0] = the number of live documents. Bits past
     * the end of the map are live documents.
     */
    static int[] docMap(BitBuffer map, int docCount) {
        int[] docmap = new int[docCount + 1];
        if (map != null) {
            // bit 0 is no document
            map.readFlag();
        }
        for (int d = 1; d <= docCount; d++) {
            // ++docmap[0] both counts the live documents and numbers them. With 4 documents and
            // document 2 deleted, docmap is [3, 1, -1, 2, 3].
            docmap[d] = map != null && map.size() > 0 && map.readFlag() ? -1 : ++docmap[0];
        }
        return docmap;
    }

    /**
     * Reads the snapshot of the deletion map taken when a merge began and returns its docmap.
     * The snapshot is left holding, from its start, only the deletions made since it was taken,
     * so that a reader who skips bit 0 finds them by document number.
     */
    public synchronized int[] snapshotDocMap(BitBuffer snapshot) {
        // Computed before the snapshot is cleared and rewritten below.
        int[] docmap = docMap(snapshot, docCount);
        BitBuffer taken = BitBuffer.copyOf(snapshot);
        snapshot.clear();
        for (int d = 0; d < taken.length; d++) {
            boolean since = deleted != null && deleted.contains(d) && !taken.contains(d);
            // Bit 0 is written too, so document d stays at bit d.
            snapshot.writeBits(since ? 1 : 0, 1);
        }
        return docmap;
    }

    public int size() {
        return docCount;
    }

    /**
     * The number of documents not deleted.
     */
    public int liveDocs() {
        return docCount - deletedCount;
    }

    public String getName() {
        return "p" + partitionId;
    }

    /**
     * A new array with a slot per field id, and slot 0 for the total. Every caller passes null.
     */
    public int[] newInts(int[] reuse) {
        // The length covers slot 0 and every field id.
        return new int[fieldNames.length];
    }

    /**
     * The id of a field in this partition, 0 when it has none.
     */
    public int fieldId(String name) {
        // Only lower-case stored names can match, since the name asked for is lowered.
        name = name.toLowerCase();
        for (int i = 1; i < fieldNames.length; i++) {
            if (fieldNames[i].equals(name)) return i;
        }
        return 0;
    }

    public String fieldName(int id) {
        return id > 0 && id < fieldNames.length ? fieldNames[id] : null;
    }

    /**
     * The number of words of a document, all fields.
     */
    public int getLength(int doc) {
        int length = 0;
        for (int i = rangeStarts[doc]; i < rangeStarts[doc + 1]; i += 3) {
            // Positions are inclusive: a value at 4..6 has 3 words.
            length += ranges[i + 2] - ranges[i + 1] + 1;
        }
        return length;
    }

    /**
     * [n, start1, end1, ...]: the position ranges of the document's values of a field.
     */
    int[] valueRanges(int doc, int field) {
        // Room for every value of the document, 2 ints each, after the count; trimmed to k below.
        int[] row = new int[1 + (rangeStarts[doc + 1] - rangeStarts[doc]) / 3 * 2];
        int k = 1;
        for (int i = rangeStarts[doc]; i < rangeStarts[doc + 1]; i += 3) {
            if (ranges[i] == field) {
                row[k++] = ranges[i + 1];
                row[k++] = ranges[i + 2];
            }
        }
        // k is 1 plus 2 per match: 2 matching values leave k = 5, and 5 / 2 = 2.
        row[0] = k / 2;
        return (int[]) ArrayUtil.copyArrayPrefix(row, k);
    }

    /**
     * Whether one of the document's values, of any field, starts at first and ends at last; a
     * bound below 0 is not checked.
     */
    boolean isValue(int doc, int first, int last) {
        for (int i = rangeStarts[doc]; i < rangeStarts[doc + 1]; i += 3) {
            // A bound below 0 matches any position.
            if ((first < 0 || ranges[i + 1] == first) && (last < 0 || ranges[i + 2] == last)) {
                return true;
            }
        }
        return false;
    }

    public String getKey(int doc) {
        return keys[doc];
    }

    /**
     * The live document with this key, 0 when there is none.
     */
    public synchronized int find(String key) {
        Integer doc = (Integer) keyDocs.get(key);
        // keyDocs holds only the last document of a key, so when that one is deleted the result is
        // 0 even if an earlier document with the key is live.
        if (doc == null || (deleted != null && deleted.contains(doc.intValue()))) {
            return 0;
        }
        return doc.intValue();
    }

    /**
     * Writes a document's key and value ranges as the partition file holds them.
     */
    static void writeDoc(DataOutputStream out, String key, int[] ranges, int from, int to)
        throws IOException {
        out.writeUTF(key);
        // The count is of values, not ints; ranges must hold 3 ints per value.
        out.writeInt((to - from) / 3);
        for (int i = from; i < to; i++) {
            out.writeInt(ranges[i]);
        }
    }

    void writeDoc(DataOutputStream out, int doc) throws IOException {
        writeDoc(out, keys[doc], ranges, rangeStarts[doc], rangeStarts[doc + 1]);
    }

    /**
     * The dictionary entry of exactly this term (case counts), or null.
     */
    public TermInfo lookup(String term) {
        return dictionary.lookup(term);
    }

    /**
     * A TermIterator over all the terms, in dictionary order.
     */
    public Iterator terms() {
        return new TermIterator(dictionary);
    }

    /**
     * The postings of a term of this partition, read back; null when they can't be read.
     */
    public Index getIndex(TermInfo info) {
        try {
            return readPostings(info);
        } catch (IOException e) {
            Logger.error(Document.logTag, 1, "Cannot read the postings of " + info.term
                         + " in " + getName(), e);
            return null;
        }
    }

    Index readPostings(TermInfo info) throws IOException {
        Index ix = index.newPostings();
        // Seek and read must not interleave with another thread's on the shared file.
        synchronized (postingsFile) {
            postingsFile.seek(info.offset);
            ix.initFrom(this, postingsFile);
        }
        return ix;
    }

    /**
     * Field name to its StringSavedField or FloatSavedField, by name.
     */
    public Map getSavedFields() {
        return savedFields;
    }

    /**
     * The saved value of a field of a document (char[] for a string field, values separated by
     * char 0; Float for a float field), null when there is none.
     */
    public Object getRawFieldValue(String fieldName, int doc) {
        return getFieldValue(fieldName, doc, false);
    }

    /**
     * As getRawFieldValue; with text set, a string field's values are a String joined by '\n'
     * (StringSavedField.getText).
     */
    public Object getFieldValue(String fieldName, int doc, boolean text) {
        // Saved fields are looked up by the lower-cased name.
        StoredField field = (StoredField) savedFields.get(fieldName.toLowerCase());
        try {
            if (text && field instanceof StringSavedField) {
                return ((StringSavedField) field).getText(doc);
            }
            if (field != null) {
                return field.getValue(doc);
            }
        } catch (IOException e) {
            Logger.error(Document.logTag, 1, "Cannot read " + fieldName + " of " + doc
                         + " in " + getName(), e);
        }
        return null;
    }

    /**
     * The weights by field id of this partition (slot 0 the whole document): column holds field
     * multipliers as name=value pairs separated by commas (names ignore case); the fields it does
     * not name, and slot 0, weigh defaultWeight.
     */
    public float[] weightsFor(String column, int defaultWeight) {
        float[] weights = new float[fieldNames.length];
        java.util.Arrays.fill(weights, defaultWeight);
        String[] pairs = column.split(",");
        for (int i = 0; i < pairs.length; i++) {
            int eq = pairs[i].indexOf('=');
            // A pair without '=', starting with it, or naming no field of this partition is
            // skipped; names are not trimmed, so " title" matches nothing.
            int id = (eq > 0) ? fieldId(pairs[i].substring(0, eq)) : 0;
            if (id > 0) {
                // Float.parseFloat throws NumberFormatException on a value that is not a number.
                weights[id] = Float.parseFloat(pairs[i].substring(eq + 1));
            }
        }
        return weights;
    }

    public int compareTo(Object o) {
        return partitionId - ((FieldInfo) o).partitionId;
    }

    void close() throws IOException {
        postingsFile.close();
        // Null when the partition has no .fs file.
        if (savedFile != null) {
            savedFile.close();
        }
    }

    public String toString() {
        return getName();
    }
}
