package unnamed;

public class MergeSource implements Comparable {
    public char firstChar;
    public char secondChar;
    public int docCount;
    public BitBuffer postings;
    public int[] docMap;
    public int docBase;
    public MergeSource(BigramTable table, int index, int[] docMap, int docBase) {
        throw new UnsupportedOperationException("open: Saved fields: string and float values, bigram matching");
    }
    public boolean advance() {
        throw new UnsupportedOperationException("open: Saved fields: string and float values, bigram matching");
    }
    public int compareTo(Object o) {
        throw new UnsupportedOperationException("open: Saved fields: string and float values, bigram matching");
    }
}
