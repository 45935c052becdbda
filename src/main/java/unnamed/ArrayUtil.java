package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * array manipulation functions.
 */
public class ArrayUtil {

	/**
	 * inplace sorts 2 arrays by the int keys of the first one, moving the float values of the second one along.
	 * This is a Quicksort that falls back to an insertion sort when the number of elements is below a small
	 * threshold.
	 */
	public static void quickSortPairs(int[] index, float[] probs, int i, int pn) {
		// pn is a count, not an end index: the range is i to i + pn - 1.
		if (pn < 7) { // Insertion sort on smallest arrays
			for (int p = i; p < pn + i; p++) {
				for (int q = p; q > i && index[q - 1] > index[q]; q--) {
					// Every swap moves probs with index so each float stays with its key.
					swapPair(index, probs, q, q - 1);
				}
			}
			return;
		}

// Choose a partition element, v
		int r = i + pn / 2; // Small arrays, middle element
		if (pn > 7) {
			int s = i;
			int t = i + pn - 1;

			if (pn > 40) {
				// Big arrays, pseudomedian of 9
				int u = pn / 8;
				s = medianIndexInts(index, s, s + u, s + 2 * u);
				r = medianIndexInts(index, r - u, r, r + u);
				t = medianIndexInts(index, t - 2 * u, t - u, t);
			}

			r = medianIndexInts(index, s, r, t); // Mid-size, med of 3
		}

		int v = index[r];

// Establish Invariant: v* (<v)* (>v)* v*
		int a = i, b = a, c = i + pn - 1, d = c;
		while (true) {
			for (; b <= c && index[b] <= v; b++) {
				if (index[b] == v) {
					swapPair(index, probs, a++, b);
				}
			}

			for (; c >= b && index[c] >= v; c--) {
				if (index[c] == v) {
					swapPair(index, probs, c, d--);
				}
			}

			if (b > c) {
				break;
			}

			swapPair(index, probs, b++, c--);
		}

// Swap partition elements back to middle
		int s, n = i + pn;
		// Only the shorter of the two blocks is swapped; for 2 parked equal keys and 5 smaller
		// keys, 2 elements move.
		s = Math.min(a - i, b - a);
		swapPairRange(index, probs, i, b - s, s);
		s = Math.min(d - c, n - d - 1);
		swapPairRange(index, probs, b, n - s, s);

// Recursively sort non-partition-elements
		if ((s = b - a) > 1) {
			quickSortPairs(index, probs, i, s);
		}

		if ((s = d - c) > 1) {
			// The larger part ends at the range end, so it starts at n - s.
			quickSortPairs(index, probs, n - s, s);
		}
	}

	private static void swapPairRange(int[] i1, float[] i2, int a, int b, int n) {
		for (int i = 0; i < n; i++, a++, b++) {
			int ti = i1[a];
			i1[a] = i1[b];
			i1[b] = ti;

			float tf = i2[a];
			i2[a] = i2[b];
			i2[b] = tf;
		}
	}

	private static void swapPair(int[] i1, float[] i2, int a, int b) {
		int ti = i1[a];
		i1[a] = i1[b];
		i1[b] = ti;
		float tf = i2[a];
		i2[a] = i2[b];
		i2[b] = tf;
	}

	public static int medianIndexInts(int[] y, int s, int t, int u) {
		// Returns whichever of s, t, u holds the middle key; keys 5, 1, 3 give u.
		return y[s] < y[t] ? y[t] < y[u] ? t : y[s] < y[u] ? u : s : y[t] > y[u] ? t : y[s] > y[u] ? u : s;
	}

	public static final void sort(Object[] array) {
		sortRange(array, 0, array.length);
	}

	public static final void sortRange(final Object[] x, final int off, final int len) {
// Insertion sort on smallest arrays
		if (len < 7) {
			for (int i = off; i < len + off; i++) {
				// Elements must implement Comparable and be non-null, or the cast or call throws.
				for (int j = i; j > off && ((Comparable) x[j - 1]).compareTo(x[j]) > 0; j--) {
					swap(x, j, j - 1);
				}
			}
			return;
		}

// Choose a partition element, v
		int m = off + len / 2;       // Small arrays, middle element
		if (len > 7) {
			int l = off;
			int n = off + len - 1;
			if (len > 40) {        // Big arrays, pseudomedian of 9
				int s = len / 8;
				l = medianIndexComparables(x, l, l + s, l + 2 * s);
				m = medianIndexComparables(x, m - s, m, m + s);
				n = medianIndexComparables(x, n - 2 * s, n - s, n);
			}
			m = medianIndexComparables(x, l, m, n); // Mid-size, med of 3
		}
		Object v = x[m];

// Establish Invariant: v* (<v)* (>v)* v*
		int a = off, b = a, c = off + len - 1, d = c;
		while (true) {
			for (; b <= c && (((Comparable) x[b]).compareTo(v) <= 0); b++) {
				// Equal elements are grouped by equals() while order comes from compareTo(), so
				// the two should agree for the elements sorted.
				if (x[b].equals(v)) {
					swap(x, a++, b);
				}
			}
			for (; c >= b && (((Comparable) x[c]).compareTo(v) >= 0); c--) {
				if (x[c].equals(v)) {
					swap(x, c, d--);
				}
			}
			if (b > c) {
				break;
			}
			swap(x, b++, c--);
		}

// Swap partition elements back to middle
		int s, n = off + len;
		s = Math.min(a - off, b - a);
		swapRangeObjects(x, off, b - s, s);
		s = Math.min(d - c, n - d - 1);
		swapRangeObjects(x, b, n - s, s);

// Recursively sort non-partition-elements
		if ((s = b - a) > 1) {
			sortRange(x, off, s);
		}
		if ((s = d - c) > 1) {
			sortRange(x, n - s, s);
		}
	}

	private static final void swapRangeObjects(final Object[] x, int a, int b, final int n) {
		for (int i = 0; i < n; i++, a++, b++) {
			swap(x, a, b);
		}
	}

	private static final void swap(final Object[] x, final int a, final int b) {
		final Object t = x[a];
		x[a] = x[b];
		x[b] = t;
	}

	private static final int medianIndexComparables(Object x[], int a, int b, int c) {
		return ((Comparable) x[a]).compareTo(x[b]) < 0 ? ((Comparable) x[b]).compareTo(x[c]) < 0 ? b : ((Comparable) x[a])
				.compareTo(x[c]) < 0 ? c : a : ((Comparable) x[b])
				.compareTo(x[c]) > 0 ? b : ((Comparable) x[a]).compareTo(x[c]) > 0 ? c : a;
	}

	/**
	 * Computes similarity between two strings as the common prefix length divided by the longer length
	 */
	public static final double similarity(char[] a1, int i1, int n1, char[] a2, int i2, int n2) {
		// Lengths are end minus start; "abcd" against "abx" gives a common prefix of 2 over a
		// length of 4, so 0.5.
		return (double) commonPrefixLength(a1, i1, n1, a2, i2, n2) / Math.max(n1 - i1, n2 - i2);
	}

	/**
	 * Returns true if array1 starts with array2.
	 */
	public static final boolean regionStartsWith(char[] a1, int i1, int n1, char[] a2, int i2, int n2, boolean ignorecase) {
		// n1 and n2 are exclusive end indices, not lengths.
		int len1 = n1 - i1;
		int len2 = n2 - i2;
		if (len2 > len1)
		// cannot match
		{
			return false;
		}

		for (int x = 0, x1 = i1, x2 = i2; x < len2; x++, x1++, x2++) {
			char c1 = ignorecase ? CaseFoldingTables.upper[a1[x1]] : a1[x1];
			char c2 = ignorecase ? CaseFoldingTables.upper[a2[x2]] : a2[x2];
			if (c1 != c2) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Returns the offset of the second region within the first one, or -1 if it is not found
	 */
	public static final int indexOfRegion(char[] a1, int i1, int n1, char[] a2, int i2, int n2, boolean ignorecase) {
		int len1 = n1 - i1;
		int len2 = n2 - i2;
		if (len2 > len1)
		// cannot match
		{
			return -1;
		}
		// an empty region is found at the start
		if (len2 == 0) {
			return 0;
		}
		// The first character of a2 screens start positions before the full regionMatches call.
		char firstchar = ignorecase ? CaseFoldingTables.upper[a2[i2]] : a2[i2];

		for (int x = i1; x < n1; x++) {
			char c1 = ignorecase ? CaseFoldingTables.upper[a1[x]] : a1[x];
			if (c1 == firstchar) {
				if (regionMatches(a1, x, n1, a2, i2, n2, len2, ignorecase)) {
					// The offset is relative to i1: with i1 = 3 and a match at 5, this returns 2.
					return x - i1;
				}
			}
		}

		return -1;
	}

	/**
	 * Returns true if the first 'nn' characters of two arrays are matching.
	 */
	public static final boolean regionMatches(char[] a1, int i1, int n1, char[] a2, int i2, int n2, int nn, boolean ignorecase) {
		int len1 = n1 - i1;
		int len2 = n2 - i2;
		if (nn > len1 || nn > len2)
		// cannot match
		{
			return false;
		}

		for (int x = 0, x1 = i1, x2 = i2; x < nn; x++, x1++, x2++) {
			char c1 = ignorecase ? CaseFoldingTables.upper[a1[x1]] : a1[x1];
			char c2 = ignorecase ? CaseFoldingTables.upper[a2[x2]] : a2[x2];
			if (c1 != c2) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Returns true if array1 ends with array2.
	 */
	public static final boolean regionEndsWith(char[] a1, int i1, int n1, char[] a2, int i2, int n2, boolean ignorecase) {
		int len1 = n1 - i1;
		int len2 = n2 - i2;
		if (len2 > len1)
		// cannot match
		{
			return false;
		}

		// Steps back from both exclusive ends over len2 characters.
		for (int x1 = n1 - 1, x2 = n2 - 1, x = len2; x > 0; x--, x1--, x2--) {
			char c1 = ignorecase ? CaseFoldingTables.upper[a1[x1]] : a1[x1];
			char c2 = ignorecase ? CaseFoldingTables.upper[a2[x2]] : a2[x2];
			if (c1 != c2) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Lowercases the characters of the range in place using the lookup table.
	 */
	public static final char[] toLowerRange(char[] ca, int i, int n) {
		for (int x = i; x < n; x++) {
			ca[x] = CaseFoldingTables.lower[ca[x]];
		}
		return ca;
	}

	/**
	 * Lowercases the whole array in place
	 */
	public static final char[] toLower(char[] ca) {
		return toLowerRange(ca, 0, ca.length);
	}

	/** Uppercases the characters of the range in place using the lookup table. */
	public static final char[] toUpperRange(char[] ca, int i, int n) {
		for (int x = i; x < n; x++) {
			ca[x] = CaseFoldingTables.upper[ca[x]];
		}
		return ca;
	}

	/**
	 * Uppercases the whole array in place
	 */
	public static final char[] toUpper(char[] ca) {
		return toUpperRange(ca, 0, ca.length);
	}

	/**
	 * Returns the length of the longest common prefix of 2 segments of arrays.
	 */
	public static final int commonPrefixLength(char[] a1, int i1, int n1, char[] a2, int i2, int n2) {
		int len1 = n1 - i1;
		int len2 = n2 - i2;

		int len = Math.min(len1, len2);

		// Compares exact char values, with no case folding.
		for (int x = 0, x1 = i1, x2 = i2; x < len; x++, x1++, x2++) {
			if (a1[x1] != a2[x2]) {
				return x;
			}
		}

		return len;
	}

	/**
	 * Copies the first size elements; a size beyond the source length makes arraycopy throw, and
	 * an unlisted array type returns null. Inner arrays are shared, not copied.
	 */
	public static final Object copyArrayPrefix(Object obj, int size) {
		if (obj instanceof int[]) {
			int[] ret = new int[size];
			System.arraycopy(obj, 0, ret, 0, size);
			return ret;
		} else if (obj instanceof char[]) {
			char[] ret = new char[size];
			System.arraycopy(obj, 0, ret, 0, size);
			return ret;
		} else if (obj instanceof float[]) {
			float[] ret = new float[size];
			System.arraycopy(obj, 0, ret, 0, size);
			return ret;
		} else if (obj instanceof String[]) {
			String[] ret = new String[size];
			System.arraycopy(obj, 0, ret, 0, size);
			return ret;
		} else if (obj instanceof int[][]) {
			int[][] ret = new int[size][];
			System.arraycopy(obj, 0, ret, 0, size);
			return ret;
		} else if (obj instanceof float[][]) {
			float[][] ret = new float[size][];
			System.arraycopy(obj, 0, ret, 0, size);
			return ret;
		} else if (obj instanceof String[][]) {
			String[][] ret = new String[size][];
			System.arraycopy(obj, 0, ret, 0, size);
			return ret;
		}
		return null;
	}

	/**
	 * size must be at least the source length or arraycopy throws; new slots hold default values.
	 * Unlisted types, char[] among them, return null.
	 */
	public static final Object resizeArray(Object obj, int size) {
		if (obj instanceof int[]) {
			int[] ret = new int[size];
			System.arraycopy(obj, 0, ret, 0, ((int[]) obj).length);
			return ret;
		} else if (obj instanceof float[]) {
			float[] ret = new float[size];
			System.arraycopy(obj, 0, ret, 0, ((float[]) obj).length);
			return ret;
		} else if (obj instanceof String[]) {
			String[] ret = new String[size];
			System.arraycopy(obj, 0, ret, 0, ((String[]) obj).length);
			return ret;
		} else if (obj instanceof int[][]) {
			int[][] ret = new int[size][];
			System.arraycopy(obj, 0, ret, 0, ((int[][]) obj).length);
			return ret;
		} else if (obj instanceof float[][]) {
			float[][] ret = new float[size][];
			System.arraycopy(obj, 0, ret, 0, ((float[][]) obj).length);
			return ret;
		} else if (obj instanceof String[][]) {
			String[][] ret = new String[size][];
			System.arraycopy(obj, 0, ret, 0, ((String[][]) obj).length);
			return ret;
		} else if (obj instanceof int[][][]) {
			int[][][] ret = new int[size][][];
			System.arraycopy(obj, 0, ret, 0, ((int[][][]) obj).length);
			return ret;
		} else if (obj instanceof float[][][]) {
			float[][][] ret = new float[size][][];
			System.arraycopy(obj, 0, ret, 0, ((float[][][]) obj).length);
			return ret;
		} else if (obj instanceof String[][][]) {
			String[][][] ret = new String[size][][];
			System.arraycopy(obj, 0, ret, 0, ((String[][][]) obj).length);
			return ret;
		}
		return null;
	}

	/**
	 * len must be at least ca.length, or arraycopy throws.
	 */
	public static final char[] resizeChars(char[] ca, int len) {
		char[] temp = new char[len];
		System.arraycopy(ca, 0, temp, 0, ca.length);
		return temp;
	}

	public static final float[] resizeFloats(float[] ca, int len) {
		float[] temp = new float[len];
		System.arraycopy(ca, 0, temp, 0, ca.length);
		return temp;
	}

	public static final int[] resizeInts(int[] ca, int len) {
		int[] temp = new int[len];
		System.arraycopy(ca, 0, temp, 0, ca.length);
		return temp;
	}

	/**
	 * Returns a new List object that contains the elements of the original List.
	 */
	public static final List copyList(List original) {
		// The new list holds the same element objects as the original.
		Object[] oa = original.toArray();
		List newElements = new ArrayList();
		for (int x = 0; x < oa.length; x++) {
			newElements.add(oa[x]);
		}

		return newElements;
	}

	/**
	 * See if 2 array regions are equivalent.
	 */
	public static final boolean regionEquals(char[] a1, int i1, int n1, char[] a2, int i2, int n2, boolean ignorecase) {
		int len1 = n1 - i1;
		int len2 = n2 - i2;
		if (len2 != len1)
		// cannot match
		{
			return false;
		}

		for (int x = 0, x1 = i1, x2 = i2; x < len2; x++, x1++, x2++) {
			char c1 = ignorecase ? CaseFoldingTables.upper[a1[x1]] : a1[x1];
			char c2 = ignorecase ? CaseFoldingTables.upper[a2[x2]] : a2[x2];
			if (c1 != c2) {
				return false;
			}
		}

		return true;
	}

	/**
	 * compares strings ignorecase
	 */
	public static final int compareIgnoreCase(char[] a1, int b1, int e1, char[] a2, int b2, int e2) {
		int minLen = Math.min(e1 - b1, e2 - b2);

		int x1 = b1;
		int x2 = b2;
		for (int x = 0; x < minLen; x++, x1++, x2++) {
			char c1 = CaseFoldingTables.upper[a1[x1]];
			char c2 = CaseFoldingTables.upper[a2[x2]];
			if (c1 != c2) {
				return c1 - c2;
			}
		}

		// With equal common parts the shorter region sorts first: "ab" against "abc" gives -1.
		return e1 - b1 - (e2 - b2);
	}

	/**
	 * compares character arrays for lexicographical order
	 */
	public static final int compareChars(char[] a1, int b1, int e1, char[] a2, int b2, int e2) {
		int minLen = Math.min(e1 - b1, e2 - b2);

		int x1 = b1;
		int x2 = b2;
		for (int x = 0; x < minLen; x++, x1++, x2++) {
			char c1 = a1[x1];
			char c2 = a2[x2];
			if (c1 != c2) {
				return c1 - c2;
			}
		}

		return e1 - b1 - (e2 - b2);
	}

	/**
	 * compares ignoring case first; when that finds no difference, the first difference in case decides, with the
	 * already uppercase character sorting first. With prefixMatches set, a first region that is shorter than the
	 * second one is not ordered by its length.
	 */
	public static final int compareCaseTieBreak(char[] a1, int b1, int e1, char[] a2, int b2, int e2, boolean prefixMatches) {
		int caseDiff = 0;
		int len1 = e1 - b1;
		int len2 = e2 - b2;
		int minLen = Math.min(len1, len2);

		int x = 0;
		int x1 = b1;
		int x2 = b2;
		for (; x < minLen; x++, x1++, x2++) {
			char c1 = a1[x1];
			char c2 = a2[x2];
			if (c1 != c2) {
				char u1 = CaseFoldingTables.upper[c1];
				char u2 = CaseFoldingTables.upper[c2];
				if (u1 != u2) {
					return u1 - u2;
				}
				// Only the first position that differs in case alone counts, and only when no
				// case-insensitive difference is found.
				if (caseDiff == 0) {
					// The character that is already its upper form sorts first.
					if (c1 == u1) {
						caseDiff = -1;
					} else if (c2 == u2) {
						caseDiff = 1;
					} else {
						caseDiff = c1 - c2;
					}
				}
			}
		}

		// With prefixMatches, a first region that equals the start of a longer second one,
		// ignoring case, yields the case difference rather than a negative length difference.
		if (len1 != len2 && (!prefixMatches || x != minLen || minLen != len1)) {
			return len1 - len2;
		}

		return caseDiff;
	}

	/**
	 * compares ignoring case first, then by the first difference in case
	 */
	public static final int compareCaseTieBreakStrict(char[] a1, int b1, int e1, char[] a2, int b2, int e2) {
		return compareCaseTieBreak(a1, b1, e1, a2, b2, e2, false);
	}

	/**
	 * Returns a2, keeping the characters of a1 where they equal those of a2 ignoring case
	 */
	public static final String mergeCaseInsensitive(String a1, String a2) {
		int minLen = Math.min(a1.length(), a2.length());
		// The result always has a2's length; past a1's length the tail of a2 is copied as is.
		char[] newChars = new char[a2.length()];

		for (int x = 0; x < minLen; x++) {
			char cc1 = a1.charAt(x);
			char cc2 = a2.charAt(x);
			if (CaseFoldingTables.fold(cc1) == CaseFoldingTables.fold(cc2)) // same character
			{
				newChars[x] = cc1;
			} else {
				newChars[x] = cc2;
			}
		}

		if (minLen < a2.length()) {
			a2.getChars(minLen, a2.length(), newChars, minLen);
		}

		return new String(newChars);
	}

	/**
	 * Returns true if the search string (having wildcard *,?) matches basestring. You need to do the case
	 * folding if needed.
	 */
	public static final boolean matchesWildcard(char[] search, char[] base) {
		return matchWildcardCore(search, base, base.length);
	}

	/**
	 * Matches search against the range sw..ew of basechars. Unless updateorg is set, a copy of search and the
	 * copied range are uppercased before the compare.
	 */
	public static final boolean matchesSubRange(char[] search, char[] basechars, boolean updateorg, int sw, int ew) {

		int length = ew - sw;
		char[] base = new char[length];
		System.arraycopy(basechars, sw, base, 0, length);
		if (updateorg) {
			return matchWildcardCore(search, base, length);
		} else {
			// The copy keeps the caller's search array from being uppercased; the range copy in
			// base already protects basechars.
			char[] newsearch = search.clone();
			toUpper(newsearch);
			toUpper(base);
			return matchWildcardCore(newsearch, base, length);
		}
	}

	/**
	 * matches chars; unless updateorg is set, copies of both arrays are uppercased before the compare
	 */
	public static final boolean matchesWildcardCase(char[] search, char[] base, boolean updateorg, int baseLen) {
		if (updateorg) {
			return matchWildcardCore(search, base, baseLen);
		} else {
			// Clones keep both caller arrays from being uppercased or having "?*" reordered.
			char[] newsearch = search.clone();
			char[] newbase = base.clone();
			toUpper(newsearch);
			toUpper(newbase);
			return matchWildcardCore(newsearch, newbase, baseLen);
		}
	}

	/**
	 * This is the core routine. It may reorder "?*" pairs in the search array.
	 */
	public static final boolean matchWildcardCore(char[] search, char[] base, int baseLen) {
		int[] val = null;
		// Stack of {base index, search index} states to resume from when a path in which '*'
		// matched less fails.
		final ArrayList<int[]> anchors = new ArrayList<int[]>();

		// positions already visited
		final HashMap dup = new HashMap();
		// we iterate from right to left.
		int lastAnchorI = baseLen - 1;
		int lastAnchorT = search.length - 1;

		boolean matches = true;

		// Matching runs from right to left and keeps going while search characters remain or saved
		// states are left to retry after a failed path.
		while (matches && lastAnchorT > -1 || lastAnchorI > -1 && anchors.size() > 0 || !matches && anchors.size() > 0) {

			// When the current path has failed or run out, resume from the most recently saved
			// state; a '*' left over after the base is used up is exempt, so it can still match
			// empty.
			if ((lastAnchorT < 0 || !matches || lastAnchorI < 0)
					&& !(lastAnchorI < 0 && matches && lastAnchorT > -1 && search[lastAnchorT] == '*')) {
				if (anchors.size() > 0) {
					val = anchors.get(anchors.size() - 1);
					anchors.remove(anchors.size() - 1);
					lastAnchorI = val[0];
					lastAnchorT = val[1];
					matches = true;
				} else {
					matches = false;
					break;
				}
			}

			if (lastAnchorI > -1) {
				// Packs the base index into the high 32 bits and the search index into the low
				// bits, so each pair of positions gets one key; for example base 3 and search 2
				// give (3 << 32) | 2.
				final Long l = new Long((long) lastAnchorI << 32 | lastAnchorT);
				if (dup.get(l) == null) {
					dup.put(l, l);
				}
			}

			if (lastAnchorI < 0) {
				// With the base used up, only '*' can still match, as an empty run.
				if (search[lastAnchorT] == '*') {
					lastAnchorT--;
				} else {
					matches = false;
				}
				continue;
			}

			if (search[lastAnchorT] == '*') {
				// index to the character at left of '*'
				if (lastAnchorT != 0) {
					final char l = search[lastAnchorT - 1];

					if (l == '?') {
						// permute last values
						// the ques now takes place of star
						// and star takes place of ques
						search[lastAnchorT] = l;
						search[lastAnchorT - 1] = '*';
						// both indexes move one to the left
						lastAnchorT--;
						lastAnchorI--;
					} else if (l == '*') {
						lastAnchorT--;
					} else if (l == base[lastAnchorI]) {
						pushMatchState(lastAnchorI - 1, lastAnchorT, anchors, dup);
						lastAnchorI -= 1;
						lastAnchorT -= 2;
					} else {
						// '*' takes this base character and stays active.
						lastAnchorI -= 1;
					}
				} else {
					// a leading star matches the rest
					break;
				}
			} else {
				if (search[lastAnchorT] == '?') {
					lastAnchorI--;
					lastAnchorT--;
				} else if (search[lastAnchorT] == base[lastAnchorI]) {
					// A literal at the start of the pattern must land on base[0]; with earlier
					// base characters left over and no leading '*', this path fails.
					if (lastAnchorT == 0 && search[0] != '*' && lastAnchorI > 0) {
						matches = false;
					} else {
						if (lastAnchorT == 0 && matches && (search[0] == '*' || lastAnchorI <= 0)) {
							break;
						}
						lastAnchorT--;
						lastAnchorI--;
					}
				} else {
					matches = false;
				}
			}
		}

		// Without a leading '*', the whole base must have been consumed for a match.
		if (matches && (search.length == 0 || search[0] != '*') && (lastAnchorI > 0 || lastAnchorI > lastAnchorT)) {
			matches = false;
		}
		return matches;
	}

	/**
	 * push the indexes to the stack
	 */
	private static void pushMatchState(int baseIndex, int searchIndex, ArrayList anchors, HashMap dup) {
		// States are pushed only when both indexes are non-negative, and a position already in dup
		// is not pushed again, which bounds the backtracking.
		final Long l = new Long((long) baseIndex << 32 | searchIndex);
		if (baseIndex > -1 && searchIndex > -1 && dup.get(l) == null) {
			dup.put(l, l); // this is to prevent duplicate anchors being added.
			anchors.add(new int[] { baseIndex, searchIndex });
		}
	}

	public static String afterLastDot(String v) {
		// A null input, or one with no dot, gives an empty string; "a.b.c" gives "c".
		if (v == null) {
			return "";
		}
		int pos = v.lastIndexOf('.');
		if (pos >= 0) {
			return v.substring(pos + 1);
		}
		return "";
	}

	public static final String escapeUnicodeChar(char c) {
		StringBuffer buf = new StringBuffer();
		buf.append("\\u");
		String len = Integer.toHexString(c);
		switch (len.length()) {
		case 1:
			len = "000" + len;
			break;
		case 2:
			len = "00" + len;
			break;
		case 3:
			len = "0" + len;
			break;
		default:
			break;
		}
		buf.append(len);
		return buf.toString();
	}

	/**
	 * Escape every unicode character
	 */
	public static final String escapeUnicodeAll(String v) {
		StringBuffer ret = new StringBuffer();
		for (int x = 0; x < v.length(); x++) {
			final int val = v.charAt(x);

			String len = Integer.toHexString(val);
			switch (len.length()) {
			case 1:
				len = "000" + len;
				break;
			case 2:
				len = "00" + len;
				break;
			case 3:
				len = "0" + len;
				break;
			default:
				break;
			}
			ret.append("\\u");
			ret.append(len);

		}
		return ret.toString();
	}

	public static String escapeNonAscii(String v) {
		StringBuffer ret = new StringBuffer();
		for (int x = 0; x < v.length(); x++) {
			char c = v.charAt(x);
			// CharClassifier.needsEscape decides what is escaped; all other characters are
			// appended as they are.
			if (CharClassifier.needsEscape(c)) {
				ret.append("\\u");

				String len = Integer.toHexString(c);
				switch (len.length()) {
				case 1:
					ret.append("000");
					break;
				case 2:
					ret.append("00");
					break;
				case 3:
					ret.append("0");
					break;
				default:
					break;
				}
				ret.append(len);
			} else {
				ret.append(c);
			}
		}
		return ret.toString();
	}

	/**
	 * Appends to sb and returns it so calls can be chained.
	 */
	public static StringBuffer appendEscapedMarkup(String value, StringBuffer sb) {
		for (int i = 0; i < value.length(); ++i) {
			char c = value.charAt(i);
			switch (c) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '\'':
				sb.append("&#39;");
				break;
			default:
				sb.append(c);
			}
		}
		return sb;
	}

	/**
	 * l and p are inclusive bounds over a range sorted ascending. A miss returns -(insertion point
	 * + 1), which is always negative: 5 in [1, 3, 7] gives -3.
	 */
	public static int binarySearchInts(int[] pl, int l, int p, int i) {
		while (l <= p) {
			int m = (l + p) / 2;
			int midVal = pl[m];

			if (midVal < i) {
				l = m + 1;
			} else if (midVal > i) {
				p = m - 1;
			} else {
				return m;
			}
		}
		return -(l + 1);
	}

	/**
	 * Inputs must be sorted ascending and negative entries are skipped. Slots past the common
	 * values stay 0 and their count is not returned: [1, 3, 5] and [3, 4, 5] give [3, 5, 0].
	 */
	public static int[] intersectSorted(int[] l1, int[] l2) {
		int i1 = 0;
		int i2 = 0;
		int ii = 0;
		int[] l3 = new int[Math.min(l1.length, l2.length)];
		while (i1 < l1.length && i2 < l2.length) {
			int a = l1[i1];
			if (a < 0) {
				i1++;
				continue;
			}
			int b = l2[i2];
			if (b < 0) {
				i2++;
				continue;
			}

			if (a < b) {
				i1++;
				continue;
			}
			if (a > b) {
				i2++;
				continue;
			}
			l3[ii++] = a;
			i1++;
			i2++;
		}

		return l3;

	}

	/**
	 * A value present in both inputs is written once, and unused trailing slots stay 0: [1, 3] and
	 * [2, 3] give [1, 2, 3, 0].
	 */
	public static int[] mergeSortedUnion(int[] l1, int[] l2) {

		int i1 = 0;
		int i2 = 0;

		int ii = 0;

		int[] l3 = new int[l1.length + l2.length];

		while (i1 < l1.length && i2 < l2.length) {
			int a = l1[i1];
			if (a < 0) {
				i1++;
				continue;
			}
			int b = l2[i2];
			if (b < 0) {
				i2++;
				continue;
			}

			if (a < b) {
				l3[ii++] = a;
				i1++;
				continue;
			}
			if (a > b) {
				l3[ii++] = b;
				i2++;
				continue;
			}
			l3[ii++] = a;
			i1++;
			i2++;

		}
		if (i1 < l1.length) {
			System.arraycopy(l1, i1, l3, ii, l1.length - i1);
		}
		if (i2 < l2.length) {
			System.arraycopy(l2, i2, l3, ii, l2.length - i2);
		}
		return l3;

	}

}
