package unnamed;

/**
 * The postings of one term in one partition. It is built with addEntry(doc, field, position), one
 * call per occurrence, documents in increasing order and a document's occurrences in position
 * order; compact() then puts AbstractPostings' header and skip table in front. Each entry is
 *
 * [doc gap vint][freq count][length vint][data]
 *
 * freq = the occurrences in the document, length = the bits of data, and data =
 * [tuples+1 int][(field id count, occurrences int) per field holding the term, by increasing id]
 * followed, field by field in the same order, by the field's positions as count-coded gaps (the
 * first one from 0). The position ranges of a document's field values are kept once per document
 * by the partition (FieldInfo), not in the entries.
 */
public class Index extends AbstractPostings {

    /** The document of the pending occurrences */
    protected int pendingDoc;

    /**
     * The field id of each pending occurrence, parallel to pendingPositions.
     */
    protected int[] pendingFields = new int[8];

    protected int[] pendingPositions = new int[8];

    /**
     * Adds an occurrence of the term in document docID, field id field, at position position.
     */
    public void addEntry(int docID, int field, int position) {
        // A new document writes out the previous one's occurrences as a single entry. Its gap is
        // taken from lastDoc, and docsRead is the entry number.
        if (pendingCount > 0 && docID != pendingDoc) {
            encodeChunk(lastDoc, pendingDoc, 0, pendingCount, pendingCount, docsRead);
            pendingCount = 0;
        }
        // Both arrays grow together, doubling, so they stay parallel.
        if (pendingCount == pendingFields.length) {
            pendingFields = ArrayUtil.resizeInts(pendingFields, pendingCount * 2);
            pendingPositions = ArrayUtil.resizeInts(pendingPositions, pendingCount * 2);
        }
        pendingDoc = docID;
        pendingFields[pendingCount] = field;
        pendingPositions[pendingCount++] = position;
    }

    /**
     * Writes the entry of docID, its gap taken from lastDoc, holding the pending occurrences start
     * to end-1 (pendingCount of them), as entry number entryCount of the list: every tenth entry
     * gets a skip point, as in appendFrom. Returns the bits written.
     */
    public int encodeChunk(int lastDoc, int docID, int start, int end, int pendingCount, int entryCount) {
        // the fields holding the term, in increasing order
        int[] fields = new int[end - start];
        int nf = 0;
        for (int i = start; i < end; i++) {
            int f = pendingFields[i];
            int k = nf;
            // Insertion into the sorted list: k is where f goes.
            while (k > 0 && fields[k - 1] > f) {
                k--;
            }
            // A field seen before is listed once; its occurrences are counted below.
            if (k > 0 && fields[k - 1] == f) {
                continue;
            }
            System.arraycopy(fields, k, fields, k + 1, nf - k);
            fields[k] = f;
            nf++;
        }
        BitBuffer data = new BitBuffer(64 + pendingCount * 16);
        data.writeInt(nf + 1);
        for (int j = 0; j < nf; j++) {
            int occurrences = 0;
            for (int i = start; i < end; i++) {
                if (pendingFields[i] == fields[j]) {
                    occurrences++;
                }
            }
            data.writeCount(fields[j]);
            data.writeInt(occurrences);
        }
        for (int j = 0; j < nf; j++) {
            // Gaps restart from 0 for each field.
            int last = 0;
            for (int i = start; i < end; i++) {
                if (pendingFields[i] == fields[j]) {
                    data.writeCount(pendingPositions[i] - last);
                    last = pendingPositions[i];
                }
            }
        }
        // The skip point takes the offset before the gap is written, so it marks the start of the
        // entry.
        int mark = buffer.size();
        // Entries 10, 20, 30 and so on get a skip point; entry 0 never does.
        if (entryCount > 0 && (entryCount % 10) == 0) {
            addSkip(docID, mark);
        }
        buffer.writeVInt(docID - lastDoc);
        buffer.writeCount(pendingCount);
        buffer.writeVInt(data.size());
        buffer.append(data);
        this.lastDoc = docID;
        docsRead = entryCount + 1;
        return buffer.size() - mark;
    }

    /**
     * Writes the pending entry, then adds the header.
     */
    public void compact() {
        // The last document's occurrences are written only here, because addEntry writes one only
        // when a later document arrives.
        if (pendingCount > 0) {
            encodeChunk(lastDoc, pendingDoc, 0, pendingCount, pendingCount, docsRead);
            pendingCount = 0;
        }
        super.compact();
    }

    public TermPostings createEnumerator(Scorer scorer, float[] weights) {
        return new DocEnumerator(this, scorer, buffer, weights);
    }

    public TermPostings createPositionEnumerator(Scorer scorer, int[] fields, float[] weights) {
        return new PositionEnumerator(this, scorer, buffer, fields, weights);
    }

    /**
     * Adds these postings (read back, positioned at the first entry) to target, the document
     * numbers shifted by docbase-1; with a docmap they are renumbered through it and the
     * documents it maps below 0 are dropped.
     */
    public void copyInto(Postings target, int docbase, int[] docmap) {
        // Without a docmap the entries are joined as they are; with one, each is renumbered.
        if (docmap == null) {
            ((AbstractPostings) target).concatenate(this, docbase);
        } else {
            ((AbstractPostings) target).appendFrom(this, docbase, docmap);
        }
    }
}
