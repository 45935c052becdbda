package unnamed;

public class QueryTerm {
    public String[] names;
    public boolean reverse;
}
