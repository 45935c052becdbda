package unnamed;

/**
 * A term of a partition's dictionary: its text, its number in dictionary order (from 1), the
 * number of documents of the partition that hold it (deleted ones included) and the position of
 * its postings in the partition file.
 */
public class TermInfo {
    public String term;
    public int termNumber;
    public int docCount;
    public long offset;

    /**
     * Only the number is set; the other fields keep 0 or null until they are assigned.
     */
    public TermInfo(int termNumber) {
        this.termNumber = termNumber;
    }
}
