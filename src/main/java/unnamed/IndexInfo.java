/*
 * Live document count and average length over the searched partitions; statistics sets scale equal
 * to avgLength.
 */
package unnamed;

public class IndexInfo {
    public int docCount;
    public float scale;
    public float avgLength;
}
