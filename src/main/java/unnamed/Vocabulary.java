package unnamed;

public class Vocabulary {
    public String[] names;
    public String[] categoryNames;
    public int arity(int operatorIndex) {
        throw new UnsupportedOperationException("open: Query evaluation: the query language, ranking, sorting, paging");
    }
    public int categoryIndex(int operatorIndex) {
        throw new UnsupportedOperationException("open: Query evaluation: the query language, ranking, sorting, paging");
    }
    public int indexOf(String name) {
        throw new UnsupportedOperationException("open: Query evaluation: the query language, ranking, sorting, paging");
    }
}
