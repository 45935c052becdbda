package unnamed;

/**
 * One key of a sort spec: a saved field name or "score"; reverse when written with '-' first.
 */
public class QueryTerm {
    /**
     * As built by QueryBuilder.sortKeys, one name without its '-'.
     */
    public String[] names;
    public boolean reverse;
}
