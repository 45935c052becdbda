package ngnova.document;

import java.io.InputStream;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

import com.sun.kt.search.SearchEngine;

import unnamed.EntryProcessor;
import unnamed.LayoutResources;

/**
 * Indexes an office document (sxw, sxc, sxi, sxg, sxm: a zip holding content.xml) as one
 * document: the text of content.xml without its markup in "body", the document's path in
 * "title", under the document's path as key.
 */
public class SOEntryProcessor extends EntryProcessor {

	protected static String logTag = "SO";

	/** The elements whose end separates words */
	protected static Pattern wordBreaks =
			Pattern.compile("text:(p|h|tab|tab-stop|line-break)|table:table-cell");

	public void process(Object target, ZipEntry entry) {
		// Every other entry of the document is skipped. A null entry (a zip URL naming no entry,
		// or one the file doesn't hold) stands for the whole document.
		if (entry == null)
			entry = zipFile.getEntry("content.xml");
		// Only content.xml is read: its text is the document's text.
		if (entry == null || !entry.getName().equals("content.xml"))
			return;
		// The key and the title are both the archive's path, so re-indexing the archive reuses one
		// key.
		String key = zipFile.getName();
		try {
			Map doc = new HashMap();
			doc.put("title", key);
			doc.put("body", textOf(zipFile.getInputStream(entry)));
			((SearchEngine) target).index(key, doc);
		} catch (Exception e) {
			// An error is logged and the document is skipped; nothing is thrown to the caller.
			LayoutResources.error(logTag, 1, "Error indexing " + key + ": " + e);
		}
	}

	/**
	 * The character data of an XML stream, a space after each element that separates words; the
	 * DTD is not read.
	 */
	private static String textOf(InputStream in) throws Exception {
		final StringBuilder text = new StringBuilder();
		try {
			SAXParserFactory.newInstance().newSAXParser().parse(in, new DefaultHandler() {
				// An empty input for every external entity keeps the parser from opening the DTD's
				// system id, which the archive may not hold.
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(new StringReader(""));
				}

				public void characters(char[] ch, int start, int length) {
					text.append(ch, start, length);
				}

				public void endElement(String uri, String localName, String qName) {
					// The whole qualified name must match, prefix included: "text:p" breaks words,
					// "text:span" does not. Without the space, two paragraphs would run together
					// as one word.
					if (wordBreaks.matcher(qName).matches())
						text.append(' ');
				}
			});
		} finally {
			// The stream is closed even when parsing fails.
			in.close();
		}
		return text.toString();
	}
}
