package nobug.montraitementmedical;

/**
 * Tells the caller whether its change was accepted.
 */
public interface CanApplyListener {
    void canApply(boolean canApply);
}
