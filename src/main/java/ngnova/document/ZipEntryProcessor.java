package ngnova.document;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;

import com.sun.kt.search.SearchEngine;
import com.sun.kt.search.SearchEngineException;

import unnamed.EntryProcessor;
import unnamed.LayoutResources;
import unnamed.ZipDocumentSource;

/**
 * Indexes each file of a zip archive as a document: its text in "body", its entry name in
 * "title", under the key ZipDocumentSource.buildUrl(zip path, entry name).
 */
public class ZipEntryProcessor extends EntryProcessor {

	protected static String logTag = "ZP";

	public void process(Object target, ZipEntry entry) {
		// entry is null when a zip URL names an entry the file doesn't hold.
		if (entry == null) {
			LayoutResources.error(logTag, 1, "No such entry in " + zipFile.getName());
			return;
		}
		// With subPath set, only entries whose names start with it are indexed; directories never
		// are.
		if (entry.isDirectory()
				|| (subPath != null && !entry.getName().startsWith(subPath)))
			return;
		String key = ZipDocumentSource.buildUrl(zipFile.getName(), entry.getName());
		try {
			Map doc = new HashMap();
			doc.put("title", entry.getName());
			doc.put("body", readText(zipFile.getInputStream(entry)));
			((SearchEngine) target).index(key, doc);
		} catch (IOException e) {
			// Read and index errors are both logged, and the other entries of the archive are
			// still processed.
			LayoutResources.error(logTag, 1, "Error reading " + key + ": " + e);
		} catch (SearchEngineException e) {
			LayoutResources.error(logTag, 1, "Error indexing " + key + ": " + e);
		}
	}

	/** Reads the stream to its end as UTF-8 text, and closes it. */
	private static String readText(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		try {
			// read returns -1 at the end of the stream; the buffer is never empty, so 0 does not
			// occur.
			for (int n; (n = in.read(buf)) > 0;)
				bytes.write(buf, 0, n);
		} finally {
			in.close();
		}
		return bytes.toString("UTF-8");
	}
}
