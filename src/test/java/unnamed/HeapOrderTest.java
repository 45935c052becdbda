/*
 * Pushes twelve integers into a TopKQueue and a BinaryHeap, both constructed with 3, and expects
 * all twelve back, ascending from the first and descending from the second, with a null pop once
 * the TopKQueue is empty.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class HeapOrderTest {
    @Test
    public void topKQueuePopsLowestFirstAndBinaryHeapGreatest() {
        int[] values = { 5, 1, 9, 3, 7, 2, 8, 6, 4, 10, 0, 11 };
        PriorityQueue low = new TopKQueue(3);
        PriorityQueue high = new BinaryHeap(3);
        for (int i = 0; i < values.length; i++) {
            low.push(new Integer(values[i]));
            high.push(new Integer(values[i]));
        }
        for (int i = 0; i < values.length; i++) {
            assertEquals(i, ((Integer) low.pop()).intValue());
            assertEquals(values.length - 1 - i, ((Integer) high.pop()).intValue());
        }
        assertNull(low.pop());
        assertTrue(high.isEmpty());
    }
}
