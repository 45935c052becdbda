package unnamed;

import java.util.List;

/**
 * One dictionary entry of a query word in one partition. Ordered by partition, then by term.
 */
public class BreakOption implements Comparable {
    protected LayoutFactory factory;
    protected FieldInfo partition;
    protected TermInfo info;
    protected int[] fields;
    protected boolean variant;

    /**
     * fields: ids of the fields the word is looked for in (null = all); variant: the entry is a
     * variant of the word as written (another case, a wildcard match).
     */
    public BreakOption(LayoutFactory factory, FieldInfo partition, TermInfo info, int[] fields, boolean variant) {
        this.factory = factory;
        this.partition = partition;
        this.info = info;
        this.fields = fields;
        this.variant = variant;
    }

    public FieldInfo getField() {
        return partition;
    }

    /**
     * The live documents of the whole index that hold the term, as the statistics count them.
     */
    public int getDocFreq() {
        // Counts by term across the whole index, unlike docCount, which is for this entry alone.
        return factory.docFreq(term());
    }

    /**
     * A cursor with positions and scores over the postings in the fields named in include
     * (null: the searched fields). exclude is not used: no caller has fields to leave out.
     */
    public TermPostings postingsFor(List exclude, List include) {
        // Positions are always read, and the cursor is scored.
        return open((include == null) ? fields : factory.fieldIds(partition, include), true, true);
    }

    /**
     * A cursor over the postings in the fields ids (null = all); scored by BM25 with the field
     * multipliers, or counting occurrences. null when the postings can't be read.
     */
    protected TermPostings open(int[] ids, boolean positions, boolean scored) {
        Bm25Scorer scorer = null;
        float[] weights = null;
        if (scored) {
            scorer = new Bm25Scorer();
            // The scorer is prepared from this entry and the index's statistics.
            scorer.prepare(this, factory.index);
            weights = partition.weightsFor(factory.multiplierSpec, 1);
        }
        Index postings = partition.getIndex(info);
        if (postings == null) {
            return null;
        }
        // Limiting the search to some fields needs the position enumerator, even when no positions
        // are asked for.
        if (positions || ids != null) {
            return postings.createPositionEnumerator(scorer, ids, weights);
        }
        return postings.createEnumerator(scorer, weights);
    }

    /**
     * The document count of the entry.
     */
    public int docCount() {
        return info.docCount;
    }

    public String term() {
        return info.term;
    }

    public boolean isVariant() {
        return variant;
    }

    public int compareTo(Object o) {
        BreakOption other = (BreakOption) o;
        // Partitions are compared by identity first; only distinct partitions use their own order.
        if (partition != other.partition) {
            return partition.compareTo(other.partition);
        }
        return term().compareTo(other.term());
    }
}
