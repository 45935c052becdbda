package unnamed;

import java.util.List;
import java.util.Map;

public class LayoutFactory {
    public static boolean preferCompact;
    public boolean themDocs;
    public FieldInfo[] frames;
    public LayoutFactory(SearchRequest request, IndexInfo manager) {
        throw new UnsupportedOperationException("open: Query evaluation: the query language, ranking, sorting, paging");
    }
    public void setFieldMultipliers(Map mults) {
        throw new UnsupportedOperationException("open: Query evaluation: the query language, ranking, sorting, paging");
    }
    public void setMaxWildcardTime(long ms) {
        throw new UnsupportedOperationException("open: Query evaluation: the query language, ranking, sorting, paging");
    }
    public void setProximityLimit(long limit) {
        throw new UnsupportedOperationException("open: Query evaluation: the query language, ranking, sorting, paging");
    }
    public void setMaxTerms(int n) {
        throw new UnsupportedOperationException("open: Query evaluation: the query language, ranking, sorting, paging");
    }
    public void setAllUpperIsCaseInsensitive(boolean b) {
        throw new UnsupportedOperationException("open: Query evaluation: the query language, ranking, sorting, paging");
    }
    public void setAlwaysFindCaseVariants(boolean b) {
        throw new UnsupportedOperationException("open: Query evaluation: the query language, ranking, sorting, paging");
    }
    public AccumulatorSet evaluate(List partitions, Object queryData) {
        throw new UnsupportedOperationException("open: Query evaluation: the query language, ranking, sorting, paging");
    }
    public AccumulatorSet create() {
        throw new UnsupportedOperationException("open: Query evaluation: the query language, ranking, sorting, paging");
    }
}
