package unnamed;

public class TermStats {
    public int count() {
        throw new UnsupportedOperationException("open: Query evaluation: the query language, ranking, sorting, paging");
    }
}
