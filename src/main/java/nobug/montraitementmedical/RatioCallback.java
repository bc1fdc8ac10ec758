package nobug.montraitementmedical;

/**
 * Receives the scroll status of the drag, how far the scroll is into the page and the page scale.
 */
public interface RatioCallback {
    void ratioChanged(int scrollStatus, float ratio, float scale);
}
