package unnamed;

/**
 * A lock of the index could not be taken, traded or released.
 */
public class LockException extends Exception {
    /**
     * Carries only a message; no cause is kept.
     */
    public LockException(String message) {
        super(message);
    }
}
