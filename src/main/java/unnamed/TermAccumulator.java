package unnamed;

import java.util.List;

public class TermAccumulator implements Cloneable {
    public IndexBuffer buffer;
    public float peak;
    public boolean negated;
    public boolean unitWeights;
    public List labels;
    public String label;
    public FieldInfo field;
    public TermAccumulator(FieldInfo field) {
        throw new UnsupportedOperationException("open: Query evaluation: the query language, ranking, sorting, paging");
    }
    public static void mergeBuffers(IndexBuffer a, IndexBuffer b, IndexBuffer out, boolean f1, boolean f2, int mode) {
        throw new UnsupportedOperationException("open: Query evaluation: the query language, ranking, sorting, paging");
    }
    public void loadPostings(PostingList items, int batchSize, boolean deflate) {
        throw new UnsupportedOperationException("open: Query evaluation: the query language, ranking, sorting, paging");
    }
    public void addPostings(PostingList items, int batchSize, boolean strict) {
        throw new UnsupportedOperationException("open: Query evaluation: the query language, ranking, sorting, paging");
    }
    public void addInto(TermAccumulator other, int batchSize) {
        throw new UnsupportedOperationException("open: Query evaluation: the query language, ranking, sorting, paging");
    }
    public void mergeInto(TermAccumulator other, int batchSize) {
        throw new UnsupportedOperationException("open: Query evaluation: the query language, ranking, sorting, paging");
    }
    public void mergeFrom(TermAccumulator other, int mode) {
        throw new UnsupportedOperationException("open: Query evaluation: the query language, ranking, sorting, paging");
    }
    public void collect(TopKQueue heap, List exclude, List include, int n, boolean scoreField, boolean reverseOrder, String[] termNames, boolean[] reverseFlags) {
        throw new UnsupportedOperationException("open: Query evaluation: the query language, ranking, sorting, paging");
    }
    public TermPostings[] postingsFor(List exclude, List include) {
        throw new UnsupportedOperationException("open: Query evaluation: the query language, ranking, sorting, paging");
    }
    public boolean matches(TermPostings[] posts, int doc) {
        throw new UnsupportedOperationException("open: Query evaluation: the query language, ranking, sorting, paging");
    }
    public IndexBuffer newBuffer(int n) {
        throw new UnsupportedOperationException("open: Query evaluation: the query language, ranking, sorting, paging");
    }
    public void setScore(int index, int doc, float score) {
        throw new UnsupportedOperationException("open: Query evaluation: the query language, ranking, sorting, paging");
    }
    public int[] rangesFor(int doc) {
        throw new UnsupportedOperationException("open: Query evaluation: the query language, ranking, sorting, paging");
    }
    public Object clone() {
        throw new UnsupportedOperationException("open: Query evaluation: the query language, ranking, sorting, paging");
    }
}
