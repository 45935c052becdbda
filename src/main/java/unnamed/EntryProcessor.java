/*
 * Abstract handler that processes one zip entry against a target; subclasses share the subPath and
 * zipFile fields.
 */
package unnamed;

import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public abstract class EntryProcessor {
    public String subPath;
    public ZipFile zipFile;
    public abstract void process(Object target, ZipEntry entry);
}
