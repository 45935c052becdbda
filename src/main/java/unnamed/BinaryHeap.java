package unnamed;

/**
 * A heap with the greatest entry at the root: the best frame state comes out first.
 */
public class BinaryHeap extends TopKQueue {
    public BinaryHeap(int size) {
        super(size);
    }

    protected boolean before(Object a, Object b) {
        // before is true when a compares greater, so the greatest entry rises to the root.
        return ((Comparable) a).compareTo(b) > 0;
    }
}
