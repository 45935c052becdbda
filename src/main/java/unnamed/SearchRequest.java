package unnamed;

public class SearchRequest {
    public boolean hasSyntaxError() {
        throw new UnsupportedOperationException("open: Query evaluation: the query language, ranking, sorting, paging");
    }
}
