package unnamed;

public class IndexBuffer {
    public int[] ids;
    public float[] scores;
    public int size;
    public int capacity;
    public int[] rows;
    public int stride;
    public int[] start;
    public int[] end;
    public void reset(int n) {
        throw new UnsupportedOperationException("open: Query evaluation: the query language, ranking, sorting, paging");
    }
    public void addSpan(int index, int[] rows, int stride, int start, int end) {
        throw new UnsupportedOperationException("open: Query evaluation: the query language, ranking, sorting, paging");
    }
    public void addRow(int index, int[] row) {
        throw new UnsupportedOperationException("open: Query evaluation: the query language, ranking, sorting, paging");
    }
    public void compact() {
        throw new UnsupportedOperationException("open: Query evaluation: the query language, ranking, sorting, paging");
    }
    public void ensureCapacity(int n) {
        throw new UnsupportedOperationException("open: Query evaluation: the query language, ranking, sorting, paging");
    }
}
