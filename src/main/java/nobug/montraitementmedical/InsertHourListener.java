package nobug.montraitementmedical;

/**
 * Used to insert an HourClocked
 */
public interface InsertHourListener
{
    /**
     * Called with the HourClocked to insert.
     */
    void insertHour(HourClocked hour);
}
