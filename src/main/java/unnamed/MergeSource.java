package unnamed;

/**
 * One bigram table being merged: its current bigram (chars, doc count, postings) and how its
 * docs are renumbered (docMap, then docBase added). Sources order by (first char, second char),
 * so a TopKQueue gives out the lowest bigram first.
 */
public class MergeSource implements Comparable {
    public char firstChar;
    public char secondChar;
    public int docCount;
    public BitBuffer postings;
    public int[] docMap;
    public int docBase;
    protected BigramTable table;
    /** Index of the current bigram in table */
    protected int current;

    public MergeSource(BigramTable table, int index, int[] docMap, int docBase) {
        this.table = table;
        this.docMap = docMap;
        this.docBase = docBase;
        // Starts before the first bigram so advance() lands on bigram 0; an empty table leaves the
        // fields at their defaults.
        current = -1;
        advance();
    }

    /**
     * Moves to the table's next bigram; false when there is none.
     */
    public boolean advance() {
        // Past the end, current keeps growing and every later call returns false.
        if (++current >= table.bigramCount)
            return false;
        firstChar = table.bigramChars[2 * current];
        secondChar = table.bigramChars[2 * current + 1];
        docCount = table.bigramDocCounts[current];
        postings = BitBuffer.copyOf(table.bigramPostings[current]);
        return true;
    }

    public int compareTo(Object o) {
        MergeSource other = (MergeSource) o;
        // Chars are promoted to int, so the difference cannot overflow and keeps the right sign.
        if (firstChar != other.firstChar)
            return firstChar - other.firstChar;
        return secondChar - other.secondChar;
    }
}
