package unnamed;

import java.util.Comparator;

/**
 * A node of a parsed query: kind is the operator's index in the Vocabulary, parts its operands
 * (String words, Segments, Integer parameters). Ordered by accumulator id, like the other items a
 * LineBreaker lays out.
 */
public class Segment implements Indexed, Comparator {
    public Object[] parts;
    public int kind;
    public int accumulatorId;

    /**
     * parts is kept as given; the accumulator id is 0 until set.
     */
    public Segment(int kind, Object[] parts) {
        this.kind = kind;
        this.parts = parts;
    }

    public int getAccumulatorId() {
        return accumulatorId;
    }

    public void setAccumulatorId(int id) {
        accumulatorId = id;
    }

    public int compare(Object a, Object b) {
        // Ignores this segment's own state; any two Indexed items compare by id.
        return ((Indexed) a).getAccumulatorId() - ((Indexed) b).getAccumulatorId();
    }
}
