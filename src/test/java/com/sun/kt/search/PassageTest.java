/*
 * Checks what a search Result exposes and how its passages are cut and highlighted, over three
 * documents indexed into a fresh temporary folder before every test and closed after it. open()
 * makes body and title string fields and price a float, indexes d1 to d3 through doc() and
 * flushes. Most tests then call first(), which fails unless the query hits exactly one document.
 * All highlighting goes through one SimpleHighlighter, and the last test deletes d2 before walking
 * the document iterator.
 */
package com.sun.kt.search;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PassageTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    SearchEngine engine;
    /**
     * The first pair wraps each whole passage and the second pair wraps each matched word, as in
     * "[The <b>quick</b> ...]".
     */
    SimpleHighlighter hl = new SimpleHighlighter("[", "]", "<b>", "</b>");
    /**
     * The four foxes lie far enough apart that passageLimitsAreKept, with its 30-character cap,
     * expects one body passage per fox.
     */
    static final String LONG = "A fox ran. Then many words of no interest follow here, and a second fox came, "
        + "then more filler text that goes on and on before the third fox and the fourth fox met.";

    @Before
    public void open() throws Exception {
        Properties p = new Properties();
        p.setProperty("indexDir", dir.getRoot().getPath());
        p.setProperty("indexName", "zoo");
        p.setProperty("body.type", "string");
        p.setProperty("title.type", "string");
        p.setProperty("price.type", "float");
        engine = new SearchEngine(p);
        engine.index("d1", doc("The quick brown Fox & a <hound>.", "Fox tales", new Float(3.5f)));
        // d2's body is a list of two values, and the field iterator expects them joined by a
        // newline.
        engine.index("d2", doc(Arrays.asList(new String[] {"first line", "second line"}), "Plain", new Float(1)));
        engine.index("d3", doc(LONG, "Long", new Float(2)));
        engine.flush();
    }

    @After
    public void close() throws Exception {
        engine.close();
    }

    static Map doc(Object body, String title, Float price) {
        Map m = new HashMap();
        m.put("body", body);
        m.put("title", title);
        m.put("price", price);
        return m;
    }

    /**
     * Searches with no sort and no field list, takes the first ten hits and fails unless there is
     * exactly one, so every query given to it must single out one document.
     */
    Result first(String query) throws Exception {
        List results = engine.search(query, null, null).getResults(0, 10);
        assertEquals(1, results.size());
        return (Result) results.get(0);
    }

    @Test
    public void hitFieldsAndFieldIterator() throws Exception {
        Result r = first("quick");
        assertEquals("The quick brown Fox & a <hound>.", r.getField("body"));
        assertEquals(new Float(3.5f), r.getField("price"));
        assertNull(r.getField("nosuch"));
        assertTrue(r.getScore() > 0);
        assertEquals("zoo", r.getIndexName());
        // Entries come in field-name order (body, price, title), whatever order the HashMap built
        // in doc() holds them in.
        Iterator it = first("line").getFieldIterator();
        String[] names = {"body", "price", "title"};
        Object[] values = {"first line\nsecond line", new Float(1), "Plain"};
        for (int i = 0; i < names.length; i++) {
            Map.Entry e = (Map.Entry) it.next();
            assertEquals(names[i], e.getKey());
            assertEquals(values[i], e.getValue());
        }
        assertFalse(it.hasNext());
    }

    @Test
    public void passageMarksMatchedWordsAndEscapes() throws Exception {
        // With no field map and zero limits, the short body comes back whole as a single passage.
        List ps = first("quick").getPassages(null, 0, 0);
        assertEquals(1, ps.size());
        Passage p = (Passage) ps.get(0);
        assertEquals("body", p.getField());
        // With true, the &, < and > in the text become entities while the highlighter's own markup
        // stays raw; with false, the text is left as stored.
        assertEquals("[The <b>quick</b> brown Fox &amp; a &lt;hound&gt;.]", p.highlight(hl, true));
        assertEquals("[The <b>quick</b> brown Fox & a <hound>.]", p.highlight(hl, false));
        // case is ignored, and every saved string field is searched, in name order
        ps = first("fox tales").getPassages(null, 0, 0);
        assertEquals(2, ps.size());
        assertEquals("[The quick brown <b>Fox</b> & a <hound>.]", ((Passage) ps.get(0)).highlight(hl, false));
        assertEquals("[<b>Fox</b> <b>tales</b>]", ((Passage) ps.get(1)).highlight(hl, false));
    }

    @Test
    public void wordsUnderNotAreNotMarked() throws Exception {
        // Among the documents this query can hit, d1 has the highest price, so the -price sort
        // puts it first; its Fox stays unmarked because the word sits under <not>.
        Result r = (Result) engine.search("quick <or> <not> fox", "-price", null).getResults(0, 1).get(0);
        Passage p = (Passage) r.getPassages(null, 0, 0).get(0);
        assertEquals("[The <b>quick</b> brown Fox & a <hound>.]", p.highlight(hl, false));
    }

    @Test
    public void passageLimitsAreKept() throws Exception {
        // Only d3 matches, with fox in its body and long in its title. The expected five passages
        // are four 30-character body cuts, each marking one fox, plus the title.
        List ps = first("fox long").getPassages(null, 30, 1);
        assertEquals(5, ps.size());
        for (int i = 0; i < 4; i++) {
            Passage p = (Passage) ps.get(i);
            String marked = p.highlight(hl, false);
            assertTrue(p.getText(), p.getText().length() <= 30 && p.getText().contains("fox"));
            assertEquals(marked, 1, marked.split("<b>").length - 1);
            // whole words only, no blanks at the ends
            assertTrue(p.getText(), LONG.matches("(.*\\W)?" + Pattern.quote(p.getText()) + "(\\W.*)?"));
            assertEquals(p.getText().trim(), p.getText());
        }
        // A map keyed by title restricts passages to that field; the value stored under the key is
        // null.
        Map only = new HashMap();
        only.put("title", null);
        ps = first("fox long").getPassages(only, 30, 1);
        assertEquals(1, ps.size());
        assertEquals("[<b>Long</b>]", ((Passage) ps.get(0)).highlight(hl, false));
        // a match longer than the limit is kept whole
        ps = first("fox long").getPassages(only, 2, 1);
        assertEquals("[<b>Long</b>]", ((Passage) ps.get(0)).highlight(hl, false));
    }

    @Test
    public void passageMapPerField() throws Exception {
        Result r = first("fox long");
        // A third argument of 0 yields no map at all, while 2 caps body at two passages and leaves
        // title its one.
        assertNull(r.getPassages(null, true, 0, 0, 30, true));
        assertEquals(3, r.getNPassages());
        Map map = r.getPassages(null, true, 2, 0, 30, true);
        assertEquals(new HashSet(Arrays.asList(new String[] {"body", "title"})), map.keySet());
        assertEquals(2, ((List) map.get("body")).size());
        assertEquals(1, ((List) map.get("title")).size());
        // Once body is registered here, the call with false returns a map holding body alone, and
        // its first passage is the whole of LONG rather than a 30-character cut.
        r.addPassageField("body", 1, 0, 0, true);
        map = r.getPassages(null, false, 5, 0, 30, true);
        assertEquals(Arrays.asList(new String[] {"body"}), Arrays.asList(map.keySet().toArray()));
        Passage whole = (Passage) ((List) map.get("body")).get(0);
        assertEquals(LONG, whole.getText());
        // with allowPhrase, adjacent matched words are marked as one
        r = first("quick brown");
        r.addPassageField("body", 0, 0, 0, true);
        Passage p = (Passage) ((List) r.getPassages(null, true, 0, 0, 0, true).get("body")).get(0);
        assertTrue(p.highlight(hl, false).contains("<b>quick brown</b>"));
    }

    @Test
    public void documentIteratorReturnsEachLiveDocumentOnce() throws Exception {
        engine.delete("d2");
        engine.flush();
        Set titles = new HashSet();
        Iterator it = engine.getDocumentIterator();
        while (it.hasNext()) {
            Result r = (Result) it.next();
            // Set.add returns false on a repeated title, so a document returned twice fails here;
            // d2's title Plain must not appear at all.
            assertTrue(titles.add(r.getField("title")));
            assertEquals("zoo", r.getIndexName());
        }
        assertEquals(new HashSet(Arrays.asList(new String[] {"Fox tales", "Long"})), titles);
    }
}
