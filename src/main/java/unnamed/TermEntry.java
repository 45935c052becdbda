package unnamed;

public class TermEntry {
    public TermEntry(String term, TermInfo info) {
        throw new UnsupportedOperationException("open: Postings, bit buffers and the term dictionary");
    }
}
