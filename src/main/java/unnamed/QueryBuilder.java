package unnamed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Parses a query into a tree of Segments. Words are Strings; juxtaposed operands are joined by
 * &lt;and&gt;, which binds tighter than &lt;or&gt;; "a b" is a &lt;phrase&gt;; parentheses group.
 * &lt;not&gt; is a prefix, relations are written "field &lt;op&gt; value" and the proximity
 * operators take a group: &lt;within 5&gt;(a b). A token holding several words (don't, e-mail) is
 * the phrase of them.
 */
public class QueryBuilder {
    /**
     * Shared by all builders. Indices used here: 0 and, 1 or, 2 not, 12 within, 19 phrase;
     * category 1 is a relation, 2 an operator that takes a group.
     */
    protected static Vocabulary vocabulary = new Vocabulary();
    protected String query;
    protected int pos;
    protected List words;
    protected Object queryData;

    public QueryBuilder() {
    }

    /**
     * fields: the field names words are looked for in (null = all); sortSpec: a comma list of
     * saved field names or "score", each may start with '-' to reverse its order. The int
     * arguments are not used.
     */
    public SearchRequest parse(int a, String query, List fields, String sortSpec, int b, int c, int d) {
        SearchRequest request = new SearchRequest();
        request.fields = fields;
        request.sortKeys = sortKeys(sortSpec);
        this.query = query;
        this.pos = 0;
        this.words = new ArrayList();
        try {
            queryData = parseOr();
            if (pos < query.length()) {
                // parseOr stops only at the end or at a ')' that closes no group
                throw new IllegalArgumentException("unbalanced parenthesis");
            }
        } catch (IllegalArgumentException e) {
            request.syntaxError = true;
            queryData = null;
        }
        // Holds the words found before a syntax error too.
        request.words = words;
        return request;
    }

    public Object getQueryData() {
        return queryData;
    }

    protected QueryTerm[] sortKeys(String spec) {
        // A blank spec means order by score.
        if (spec == null || spec.trim().length() == 0) {
            return null;
        }
        String[] names = spec.split(",");
        QueryTerm[] terms = new QueryTerm[names.length];
        for (int i = 0; i < names.length; i++) {
            // An empty name between commas, or '-' alone, becomes an empty key.
            String name = names[i].trim();
            terms[i] = new QueryTerm();
            terms[i].reverse = name.startsWith("-");
            terms[i].names = new String[] {terms[i].reverse ? name.substring(1) : name};
        }
        return terms;
    }

    protected Object parseOr() {
        List parts = new ArrayList();
        parts.add(parseAnd());
        // An <or> needs an operand after it; a trailing one fails in parseUnary with "operand
        // missing".
        while (operatorAt() == 1) {
            readOperator(null);
            parts.add(parseAnd());
        }
        return join(1, parts);
    }

    protected Object parseAnd() {
        List parts = new ArrayList();
        do {
            // An explicit <and> between operands is optional; a leading one is left for parseUnary
            // to reject.
            if (!parts.isEmpty() && operatorAt() == 0) {
                readOperator(null);
            }
            parts.add(parseUnary());
        } while (more() && operatorAt() != 1);
        return join(0, parts);
    }

    /**
     * One operand: a group, a phrase, a prefix operator with its operand, a relation or a word. A
     * token without words (such as "&amp;") gives null.
     */
    protected Object parseUnary() {
        if (!more()) {
            throw new IllegalArgumentException("operand missing");
        }
        char ch = query.charAt(pos);
        if (ch == '(') {
            pos++;
            Object group = parseOr();
            expect(')');
            return group;
        }
        if (ch == '"') {
            return phrase(quoted());
        }
        if (ch == '<') {
            List params = new ArrayList();
            Operator op = readOperator(params);
            // A parameterized operator 2 is not a <not> here and goes to the check below.
            if (op.operatorIndex == 2 && params.isEmpty()) {
                // words under <not> are not matches: passages don't mark them
                int n = words.size();
                Segment not = new Segment(2, new Object[] {operand(parseUnary())});
                words.subList(n, words.size()).clear();
                return not;
            }
            // an infix operator here has no left operand; only <within> takes parameters
            if (op.categoryIndex != 2 || params.size() > ((op.operatorIndex == 12) ? 2 : 0)
                || (op.operatorIndex == 12 && params.isEmpty())) {
                throw new IllegalArgumentException("misplaced operator " + op);
            }
            skipSpace();
            expect('(');
            // An empty group such as "<near>()" is an error.
            Object group = operand(parseOr());
            expect(')');
            // A group joined by <and> gives its operands directly: <within 5>(a b) gets parts [5,
            // a, b].
            if (group instanceof Segment && ((Segment) group).kind == 0) {
                params.addAll(Arrays.asList(((Segment) group).parts));
            } else {
                params.add(group);
            }
            return new Segment(op.operatorIndex, params.toArray());
        }
        // Ends at space or at any of ( ) " <, so "title<op>x" splits at the '<'.
        String token = bare();
        // Only looks ahead; pos stays at the operator unless it is read as a relation.
        int kind = operatorAt();
        // -1 or -2 (unknown operator or none) leaves the token a plain word.
        if (kind >= 0 && vocabulary.categoryIndex(kind) == 1) {
            List params = new ArrayList();
            readOperator(params);
            if (!params.isEmpty() || !more()) {
                throw new IllegalArgumentException("relation without a value");
            }
            // A quoted value keeps its spaces; a bare one ends at space or a delimiter.
            String value = (query.charAt(pos) == '"') ? quoted() : bare();
            if (value.length() == 0) {
                throw new IllegalArgumentException("relation without a value");
            }
            // The field name is neither split into words nor added to words.
            return new Segment(kind, new Object[] {token, value});
        }
        return phrase(token);
    }

    protected Object operand(Object o) {
        if (o == null) {
            throw new IllegalArgumentException("operand missing");
        }
        return o;
    }

    /**
     * The words of text: one word, the phrase of several, or null for none.
     */
    protected Object phrase(String text) {
        List parts = new ArrayList();
        int start = -1;
        // Runs one past the end with a space so the last word is closed.
        for (int i = 0; i <= text.length(); i++) {
            char ch = (i < text.length()) ? text.charAt(i) : ' ';
            // '*' and '?' count as word characters: "e-mail" gives e and mail, "ma*l" stays one
            // word.
            boolean inWord = Character.isLetterOrDigit(ch) || ch == '*' || ch == '?';
            if (inWord && start < 0) {
                start = i;
            } else if (!inWord && start >= 0) {
                parts.add(text.substring(start, i));
                start = -1;
            }
        }
        // All words are recorded here; <not> removes its own afterwards.
        words.addAll(parts);
        // "don't" gives the phrase Segment(19, [don, t]).
        if (parts.size() < 2) {
            return parts.isEmpty() ? null : parts.get(0);
        }
        return new Segment(19, parts.toArray());
    }

    protected Object join(int kind, List parts) {
        while (parts.remove(null));
        if (parts.size() < 2) {
            return parts.isEmpty() ? null : parts.get(0);
        }
        return new Segment(kind, parts.toArray());
    }

    /**
     * Reads the operator at pos, adding its Integer parameters to params (null: it may have none).
     */
    protected Operator readOperator(List params) {
        int end = query.indexOf('>', pos);
        if (end < 0) {
            throw new IllegalArgumentException("unclosed operator");
        }
        // "<within 5>" gives tokens [within, 5].
        String[] tokens = query.substring(pos + 1, end).trim().split("\\s+");
        // pos moves past '>' before any check; callers that only peek restore it.
        pos = end + 1;
        Operator op = new Operator(vocabulary, tokens[0]);
        if (op.operatorIndex < 0) {
            throw new IllegalArgumentException("unknown operator " + tokens[0]);
        }
        // Where parameters are not allowed they are an error rather than dropped.
        if (params == null && tokens.length > 1) {
            throw new IllegalArgumentException("parameters of " + op);
        }
        for (int i = 1; i < tokens.length; i++) {
            // A non-numeric parameter throws NumberFormatException, an IllegalArgumentException,
            // so it becomes a syntax error.
            params.add(new Integer(tokens[i]));
        }
        return op;
    }

    /**
     * The index of the operator at pos, without reading it: -2 when there is none.
     */
    protected int operatorAt() {
        if (!more() || query.charAt(pos) != '<') {
            return -2;
        }
        int start = pos;
        try {
            // A throwaway list lets parameters be checked without keeping them.
            return readOperator(new ArrayList()).operatorIndex;
        } catch (IllegalArgumentException e) {
            // -1: a '<' that starts no valid operator; -2 above: no '<' at all.
            return -1;
        } finally {
            // Restored on every path, so this never consumes input.
            pos = start;
        }
    }

    protected String quoted() {
        // No escapes: the text ends at the next quote and cannot hold one.
        int end = query.indexOf('"', pos + 1);
        if (end < 0) {
            throw new IllegalArgumentException("unbalanced quote");
        }
        String text = query.substring(pos + 1, end);
        pos = end + 1;
        return text;
    }

    protected String bare() {
        int start = pos;
        // Can return an empty string when pos is already at a delimiter.
        while (pos < query.length() && !Character.isWhitespace(query.charAt(pos)) && "()\"<".indexOf(query.charAt(pos)) < 0) {
            pos++;
        }
        return query.substring(start, pos);
    }

    protected void expect(char ch) {
        skipSpace();
        if (pos >= query.length() || query.charAt(pos) != ch) {
            throw new IllegalArgumentException("'" + ch + "' expected");
        }
        pos++;
    }

    /**
     * True when an operand can follow: not at the end nor at a ')'.
     */
    protected boolean more() {
        skipSpace();
        // Skips space as a side effect; a ')' ends the operands of a group.
        return pos < query.length() && query.charAt(pos) != ')';
    }

    protected void skipSpace() {
        while (pos < query.length() && Character.isWhitespace(query.charAt(pos))) {
            pos++;
        }
    }
}
