package unnamed;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * A growable buffer of bits with a write end and a read position. Values are written at the end
 * and read from the read position: plain bit fields, vints (7 bits a byte with a continuation
 * bit), counts (Elias gamma, for values of 1 and up), 32-bit ints and 16-bit chars.
 * size() is the number of bits not yet read; getPosition() is the read position itself.
 */
public class BitBuffer {
    protected long[] words;

    /** Number of bits written */
    protected int length;

    /** Read position, in bits */
    protected int position;

    public BitBuffer() {
        this(64);
    }

    public BitBuffer(int size) {
        // Rounded up to whole 64-bit words, with at least one word. Example: 65 bits need 2 words.
        words = new long[Math.max(1, (size + 63) >> 6)];
    }

    public BitBuffer(DataInput in) throws IOException {
        this(64);
        readFrom(in);
    }

    /**
     * A copy of the bits of b, with the read position at 0.
     */
    public static BitBuffer copyOf(BitBuffer b) {
        BitBuffer copy = new BitBuffer(b.length);
        // Only the words holding written bits are copied.
        System.arraycopy(b.words, 0, copy.words, 0, (b.length + 63) >> 6);
        copy.length = b.length;
        return copy;
    }

    /**
     * Passes over one buffer written by writeTo.
     */
    public static void skipStream(DataInput in) throws IOException {
        int bytes = (in.readInt() + 7) >> 3;
        while (bytes > 0) {
            int skipped = in.skipBytes(bytes);
            // skipBytes may skip fewer bytes, or none. Reading one byte still makes progress, and
            // throws EOFException at the end of the input.
            if (skipped <= 0) {
                in.readByte();
                skipped = 1;
            }
            bytes -= skipped;
        }
    }

    protected void ensureBits(int bits) {
        int need = (bits + 63) >> 6;
        if (need > words.length) {
            // At least doubles, so a run of writes grows the array only a few times.
            long[] grown = new long[Math.max(need, words.length * 2)];
            System.arraycopy(words, 0, grown, 0, words.length);
            words = grown;
        }
    }

    /**
     * Writes the low nbits (at most 32) of value.
     */
    public void writeBits(int value, int nbits) {
        if (nbits == 0) {
            return;
        }
        ensureBits(length + nbits);
        // Writes OR bits into place. This relies on every bit past length being 0, which masking
        // the value and clear keep.
        long v = value & ((1L << nbits) - 1);
        int w = length >> 6;
        int off = length & 63;
        words[w] |= v << off;
        // A field that straddles two words puts its high bits in the next word. Example: at length
        // 60, an 8-bit write puts 4 bits in word 0 and 4 in word 1. ensureBits has made room for
        // word 1.
        if (off + nbits > 64) {
            words[w + 1] |= v >>> (64 - off);
        }
        length += nbits;
    }

    protected int bitsAt(int pos, int nbits) {
        int w = pos >> 6;
        // Positions past the allocated words read as 0 rather than throwing.
        if (nbits == 0 || w >= words.length) {
            return 0;
        }
        int off = pos & 63;
        long v = words[w] >>> off;
        if (off + nbits > 64 && w + 1 < words.length) {
            v |= words[w + 1] << (64 - off);
        }
        return (int) (v & ((1L << nbits) - 1));
    }

    /**
     * Reads nbits (at most 32) at the read position; bits past the end read as 0.
     */
    public int readBits(int nbits) {
        int v = bitsAt(position, nbits);
        position += nbits;
        return v;
    }

    public int writeVInt(int v) {
        int start = length;
        // Shifting without sign makes a negative value end after five bytes. Example: 300 is
        // written as 0xAC, 0x02.
        while ((v & ~0x7F) != 0) {
            writeBits((v & 0x7F) | 0x80, 8);
            v >>>= 7;
        }
        writeBits(v, 8);
        return length - start;
    }

    public int readVInt() {
        int v = 0;
        // At most five bytes are read, enough for 32 bits.
        for (int shift = 0; shift < 35; shift += 7) {
            int b = readBits(8);
            v |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) {
                break;
            }
        }
        return v;
    }

    /**
     * Writes a value of 1 or more as its bit length less one in zeros, then its bits from the
     * highest.
     */
    public void writeCount(int v) {
        // Example: 5 (binary 101) has n = 3 and is written as 00101. v must be 1 or more.
        int n = 32 - Integer.numberOfLeadingZeros(v);
        writeBits(0, n - 1);
        for (int i = n - 1; i >= 0; i--) {
            writeBits((v >>> i) & 1, 1);
        }
    }

    public int readCount() {
        int zeros = 0;
        while (readBits(1) == 0) {
            // a buffer read past its end gives zeros only
            if (position > length) {
                return 0;
            }
            zeros++;
        }
        int v = 1;
        for (int i = 0; i < zeros; i++) {
            v = (v << 1) | readBits(1);
        }
        return v;
    }

    public void writeInt(int v) {
        writeBits(v, 32);
    }

    public int readInt() {
        return readBits(32);
    }

    /**
     * The read position; nothing is read.
     */
    public int getPosition() {
        return position;
    }

    public boolean readFlag() {
        return readBits(1) == 1;
    }

    public void writeChars(char[] c, int off, int len) {
        for (int i = off; i < off + len; i++) {
            writeBits(c[i], 16);
        }
    }

    /**
     * Reads the rest of the buffer as chars.
     */
    public char[] readChars() {
        // The read position can pass length through skip or seek, making size() negative. Any bits
        // short of a whole char are left unread.
        char[] c = new char[Math.max(0, size()) / 16];
        for (int i = 0; i < c.length; i++) {
            c[i] = (char) readBits(16);
        }
        return c;
    }

    public void clear() {
        // Only the words that held written bits need zeroing; the others are still 0.
        java.util.Arrays.fill(words, 0, (length + 63) >> 6, 0L);
        length = 0;
        position = 0;
    }

    public void rewind() {
        position = 0;
    }

    public void seek(int pos) {
        position = pos;
    }

    public void skip(int n) {
        position += n;
    }

    /**
     * Bits not yet read.
     */
    public int size() {
        return length - position;
    }

    public int byteLength() {
        return (length + 7) >> 3;
    }

    /**
     * True when bit doc is set, whatever the read position.
     */
    public boolean contains(int doc) {
        // Treats the buffer as a bitmap indexed by doc; bits at or past length are never set.
        return doc >= 0 && doc < length && bitsAt(doc, 1) == 1;
    }

    protected void appendRange(BitBuffer other, int from, int n) {
        ensureBits(length + n);
        while (n > 0) {
            int chunk = Math.min(n, 32);
            writeBits(other.bitsAt(from, chunk), chunk);
            from += chunk;
            n -= chunk;
        }
    }

    /**
     * Appends the bits of other that are not yet read.
     */
    public void append(BitBuffer other) {
        // The read position of other does not move.
        appendRange(other, other.position, other.length - other.position);
    }

    /**
     * Appends the bits of other that lie past this buffer's length.
     */
    public void appendRest(BitBuffer other) {
        // For when this buffer holds a prefix of other: only the bits past that prefix are added.
        if (other.length > length) {
            appendRange(other, length, other.length - length);
        }
    }

    /**
     * Copies n bits from the read position of other, which moves past them.
     */
    public void copyFrom(BitBuffer other, int n) {
        appendRange(other, other.position, n);
        other.position += n;
    }

    /**
     * Replaces the contents with a buffer written by writeTo; the read position goes to 0.
     */
    public void readFrom(DataInput in) throws IOException {
        int bits = in.readInt();
        // The payload is the bit count rounded up to whole bytes. Example: 13 bits take 2 bytes.
        byte[] bytes = new byte[(bits + 7) >> 3];
        in.readFully(bytes);
        clear();
        ensureBits(bits);
        for (int i = 0; i < bytes.length; i++) {
            // Byte i fills bits 8i to 8i+7, the same order writeTo uses.
            words[i >> 3] |= (bytes[i] & 0xFFL) << ((i & 7) << 3);
        }
        length = bits;
    }

    public void writeTo(DataOutput out) throws IOException {
        byte[] bytes = new byte[byteLength()];
        for (int i = 0; i < bytes.length; i++) {
            // Bits past length in the last byte are 0, so a round trip through readFrom adds
            // nothing.
            bytes[i] = (byte) (words[i >> 3] >>> ((i & 7) << 3));
        }
        out.writeInt(length);
        out.write(bytes);
    }
}
