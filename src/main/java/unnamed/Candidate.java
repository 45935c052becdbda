package unnamed;

import java.util.List;

/**
 * A ranked document: weight (its score), docId (its id), field (its partition), the column it
 * came from and the query's words; label (the partition's name) is only written, by
 * AccumulatorSet.selectTop. The greater candidate ranks first: by the sort keys when they are
 * set, then by score, then the lower partition, then the lower document.
 */
public class Candidate implements Comparable {
    public float weight;
    public int docId;
    public FieldInfo field;
    public String label;
    public TermAccumulator column;
    public List words;
    protected String[] names;
    protected boolean[] reverse;
    protected Object[] keys;

    /**
     * A null column leaves field and words unset.
     */
    public Candidate(TermAccumulator column, int docId, float weight) {
        this.column = column;
        this.docId = docId;
        this.weight = weight;
        if (column != null) {
            field = column.field;
            words = column.labels;
        }
    }

    /**
     * Reads the keys termNames: "score" or a saved field of the document. A field ranks its
     * lowest value first and the score its highest; reverseFlags reverse that.
     */
    public void setSortKeys(boolean[] reverseFlags, String[] termNames) {
        names = termNames;
        reverse = reverseFlags;
        keys = new Object[termNames.length];
        for (int i = 0; i < termNames.length; i++) {
            // The score is boxed as a Float so that it compares like the field values; a field key
            // is whatever getRawFieldValue gives for the document.
            Object value = termNames[i].equals("score") ? new Float(weight) : field.getRawFieldValue(termNames[i], docId);
            // Char arrays become Strings so that compareTo can order them ignoring case.
            keys[i] = (value instanceof char[]) ? new String((char[]) value) : value;
        }
    }

    public int compareTo(Object o) {
        Candidate other = (Candidate) o;
        for (int i = 0; keys != null && i < keys.length; i++) {
            Object a = keys[i];
            Object b = other.keys[i];
            if (a == null || b == null) {
                // a document without the value ranks last
                if (a != b) {
                    return (a == null) ? -1 : 1;
                }
                continue;
            }
            int c = (a instanceof String) ? ((String) a).compareToIgnoreCase((String) b) : ((Comparable) a).compareTo(b);
            if (c != 0) {
                // Comparisons are ascending and the greater candidate ranks first, so the score
                // keeps c to put its highest first, and a field negates it to put its lowest
                // first; a reverse flag flips either.
                return (names[i].equals("score") != reverse[i]) ? c : -c;
            }
        }
        if (weight != other.weight) {
            return (weight < other.weight) ? -1 : 1;
        }
        if (field != other.field) {
            // The operands are reversed, so the lower partition compares greater and ranks first.
            return other.field.compareTo(field);
        }
        // The lower document compares greater and ranks first: docId 3 against 7 gives 4.
        return other.docId - docId;
    }
}
