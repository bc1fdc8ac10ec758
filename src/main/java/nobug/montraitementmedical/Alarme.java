/*
 * Serializable record of one scheduled dose alarm: the time at which it should ring, the dose's
 * day string and hour, and a days path. The constructor sets the first three values; the days path
 * is set only through its setter. The string constants are key names and are not referenced inside
 * this class.
 */
package nobug.montraitementmedical;

import java.io.Serializable;

public class Alarme implements Serializable
{
    /**
     * Leaves every field at its default, so hourPrise stays null until it is set.
     */
    public Alarme()
    {

    }
    public Alarme(long timeToRing, String dayDatePrise, HourClocked hourPrise)
    {
        this.timeToRing     = timeToRing;
        this.dayDatePrise   = dayDatePrise;
        this.hourPrise      = hourPrise;
    }

    static final long serialVersionUID = 10;

    public static final String TIME_TO_RING = "TimeToRing";
    public static final String DAY_DATE_PRISE = "DayDatePrise";
    public static final String HOUR_PRISE = "HourPrise";
    public static final String DAYS_PATH = "DaysPath";


    private long timeToRing;
    private String dayDatePrise;
    private HourClocked hourPrise;
    private String daysPath;

    public long getTimeToRing() {
        return timeToRing;
    }

    public void setTimeToRing(long timeToRing) {
        this.timeToRing = timeToRing;
    }

    public String getDayDatePrise() {
        return dayDatePrise;
    }

    public void setDayDatePrise(String dayDatePrise) {
        this.dayDatePrise = dayDatePrise;
    }

    public HourClocked getHourPrise() {
        return hourPrise;
    }

    public void setHourPrise(HourClocked hourPrise) {
        this.hourPrise = hourPrise;
    }

    public String getDaysPath() {
        return daysPath;
    }

    public void setDaysPath(String daysPath) {
        this.daysPath = daysPath;
    }

    @Override
    public String toString()
    {
        // hourPrise must be set before this runs. The summary is the day string, the hour text,
        // then timeToRing formatted by Utils.daySdf.
        String resume   = dayDatePrise+" -- "+hourPrise.getTimeStr()+" ------- ";
        resume  += Utils.daySdf.format(timeToRing);
        return resume;
    }
}
