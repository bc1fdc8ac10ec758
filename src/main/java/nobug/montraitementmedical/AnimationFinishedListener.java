package nobug.montraitementmedical;

/**
 * Called once an animation has ended.
 */
public interface AnimationFinishedListener {
    void animationFinished();
}
