package unnamed;

/**
 * The statistics of one dictionary entry of a query word: its document count.
 */
public class TermStats {
    protected BreakOption option;

    public TermStats(BreakOption option) {
        this.option = option;
    }

    /**
     * This is read from the option on every call, not kept.
     */
    public int count() {
        return option.docCount();
    }
}
