package unnamed;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Comparator;

/**
 * A partition's term dictionary. The terms are in ArrayUtil.compareCaseTieBreak order, so the
 * case variants of a word stand together, and each is front-coded against the one before it:
 * chars[offsets[i]] is the length of the prefix shared with term i-1, plus one, and the rest of
 * the term follows; a 0 there means term i is term i-1 with the case of its first char swapped
 * (CaseFoldingTables.altFoldTable). Every 16th term is stored whole, so that lookup can search
 * those and decode at most 16 terms.
 */
public class CompactTrie {
    protected static final int restart = 16;
    public int termCount;
    public int[] offsets;
    public char[] chars;
    /** Documents holding each term */
    protected int[] docCounts;
    /** Position of each term's postings */
    protected long[] postings;

    /**
     * Dictionary order, for sorting term Strings.
     */
    public static final Comparator order = new Comparator() {
        public int compare(Object a, Object b) {
            return CompactTrie.compare((String) a, (String) b);
        }
    };

    public static int compare(String a, String b) {
        char[] ca = a.toCharArray();
        char[] cb = b.toCharArray();
        return ArrayUtil.compareCaseTieBreak(ca, 0, ca.length, cb, 0, cb.length, false);
    }

    /**
     * Builds the dictionary of the first count terms, given in dictionary order.
     */
    public CompactTrie(String[] terms, int[] docCounts, long[] postings, int count) {
        this.termCount = count;
        this.docCounts = docCounts;
        this.postings = postings;
        // There is one more offset than there are terms; the last marks the end of chars, so term
        // i always spans offsets[i] to offsets[i + 1].
        this.offsets = new int[count + 1];
        StringBuffer sb = new StringBuffer();
        char[] prev = new char[0];
        for (int i = 0; i < count; i++) {
            char[] t = terms[i].toCharArray();
            offsets[i] = sb.length();
            if (i % restart == 0) {
                // Marker 1 is a shared prefix of 0 plus one, so the whole term follows and lookup
                // reads it from offsets[head] + 1.
                sb.append((char) 1).append(t);
            } else if (t.length == prev.length && t.length > 0
                       && t[0] != prev[0]
                       && CaseFoldingTables.altFoldTable[prev[0]] == t[0]
                       && ArrayUtil.regionEquals(t, 1, t.length, prev, 1, prev.length, false)) {
                // Taken only for non-empty terms of equal length whose first chars are case swaps
                // and whose rest is equal; the length tests also keep prev[0] from being read for
                // an empty previous term.
                sb.append((char) 0);
            } else {
                // Capped at 65534 so that shared + 1 fits in a char and never wraps to 0, the
                // case-swap marker; a prefix of 3 is stored as 4.
                int shared = Math.min(ArrayUtil.commonPrefixLength(t, 0, t.length, prev, 0, prev.length), 65534);
                sb.append((char) (shared + 1)).append(t, shared, t.length - shared);
            }
            prev = t;
        }
        offsets[count] = sb.length();
        chars = sb.toString().toCharArray();
    }

    public CompactTrie(DataInput in) throws IOException {
        termCount = in.readInt();
        chars = new char[in.readInt()];
        for (int i = 0; i < chars.length; i++) {
            // One readChar per char matches writeChars in writeTo, which writes each char as two
            // bytes.
            chars[i] = in.readChar();
        }
        offsets = new int[termCount + 1];
        docCounts = new int[termCount];
        postings = new long[termCount];
        // termCount + 1 offsets are stored, the last being the end of chars.
        for (int i = 0; i <= termCount; i++) {
            offsets[i] = in.readInt();
        }
        for (int i = 0; i < termCount; i++) {
            docCounts[i] = in.readInt();
            postings[i] = in.readLong();
        }
    }

    public void writeTo(DataOutput out) throws IOException {
        out.writeInt(termCount);
        out.writeInt(chars.length);
        out.writeChars(new String(chars));
        for (int i = 0; i <= termCount; i++) {
            out.writeInt(offsets[i]);
        }
        for (int i = 0; i < termCount; i++) {
            out.writeInt(docCounts[i]);
            out.writeLong(postings[i]);
        }
    }

    /**
     * Gives the entry numbered info.termNumber its doc count and postings position.
     */
    public void fillTerm(TermInfo info) {
        // Term numbers count from 1, so entry n is at index n - 1.
        info.docCount = docCounts[info.termNumber - 1];
        info.offset = postings[info.termNumber - 1];
    }

    /**
     * The entry of exactly this term (case counts), or null.
     */
    public TermInfo lookup(String term) {
        if (termCount == 0) {
            return null;
        }
        char[] key = term.toCharArray();
        // find the last whole-stored term at or before the key
        int lo = 0;
        // hi starts at the last block: 33 terms have heads 0, 16 and 32, so hi is 2.
        int hi = (termCount - 1) / restart;
        while (lo <= hi) {
            int mid = (lo + hi) >>> 1;
            int head = mid * restart;
            // A head is compared from just past its marker char; after the loop, hi is the last
            // block whose head is at or before the key.
            if (ArrayUtil.compareCaseTieBreak(chars, offsets[head] + 1, offsets[head + 1],
                                              key, 0, key.length, false) <= 0) {
                lo = mid + 1;
            } else {
                hi = mid - 1;
            }
        }
        // The key sorts before the first term, so it is not in the dictionary.
        if (hi < 0) {
            return null;
        }
        TermIterator iter = new TermIterator(this);
        // Terms decode only from their block's head, since each one builds on the one before.
        iter.index = hi * restart;
        for (int i = 0; i < restart && iter.hasNext(); i++) {
            TermEntry entry = (TermEntry) iter.next();
            // The match is exact: a term that differs only in case is not returned.
            if (entry.term.equals(term)) {
                return entry.info;
            }
        }
        return null;
    }
}
