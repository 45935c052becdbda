package unnamed;

/**
 * A window of a saved string field's value with the spans of the query's words in it.
 */
public class RawPassage {
    /** Name of the field */
    public String field;
    /** Text of the window */
    public String text;
    /** Marked matches, [start, end, ...] within text (end exclusive) */
    public int[] spans;

    /**
     * The window start..end of value; matches are spans of value, those inside the window are
     * kept, at most marks of them (all when marks <= 0).
     */
    public RawPassage(String field, String value, int start, int end, int[] matches, int marks) {
        this.field = field;
        // start..end must lie within value, else substring throws.
        this.text = value.substring(start, end);
        int[] inside = new int[matches.length];
        int n = 0;
        // marks counts pairs, so the limit is 2 * marks ints; matches that cross a window edge are
        // left out.
        for (int i = 0; i < matches.length && (marks <= 0 || n < 2 * marks); i += 2) {
            if (matches[i] >= start && matches[i + 1] <= end) {
                // Made relative to the window: match 12..17 in a window from 10 gives 2..7.
                inside[n++] = matches[i] - start;
                inside[n++] = matches[i + 1] - start;
            }
        }
        this.spans = (int[]) ArrayUtil.copyArrayPrefix(inside, n);
    }
}
