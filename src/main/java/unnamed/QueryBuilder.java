package unnamed;

import java.util.List;

public class QueryBuilder {
    public QueryBuilder() {
        throw new UnsupportedOperationException("open: Query evaluation: the query language, ranking, sorting, paging");
    }
    public SearchRequest parse(int a, String query, List fields, String fieldsString, int b, int c, int d) {
        throw new UnsupportedOperationException("open: Query evaluation: the query language, ranking, sorting, paging");
    }
    public Object getQueryData() {
        throw new UnsupportedOperationException("open: Query evaluation: the query language, ranking, sorting, paging");
    }
}
