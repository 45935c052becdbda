/*
 * Plain data holder: two flags, weights, and a column name and index.
 */
package unnamed;

public class LayoutOptions {
    public boolean collectRows;
    public boolean inOrder;
    public float[] weights;
    public String weightColumn;
    public int weightIndex;
}
