/*
 * Tests the saved-field stores for strings and floats: values set per document are written to a
 * RandomAccessFile, read back from the same offset, merged under new document numbers, and matched
 * through cursors from createCursor. roundTrip appends each field at the file's current end and
 * constructs a reader of the matching type there, so several fields share one file. newFile starts
 * each file with FieldStoreHeaders.header11, and partition() supplies a one-document FieldInfo for
 * createCursor. longText makes values of at least 1500 characters with accented and CJK text.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SavedFieldTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static String longText(String word) {
        StringBuffer b = new StringBuffer(word);
        while (b.length() < 1500)
            b.append(" ").append(word).append(" \u00e9t\u00e9 \u4e2d");
        return b.toString();
    }

    /**
     * Drains the cursor into a list and prints it, as in [1, 4], or [] when nothing matched.
     */
    static String docs(TermPostings cursor) {
        ArrayList found = new ArrayList();
        while (cursor.nextDoc())
            found.add(new Integer(cursor.getDocId()));
        return found.toString();
    }

    /** Writes each field at the file's end and reads it back from there. */
    static StoredField[] roundTrip(RandomAccessFile file, StoredField[] fields, int maxDocs) throws Exception {
        StoredField[] read = new StoredField[fields.length];
        for (int i = 0; i < fields.length; i++) {
            // Seeking to the end before writing appends the field, and seeking back to start lets
            // the reader's constructor begin at this field.
            long start = file.length();
            file.seek(start);
            fields[i].writeTo(maxDocs, file);
            file.seek(start);
            read[i] = fields[i] instanceof FloatSavedField ? (StoredField) new FloatSavedField(file)
                    : new StringSavedField(file);
        }
        return read;
    }

    /** A partition built by the engine, no document deleted: the FieldInfo of the cursors */
    FieldInfo partition() throws Exception {
        Document ix = Document.open(tmp.newFolder().getPath(), null, true, null);
        Tokenizer tok = new Tokenizer(ix);
        tok.index("k", new HashMap());
        tok.flush();
        return (FieldInfo) ix.getPartitions().get(0);
    }

    RandomAccessFile newFile() throws Exception {
        RandomAccessFile file = new RandomAccessFile(tmp.newFile(), "rw");
        file.writeBytes(FieldStoreHeaders.header11);
        return file;
    }

    @Test
    public void stringAndFloatValuesReadBackAfterWrite() throws Exception {
        StringSavedField text = new StringSavedField(new Config("title", "string"));
        text.setText(1, "Alpha");
        // Doc 1 gets three values, the middle one empty, and all three are kept: getText joins
        // them with newlines and getValue with NUL characters.
        text.setText(1, "");
        text.setText(1, "Beta");
        for (int doc = 3; doc <= 6; doc++)
            text.setText(doc, longText("doc" + doc));
        FloatSavedField price = new FloatSavedField(new Config("price", "float"));
        price.setText(2, "1.5");
        PrintStream err = System.err;
        ByteArrayOutputStream warnings = new ByteArrayOutputStream();
        // The unparsable value cheap is reported on System.err, which is captured here and
        // restored in finally; doc 4 then reads back as 0.0, not null.
        System.setErr(new PrintStream(warnings, true));
        try {
            price.setText(4, "cheap");
        } finally {
            System.setErr(err);
        }
        assertTrue(warnings.toString().contains("cheap"));
        StringSavedField empty = new StringSavedField(new Config("empty", "string"));
        // maxDocs is 7, one past the last document with a value, so doc 7 reads back as null in
        // every field.
        StoredField[] read = roundTrip(newFile(), new StoredField[] { text, price, empty }, 7);

        StringSavedField readText = (StringSavedField) read[0];
        // The four long texts need more than one block.
        assertTrue(readText.blockCount > 1);
        readText.allocatePages();
        // Reading doc 1 twice must give the same text.
        for (int i = 0; i < 2; i++)
            assertEquals("Alpha\n\nBeta", readText.getText(1));
        assertEquals("Alpha\0\0Beta", new String((char[]) readText.getValue(1)));
        assertNull(read[2].getValue(7));
        assertNull(readText.getValue(2));
        for (int doc = 3; doc <= 6; doc++)
            assertEquals(longText("doc" + doc), readText.getText(doc));
        assertNull(readText.getText(7));
        assertNull(read[1].getValue(1));
        assertEquals(new Float(1.5f), read[1].getValue(2));
        assertEquals(new Float(0.0f), read[1].getValue(4));
    }

    @Test
    public void mergedFieldsKeepValuesUnderNewNumbers() throws Exception {
        RandomAccessFile file = newFile();
        StringSavedField a = new StringSavedField(new Config("t", "string"));
        FloatSavedField fa = new FloatSavedField(new Config("f", "float"));
        StringSavedField b = new StringSavedField(new Config("t", "string"));
        FloatSavedField fb = new FloatSavedField(new Config("f", "float"));
        for (int doc = 1; doc <= 3; doc++) {
            a.setText(doc, longText("a" + doc));
            fa.setText(doc, "" + doc);
        }
        b.setText(1, "b1");
        b.setText(2, "B2");
        fb.setText(2, "20");
        StoredField[] read = roundTrip(file, new StoredField[] { a, fa }, 3);
        StoredField[] readB = roundTrip(file, new StoredField[] { b, fb }, 2);
        // Mapping row 0 sends first-source docs 1, 2 and 3 to 1, to 0 (dropped) and to 2, and the
        // null source takes one slot. The second source has no mapping, so it keeps its order
        // after the offset 2 + 1 given by sizes: b1 and B2 become 4 and 5 of the 5 in total.
        int[][] mapping = { { 0, 1, 0, 2 }, null, null };
        int[] sizes = { 2, 1, 2 };
        StoredField[] merged = new StoredField[2];
        RandomAccessFile out = newFile();
        for (int i = 0; i < 2; i++) {
            ArrayList sources = new ArrayList(Arrays.asList(new Object[] { read[i], null, readB[i] }));
            long start = out.length();
            out.seek(start);
            read[i].writeBlocks(sources, mapping, sizes, 5, out);
            out.seek(start);
            merged[i] = i == 0 ? (StoredField) new StringSavedField(out) : new FloatSavedField(out);
        }
        StringSavedField text = (StringSavedField) merged[0];
        FieldInfo part = partition();
        assertEquals(longText("a1"), text.getText(1));
        assertEquals(longText("a3"), text.getText(2));
        // Merged doc 3 is the null source's slot, so it holds no text.
        assertNull(text.getText(3));
        assertEquals("b1", text.getText(4));
        assertEquals("B2", text.getText(5));
        // Cursors run over the merged numbers: "A3 " matches only new doc 2, whose value begins
        // "a3 ", and a2, which the mapping dropped, matches nothing.
        assertEquals("[2]", docs(text.createCursor(part, 10, "A3 ")));
        assertEquals("[4, 5]", docs(text.createCursor(part, 10, "b")));
        assertEquals("[]", docs(text.createCursor(part, 9, "a2")));
        assertEquals(new Float(1), merged[1].getValue(1));
        assertEquals(new Float(3), merged[1].getValue(2));
        // New doc 4, the second source's doc 1, had no float there, so it reads null.
        assertNull(merged[1].getValue(4));
        assertEquals(new Float(20), merged[1].getValue(5));
    }

    @Test
    public void relationsAndWildcardsMatchTheRightDocuments() throws Exception {
        StringSavedField text = new StringSavedField(new Config("name", "string"));
        text.setText(1, "Apple");
        text.setText(2, "banana");
        text.setText(2, "Cherry");
        text.setText(4, "apricot");
        // Setting doc 2 twice keeps both banana and Cherry, and doc 6 stores the characters ? and
        // * literally; docs 3 and 5 get no value.
        text.setText(6, "b?x*");
        FloatSavedField price = new FloatSavedField(new Config("price", "float"));
        price.setText(1, "1.5");
        price.setText(2, "-2");
        price.setText(4, "10");
        StoredField[] read = roundTrip(newFile(), new StoredField[] { text, price }, 6);
        FieldInfo part = partition();
        // Each row holds the int given to createCursor, the operand and the expected documents.
        // With 15 and *, every document holding a value matches: 1, 2, 4 and 6.
        String[][] stringCases = { { "5", "apple", "[1]" }, { "8", "apple", "[2, 4, 6]" },
                { "3", "b", "[1, 4]" }, { "4", "banana", "[1, 2, 4, 6]" }, { "6", "cherry", "[2]" },
                { "7", "b", "[2, 6]" }, { "9", "AN", "[2]" }, { "10", "ap", "[1, 4]" },
                { "11", "RY", "[2]" }, { "15", "a*e", "[1]" }, { "15", "*an?", "[2]" },
                { "15", "?pri*", "[4]" }, { "15", "*", "[1, 2, 4, 6]" }, { "9", "pp", "[1]" } };
        for (int i = 0; i < stringCases.length; i++)
            assertEquals(Arrays.asList(stringCases[i]).toString(), stringCases[i][2],
                    docs(read[0].createCursor(part, Integer.parseInt(stringCases[i][0]), stringCases[i][1])));
        // In each row, the first number, cast to int, goes to createCursor and the second is the
        // operand; the stored prices are 1.5, -2 and 10 on docs 1, 2 and 4.
        float[][] floatCases = { { 3, 2 }, { 4, -2 }, { 5, 10 }, { 6, 1.5f }, { 7, 10 }, { 8, 1.5f } };
        String[] floatDocs = { "[1, 2]", "[2]", "[4]", "[1, 4]", "[]", "[2, 4]" };
        for (int i = 0; i < floatCases.length; i++)
            assertEquals(floatDocs[i], docs(read[1].createCursor(part, (int) floatCases[i][0],
                    new Float(floatCases[i][1]))));

        // an empty pattern matches an empty value only
        assertFalse(ArrayUtil.matchesSubRange(new char[0], "apple".toCharArray(), false, 0, 5));
        assertTrue(ArrayUtil.matchesSubRange(new char[0], "apple".toCharArray(), false, 5, 5));

        TermPostings cursor = read[0].createCursor(part, 10, "AP");
        // advanceTo(2) fails because doc 2 doesn't match, yet the cursor moves on to the next
        // match, 4; going back to 1 then succeeds.
        assertFalse(cursor.advanceTo(2));
        assertEquals(4, cursor.getDocId());
        assertTrue(cursor.advanceTo(1));
        assertTrue(cursor.nextDoc());
        assertFalse(cursor.nextDoc());
        // After reset, the cursor returns the same documents from the start.
        cursor.reset();
        assertEquals("[1, 4]", docs(cursor));
    }
}
