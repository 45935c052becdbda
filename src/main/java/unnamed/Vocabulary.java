package unnamed;

/**
 * The operators of the query language, each at its index: the kinds LineBreaker switches on keep
 * their numbers and the other slots stay empty. Names are written in angle brackets in a query.
 */
public class Vocabulary {
    public String[] names;
    public String[] categoryNames = {"boolean", "relation", "proximity"};

    public Vocabulary() {
        names = new String[40];
        // The array order sets the indices: and is 0 and matches is 15. StringCursor's flags 3..11
        // and 15 rely on these numbers.
        String[] first = {"and", "or", "not", "lt", "leq", "eq", "geq", "gt", "neq", "substring",
                          "starts", "ends", "within", "passage", "near", "matches"};
        System.arraycopy(first, 0, names, 0, first.length);
        names[19] = "phrase";
        names[26] = "is";
        names[27] = "begins";
        names[28] = "finishes";
        names[39] = "pand";
    }

    /**
     * 2 for the infix operators (boolean and relations), 1 for &lt;not&gt; and for the prefix
     * operators, whose one operand is a group of words.
     */
    public int arity(int operatorIndex) {
        // <not> (2) and every category-2 index take one operand.
        return (operatorIndex == 2 || categoryIndex(operatorIndex) == 2) ? 1 : 2;
    }

    /**
     * 0 boolean (also for -1, an unknown name), 1 relation, 2 proximity.
     */
    public int categoryIndex(int operatorIndex) {
        // -1, an unknown name, lands here.
        if (operatorIndex <= 2) {
            return 0;
        }
        // Every index above 11 except 15 is proximity, including 26..28 and the empty slots.
        if (operatorIndex <= 11 || operatorIndex == 15) {
            return 1;
        }
        return 2;
    }

    /**
     * The index of the operator with that name, -1 when there is none.
     */
    public int indexOf(String name) {
        for (int i = 0; i < names.length; i++) {
            // Empty slots hold null and never match; a null name throws.
            if (name.equals(names[i])) {
                return i;
            }
        }
        return -1;
    }
}
