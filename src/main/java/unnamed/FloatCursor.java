package unnamed;

public class FloatCursor implements TermPostings {
    public FloatCursor(FloatSavedField field, FieldInfo fieldInfo, int flags, Object value) {
        throw new UnsupportedOperationException("open: Saved fields: string and float values, bigram matching");
    }
    public boolean advanceTo(int doc) {
        throw new UnsupportedOperationException("open: Saved fields: string and float values, bigram matching");
    }
    public boolean nextDoc() {
        throw new UnsupportedOperationException("open: Saved fields: string and float values, bigram matching");
    }
    public int getDocId() {
        throw new UnsupportedOperationException("open: Saved fields: string and float values, bigram matching");
    }
    public int[] getPositions() {
        throw new UnsupportedOperationException("open: Saved fields: string and float values, bigram matching");
    }
    public int[][] getFieldOffsets() {
        throw new UnsupportedOperationException("open: Saved fields: string and float values, bigram matching");
    }
    public void reset() {
        throw new UnsupportedOperationException("open: Saved fields: string and float values, bigram matching");
    }
}
