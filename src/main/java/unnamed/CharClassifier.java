package unnamed;

/**
 * Character classes used when text is written out.
 */
public class CharClassifier {
    /**
     * Characters outside ASCII are written as escapes.
     */
    public static boolean needsEscape(char c) {
        // 127 is the last ASCII code, so every char from 128 up is escaped.
        return c > 127;
    }
}
