package unnamed;

import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public abstract class EntryProcessor {
    public String subPath;
    public ZipFile zipFile;
    public void process(Object target, ZipEntry entry) {
        throw new UnsupportedOperationException("open: Zip archives and office documents as a document source");
    }
}
