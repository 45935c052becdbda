package unnamed;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A BitBuffer seen as a set of doc ids (bit d set = doc d in the set) and as the bit stream of
 * the saved fields, whose text is kept as UTF-8 bytes.
 */
public class DocSet extends BitBuffer {
    public DocSet() {
        super();
    }

    public DocSet(int size) {
        super(size);
    }

    public DocSet(RandomAccessFile in) throws IOException {
        super(in);
    }

    /**
     * Writes the chars as UTF-8 and returns the number of bytes written.
     */
    public static int writeChars(char[] c, int off, int len, DocSet out) {
        // length counts bits, so the bytes written are the bits added divided by 8.
        int start = out.length;
        for (int i = off; i < off + len; i++) {
            char ch = c[i];
            // Each char is encoded on its own: one byte below 0x80, two below 0x800, else three,
            // so 0xE9 becomes 0xC3 0xA9. Surrogate halves take three bytes each.
            if (ch < 0x80) {
                out.writeBits(ch, 8);
            } else if (ch < 0x800) {
                out.writeBits(0xC0 | (ch >> 6), 8);
                out.writeBits(0x80 | (ch & 0x3F), 8);
            } else {
                out.writeBits(0xE0 | (ch >> 12), 8);
                out.writeBits(0x80 | ((ch >> 6) & 0x3F), 8);
                out.writeBits(0x80 | (ch & 0x3F), 8);
            }
        }
        return (out.length - start) >> 3;
    }

    /**
     * The index of the highest set bit of v, -1 for 0.
     */
    public static int highestBit(int v) {
        // numberOfLeadingZeros gives 32 for 0, hence -1; for 8 it gives 28, hence 3.
        return 31 - Integer.numberOfLeadingZeros(v);
    }

    public int bitCount() {
        return length;
    }

    public void copyBits(DocSet from, int nbits) {
        copyFrom(from, nbits);
    }

    public void skipBits(int nbits) {
        skip(nbits);
    }

    public void seekBit(int bit) {
        seek(bit);
    }

    public void reset() {
        clear();
    }

    /**
     * Reads len bytes of UTF-8 into result.
     */
    public void readChars(int len, CharBuffer result) {
        // len bytes decode to at most len chars, so room for len is enough.
        result.setLength(len);
        int n = 0;
        // end is a bit position, len bytes past the current one.
        int end = position + len * 8;
        while (position < end) {
            int b = readBits(8);
            // The lead byte alone picks the form: 0xE0 and up takes two more bytes, 0xC0 and up
            // one more; continuation bytes are not checked.
            if (b >= 0xE0) {
                b = ((b & 0x0F) << 12) | ((readBits(8) & 0x3F) << 6) | (readBits(8) & 0x3F);
            } else if (b >= 0xC0) {
                b = ((b & 0x1F) << 6) | (readBits(8) & 0x3F);
            }
            result.chars[n++] = (char) b;
        }
        // The result has fewer chars than bytes when any char took more than one byte.
        result.length = n;
    }

    public char[] nextChars(int len) {
        CharBuffer buf = new CharBuffer();
        readChars(len, buf);
        return (char[]) ArrayUtil.copyArrayPrefix(buf.chars, buf.length);
    }

    public void or(DocSet other) {
        ensureBits(other.length);
        // Only the words that hold other's bits are ORed; 65 bits take 2 words.
        for (int i = 0; i < (other.length + 63) >> 6; i++) {
            words[i] |= other.words[i];
        }
        length = Math.max(length, other.length);
    }

    public void add(int doc) {
        if (doc >= length) {
            ensureBits(doc + 1);
            length = doc + 1;
        }
        // Word doc / 64, bit doc % 64: doc 70 sets bit 6 of word 1.
        words[doc >> 6] |= 1L << (doc & 63);
    }
}
