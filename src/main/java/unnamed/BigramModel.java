package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;

/**
 * Collects the bigrams of a string field while indexing: the case-folded char pairs of each
 * value, padded with char 0 at both ends, with the docs that hold them. writeTo writes them in
 * the layout BigramTable reads.
 */
public class BigramModel {
    /** One entry per bigram occurrence: first char, second char, doc (31 bits) */
    protected long[] pairs;
    protected int count;

    public BigramModel() {
        pairs = new long[256];
    }

    public void addText(char[] chars, int off, int len, int doc) {
        char prev = 0;
        for (int i = off; i <= off + len; i++) {
            // One more pair is made than there are chars, closing with char 0. Example: "ab" gives
            // (0,a), (a,b), (b,0).
            char c = i < off + len ? CaseFoldingTables.foldTable[chars[i]] : 0;
            if (count == pairs.length)
                pairs = Arrays.copyOf(pairs, count * 2);
            // prev takes bits 47 to 62, c bits 31 to 46 and doc bits 0 to 30. The sign bit stays
            // 0, so a sort orders by first char, then second, then doc. doc must lie in 0 to
            // 2^31-1, or it runs into the char bits.
            pairs[count++] = ((long) prev << 47) | ((long) c << 31) | doc;
            prev = c;
        }
    }

    /**
     * Writes an int bigram count, then per bigram (in char order) its doc count and its doc gaps
     * as vints in a BitBuffer, then the bigram chars. Returns the number of bits written.
     */
    public int writeTo(RandomAccessFile out) throws IOException {
        // After sorting, the entries of one bigram are adjacent, and its docs are ascending.
        Arrays.sort(pairs, 0, count);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        BitBuffer chars = new BitBuffer();
        BitBuffer postings = new BitBuffer();
        int bigrams = 0;
        for (int i = 0; i < count; bigrams++) {
            // The two chars together: first in the high 16 bits, second in the low 16.
            long gram = pairs[i] >>> 31;
            int docs = 0;
            int last = 0;
            postings.clear();
            for (; i < count && pairs[i] >>> 31 == gram; i++) {
                int doc = (int) (pairs[i] & 0x7FFFFFFF);
                // Entries for the same doc are adjacent, so a doc holding the bigram more than
                // once is written once.
                if (doc != last) {
                    // Gaps from the previous doc keep the vints short.
                    postings.writeVInt(doc - last);
                    docs++;
                    last = doc;
                }
            }
            data.writeInt(docs);
            postings.writeTo(data);
            chars.writeBits((int) (gram >>> 16), 16);
            chars.writeBits((int) gram & 0xFFFF, 16);
        }
        out.writeInt(bigrams);
        out.write(bytes.toByteArray());
        chars.writeTo(out);
        // The bigram count int, the per-bigram bytes, then the chars buffer's own length int and
        // bytes, all in bits.
        return 32 + bytes.size() * 8 + 32 + chars.byteLength() * 8;
    }
}
