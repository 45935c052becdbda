/*
 * Tests one partition's postings as written by Tokenizer and read back: documents, frequencies and
 * positions in order, skipping with advanceTo, leaving out deleted documents, copying into a
 * merged Index under new numbers, and a term dictionary written and reread. build() indexes k1 to
 * k35, which get ids 1 to 35. positions(i) computes the array the enumerator should return for
 * document i, so whole arrays can be compared.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PostingsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * A partition of 35 documents: doc i has body "w" (i % 3 + 1 times) then "x", and the even
     * ones a title "w".
     */
    Document build() throws Exception {
        Document ix = Document.open(new File(tmp.getRoot(), "ix").getPath(), null, true, null);
        ix.setWritable(true);
        Tokenizer tok = new Tokenizer(ix);
        for (int i = 1; i <= 35; i++) {
            Map doc = new LinkedHashMap();
            String body = "";
            // k runs from 0 to i % 3, giving i % 3 + 1 copies of w; for i = 8 that is three
            // copies, then x.
            for (int k = 0; k <= i % 3; k++) body += "w, ";
            doc.put("body", body + "x");
            if (i % 2 == 0) doc.put("title", "w");
            tok.index("k" + i, doc);
        }
        tok.flush();
        return ix;
    }

    /**
     * Slot 0 holds the count of w positions and slots 1 to n hold the body positions; for even i,
     * a last slot holds the title's position past Tokenizer.valueGap. For i = 4, n = 2 and the
     * array is {3, 1, 2, 4 + valueGap}.
     */
    static int[] positions(int i) {
        int n = i % 3 + 1;
        int[] p = new int[n + (i % 2 == 0 ? 2 : 1)];
        p[0] = p.length - 1;
        for (int k = 1; k <= n; k++) p[k] = k;
        if (i % 2 == 0) p[n + 1] = n + 2 + Tokenizer.valueGap;
        return p;
    }

    @Test
    public void writtenAndReadBack() throws Exception {
        Document ix = build();
        FieldInfo part = (FieldInfo) ix.getPartitions().get(0);
        TermInfo w = part.lookup("w");
        assertEquals(35, w.docCount);
        PositionEnumerator e = (PositionEnumerator) part.getIndex(w).createPositionEnumerator(null, null, null);
        for (int i = 1; i <= 35; i++) {
            assertTrue(e.nextDoc());
            assertEquals(i, e.getDocId());
            // The frequency counts the title occurrence too, matching positions(i)[0].
            assertEquals(positions(i)[0], e.getFreq());
            assertArrayEquals(positions(i), e.getPositions());
        }
        assertFalse(e.nextDoc());
        // the body's range, and the title's when it holds the term
        e.advanceTo(8);
        int[][] rows = e.getFieldOffsets();
        assertEquals(2, rows.length);
        assertArrayEquals(new int[] {1, 1, 4}, rows[0]);
        assertArrayEquals(new int[] {1, 1005, 1005}, rows[1]);
        // only the title
        e = (PositionEnumerator) part.getIndex(w).createPositionEnumerator(null, new int[] {ix.fieldId("title")}, null);
        assertTrue(e.nextDoc());
        assertEquals(2, e.getDocId());
        assertArrayEquals(new int[] {1, 1005}, e.getPositions());
        // Doc 3 has no title, so advanceTo reports false.
        assertFalse(e.advanceTo(3));
    }

    @Test
    public void advanceToAndDeletedDocs() throws Exception {
        Document ix = build();
        ix.delete("k20");
        FieldInfo part = (FieldInfo) ix.getPartitions().get(0);
        DocEnumerator e = (DocEnumerator) part.getIndex(part.lookup("x")).createEnumerator(null, null);
        // across skip points, forward and back
        assertTrue(e.advanceTo(25));
        assertEquals(25, e.getDocId());
        assertTrue(e.advanceTo(12));
        assertTrue(e.nextDoc());
        assertEquals(13, e.getDocId());
        assertTrue(e.advanceTo(35));
        assertFalse(e.nextDoc());
        assertFalse(e.advanceTo(36));
        // Deleted doc 20 is never reported, either by advanceTo or by nextDoc.
        assertFalse(e.advanceTo(20));
        e.reset();
        List docs = new ArrayList();
        while (e.nextDoc()) docs.add(new Integer(e.getDocId()));
        assertEquals(34, docs.size());
        assertFalse(docs.contains(new Integer(20)));
        // Landing on 19 and stepping on skips the deleted 20 and gives 21.
        assertTrue(e.advanceTo(19));
        assertTrue(e.nextDoc());
        assertEquals(21, e.getDocId());
    }

    @Test
    public void appendFromDropsAndRenumbers() throws Exception {
        FieldInfo part = (FieldInfo) build().getPartitions().get(0);
        TermInfo x = part.lookup("x");
        int[] docmap = new int[36];
        // Even documents get new numbers 1 to 17 and odd ones get -1, which drops them; slot 0 is
        // set to 17, the count of kept documents.
        for (int d = 1, n = 0; d <= 35; d++) docmap[d] = d % 2 == 0 ? ++n : -1;
        docmap[0] = 17;
        Index merged = new Index();
        // The first copy keeps all 35 documents from 1. The second starts at 36 and goes through
        // the map, so 35 + 17 = 52 documents.
        part.getIndex(x).copyInto(merged, 1, null);
        part.getIndex(x).copyInto(merged, 36, docmap);
        merged.compact();
        assertEquals(52, merged.getDocCount());
        Index back = new Index();
        back.initWith(part, BitBuffer.copyOf(merged.buffer));
        PositionEnumerator e = (PositionEnumerator) back.createPositionEnumerator(null, null, null);
        for (int d = 1; d <= 52; d++) {
            assertTrue(e.nextDoc());
            assertEquals(d, e.getDocId());
            // New number d maps back to source document i; past 35, d = 45 comes from 2 * 10 = 20.
            // The x position is one past the last w, so it equals n + 1.
            int i = d <= 35 ? d : 2 * (d - 35);
            assertEquals(positions(i)[1 + (i % 3)] + 1, e.getPositions()[1]);
        }
        assertFalse(e.nextDoc());
        assertTrue(e.advanceTo(45));
        assertEquals(2 * 10 % 3 + 2, e.getPositions()[1]);
    }

    @Test
    public void dictionaryRoundTrip() throws Exception {
        String[] terms = {"apple", "Apple", "APPLE", "applet", "b", "B", "zebra", "Zeb", "zeal",
                          "a1", "A1", "appLe", "banana", "bananas", "Banana", "c", "d", "e", "f", "g"};
        // CompactTrie.order groups the case variants of a word, upper-case forms first, as the two
        // sublists show.
        Arrays.sort(terms, CompactTrie.order);
        assertEquals(Arrays.asList(new String[] {"A1", "a1", "APPLE"}), Arrays.asList(terms).subList(0, 3));
        assertEquals(Arrays.asList(new String[] {"Apple", "appLe", "apple", "applet"}), Arrays.asList(terms).subList(3, 7));
        int[] counts = new int[terms.length];
        long[] offsets = new long[terms.length];
        for (int i = 0; i < terms.length; i++) {
            counts[i] = i + 1;
            offsets[i] = 100 * i;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new CompactTrie(terms, counts, offsets, terms.length).writeTo(new DataOutputStream(bytes));
        CompactTrie trie = new CompactTrie(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        Iterator iter = new TermIterator(trie);
        for (int i = 0; i < terms.length; i++) {
            TermEntry entry = (TermEntry) iter.next();
            assertEquals(terms[i], entry.term);
            assertEquals(i + 1, entry.info.docCount);
            TermInfo info = trie.lookup(terms[i]);
            // Term numbers follow the sorted order from 1, and docCount and offset come back as
            // written.
            assertEquals(i + 1, info.termNumber);
            assertEquals(100L * i, info.offset);
        }
        assertFalse(iter.hasNext());
        // Lookup is exact in case, and aPPle is not among the terms.
        assertNull(trie.lookup("aPPle"));
        assertNull(trie.lookup("0"));
        assertNull(trie.lookup("zz"));
    }
}
