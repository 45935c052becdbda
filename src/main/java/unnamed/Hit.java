package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import com.sun.kt.search.PassageHelper;

/**
 * One search hit, made from a Candidate: its score, document, partition and index name, its saved
 * fields, and its passages (windows of its saved string fields around the query's words).
 */
public class Hit {
    /** Window size, in chars, of the passages getPassageCount counts for fields not added */
    protected static int passageSize = 100;
    public boolean sortOutput;
    protected float score;
    protected int docId;
    protected FieldInfo partition;
    protected String indexName;
    protected List words;
    /** The helper given to setupPassages, null until then */
    protected PassageHelper passageHelper;
    /** Fields added by addPassageField: name -> {passageCount, overlap, passageLimit, phrase} */
    protected Map passageFields = new TreeMap();

    public Hit(Candidate c) {
        this.score = c.weight;
        this.docId = c.docId;
        this.partition = c.field;
        this.indexName = c.column.label;
        this.words = c.words;
    }

    public FieldInfo getPartition() {
        return partition;
    }

    public int getDocID() {
        return docId;
    }

    public float getScore() {
        return score;
    }

    public String getIndexName() {
        return indexName;
    }

    /**
     * A String for a string field (several values joined by '\n'), a Float for a float field,
     * null when the hit has no value.
     */
    public Object getField(String fieldName) {
        return partition.getFieldValue(fieldName, docId, true);
    }

    /**
     * Every saved field the hit has a value for, as Map.Entry name -> value, in name order.
     */
    public Iterator getFieldIterator() {
        // A TreeMap gives the name order. Fields without a value are left out, not mapped to null.
        Map values = new TreeMap();
        Iterator iter = partition.getSavedFields().keySet().iterator();
        while (iter.hasNext()) {
            String name = (String) iter.next();
            Object value = getField(name);
            if (value != null) {
                values.put(name, value);
            }
        }
        return values.entrySet().iterator();
    }

    /**
     * Gives the helper the query's words and clears the fields added for passages.
     */
    public void setupPassages(PassageHelper passageHelper) {
        this.passageHelper = passageHelper;
        passageHelper.setWords(words);
        // Settings from an earlier hit or query are forgotten, so the map form falls back to all
        // string fields.
        passageFields.clear();
    }

    /**
     * The field's passages in the map form use these settings instead of the call's.
     */
    public void addPassageField(String fieldName, int passageCount, int overlapBytes, int passageLimit, boolean allowPhrase) {
        // The phrase flag is stored as 1 or 0 so that one int array holds all the settings;
        // getPassageMap reads it back as p[3] == 1.
        passageFields.put(fieldName, new int[] {passageCount, overlapBytes, passageLimit, allowPhrase ? 1 : 0});
    }

    /**
     * The number of passages of the map form, with windows of passageSize chars for the fields
     * not added.
     */
    public int getPassageCount() {
        int count = 0;
        // passageCount 0 keeps every passage, and allowDups counts repeated texts as well.
        Iterator iter = getPassageMap(true, 0, 0, passageSize, true).values().iterator();
        while (iter.hasNext()) {
            count += ((List) iter.next()).size();
        }
        return count;
    }

    /**
     * The passages of every saved string field the helper wants, in field name order, each of
     * about passageLimit chars with at most matchingLimit matches marked (no limit when <= 0).
     */
    public Iterator getPassageIterator(PassageHelper passageHelper, int passageLimit, int matchingLimit) {
        // This form ignores the fields added by addPassageField and never joins phrases.
        passageHelper.setWords(words);
        List all = new ArrayList();
        Iterator iter = stringFields(passageHelper).iterator();
        while (iter.hasNext()) {
            all.addAll(passages(passageHelper, (String) iter.next(), 0, passageLimit, false, matchingLimit));
        }
        return all.iterator();
    }

    /**
     * Field name -> List of RawPassage, for the fields added by addPassageField (with their own
     * settings), or when none was added for every saved string field the helper wants (with
     * these). Passages come in text order when interleaved, else those with most matches
     * first; at most passageCount a field (all when <= 0); a passage whose text an earlier one
     * already has is dropped unless allowDups. Null until setupPassages is called.
     */
    public Map getPassageMap(boolean interleaved, int passageCount, int overlap, int passageLimit, boolean allowDups) {
        if (passageHelper == null) {
            return null;
        }
        Map map = new TreeMap();
        Set seen = new HashSet();
        // Once any field is added, only the added fields give passages, even if others would
        // match.
        Iterator iter = (passageFields.isEmpty() ? stringFields(passageHelper) : passageFields.keySet()).iterator();
        while (iter.hasNext()) {
            String name = (String) iter.next();
            int[] p = (int[]) passageFields.get(name);
            if (p == null) {
                // Fields not added never join phrases.
                p = new int[] {passageCount, overlap, passageLimit, 0};
            }
            List list = passages(passageHelper, name, p[1], p[2], p[3] == 1, 0);
            if (!interleaved) {
                // Descending by number of marked spans. Collections.sort is stable, so passages
                // with equal counts stay in text order.
                Collections.sort(list, new Comparator() {
                    public int compare(Object a, Object b) {
                        return ((RawPassage) b).spans.length - ((RawPassage) a).spans.length;
                    }
                });
            }
            List kept = new ArrayList();
            // Dropped duplicates do not count towards p[0]; the loop keeps going until p[0] are
            // kept.
            for (int i = 0; i < list.size() && (p[0] <= 0 || kept.size() < p[0]); i++) {
                RawPassage raw = (RawPassage) list.get(i);
                // seen.add runs even with allowDups, so the text is still recorded. seen is shared
                // by all fields, so equal text in a later field is dropped too.
                if (seen.add(raw.text) || allowDups) {
                    kept.add(raw);
                }
            }
            map.put(name, kept);
        }
        return map;
    }

    /** The saved string fields of the partition that the helper wants, in name order. */
    protected List stringFields(PassageHelper passageHelper) {
        List names = new ArrayList();
        Iterator iter = partition.getSavedFields().entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry e = (Map.Entry) iter.next();
            if (e.getValue() instanceof StringSavedField && passageHelper.wants((String) e.getKey())) {
                names.add(e.getKey());
            }
        }
        return names;
    }

    /**
     * The passages of a field: a window of at most limit chars (the whole value when limit <= 0)
     * around each match not in the previous window, overlapping it by at most overlap chars,
     * not cutting a word nor starting or ending with blanks; with phrase, adjacent matches are
     * marked as one.
     */
    protected List passages(PassageHelper passageHelper, String name, int overlap, int limit, boolean phrase, int marks) {
        List list = new ArrayList();
        Object value = getField(name);
        // A float field, or no value at all, gives no passages.
        if (!(value instanceof String)) {
            return list;
        }
        String text = (String) value;
        int[] m = passageHelper.matches(text);
        if (phrase) {
            m = joinPhrases(text, m);
        }
        // -1 means no window has been made yet, so the first match keeps its centred start.
        int end = -1;
        for (int i = 0; i < m.length; i += 2) {
            // A match ending inside the previous window is already shown, so it gets no window of
            // its own.
            if (m[i + 1] <= end) {
                continue;
            }
            int s = 0;
            int e = text.length();
            if (limit > 0) {
                // Centres the match in the window: half the chars the match leaves free go before
                // it. With limit 100 and a match at 200..210, s = 200 - 45 = 155 and e = 255.
                s = Math.max(0, m[i] - Math.max(0, limit - (m[i + 1] - m[i])) / 2);
                if (end >= 0) {
                    // After a window, the start moves up so the two overlap by at most overlap
                    // chars, but never past the match start.
                    s = Math.min(Math.max(s, end - overlap), m[i]);
                }
                // The end never falls before the match end, so a match longer than limit is still
                // whole.
                e = Math.max(Math.min(text.length(), s + limit), m[i + 1]);
                // Trimming stops at the match, so the window never loses matched text.
                while (s < m[i] && (inWord(text, s) || Character.isWhitespace(text.charAt(s)))) {
                    s++;
                }
                while (e > m[i + 1] && (inWord(text, e) || Character.isWhitespace(text.charAt(e - 1)))) {
                    e--;
                }
            }
            list.add(new RawPassage(name, text, s, e, m, marks));
            end = e;
        }
        return list;
    }

    /** True when offset k of text falls inside a word. */
    protected static boolean inWord(String text, int k) {
        // Offsets 0 and text.length() are never inside a word. An offset is inside one only
        // between two letters or digits.
        return k > 0 && k < text.length() && Character.isLetterOrDigit(text.charAt(k - 1)) && Character.isLetterOrDigit(text.charAt(k));
    }

    /** Joins matches separated only by blanks (no line break) into one span. */
    protected static int[] joinPhrases(String text, int[] m) {
        int[] out = new int[m.length];
        int n = 0;
        for (int i = 0; i < m.length; i += 2) {
            // Whitespace other than '\n', possibly none, between the previous joined span's end
            // and this match. "a b" joins, but a line break keeps two spans.
            if (n > 0 && text.substring(out[n - 1], m[i]).matches("[^\\S\\n]*")) {
                out[n - 1] = m[i + 1];
            } else {
                out[n++] = m[i];
                out[n++] = m[i + 1];
            }
        }
        // Only the first n ints are spans; joining leaves the rest unused.
        return (int[]) ArrayUtil.copyArrayPrefix(out, n);
    }
}
