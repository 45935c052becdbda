package unnamed;

/**
 * A heap of Comparable entries with the lowest at the root, so the k best entries are kept by
 * popping the lowest once the queue is full.
 */
public class TopKQueue extends PriorityQueue {
    public TopKQueue() {
        super();
    }

    public TopKQueue(int k) {
        // The heap is 1-based with slot 0 unused, so k entries need k+1 slots, and never fewer
        // than 2.
        super(Math.max(k + 1, 2));
    }

    /**
     * True when a belongs nearer the root than b.
     */
    protected boolean before(Object a, Object b) {
        return ((Comparable) a).compareTo(b) < 0;
    }

    public void siftUp(int k) {
        Object o = elements[k];
        // k > 1 stops at the root, at slot 1.
        while (k > 1 && before(o, elements[k >> 1])) {
            elements[k] = elements[k >> 1];
            k >>= 1;
        }
        elements[k] = o;
    }

    public void siftDown(int k) {
        Object o = elements[k];
        while ((k << 1) <= count) {
            int child = k << 1;
            // child < count means a right child exists.
            if (child < count && before(elements[child + 1], elements[child])) {
                child++;
            }
            // An equal child stops the sift, so ties are not moved.
            if (!before(elements[child], o)) {
                break;
            }
            elements[k] = elements[child];
            k = child;
        }
        elements[k] = o;
    }
}
