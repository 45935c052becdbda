package unnamed;

/**
 * A bigram entry being read by a match; cursors sort by doc count, fewest first, so the
 * shortest list seeds a match and the others filter it.
 */
public class BigramCursor extends BigramEntry implements Comparable {
    public BigramCursor(BigramTable table, BigramEntry entry) {
        // The table is not kept. The cursor shares the entry's postings buffer, so reading it
        // moves that buffer's read position too.
        super(entry.first, entry.second, entry.count, entry.postings);
    }
    public int compareTo(Object o) {
        // Ascending by count: fewer documents come first.
        return count - ((BigramCursor) o).count;
    }
}
