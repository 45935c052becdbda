package unnamed;

/**
 * A term and its dictionary entry, as TermIterator gives them.
 */
public class TermEntry {
    public String term;
    public TermInfo info;

    public TermEntry(String term, TermInfo info) {
        this.term = term;
        this.info = info;
    }
}
