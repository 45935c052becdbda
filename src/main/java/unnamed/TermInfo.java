package unnamed;

public class TermInfo {
    public String term;
    public TermInfo(int termNumber) {
        throw new UnsupportedOperationException("open: Postings, bit buffers and the term dictionary");
    }
}
