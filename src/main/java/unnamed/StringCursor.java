package unnamed;

import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * The docs of a partition whose saved string value stands in a relation to a text, case ignored.
 * flags is the operator's Vocabulary index: 3 lt, 4 leq, 5 eq, 6 geq, 7 gt, 8 neq, 9 substring,
 * 10 starts, 11 ends, 15 matches a pattern of * and ?. A doc with several values matches when
 * one of them does. The bigram table gives the candidates where it can; each candidate's values
 * are then checked. Deleted docs are left out. A match has no positions.
 */
public class StringCursor extends SavedFieldCursor {
    protected int flags;
    protected char[] term;

    public StringCursor(StringSavedField field, FieldInfo fieldInfo, int flags, Object value) {
        // The operand must be a String; flags decide how it is compared.
        term = ((String) value).toCharArray();
        this.flags = flags;
        BigramTable table = field.bigramTable;
        // the order relations and the wildcards alone have no bigram to look up
        boolean all = this.flags < 9 && this.flags != 5
                || this.flags == 15 && new String(term).replaceAll("[*?]", "").isEmpty();
        int[] candidates = null;
        if (!all && this.flags == 15)
            candidates = table.matchWildcard(term);
        else if (!all)
            candidates = table.matchTerm(term, this.flags == 5 || this.flags == 10,
                    this.flags == 5 || this.flags == 11);
        // The deletions are read once, so a doc deleted after this point can still be matched.
        BitBuffer deleted = fieldInfo.copyDeletions();
        // When looking at every doc, docs run from 1 to lastIndex; for example, lastIndex 5 gives
        // docs 1..5. No candidate array gives no docs.
        int n = all ? field.lastIndex : candidates == null ? 0 : candidates.length;
        try {
            for (int i = 0; i < n; i++) {
                int doc = all ? i + 1 : candidates[i];
                // Docs are numbered from 1, so a candidate that is not positive is skipped.
                if (doc > 0 && (deleted == null || !deleted.contains(doc))
                        && matches((char[]) field.getValue(doc))) {
                    add(doc);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        reset();
    }

    /**
     * True when one of the values (separated by StringSavedField.separator) matches.
     */
    protected boolean matches(char[] v) {
        if (v == null)
            return false;
        // from <= v.length tests the region after a trailing separator, and tests an empty v once
        // as [0,0). For example, a value of length 4 with a separator at 2 gives the regions [0,2)
        // and [3,4); ++to steps over the separator.
        for (int from = 0, to = 0; from <= v.length; from = ++to) {
            while (to < v.length && v[to] != StringSavedField.separator)
                to++;
            if (matches(v, from, to))
                return true;
        }
        return false;
    }

    protected boolean matches(char[] v, int from, int to) {
        switch (flags) {
        case 9:
            return ArrayUtil.indexOfRegion(v, from, to, term, 0, term.length, true) >= 0;
        case 10:
            return ArrayUtil.regionStartsWith(v, from, to, term, 0, term.length, true);
        case 11:
            return ArrayUtil.regionEndsWith(v, from, to, term, 0, term.length, true);
        case 15:
            return ArrayUtil.matchesSubRange(term, v, false, from, to);
        default:
            // Flags 3..8 land here; any other flag makes holds throw.
            return holds(flags, ArrayUtil.compareIgnoreCase(v, from, to, term, 0, term.length));
        }
    }

    /**
     * Whether a value that compares to the operand as cmp stands in relation flags (3..8) to it.
     */
    static boolean holds(int flags, int cmp) {
        switch (flags) {
        case 3: return cmp < 0;
        case 4: return cmp <= 0;
        case 5: return cmp == 0;
        case 6: return cmp >= 0;
        case 7: return cmp > 0;
        case 8: return cmp != 0;
        default: throw new IllegalArgumentException("not a relation: " + flags);
        }
    }
}
