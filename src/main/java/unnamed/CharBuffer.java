package unnamed;

/**
 * A reusable char array holding one value; chars past length are unused.
 */
public class CharBuffer {
    public char[] chars;
    public int length;

    public CharBuffer() {
        chars = new char[16];
        length = 0;
    }

    /**
     * Makes room for len chars, keeping the current ones, and sets the length.
     */
    public void setLength(int len) {
        if (len > chars.length) {
            // Growing to at least double keeps repeated growth cheap: 16 chars asked for 20 become
            // 32.
            chars = ArrayUtil.resizeChars(chars, Math.max(len, chars.length * 2));
        }
        // Shrinking only lowers length; the chars past it stay as they were.
        length = len;
    }
}
