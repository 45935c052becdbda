package unnamed;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * The state of one partition (frame) in LineBreaker.layoutGreedy: its candidate documents (those
 * holding at least one of the words, and in the fallback column when there is one), the most
 * words first, and the cursor over them. Ordered by the candidate under the cursor: more words
 * found is greater, then the lower document.
 */
public class FrameState implements Comparable {
    public int count;
    public int cursor;
    public int[] wordsFound;
    public int[] docs;
    public float[] costs;
    public List[] lists;
    public PostingList[] postings;
    public TermAccumulator accumulator;
    public TermAccumulator layout;
    public boolean[] optional;
    public int slack;

    /**
     * Fills postingLists[i] with a cursor for each entry of plists[i] (null for a word without
     * postings).
     */
    public FrameState(FieldInfo frame, TermAccumulator accumulator, TermAccumulator fallback, PostingList[] plists, List[] postingLists) {
        this.accumulator = accumulator;
        this.layout = (fallback != null) ? fallback : accumulator;
        this.postings = plists;
        this.lists = postingLists;
        this.optional = new boolean[plists.length];
        // Indexed by document number; slot 0 is no document.
        int[] found = new int[frame.size() + 1];
        // Holds i + 1 of the last word counted for a document, so 0 means none yet.
        int[] last = new int[frame.size() + 1];
        for (int i = 0; i < plists.length; i++) {
            // A word with no postings is not counted in slack.
            if (plists[i] == null) {
                continue;
            }
            plists[i].reset();
            while (plists[i].hasNext()) {
                TermPostings cursor = plists[i].cursor(true);
                postingLists[i].add(cursor);
                while (cursor.nextDoc()) {
                    // count each word once per document
                    if (last[cursor.getDocId()] != i + 1) {
                        last[cursor.getDocId()] = i + 1;
                        found[cursor.getDocId()]++;
                    }
                }
            }
            if (postingLists[i].isEmpty()) {
                // slack counts the words that have postings but gave no cursor.
                slack++;
            }
        }
        boolean[] inFallback = new boolean[found.length];
        for (int i = 0; fallback != null && i < fallback.buffer.size; i++) {
            // Slots holding -1 are no document.
            if (fallback.buffer.ids[i] != -1) {
                inFallback[fallback.buffer.ids[i]] = true;
            }
        }
        long[] order = new long[found.length];
        for (int doc = 1; doc < found.length; doc++) {
            // A negated fallback keeps the documents outside it, otherwise those inside.
            if (found[doc] > 0 && (fallback == null || inFallback[doc] != fallback.negated)) {
                // Missing words go in the high 32 bits and the document in the low, so an
                // ascending sort puts the most words first, then the lower document: with 3 words,
                // document 7 holding 2 gives (1 << 32) | 7.
                order[count++] = ((long) (plists.length - found[doc]) << 32) | doc;
            }
        }
        Arrays.sort(order, 0, count);
        docs = new int[count];
        wordsFound = new int[count];
        costs = new float[count];
        // With 3 words and 1 found, the cost is 20.
        for (int k = 0; k < count; k++) {
            // The int cast keeps the low 32 bits, the document number.
            docs[k] = (int) order[k];
            wordsFound[k] = found[docs[k]];
            // a missing word costs 10, as in LineBreaker
            costs[k] = 10 * (plists.length - wordsFound[k]);
        }
    }

    /**
     * Marks the words found in stopWords (a stop word list) optional.
     */
    public void markStopWords(Map stopWords) {
        for (int i = 0; i < optional.length; i++) {
            // The word is lowered before lookup, so stopWords must be keyed in lower case.
            optional[i] = stopWords != null && postings[i] != null && stopWords.containsKey(postings[i].text().toLowerCase());
        }
    }

    /**
     * Moves to the next candidate; true while there is one (LineBreaker then queues the state
     * again).
     */
    public boolean advance() {
        // After the last candidate cursor equals count, and compareTo would then read past the
        // arrays.
        return ++cursor < count;
    }

    public int compareTo(Object o) {
        FrameState other = (FrameState) o;
        if (wordsFound[cursor] != other.wordsFound[other.cursor]) {
            return wordsFound[cursor] - other.wordsFound[other.cursor];
        }
        // Reversed, so the lower document compares greater.
        return other.docs[other.cursor] - docs[cursor];
    }
}
