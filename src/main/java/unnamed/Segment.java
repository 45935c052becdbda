package unnamed;

import java.util.Comparator;

public class Segment implements Indexed, Comparator {
    public Object[] parts;
    public int kind;
    public int accumulatorId;
    public int getAccumulatorId() {
        throw new UnsupportedOperationException("open: Query evaluation: the query language, ranking, sorting, paging");
    }
    public void setAccumulatorId(int id) {
        throw new UnsupportedOperationException("open: Query evaluation: the query language, ranking, sorting, paging");
    }
    public int compare(Object a, Object b) {
        throw new UnsupportedOperationException("open: Query evaluation: the query language, ranking, sorting, paging");
    }
}
