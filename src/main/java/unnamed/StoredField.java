package unnamed;

import java.io.RandomAccessFile;

public class StoredField {
    public RandomAccessFile file;
    public String fieldName;
    public int lastIndex;
    public int lastDoc;
    public int[] docIds;
    public int blockLimit;
    public int blockCount;
    public long[] blockStarts;
    public int currentBlock;
    public boolean cached;
    public StoredField() {
        throw new UnsupportedOperationException("open: Saved fields: string and float values, bigram matching");
    }
    public StoredField(Config config) {
        throw new UnsupportedOperationException("open: Saved fields: string and float values, bigram matching");
    }
    public void ensureCapacity(int n) {
        throw new UnsupportedOperationException("open: Saved fields: string and float values, bigram matching");
    }
}
