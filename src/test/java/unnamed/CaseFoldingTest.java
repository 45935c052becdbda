/*
 * Checks ArrayUtil's case-blind comparisons, upper-casing and case merging on text with accents
 * and ß, and the swap and fold entries of CaseFoldingTables.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class CaseFoldingTest {
    @Test
    public void caseBlindComparesUseTheTables() {
        char[] a = "Straße".toCharArray();
        char[] b = "STRAßE".toCharArray();
        // ß stays ß on both sides, so only the other letters differ in case: the strings are equal
        // when case is ignored and unequal when it counts.
        assertTrue(ArrayUtil.regionEquals(a, 0, a.length, b, 0, b.length, true));
        assertFalse(ArrayUtil.regionEquals(a, 0, a.length, b, 0, b.length, false));
        assertEquals(0, ArrayUtil.compareIgnoreCase(a, 0, a.length, b, 0, b.length));
        char[] c = "Émile".toCharArray();
        char[] d = "émile".toCharArray();
        // case variants sort together, the upper-case one first
        assertTrue(ArrayUtil.compareCaseTieBreakStrict(c, 0, c.length, d, 0, d.length) < 0);
        assertEquals("ÉMILE", new String(ArrayUtil.toUpper("émile".toCharArray())));
    }

    @Test
    public void altFoldSwapsCaseAndFoldIsCaseBlind() {
        // The alternate table swaps the case of ASCII letters and leaves a digit unchanged.
        assertEquals('a', CaseFoldingTables.altFoldTable['A']);
        assertEquals('A', CaseFoldingTables.altFoldTable['a']);
        assertEquals('7', CaseFoldingTables.altFoldTable['7']);
        assertEquals(CaseFoldingTables.fold('Q'), CaseFoldingTables.fold('q'));
        assertEquals("hELLO", ArrayUtil.mergeCaseInsensitive("hELLO", "hello"));
    }
}
