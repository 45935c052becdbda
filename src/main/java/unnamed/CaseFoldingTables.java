package unnamed;

/**
 * Case lookup tables over all chars: upper and lower case, the folded (case-blind) form, and
 * altFoldTable, which swaps the case of a letter.
 */
public class CaseFoldingTables {
    public static final char[] upper = new char[65536];
    public static final char[] lower = new char[65536];
    public static final char[] foldTable = new char[65536];
    public static final char[] altFoldTable = new char[65536];

    static {
        for (int i = 0; i < 65536; i++) {
            char c = (char) i;
            upper[i] = Character.toUpperCase(c);
            lower[i] = Character.toLowerCase(c);
            // Lowering the upper case, not the char itself, gives every char that shares an upper
            // case the same folded char.
            foldTable[i] = Character.toLowerCase(upper[i]);
            // Chars that are not upper case take their upper case, so a char with no case maps to
            // itself.
            altFoldTable[i] = Character.isUpperCase(c) ? lower[i] : upper[i];
        }
    }

    public static char fold(char c) {
        return foldTable[c];
    }
}
