package nobug.montraitementmedical;

/**
 * Listen to the layouts built
 */
public interface LayoutsBuildedListener
{
    /**
     * Called once the layouts have been built.
     */
    void layoutBuilded();
}
