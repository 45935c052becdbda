package unnamed;

import java.io.IOException;
import java.io.RandomAccessFile;

public class BigramModel {
    public BigramModel() {
        throw new UnsupportedOperationException("open: Saved fields: string and float values, bigram matching");
    }
    public void addText(char[] chars, int off, int len, int doc) {
        throw new UnsupportedOperationException("open: Saved fields: string and float values, bigram matching");
    }
    public int writeTo(RandomAccessFile out) throws IOException {
        throw new UnsupportedOperationException("open: Saved fields: string and float values, bigram matching");
    }
}
