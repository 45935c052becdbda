/*
 * A four-document index is built in a temporary folder before every test and closed after it.
 * add() writes id, title, body, author and price into an insertion-ordered map, and build() types
 * id and author as strings and price as a float. ids() runs a query, fails on a syntax error or a
 * size mismatch, and returns the ids in rank order; hits() reduces them to a set. engine(int,
 * String[]) builds a separate index spread over several partitions. setQueryConfig changes the
 * shared engine mid-test, so later assertions in that test see the new settings.
 */
package com.sun.kt.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The query language, ranking, sorting and paging through SearchEngine.search.
 */
public class QueryTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    protected SearchEngine engine;

    @Before
    public void build() throws Exception {
        Properties p = new Properties();
        p.setProperty("indexDir", dir.getRoot().getPath());
        p.setProperty("id.type", "string");
        p.setProperty("author.type", "string");
        p.setProperty("price.type", "float");
        engine = new SearchEngine(p);
        add("d1", "Apple pie", "the quick brown fox jumps over the lazy dog", "Smith", 3.5f);
        add("d2", "Banana bread", "a lazy dog and a quick fox", "Jones", 7.25f);
        // d3 holds apple in its title and both apple and APPLE in its body; the case tests and
        // fieldMultiplier rely on these variants.
        add("d3", "apple cider", "brown sugar with apple and APPLE", "Adams", 12);
        add("d4", "Quick guide", "fox dog", "Brown", 1);
        engine.flush();
    }

    @After
    public void close() throws Exception {
        engine.close();
    }

    protected void add(String id, String title, String body, String author, float price) throws Exception {
        Map doc = new LinkedHashMap();
        doc.put("id", id);
        doc.put("title", title);
        doc.put("body", body);
        doc.put("author", author);
        doc.put("price", new Float(price));
        engine.index(id, doc);
    }

    /** A new engine in its own folder, documents "id body" added, flushed after the first and then every flushEvery */
    protected SearchEngine engine(int flushEvery, String[] docs) throws Exception {
        Properties p = new Properties();
        p.setProperty("indexDir", dir.newFolder().getPath());
        p.setProperty("id.type", "string");
        SearchEngine e = new SearchEngine(p);
        for (int i = 0; i < docs.length; i++) {
            Map doc = new LinkedHashMap();
            // The text before the first space is the id and the rest is the body; a string with no
            // space makes substring throw.
            doc.put("id", docs[i].substring(0, docs[i].indexOf(' ')));
            doc.put("body", docs[i].substring(docs[i].indexOf(' ') + 1));
            e.index((String) doc.get("id"), doc);
            // Flushes after the first document, after every flushEvery-th one, and once more at
            // the end. With flushEvery 6 and 20 documents, that is after indexes 0, 6, 12 and 18
            // and at the end, giving partitions of 1, 6, 6, 6 and 1 documents.
            if (i % flushEvery == 0) {
                e.flush();
            }
        }
        e.flush();
        return e;
    }

    /** The ids of the hits, best first */
    protected List ids(String query, String sort, List fields) throws Exception {
        ResultSet set = engine.search(query, sort, fields);
        assertFalse(query, set.querySyntaxError());
        // Because the first page is compared with the full size, this helper only suits queries
        // with at most ten hits.
        List ids = ids(set.getResults(0, 10));
        assertEquals(query, ids.size(), set.size());
        return ids;
    }

    protected static List ids(List results) {
        List ids = new ArrayList();
        Iterator iter = results.iterator();
        while (iter.hasNext()) {
            ids.add(((Result) iter.next()).getField("id"));
        }
        return ids;
    }

    protected Set hits(String query) throws Exception {
        return new HashSet(ids(query, null, null));
    }

    protected static Set set(String... ids) {
        return new HashSet(Arrays.asList(ids));
    }

    @Test
    public void wordsCaseAndWildcards() throws Exception {
        // A lower-case word matches any case, so apple finds Apple in d1 and apple in d3. The
        // mixed-case Apple matches only that exact form, and an all-upper word is case-blind by
        // default.
        assertEquals(set("d1", "d3"), hits("apple"));
        assertEquals(set("d1"), hits("Apple"));
        assertEquals(set("d1", "d3"), hits("APPLE"));
        assertEquals(set("d1", "d3"), hits("app*"));
        assertEquals(set("d2"), hits("b?n*"));
        assertEquals(set(), hits("zebra"));
        Properties p = new Properties();
        p.setProperty("allUpperIsCI", "false");
        // With allUpperIsCI off, APPLE matches only the literal APPLE in d3.
        engine.setQueryConfig(p);
        assertEquals(set("d3"), hits("APPLE"));
        // The same Properties object is passed each time, so allUpperIsCI stays false for this run
        // and for the maxTerms run below.
        p.setProperty("alwaysFindCaseVariants", "true");
        engine.setQueryConfig(p);
        assertEquals(set("d1", "d3"), hits("Apple"));
        // one variant only: APPLE, the first in dictionary order
        p.setProperty("maxTerms", "1");
        engine.setQueryConfig(p);
        assertEquals(set("d3"), hits("app*"));
    }

    @Test
    public void booleanOperators() throws Exception {
        assertEquals(set("d1", "d2"), hits("lazy dog"));
        assertEquals(set("d1", "d2"), hits("lazy <and> dog"));
        assertEquals(set("d2", "d3"), hits("banana <or> cider"));
        assertEquals(set("d1", "d4"), hits("fox <not> banana"));
        assertEquals(set("d3"), hits("<not> fox"));
        assertEquals(set("d1", "d2", "d3", "d4"), hits("<not> zebra"));
        assertEquals(set("d2", "d4"), hits("(banana <or> guide) dog"));
    }

    @Test
    public void proximity() throws Exception {
        assertEquals(set("d1", "d2"), hits("\"lazy dog\""));
        assertEquals(set(), hits("\"dog lazy\""));
        assertEquals(set(), hits("\"lazy zebra\""));
        // d1 has brown between quick and fox, so it needs <within 2>, while d2's adjacent pair
        // already satisfies <within 1>.
        assertEquals(set("d2"), hits("<within 1>(quick fox)"));
        // no phrase or window spans two values
        assertEquals(set("d1", "d2"), hits("<within 2>(quick fox)"));
        assertEquals(set(), hits("\"guide fox\""));
        // <near> still matches when one of its words, zebra, occurs nowhere, whereas <pand> below
        // needs all of them.
        assertEquals(set("d1", "d2"), hits("<near>(lazy dog zebra)"));
        // a negated operand keeps the other operand's documents it doesn't hold, whatever its place
        assertEquals(set("d1", "d2", "d3", "d4"), hits("<near>((fox <or> cider) (<not> zebra))"));
        assertEquals(set("d1", "d3", "d4"), hits("<near>((<not> banana) (fox <or> cider))"));
        // the document with both words first
        assertEquals("d2", ids("<passage>(lazy and)", null, null).get(0));
        assertEquals(set("d1", "d2"), hits("<passage>(lazy zebra)"));
        assertEquals(set("d3"), hits("<pand>(sugar apple)"));
        assertEquals(set(), hits("<pand>(sugar banana)"));
        assertEquals(set("d1", "d3"), hits("<begins>(apple)"));
        assertEquals(set("d1"), hits("<begins>(apple pie)"));
        assertEquals(set("d1", "d4"), hits("<finishes>(dog)"));
        assertEquals(set("d1"), hits("<is>(smith)"));
        assertEquals(set("d1"), hits("<is>(apple pie)"));
        assertEquals(set(), hits("<is>(apple)"));
        // the words start and end one value, not any two
        assertEquals(set(), hits("<is>(the lazy dog)"));
        assertEquals(set(), hits("<begins>(the lazy)"));
        assertEquals(set("d1"), hits("<finishes>(lazy dog)"));
    }

    @Test
    public void relations() throws Exception {
        // Prices compare as floats: d1 at 3.5 and d4 at 1 fall under 5, and <geq> includes d2 at
        // exactly 7.25.
        assertEquals(set("d1", "d4"), hits("price <lt> 5"));
        assertEquals(set("d2", "d3"), hits("price <geq> 7.25"));
        assertEquals(set("d2"), hits("author <starts> jo"));
        assertEquals(set("d1"), hits("author <eq> \"smith\""));
        // Of the fox documents d1, d2 and d4, only d4, at price 1, fails <gt> 2.
        assertEquals(set("d1", "d2"), hits("fox price <gt> 2"));
        // a float field holds no text
        assertEquals(set(), hits("price <starts> \"3\""));
        // a deleted document matches no relation
        engine.delete("d1");
        // No flush follows the delete, yet both relations already leave d1 out.
        assertEquals(set("d4"), hits("price <lt> 5"));
        assertEquals(set(), hits("author <eq> \"smith\""));
    }

    @Test
    public void sortingPagingAndFields() throws Exception {
        // dog is in d1, d2 and d4. -price orders them by descending price (7.25, 3.5, 1), and
        // plain price orders them the other way.
        assertEquals(Arrays.asList("d2", "d1", "d4"), ids("dog", "-price", null));
        assertEquals(Arrays.asList("d4", "d1", "d2"), ids("dog", "price", null));
        ResultSet set = engine.search("<not> zebra", "-price", null);
        assertEquals(4, set.getNumDocs());
        assertTrue(set.getQueryTime() >= 0);
        // All four documents by descending price are d3, d2, d1, d4, so starting at 1 and taking 2
        // skips d3.
        assertEquals(Arrays.asList("d2", "d1"), ids(set.getResults(1, 2)));
        // Three documents hold dog, so starting at 2 leaves one, and starting past the end gives
        // an empty list.
        assertEquals(1, engine.search("dog", null, null).getResults(2, 10).size());
        assertEquals(0, engine.search("dog", null, null).getResults(5, 10).size());
        // The field list restricts the search: quick appears only in d4's title and brown in d4's
        // author, while an unrestricted brown also hits the bodies of d1 and d3.
        assertEquals(set("d4"), new HashSet(ids("quick", null, Arrays.asList("title"))));
        assertEquals(set("d4"), new HashSet(ids("brown", null, Arrays.asList("author"))));
        assertEquals(set("d1", "d3", "d4"), hits("brown"));
        Properties p = new Properties();
        p.setProperty("fieldCross", "true");
        engine.setQueryConfig(p);
        // With fieldCross on, the title-restricted query also returns d1 and d2, whose quick
        // appears only in the body.
        assertEquals(set("d1", "d2", "d4"), new HashSet(ids("quick", null, Arrays.asList("title"))));
    }

    @Test
    public void scoresCountTheLiveDocumentsOfTheWholeIndex() throws Exception {
        // Flushing after index 0 and at the end puts a in a partition of its own and the other
        // nine together; x is in every document except c.
        SearchEngine e = engine(10, new String[] {"a x filler", "b1 x", "b2 x", "b3 x", "b4 x", "b5 x", "b6 x", "b7 x", "b8 x", "c y"});
        // the longer document ranks last, whatever partition it is in
        List ids = ids(e.search("x", null, null).getResults(0, 10));
        assertEquals("a", ids.get(8));
        e.optimize();
        assertEquals(ids, ids(e.search("x", null, null).getResults(0, 10)));
        // After seven deletions, b8 and a are the only x documents left, and the score must still
        // be a number.
        e.delete(Arrays.asList(new String[] {"b1", "b2", "b3", "b4", "b5", "b6", "b7"}));
        List results = e.search("x", null, null).getResults(0, 10);
        assertEquals(Arrays.asList("b8", "a"), ids(results));
        assertFalse(Float.isNaN(((Result) results.get(0)).getScore()));
        e.close();
    }

    @Test
    public void pagesOfTiedHitsReadOneOrder() throws Exception {
        String[] docs = new String[20];
        for (int i = 0; i < docs.length; i++) {
            docs[i] = "d" + i + " same";
        }
        SearchEngine e = engine(6, docs);
        ResultSet set = e.search("same", null, null);
        Set seen = new HashSet();
        // All scores are tied, so pages of three from 0 to 18 must together cover all twenty
        // documents, which fails if pages read different orders.
        for (int start = 0; start < 20; start += 3) {
            seen.addAll(ids(set.getResults(start, 3)));
        }
        assertEquals(20, seen.size());
        assertEquals(19, set.getResults(1, Integer.MAX_VALUE).size());
        e.close();
    }

    @Test
    public void fieldMultiplier() throws Exception {
        assertEquals(Arrays.asList("d3", "d1"), ids("apple", null, null));
        Properties p = new Properties();
        p.setProperty("body.mult", "0.1");
        engine.setQueryConfig(p);
        // With body.mult at 0.1, the order flips and d1 ranks first.
        assertEquals(Arrays.asList("d1", "d3"), ids("apple", null, null));
    }

    @Test
    public void syntaxErrors() throws Exception {
        // The cases are an unclosed parenthesis, an unmatched close, an unclosed quote, an unknown
        // operator, a trailing operator and an operator without its parenthesised operands. Each
        // gives an empty result with the error flag set.
        String[] queries = {"(apple", "apple)", "\"apple", "<foo> apple", "apple <or>", "<near> apple"};
        for (int i = 0; i < queries.length; i++) {
            ResultSet set = engine.search(queries[i], null, null);
            assertTrue(queries[i], set.querySyntaxError());
            assertEquals(0, set.size());
            assertEquals(0, set.getResults(0, 10).size());
        }
    }
}
