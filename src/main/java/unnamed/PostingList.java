package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * One query word: its dictionary entries (BreakOptions) over all partitions and case or wildcard
 * variants. reset() then hasNext() steps through them; currentItem() and currentField() give the
 * current one. Ordered by document count (rarest first); as a Comparator by accumulator id.
 */
public class PostingList implements Indexed, Comparable, Comparator, Cloneable {
    protected String text;
    protected List options = new ArrayList();
    /**
     * Entries given to addStats, held until trim() makes them the list.
     */
    protected List kept = new ArrayList();
    protected int current = -1;
    protected int accumulatorId;
    protected boolean unsorted;
    protected boolean scored;

    public PostingList(String text) {
        this.text = text;
    }

    /**
     * True when entries were added since the last sort.
     */
    public boolean isUnsorted() {
        return unsorted;
    }

    public Object clone() {
        PostingList clone;
        try {
            clone = (PostingList) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new InternalError();
        }
        // A shallow copy: the clone can add or trim without touching this list, but the entries
        // are shared.
        clone.options = new ArrayList(options);
        // Entries kept for trim() are not carried over.
        clone.kept = new ArrayList();
        return clone;
    }

    public void clear() {
        // The kept entries and the unsorted flag stay as they are.
        options.clear();
        current = -1;
    }

    public void reset() {
        current = -1;
    }

    /**
     * Moves to the next entry; false when there is none.
     */
    public boolean hasNext() {
        // Increments even past the end, so reset() is needed before stepping again.
        return ++current < options.size();
    }

    public FieldInfo currentField() {
        return ((BreakOption) options.get(current)).getField();
    }

    public void add(Object item) {
        options.add(item);
        unsorted = true;
    }

    /**
     * Orders the entries by partition, then by term.
     */
    public void sort() {
        // Entries must be Comparable with each other.
        Collections.sort(options);
        unsorted = false;
    }

    public int size() {
        return options.size();
    }

    public Object currentItem() {
        return options.get(current);
    }

    /**
     * A scored list gives cursors scored by BM25 with the field weights; the others count the
     * term's occurrences.
     */
    public void setScored(boolean scored) {
        this.scored = scored;
    }

    public int getAccumulatorId() {
        return accumulatorId;
    }

    public void setAccumulatorId(int id) {
        accumulatorId = id;
    }

    /**
     * The word as written in the query.
     */
    public String text() {
        return text;
    }

    public TermStats stats() {
        return new TermStats((BreakOption) currentItem());
    }

    /**
     * Keeps the entry of stats for trim().
     */
    public void addStats(TermStats stats) {
        kept.add(stats.option);
    }

    /**
     * A cursor over the current entry; one with positions, or one over documents only when the
     * word is looked for in all fields.
     */
    public TermPostings cursor(boolean positions) {
        BreakOption option = (BreakOption) currentItem();
        return option.open(option.fields, positions, scored);
    }

    /**
     * Keeps only the entries given to addStats since the last trim.
     */
    public void trim() {
        // Entries not passed to addStats since the last trim are dropped; with none kept the list
        // ends up empty.
        options = kept;
        kept = new ArrayList();
        current = -1;
    }

    public Object optionAt(int i) {
        return options.get(i);
    }

    public int compareTo(Object o) {
        // Rarest first: the list with fewer documents sorts earlier.
        return count() - ((PostingList) o).count();
    }

    protected int count() {
        int count = 0;
        for (int i = 0; i < options.size(); i++) {
            // Sums over every partition and variant, so a word with many variants ranks by its
            // total.
            count += ((BreakOption) options.get(i)).docCount();
        }
        return count;
    }

    public int compare(Object a, Object b) {
        // Ignores this list's own state; any two Indexed items compare by accumulator id.
        return ((Indexed) a).getAccumulatorId() - ((Indexed) b).getAccumulatorId();
    }
}
