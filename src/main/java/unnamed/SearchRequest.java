package unnamed;

import java.util.List;

/**
 * A parsed query (its tree is QueryBuilder.getQueryData()): its words as written, the fields
 * words are looked for in (null = all) and the sort keys (null = by score).
 */
public class SearchRequest {
    public List words;
    public List fields;
    public QueryTerm[] sortKeys;
    /**
     * Set by QueryBuilder.parse when parsing failed; the tree is then null.
     */
    protected boolean syntaxError;

    public boolean hasSyntaxError() {
        return syntaxError;
    }
}
