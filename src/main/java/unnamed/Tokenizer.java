package unnamed;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The tokenizing stage of an indexing pipeline, and the partition it builds in memory until
 * flush() hands it to the Document. The values of a document's fields are turned into words
 * (wordSpans), numbered from 1 across all its values in the order given, each value a range of
 * positions, with valueGap positions left free between two values. Values of string and float
 * fields are saved; values of float fields are not indexed.
 */
public class Tokenizer {
    /** Wider than any proximity window of a query (&lt;pand&gt;'s 1000), so none spans two values */
    public static final int valueGap = 1000;

    protected Document index;

    /** Number of documents held, deleted ones included */
    public int docCount;

    /** The key of each document */
    protected List keys = new ArrayList();

    /** Key to the document holding it, while not deleted */
    protected Map keyDocs = new HashMap();

    /** (field id, first position, last position) of the values of all documents */
    protected int[] ranges = new int[96];

    /**
     * The ints used in ranges, three per value.
     */
    protected int rangeCount;

    /** Where the ranges of document d start (d from 1); slot docCount+1 is the end */
    protected int[] rangeStarts = new int[34];

    /** Term to its postings (Index) */
    protected Map terms = new HashMap();

    /** Field name to its StringSavedField or FloatSavedField */
    protected Map saved = new TreeMap();

    /** The documents deleted or replaced while held */
    protected DocSet deleted;

    public Tokenizer(Document index) {
        this.index = index;
        // Other pipelines add to, remove from and iterate over this shared list, so every access
        // locks it.
        synchronized (index.tokenizers) {
            index.tokenizers.add(this);
        }
    }

    /**
     * The char ranges of the words of a text, [start0, end0, start1, end1, ...] (ends exclusive): a
     * word is a longest run of chars for which Character.isLetterOrDigit is true.
     */
    public static int[] wordSpans(String text) {
        int[] spans = new int[16];
        int n = 0;
        int i = 0;
        int length = text.length();
        while (i < length) {
            while (i < length && !Character.isLetterOrDigit(text.charAt(i))) {
                i++;
            }
            if (i == length) {
                break;
            }
            // spans always has an even length and n is even here, so the end at n+1 fits too.
            if (n == spans.length) {
                spans = ArrayUtil.resizeInts(spans, n * 2);
            }
            spans[n++] = i;
            while (i < length && Character.isLetterOrDigit(text.charAt(i))) {
                i++;
            }
            spans[n++] = i;
        }
        // The result is trimmed to two ints per word. For example, "a1-b" gives [0,2,3,4]; empty
        // text or text without letters gives [].
        return (int[]) ArrayUtil.copyArrayPrefix(spans, n);
    }

    /**
     * Registers a field definition with the index, for every pipeline. The four numbers are
     * unused parameters.
     */
    public void addField(int a, int b, int c, int d, Config field) {
        index.defineField(field);
    }

    /**
     * Adds a document: field name to a String, a Number or a Collection of them. It replaces the
     * document with the same key held by any pipeline; flush replaces the flushed one.
     */
    public void index(String key, Map fields) {
        // Every value is checked before any pipeline changes, so a rejected doc leaves them all
        // untouched.
        for (Iterator i = fields.values().iterator(); i.hasNext(); ) {
            for (Iterator j = values(i.next()); j.hasNext(); ) {
                Object value = j.next();
                if (value != null && !(value instanceof String) && !(value instanceof Number)) {
                    throw new IllegalArgumentException("Not a String or Number: " + value.getClass().getName());
                }
            }
        }
        // The key is deleted from every pipeline, this one included, so at most one live doc holds
        // it. The list lock is released before this pipeline's lock is taken.
        synchronized (index.tokenizers) {
            for (Iterator i = index.tokenizers.iterator(); i.hasNext(); ) {
                ((Tokenizer) i.next()).delete(key);
            }
        }
        synchronized (this) {
            // Docs are numbered from 1. A doc whose values are all null is still counted but gets
            // no ranges.
            int doc = ++docCount;
            keys.add(key);
            keyDocs.put(key, new Integer(doc));
            int position = 0;
            for (Iterator i = fields.entrySet().iterator(); i.hasNext(); ) {
                Map.Entry entry = (Map.Entry) i.next();
                // Names are lowercased, so "Title" and "title" name the same field.
                String name = ((String) entry.getKey()).toLowerCase();
                Config def = index.fieldDefinition(name);
                // A field with no definition is treated as text.
                String type = def == null ? "text" : def.type;
                for (Iterator j = values(entry.getValue()); j.hasNext(); ) {
                    Object value = j.next();
                    if (value == null) {
                        continue;
                    }
                    String text = value.toString();
                    // A value is saved even when it has no words; float values are saved but get
                    // no words.
                    if (type.equals("float") || type.equals("string")) {
                        savedField(name, def).setText(doc, text);
                    }
                    int[] spans = type.equals("float") ? new int[0] : wordSpans(text);
                    // A value without words takes no positions and adds no gap.
                    if (spans.length == 0) {
                        continue;
                    }
                    int field = index.fieldId(name);
                    // For example, values "a b" then "c" give a at 1, b at 2, then c at 1003, so
                    // the ranges are (f,1,2) and (f,1003,1003).
                    if (position > 0) {
                        position += valueGap;
                    }
                    int first = position + 1;
                    for (int s = 0; s < spans.length; s += 2) {
                        String word = text.substring(spans[s], spans[s + 1]);
                        Index postings = (Index) terms.get(word);
                        if (postings == null) {
                            postings = index.newPostings();
                            terms.put(word, postings);
                        }
                        postings.addEntry(doc, field, ++position);
                    }
                    addRange(field, first, position);
                }
            }
            // Slot doc+1 must exist. For example, doc 33 with 34 slots grows the array to 68.
            if (doc + 1 >= rangeStarts.length) {
                rangeStarts = ArrayUtil.resizeInts(rangeStarts, rangeStarts.length * 2);
            }
            // This is set even for a doc with no ranges, so doc d has
            // rangeStarts[d+1]-rangeStarts[d] ranges, possibly 0. Slot 1 stays 0 as the start of
            // doc 1.
            rangeStarts[doc + 1] = rangeCount;
        }
    }

    protected static Iterator values(Object value) {
        return value instanceof Collection ? ((Collection) value).iterator()
            : Collections.singletonList(value).iterator();
    }

    protected void addRange(int field, int first, int last) {
        if (rangeCount + 3 > ranges.length) {
            ranges = ArrayUtil.resizeInts(ranges, ranges.length * 2);
        }
        ranges[rangeCount++] = field;
        ranges[rangeCount++] = first;
        ranges[rangeCount++] = last;
    }

    /**
     * The saved field of a string or float field, made at its first value.
     */
    protected StoredField savedField(String name, Config def) {
        StoredField field = (StoredField) saved.get(name);
        if (field == null) {
            // def is never null here, since only a defined float or string field reaches this.
            field = def.type.equals("float") ? new FloatSavedField(def) : new StringSavedField(def);
            saved.put(name, field);
        }
        return field;
    }

    /**
     * Marks deleted the document held with this key.
     */
    synchronized void delete(String key) {
        // Removing the key makes a repeated delete a no-op. The doc stays counted, and its
        // postings stay, marked in deleted.
        Integer doc = (Integer) keyDocs.remove(key);
        if (doc != null) {
            if (deleted == null) {
                deleted = new DocSet();
            }
            deleted.add(doc.intValue());
        }
    }

    synchronized int liveDocs() {
        // keys still lists deleted docs, so keyDocs gives the live count.
        return keyDocs.size();
    }

    /**
     * Writes the documents held as a new partition of the index and starts a new one.
     */
    public synchronized void flush() throws IOException {
        // A pipeline whose docs are all deleted still writes a partition.
        if (docCount > 0) {
            index.addPartition(this);
        }
        // If addPartition throws, clear is skipped and the docs stay held for another flush.
        clear();
    }

    /**
     * Drops the documents held.
     */
    synchronized void clear() {
        docCount = 0;
        keys = new ArrayList();
        keyDocs = new HashMap();
        rangeCount = 0;
        // A fresh array puts slot 1 back to 0. ranges is reused from index 0.
        rangeStarts = new int[34];
        terms = new HashMap();
        saved = new TreeMap();
        deleted = null;
    }

    /**
     * Leaves the index; documents still held are dropped.
     */
    public void close() {
        synchronized (index.tokenizers) {
            // This does not flush.
            index.tokenizers.remove(this);
        }
    }
}
