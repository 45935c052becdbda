package unnamed;

import java.util.List;

public class BreakOption {
    public FieldInfo getField() {
        throw new UnsupportedOperationException("open: Query evaluation: the query language, ranking, sorting, paging");
    }
    public int getDocFreq() {
        throw new UnsupportedOperationException("open: Query evaluation: the query language, ranking, sorting, paging");
    }
    public TermPostings postingsFor(List exclude, List include) {
        throw new UnsupportedOperationException("open: Query evaluation: the query language, ranking, sorting, paging");
    }
    public int weight() {
        throw new UnsupportedOperationException("open: Query evaluation: the query language, ranking, sorting, paging");
    }
    public String tag() {
        throw new UnsupportedOperationException("open: Query evaluation: the query language, ranking, sorting, paging");
    }
    public boolean isOptional() {
        throw new UnsupportedOperationException("open: Query evaluation: the query language, ranking, sorting, paging");
    }
}
