package nobug.montraitementmedical;

/**
 * Asks to delete an hour.
 */
public interface AskForDeleteHourListener {
    void askForDeleteHour(HourClocked hourClocked);
}
