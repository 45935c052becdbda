package unnamed;

/**
 * The docs of a partition whose saved float value stands in an order relation to a Float
 * (flags: 3 lt, 4 leq, 5 eq, 6 geq, 7 gt, 8 neq, as Float.compare orders them). Docs without a
 * value and deleted docs are left out. A match has no positions.
 */
public class FloatCursor extends SavedFieldCursor {
    public FloatCursor(FloatSavedField field, FieldInfo fieldInfo, int flags, Object value) {
        float operand = ((Float) value).floatValue();
        // Deletions are taken once, so documents deleted later stay in the cursor.
        BitBuffer deleted = fieldInfo.copyDeletions();
        for (int doc = 1; doc <= field.lastIndex; doc++) {
            if (field.present.contains(doc) && (deleted == null || !deleted.contains(doc))
                    && StringCursor.holds(flags, Float.compare(Float.intBitsToFloat(field.values[doc]), operand))) {
                add(doc);
            }
        }
        reset();
    }
}
