package unnamed;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

public class SavedField {
    public SavedField(RandomAccessFile file) throws IOException {
        throw new UnsupportedOperationException("open: Saved fields: string and float values, bigram matching");
    }
    public SavedField(Config config) {
        throw new UnsupportedOperationException("open: Saved fields: string and float values, bigram matching");
    }
    public void setValue(int doc, int value) {
        throw new UnsupportedOperationException("open: Saved fields: string and float values, bigram matching");
    }
    public Object getFloat(int doc) throws IOException {
        throw new UnsupportedOperationException("open: Saved fields: string and float values, bigram matching");
    }
    public void writeTo(int maxDocs, RandomAccessFile out) throws IOException {
        throw new UnsupportedOperationException("open: Saved fields: string and float values, bigram matching");
    }
    protected void writeBlocks(ArrayList sources, int[][] mapping, int[] sizes, int maxDoc, RandomAccessFile out) throws IOException {
        throw new UnsupportedOperationException("open: Saved fields: string and float values, bigram matching");
    }
}
