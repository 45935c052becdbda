package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * One partition's column of an AccumulatorSet: its (document id, score) entries in id order, in
 * one IndexBuffer. A negated column stands for the documents it does not hold.
 */
public class TermAccumulator implements Cloneable {
    public IndexBuffer buffer;
    public float peak;
    public boolean negated;
    public boolean unitWeights;
    public List labels;
    public String label;
    public FieldInfo field;

    public TermAccumulator(FieldInfo field) {
        this.field = field;
        this.buffer = newBuffer(1);
    }

    /**
     * Merges the live entries of a and b into out in id order. Mode 2 keeps the entries of either
     * and adds their scores. Modes 1 and 3 keep the entries in both, or, when one side is negated
     * (negatedA, negatedB), the entries of the other side that it lacks; mode 1 adds the scores,
     * mode 3 keeps those of a.
     */
    public static void mergeBuffers(IndexBuffer a, IndexBuffer b, IndexBuffer out, boolean negatedA, boolean negatedB, int mode) {
        // Each live entry is written at most once, so the two live counts together always fit.
        out.reset(a.liveCount + b.liveCount);
        int i = 0;
        int j = 0;
        while (i < a.size || j < b.size) {
            // An id of -1 marks a dead entry; it is skipped and never written to out.
            if (i < a.size && a.ids[i] == -1) {
                i++;
                continue;
            }
            if (j < b.size && b.ids[j] == -1) {
                j++;
                continue;
            }
            // An exhausted side reads as Integer.MAX_VALUE, so the other side's remaining ids come
            // first. Both inputs must be in ascending id order.
            int idA = (i < a.size) ? a.ids[i] : Integer.MAX_VALUE;
            int idB = (j < b.size) ? b.ids[j] : Integer.MAX_VALUE;
            // Equal ids set both flags, so a doc found on both sides is written once and both
            // sides step past it.
            boolean inA = idA <= idB;
            boolean inB = idB <= idA;
            // inA != negatedA means "in a" for a plain side and "not in a" for a negated one. For
            // example, with a {2,5} and b {5,7}: mode 1 gives {5}, mode 2 gives {2,5,7}, and mode
            // 1 with b negated gives {2}.
            if (mode == 2 || (inA != negatedA && inB != negatedB)) {
                // A negated side never adds a score.
                float score = (inA && !negatedA) ? a.scores[i] : 0;
                // In mode 3, b's score counts only for ids that a lacks, which can happen only
                // when a is negated.
                if (mode != 3 || !inA) {
                    score += (inB && !negatedB) ? b.scores[j] : 0;
                }
                out.ids[out.size] = inA ? idA : idB;
                out.scores[out.size++] = score;
            }
            if (inA) {
                i++;
            }
            if (inB) {
                j++;
            }
        }
        // out holds no dead entries, so all of its entries are live.
        out.liveCount = out.size;
    }

    /**
     * Keeps only the documents that also hold one of the entries of items.
     */
    public void loadPostings(PostingList items, int batchSize, boolean deflate) {
        // With this column not negated, this keeps the intersection. With it negated, this keeps
        // the docs of items that the column lacks.
        merge(read(items), false, 1);
    }

    /**
     * Adds the documents of the entries of items.
     */
    public void addPostings(PostingList items, int batchSize, boolean strict) {
        merge(read(items), false, 2);
    }

    public void addInto(TermAccumulator other, int batchSize) {
        merge(other.buffer, other.negated, 2);
    }

    public void mergeInto(TermAccumulator other, int batchSize) {
        merge(other.buffer, other.negated, 1);
    }

    public void mergeFrom(TermAccumulator other, int mode) {
        merge(other.buffer, other.negated, mode);
    }

    protected void merge(IndexBuffer other, boolean otherNegated, int mode) {
        // The result goes to a fresh buffer, and buffer is replaced, not written in place.
        IndexBuffer out = newBuffer(1);
        mergeBuffers(buffer, other, out, negated, otherNegated, mode);
        buffer = out;
        // peak is rebuilt from zero, so it stays 0 for an empty buffer or for scores that are all
        // negative.
        peak = 0;
        for (int i = 0; i < buffer.size; i++) {
            peak = Math.max(peak, buffer.scores[i]);
        }
    }

    /**
     * The documents of all the entries of items, with their scores added.
     */
    protected IndexBuffer read(PostingList items) {
        IndexBuffer result = newBuffer(1);
        items.reset();
        while (items.hasNext()) {
            IndexBuffer one = newBuffer(((BreakOption) items.currentItem()).docCount());
            // mergeBuffers needs ids in ascending order, so the cursor must yield them that way. A
            // null cursor adds no docs.
            DocEnumerator cursor = (DocEnumerator) items.cursor(false);
            while (cursor != null && cursor.nextDoc()) {
                one.ids[one.size] = cursor.getDocId();
                one.scores[one.size++] = cursor.getScore();
            }
            one.liveCount = one.size;
            IndexBuffer merged = newBuffer(1);
            // A doc found in several items gets the sum of its scores.
            mergeBuffers(result, one, merged, false, false, 2);
            result = merged;
        }
        return result;
    }

    /**
     * Offers the live entries that match to the queue of the best n: by score, or by the sort
     * keys termNames (reverseFlags) when the set is not ranked by score.
     */
    public void collect(TopKQueue heap, List exclude, List include, int n, boolean scoreField, boolean reverseOrder, String[] termNames, boolean[] reverseFlags) {
        // New cursors are made on each call. They are asked about docs in buffer order, which is
        // ascending id order.
        TermPostings[] posts = postingsFor(exclude, include);
        for (int i = 0; i < buffer.size; i++) {
            if (buffer.ids[i] == -1 || !matches(posts, buffer.ids[i])) {
                continue;
            }
            Candidate c = new Candidate(this, buffer.ids[i], buffer.scores[i]);
            if (!scoreField) {
                c.setSortKeys(reverseFlags, termNames);
            } else if (reverseOrder) {
                // Ranking by score in reverse order uses the single key "score", reversed.
                c.setSortKeys(new boolean[] {true}, new String[] {"score"});
            }
            // The queue fills up to n entries. After that, a candidate replaces the root only when
            // the root compares lower. n of 0 or less adds nothing.
            if (heap.size() < n) {
                heap.push(c);
            } else if (n > 0 && ((Candidate) heap.peek()).compareTo(c) < 0) {
                heap.pop();
                heap.push(c);
            }
        }
    }

    /**
     * Cursors over the documents to leave out: those of this partition holding a word of exclude
     * (PostingLists), in the fields named in include (null = the searched fields).
     */
    public TermPostings[] postingsFor(List exclude, List include) {
        List posts = new ArrayList();
        for (int i = 0; exclude != null && i < exclude.size(); i++) {
            PostingList words = (PostingList) exclude.get(i);
            words.reset();
            while (words.hasNext()) {
                // Fields are compared by identity, so only entries of this partition count.
                if (words.currentField() == field) {
                    posts.add(((BreakOption) words.currentItem()).postingsFor(null, include));
                }
            }
        }
        return (TermPostings[]) posts.toArray(new TermPostings[posts.size()]);
    }

    /**
     * True when no cursor of posts holds doc.
     */
    public boolean matches(TermPostings[] posts, int doc) {
        for (int i = 0; i < posts.length; i++) {
            if (posts[i].advanceTo(doc)) {
                return false;
            }
        }
        return true;
    }

    public IndexBuffer newBuffer(int n) {
        IndexBuffer result = new IndexBuffer();
        result.reset(n);
        return result;
    }

    public void setScore(int index, int doc, float score) {
        // Only the arrays grow; size and liveCount are left as they were. peak can only rise here.
        buffer.ensureCapacity(index + 1);
        buffer.ids[index] = doc;
        buffer.scores[index] = score;
        peak = Math.max(peak, score);
    }

    /**
     * The rows of doc as triples: first and last position of the row, row number; null when doc
     * has none.
     */
    public int[] rangesFor(int doc) {
        // A buffer without rows gives null. Only the first entry for doc is used.
        for (int k = 0; buffer.rows != null && k < buffer.size; k++) {
            if (buffer.ids[k] != doc) {
                continue;
            }
            // Each row takes stride slots and gives three ints. For example, start 0, end 6 and
            // stride 3 give 2 rows, so 6 ints.
            int[] ranges = new int[(buffer.end[k] - buffer.start[k]) / buffer.stride * 3];
            for (int r = buffer.start[k], n = 0; r < buffer.end[k]; r += buffer.stride) {
                int min = Integer.MAX_VALUE;
                int max = Integer.MIN_VALUE;
                for (int c = r; c < r + buffer.stride; c++) {
                    // -1 marks a word missing from the row
                    if (buffer.rows[c] > 0) {
                        min = Math.min(min, buffer.rows[c]);
                        max = Math.max(max, buffer.rows[c]);
                    }
                }
                // A row with no word present keeps MAX_VALUE as its first position and MIN_VALUE
                // as its last.
                ranges[n] = min;
                ranges[n + 1] = max;
                // Rows are numbered from 0 within the doc.
                ranges[n + 2] = n / 3;
                n += 3;
            }
            return ranges;
        }
        return null;
    }

    public Object clone() {
        TermAccumulator clone;
        try {
            // super.clone is shallow, so labels and field stay shared with the original.
            clone = (TermAccumulator) super.clone();
        } catch (CloneNotSupportedException e) {
            // The class implements Cloneable, so this cannot be reached.
            throw new InternalError();
        }
        // The arrays are copied, so writes through setScore on either copy leave the other copy
        // unchanged.
        IndexBuffer copy = clone.buffer = new IndexBuffer();
        copy.ids = buffer.ids.clone();
        copy.scores = buffer.scores.clone();
        copy.size = buffer.size;
        copy.liveCount = buffer.liveCount;
        if (buffer.rows != null) {
            copy.rows = buffer.rows.clone();
            copy.stride = buffer.stride;
            copy.start = buffer.start.clone();
            copy.end = buffer.end.clone();
            copy.rowsUsed = buffer.rowsUsed;
            copy.lastEntry = -1;
        }
        return clone;
    }
}
