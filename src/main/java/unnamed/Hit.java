package unnamed;

import java.util.Iterator;
import java.util.Map;

import com.sun.kt.search.PHLP;

public class Hit {
    public boolean sortOutput;
    public Hit(Candidate c) {
        throw new UnsupportedOperationException("open: Query evaluation: the query language, ranking, sorting, paging");
    }
    public FieldInfo getPartition() {
        throw new UnsupportedOperationException("open: Query evaluation: the query language, ranking, sorting, paging");
    }
    public int getDocID() {
        throw new UnsupportedOperationException("open: Query evaluation: the query language, ranking, sorting, paging");
    }
    public Iterator getPassageIterator(PHLP hlpr, int passageLimit, int matchingLimit) {
        throw new UnsupportedOperationException("open: Query evaluation: the query language, ranking, sorting, paging");
    }
    public Map getPassageMap(boolean interleaved, int passageCount, int overlap, int passageLimit, boolean allowDups) {
        throw new UnsupportedOperationException("open: Query evaluation: the query language, ranking, sorting, paging");
    }
    public void setupPassages(PHLP hlpr) {
        throw new UnsupportedOperationException("open: Query evaluation: the query language, ranking, sorting, paging");
    }
    public int getPassageCount() {
        throw new UnsupportedOperationException("open: Query evaluation: the query language, ranking, sorting, paging");
    }
    public float getScore() {
        throw new UnsupportedOperationException("open: Query evaluation: the query language, ranking, sorting, paging");
    }
    public String getIndexName() {
        throw new UnsupportedOperationException("open: Query evaluation: the query language, ranking, sorting, paging");
    }
    public void addPassageField(String fieldName, int passageCount, int overlapBytes, int passageLimit, boolean allowPhrase) {
        throw new UnsupportedOperationException("open: Query evaluation: the query language, ranking, sorting, paging");
    }
    public Object getField(String fieldName) {
        throw new UnsupportedOperationException("open: Query evaluation: the query language, ranking, sorting, paging");
    }
    public Iterator getFieldIterator() {
        throw new UnsupportedOperationException("open: Query evaluation: the query language, ranking, sorting, paging");
    }
}
