/*
 * A binary heap held in an array with 1-based indexing. Subclasses decide the ordering through
 * siftUp and siftDown. push and pop keep elements[1..count] filled and every slot above count
 * null.
 */
package unnamed;

import java.util.Collection;
import java.util.Iterator;

/** Implements objects on a priority queue. Index 0 is never used; the root
 * is at index 1 and the children of index k are at (k * 2) and (k * 2) + 1. */

public abstract class PriorityQueue {
	protected int count;

	protected Object[] elements = null;

	public PriorityQueue() {
		count = 0;
		initArray(10);
	}

	/**
	 * Returns only when slot i plus one still fits. For example, with length 10 and count 8, push
	 * asks for slot 9, so i becomes 10 and the array grows to max(20, 10) = 20.
	 */
	protected void ensureCapacity(int i) {
		i++;
		if (i < elements.length) {
			return;
		}
		Object[] newArray = new Object[Math.max(elements.length << 1, i)];
		// The copy covers count + 1 slots, because the unused slot 0 also takes up space.
		System.arraycopy(elements, 0, newArray, 0, count + 1);
		elements = newArray;
	}

	public PriorityQueue(Collection e) {
		count = 0;
		initArray(10);
		Iterator i = e.iterator();
		while (i.hasNext()) {
			push(i.next());
		}
	}

	public PriorityQueue(int size) {
		count = 0;
		initArray(size);
	}

	private void initArray(int size) {
		elements = new Object[size];
		count = 0;
	}

	public Object peek() {
		if (count == 0)
			return null;
		return elements[1];
	}

	/**
	 * Moves the last element to the root, clears its old slot so the array holds no stale
	 * reference, then lets siftDown restore the order over the remaining count elements.
	 */
	public Object pop() {
		if (count == 0)
			return null;
		Object topElement = elements[1];
		elements[1] = null;
		elements[1] = elements[count];
		elements[count] = null;
		count--;
		siftDown(1);
		return topElement;
	}

	public void push(Object o) {
		ensureCapacity(count + 1);
		elements[++count] = o;
		siftUp(count);
	}

	public int size() {
		return count;
	}

	public boolean isEmpty() {
		return (count == 0);
	}

	/**
	 * Each element is followed by ", ", including the last one. An empty queue gives "".
	 */
	public String toString() {
		StringBuffer buf = new StringBuffer();
		for (int i = 1; i <= count; i++) {
			buf.append(elements[i].toString());
			buf.append(", ");
		}
		return buf.toString();
	}

	 public abstract void siftUp(int k);
	 public abstract void siftDown(int k);
}
