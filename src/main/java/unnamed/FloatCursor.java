package unnamed;

import java.util.Arrays;

/**
 * The docs of a partition whose saved float value stands in an order relation to a Float
 * (flags: 3 lt, 4 leq, 5 eq, 6 geq, 7 gt, 8 neq, as Float.compare orders them). Docs without a
 * value and deleted docs are left out. A match has no positions.
 */
public class FloatCursor implements TermPostings {
    /** The matching docs, ascending */
    protected int[] docs;
    protected int count;
    protected int index;
    protected int docId;

    /**
     * fieldInfo gives the deleted docs; with null none are.
     */
    public FloatCursor(FloatSavedField field, FieldInfo fieldInfo, int flags, Object value) {
        float operand = ((Float) value).floatValue();
        BitBuffer deleted = fieldInfo == null ? null : fieldInfo.getPostings();
        docs = new int[16];
        for (int doc = 1; doc <= field.lastIndex; doc++) {
            if (field.present.contains(doc) && (deleted == null || !deleted.contains(doc))
                    && StringCursor.holds(flags, Float.compare(Float.intBitsToFloat(field.values[doc]), operand))) {
                if (count == docs.length)
                    docs = ArrayUtil.resizeInts(docs, count * 2);
                docs[count++] = doc;
            }
        }
        reset();
    }

    public boolean advanceTo(int doc) {
        int i = Arrays.binarySearch(docs, 0, count, doc);
        index = i < 0 ? -i - 1 : i;
        if (index < count)
            docId = docs[index];
        return i >= 0;
    }

    public boolean nextDoc() {
        if (index + 1 >= count) {
            index = count;
            return false;
        }
        docId = docs[++index];
        return true;
    }

    public int getDocId() {
        return docId;
    }

    public int[] getPositions() {
        throw new UnsupportedOperationException("a saved-field match has no positions");
    }

    public int[][] getFieldOffsets() {
        throw new UnsupportedOperationException("a saved-field match has no field offsets");
    }

    public void reset() {
        index = -1;
        docId = 0;
    }
}
