/*
 * Adds an alarm status to an Hour: Hour keeps the time in ms, and status holds NO_INFOS, ALARME_ON
 * or ALARME_OFF, which callers read, set or toggle here.
 */
package nobug.montraitementmedical;

import java.util.Calendar;

public class HourClocked extends Hour
{
    public static final int NO_INFOS = 0, ALARME_ON = 1, ALARME_OFF = 2;
    private Hour hour;
    //NO_INFOS = return NO_INFOS, ALARME_ON = return true, ALARME_OFF = return false
    private int status;

    public HourClocked(long time, int status)
    {
        super(time);
        this.status = status;
    }

    public HourClocked(Calendar calendar, int status)
    {
        super(calendar);
        this.status = status;
    }

    public HourClocked(Hour hour, int status)
    {
        super(hour.getTime());
        this.status = status;
    }

    /**
     * Copies both the time and the status into a new object, so toggling the copy leaves the
     * source unchanged.
     */
    public HourClocked(HourClocked hourClocked)
    {
        super(hourClocked.getTime());
        this.status = hourClocked.getStatus();
    }

    public int getStatus()
    {
        return status;
    }

    /**
     * Any status other than ALARME_ON, including NO_INFOS, becomes ALARME_ON; this same object is
     * returned so calls can be chained.
     */
    public HourClocked toggleStatus()
    {
        if (status == ALARME_ON)
            status = ALARME_OFF;
        else
            status = ALARME_ON;
        return this;
    }

    public void setStatus(int status)
    {
        this.status = status;
    }

    public boolean isActivated()
    {
        return (status == ALARME_ON);
    }
}
