package com.sun.kt.search;

import static org.junit.Assert.*;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import unnamed.FieldInfo;
import unnamed.PartitionMerger;

public class IndexManagerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    SearchEngine open() throws Exception {
        Properties p = new Properties();
        p.setProperty("indexDir", new File(tmp.getRoot(), "ix").getPath());
        p.setProperty("Title.TYPE", "string");
        p.setProperty("price.type", "float");
        p.setProperty("mergeRate", "3");
        p.setProperty("asyncMerges", "true");
        p.setProperty("numPipelines", "2");
        return new SearchEngine(p);
    }

    static Map doc(String title, Object price, String body) {
        Map m = new HashMap();
        m.put("title", title);
        m.put("price", price);
        m.put("body", body);
        return m;
    }

    /** The live document with this key: {partition, doc}, or null */
    static Object[] find(SearchEngine engine, String key) {
        List parts = engine.manager.getPartitions();
        for (int i = 0; i < parts.size(); i++) {
            FieldInfo p = (FieldInfo) parts.get(i);
            if (p.find(key) > 0) return new Object[] {p, new Integer(p.find(key))};
        }
        return null;
    }

    static String title(SearchEngine engine, String key) {
        Object[] hit = find(engine, key);
        return new String((char[]) ((FieldInfo) hit[0]).getRawFieldValue("title", ((Integer) hit[1]).intValue()));
    }

    /** Documents holding the word, over all partitions */
    static int docsWith(SearchEngine engine, String word) {
        int n = 0;
        List parts = engine.manager.getPartitions();
        for (int i = 0; i < parts.size(); i++) {
            FieldInfo p = (FieldInfo) parts.get(i);
            if (p.lookup(word) == null) continue;
            unnamed.TermPostings e = p.getIndex(p.lookup(word)).createEnumerator(null, null);
            while (e.nextDoc()) n++;
        }
        return n;
    }

    @Test
    public void indexFlushReopen() throws Exception {
        SearchEngine engine = open();
        engine.index("a", doc("Alpha", new Float(1.5f), "one two"));
        engine.index("b", doc("Beta", new Integer(2), "two three"));
        Map multi = new HashMap();
        multi.put("title", Arrays.asList(new String[] {"Gamma", "Delta"}));
        engine.index("c", multi);
        assertEquals(0, engine.getNDocs());
        engine.flush();
        assertEquals(3, engine.getNDocs());
        engine.close();
        engine = open();
        assertEquals("ix", engine.getName());
        assertEquals(3, engine.getNDocs());
        assertEquals(2, docsWith(engine, "two"));
        assertEquals(1, docsWith(engine, "Gamma"));
        assertEquals("Beta", title(engine, "b"));
        assertEquals("Gamma\u0000Delta", title(engine, "c"));
        Object[] a = find(engine, "a");
        assertEquals(new Float(1.5f), ((FieldInfo) a[0]).getRawFieldValue("price", ((Integer) a[1]).intValue()));
        engine.close();
    }

    @Test
    public void replaceAndDelete() throws Exception {
        SearchEngine engine = open();
        engine.index("a", doc("Old", null, "old"));
        engine.index("b", doc("B", null, "bee"));
        engine.flush();
        engine.index("a", doc("New", null, "new"));
        engine.index("c", doc("C", null, "sea"));
        engine.index("c", doc("C2", null, "sea"));
        Pipeline p1 = engine.getIndexingPipeline();
        Pipeline p2 = engine.getIndexingPipeline();
        p1.index("e", doc("E1", null, "first"));
        p2.index("e", doc("E2", null, "second"));
        engine.returnIndexingPipeline(p1);
        engine.returnIndexingPipeline(p2);
        engine.flush();
        assertEquals(4, engine.getNDocs());
        assertEquals(0, docsWith(engine, "old") + docsWith(engine, "first"));
        assertEquals("E2", title(engine, "e"));
        assertEquals(1, docsWith(engine, "sea"));
        engine.delete("b");
        engine.index("d", doc("D", null, "dee"));
        engine.delete(Arrays.asList(new String[] {"d", "nothing"}));
        engine.flush();
        assertEquals(3, engine.getNDocs());
        engine.close();
        engine = open();
        assertEquals(3, engine.getNDocs());
        assertNull(find(engine, "b"));
        assertNull(find(engine, "d"));
        assertEquals(0, docsWith(engine, "bee"));
        assertEquals(1, docsWith(engine, "new"));
        engine.close();
    }

    /** Ten documents in one pipeline, flushed as one partition */
    static void batch(SearchEngine engine, int from) throws Exception {
        Pipeline pipe = engine.getIndexingPipeline();
        for (int i = from; i < from + 10; i++) {
            pipe.index("k" + i, doc("T" + i, null, "word w" + i));
        }
        engine.returnIndexingPipeline(pipe);
        engine.flush();
    }

    @Test
    public void mergeOptimizePurge() throws Exception {
        SearchEngine engine = open();
        batch(engine, 0);
        batch(engine, 10);
        engine.delete("k3");
        FieldInfo old = (FieldInfo) engine.manager.getPartitions().get(0);
        PartitionMerger merger = engine.manager.getMerger(engine.manager.getMergeablePartitions());
        // made while the merge runs, after its snapshot of the deletions
        engine.delete("k15");
        merger.mergeNow();
        assertEquals(1, engine.manager.getPartitions().size());
        assertEquals(18, engine.getNDocs());
        assertNull(find(engine, "k15"));
        assertEquals(0, docsWith(engine, "w15"));
        // a search that took the partitions before the merge can still read them
        assertNotNull(old.getIndex(old.lookup("word")));
        batch(engine, 20);
        engine.delete("k4");
        engine.delete("k25");
        engine.optimize();
        assertEquals(1, engine.manager.getPartitions().size());
        assertEquals(26, ((FieldInfo) engine.manager.getPartitions().get(0)).size());
        assertEquals(26, docsWith(engine, "word"));
        assertEquals(0, docsWith(engine, "w3") + docsWith(engine, "w4") + docsWith(engine, "w25"));
        assertEquals(1, docsWith(engine, "w29"));
        assertEquals("T29", title(engine, "k29"));
        assertFalse(engine.merge());
        // the third partition starts a merge on its own thread; close waits for it
        batch(engine, 30);
        batch(engine, 40);
        engine.close();
        engine = open();
        assertEquals(1, engine.manager.getPartitions().size());
        assertEquals(46, engine.getNDocs());
        assertEquals(46, docsWith(engine, "word"));
        engine.purge();
        assertEquals(0, engine.getNDocs());
        engine.close();
        engine = open();
        assertEquals(0, engine.getNDocs());
        assertEquals(0, engine.manager.getPartitions().size());
        engine.close();
    }

    @Test
    public void recoverStaleLocks() throws Exception {
        SearchEngine engine = open();
        for (int i = 0; i < 2; i++) {
            engine.index("k" + i, doc("T", null, "w"));
            engine.flush();
        }
        engine.close();
        new File(tmp.getRoot(), "ix/ix.merge.lock").createNewFile();
        new File(tmp.getRoot(), "ix/ix.active.lock").createNewFile();
        engine = open();
        assertFalse(engine.merge());
        engine.recover();
        assertTrue(engine.merge());
        engine.delete("k0");
        assertEquals(1, engine.getNDocs());
        engine.close();
    }

    @Test
    public void flushRetriedAfterRecover() throws Exception {
        SearchEngine engine = open();
        engine.index("a", doc("A", null, "word"));
        engine.close();
        engine = open();
        new File(tmp.getRoot(), "ix/ix.active.lock").createNewFile();
        engine.index("b", doc("B", null, "word"));
        try {
            engine.flush();
            fail();
        } catch (SearchEngineException e) {
        }
        engine.recover();
        engine.flush();
        assertEquals(2, engine.search("word", null, null).size());
        engine.close();
    }

    @Test
    public void twoEnginesOneFolder() throws Exception {
        SearchEngine a = open(), b = open();
        a.index("x", doc("X", null, "word"));
        a.flush();
        List held = a.manager.getPartitions();
        b.delete("x");
        b.index("procB", doc("B", null, "word"));
        b.flush();
        PartitionMerger merger = b.manager.getMerger(b.manager.getMergeablePartitions());
        a.index("procA", doc("A", null, "word"));
        a.flush();
        merger.mergeNow();
        assertEquals(2, a.search("word", null, null).size());
        // a search that took a partition before another engine retired it can still read it
        FieldInfo p = (FieldInfo) held.get(0);
        assertNotNull(p.getIndex(p.lookup("word")));
        // a new field makes close save the list
        a.index("y", Collections.singletonMap("extra", "word"));
        a.delete("y");
        b.purge();
        a.close();
        b.close();
        a = open();
        assertEquals(0, a.getNDocs());
        a.close();
    }
}
