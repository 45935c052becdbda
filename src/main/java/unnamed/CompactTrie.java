package unnamed;

public class CompactTrie {
    public int termCount;
    public int[] offsets;
    public char[] chars;
    public void fillTerm(TermInfo info) {
        throw new UnsupportedOperationException("open: Postings, bit buffers and the term dictionary");
    }
}
