package unnamed;

/**
 * One bigram of a string field's bigram table: its two chars, the number of documents that hold
 * it and their ids as vints in postings.
 */
public class BigramEntry {
    public char first;
    public char second;
    /**
     * The number of documents holding the bigram, which BigramCursor sorts by.
     */
    public int count;
    public BitBuffer postings;

    public BigramEntry(char c1, char c2, int count, BitBuffer postings) {
        this.first = c1;
        this.second = c2;
        this.count = count;
        this.postings = postings;
    }
}
