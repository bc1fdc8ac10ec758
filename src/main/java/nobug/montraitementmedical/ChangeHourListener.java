package nobug.montraitementmedical;

/**
 * Listen to an hour moved to another time
 */
public interface ChangeHourListener {
    void hourChanged(HourClocked oldHour, HourClocked newHour, int nbViewSelected, CanApplyListener canApplyListener);
}
