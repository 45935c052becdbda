/*
 * Tests ZipDocumentSource by writing small zip archives into a JUnit temporary folder, running
 * each through a Request and Options into a fresh SearchEngine index, and checking document counts
 * and query hits. The helpers build the archive, process, close and flush the source, and count
 * search results. The cases cover plain zip entries loaded whole, by single-entry URL or by
 * sub-path; an office-style archive whose markup and styles.xml text stay unsearchable; and an
 * extension with no processor, reported on standard error.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.kt.search.SearchEngine;

public class ZipDocumentSourceTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A zip file in the temp folder with the given (name, text) entries. */
    private String zip(String name, String[] entries) throws Exception {
        File file = new File(tmp.getRoot(), name);
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file));
        // Entries alternate name then text, so pair i sits at i and i+1; an odd-length array reads
        // past its end.
        for (int i = 0; i < entries.length; i += 2) {
            // A name ending in "/" with empty text, such as "dir/", becomes a directory entry,
            // which the first test expects not to count as a document.
            out.putNextEntry(new ZipEntry(entries[i]));
            out.write(entries[i + 1].getBytes("UTF-8"));
        }
        out.close();
        return file.getPath();
    }

    /** Processes url (with type and subPath) into engine; returns the source. */
    private ZipDocumentSource load(SearchEngine engine, String url, String type, String subPath) throws Exception {
        Request request = new Request();
        request.url = url;
        request.type = type;
        request.subPath = subPath;
        ZipDocumentSource source = new ZipDocumentSource(request, new Options(engine));
        source.processAll(false, true);
        // Closing and then flushing makes the indexed documents visible to the assertions that
        // follow; engine is null when only the processor choice is checked.
        source.close();
        if (engine != null) {
            engine.flush();
        }
        return source;
    }

    private SearchEngine engine() throws Exception {
        Properties props = new Properties();
        // Each engine gets its own new index folder, so engines created in one test share no
        // documents.
        props.setProperty("indexDir", tmp.newFolder().getPath());
        return new SearchEngine(props);
    }

    private int hits(SearchEngine engine, String query) throws Exception {
        return engine.search(query, null, null).size();
    }

    @Test
    public void zipEntriesAreIndexedUnderTheirUrls() throws Exception {
        // Three entries, one a directory: the two text files both hold "common", so the index
        // should have 2 documents and 2 hits for it.
        String path = zip("a.zip", new String[] { "one.txt", "alpha common", "dir/", "",
                "dir/two.txt", "beta common" });
        SearchEngine all = engine();
        load(all, path, "zip", null);
        assertEquals(2, all.getNDocs());
        assertEquals(2, hits(all, "common"));
        assertEquals(1, hits(all, "alpha"));
        // Deleting by the built URL removes only the "alpha" entry, leaving the "beta" one
        // searchable.
        all.delete(ZipDocumentSource.buildUrl(path, "one.txt"));
        all.flush();
        assertEquals(0, hits(all, "alpha"));
        assertEquals(1, hits(all, "beta"));
        all.close();

        SearchEngine one = engine();
        load(one, "zip://" + path + "?dir/two.txt", null, null);
        SearchEngine under = engine();
        load(under, path, "zip", "dir/");
        for (SearchEngine engine : new SearchEngine[] { one, under }) {
            assertEquals(1, engine.getNDocs());
            assertEquals(1, hits(engine, "beta"));
            assertEquals(0, hits(engine, "alpha"));
            engine.delete(ZipDocumentSource.buildUrl(path, "dir/two.txt"));
            assertEquals(0, engine.getNDocs());
            engine.close();
        }
    }

    @Test
    public void officeDocumentIsIndexedByItsTextWithoutMarkup() throws Exception {
        // The "&amp;" entity and element names must not become terms: "amp" and "body" are
        // expected to give no hits.
        String content = "<?xml version=\"1.0\"?><!DOCTYPE office:document-content PUBLIC"
                + " \"-//OpenOffice.org//DTD OfficeDocument 1.0//EN\" \"office.dtd\">"
                + "<office:document-content xmlns:office=\"urn:o\" xmlns:text=\"urn:t\"><office:body>"
                + "<text:p>Zebra &amp; lion</text:p><text:p>tiger</text:p></office:body></office:document-content>";
        String path = zip("b.sxw", new String[] { "mimetype", "application/vnd.sun.xml.writer",
                "content.xml", content, "styles.xml", "<style>giraffe</style>" });
        SearchEngine engine = engine();
        load(engine, path, "sxw", null);
        assertEquals(1, engine.getNDocs());
        assertEquals(1, hits(engine, "zebra"));
        assertEquals(1, hits(engine, "lion tiger"));
        assertEquals(0, hits(engine, "body"));
        assertEquals(0, hits(engine, "amp"));
        assertEquals(0, hits(engine, "giraffe"));
        // The office archive is indexed as one document under the archive path itself, unlike
        // plain zip entries.
        engine.delete(path);
        assertEquals(0, engine.getNDocs());
        engine.close();
    }

    @Test
    public void inlineMarkupDoesNotSplitAWord() throws Exception {
        String path = zip("d.sxw", new String[] { "content.xml",
                "<o xmlns:text=\"urn:t\"><text:p><text:span>W</text:span>onderful</text:p></o>" });
        SearchEngine engine = engine();
        load(engine, path, "sxw", null);
        assertEquals(1, hits(engine, "wonderful"));
        assertEquals(0, hits(engine, "onderful"));
        engine.close();
    }

    @Test
    public void unknownExtensionLeavesNoProcessorAndIsReported() throws Exception {
        String path = zip("c.abc", new String[] { "x.txt", "text" });
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Standard error is captured with autoflush on and restored in the finally block, so the
        // reports can be checked afterwards.
        System.setErr(new PrintStream(log, true));
        try {
            assertNull(load(null, path, "abc", null).entryProcessor);
            assertNull(load(null, "zip://" + path + "?x.txt", null, null).entryProcessor);
        } finally {
            System.setErr(err);
        }
        assertTrue(log.toString(), log.toString().contains("No processor for: " + path));
        assertTrue(log.toString(), log.toString().contains("No processor for: zip://" + path));
    }
}
