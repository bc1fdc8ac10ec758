package nobug.montraitementmedical;

/**
 * Receives half the view width, the x where the touch began and the current x.
 */
public interface RatioCallback {
    void ratioChanged(int halfViewWidth, float xStartTouch, float eventX);
}
