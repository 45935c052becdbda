package unnamed;

public class Candidate implements Comparable {
    public float weight;
    public int position;
    public FieldInfo field;
    public String label;
    public Candidate(TermAccumulator column, int position, float weight) {
        throw new UnsupportedOperationException("open: Query evaluation: the query language, ranking, sorting, paging");
    }
    public void setSortKeys(boolean[] reverseFlags, String[] termNames) {
        throw new UnsupportedOperationException("open: Query evaluation: the query language, ranking, sorting, paging");
    }
    public int compareTo(Object o) {
        throw new UnsupportedOperationException("open: Query evaluation: the query language, ranking, sorting, paging");
    }
}
