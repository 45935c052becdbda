/*
 * Operands that LayoutFactory.layout numbers by their order among a proximity operator's kept
 * words and operands.
 */
package unnamed;

public interface Indexed {
    int getAccumulatorId();
    void setAccumulatorId(int id);
}
