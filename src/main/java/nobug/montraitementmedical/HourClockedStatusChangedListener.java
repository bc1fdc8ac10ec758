package nobug.montraitementmedical;

/**
 * Listen only to a HourClocked status changed
 */
public interface HourClockedStatusChangedListener
{
    /**
     * Receives the changed HourClocked together with a CanApplyListener supplied by the caller.
     */
    void hourClockedStatusChanged(HourClocked hourClocked, CanApplyListener canApplyListener);
}
