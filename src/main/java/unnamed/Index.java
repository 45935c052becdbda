package unnamed;

public class Index extends AbstractPostings {

    public void addEntry(int docID, int start, int end) {
        throw new UnsupportedOperationException("open: Postings, bit buffers and the term dictionary");
    }
    public int encodeChunk(int lastDoc, int docID, int start, int end, int pendingCount, int entryCount) {
        throw new UnsupportedOperationException("open: Postings, bit buffers and the term dictionary");
    }
    public TermPostings createEnumerator(Scorer scorer, float[] weights) {
        throw new UnsupportedOperationException("open: Postings, bit buffers and the term dictionary");
    }
    public TermPostings createPositionEnumerator(Scorer scorer, int[] fields, float[] weights) {
        throw new UnsupportedOperationException("open: Postings, bit buffers and the term dictionary");
    }
    public void copyInto(Postings dbuf, int docbase, int[] docmap) {
        throw new UnsupportedOperationException("open: Postings, bit buffers and the term dictionary");
    }
}
