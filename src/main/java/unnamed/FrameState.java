package unnamed;

import java.util.List;
import java.util.Map;

public class FrameState implements Comparable {
    public int count;
    public int cursor;
    public int[] remaining;
    public int[] positions;
    public float[] costs;
    public List[] lists;
    public PostingList[] postings;
    public TermAccumulator accumulator;
    public TermAccumulator layout;
    public boolean[] optional;
    public int slack;
    public FrameState(FieldInfo frame, TermAccumulator accumulator, TermAccumulator fallback, PostingList[] plists, List[] postingLists) {
        throw new UnsupportedOperationException("open: Query evaluation: the query language, ranking, sorting, paging");
    }
    public void setWords(Map words) {
        throw new UnsupportedOperationException("open: Query evaluation: the query language, ranking, sorting, paging");
    }
    public boolean isEmpty() {
        throw new UnsupportedOperationException("open: Query evaluation: the query language, ranking, sorting, paging");
    }
    public int compareTo(Object o) {
        throw new UnsupportedOperationException("open: Query evaluation: the query language, ranking, sorting, paging");
    }
}
