package nobug.montraitementmedical;

import android.util.Log;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Locale;

/**
 * Time of day stored as milliseconds. The fixed serialVersionUID keeps saved instances readable;
 * changing it or the fields breaks deserialization of stored Hours.
 */
public class Hour implements Serializable
{
    static final long serialVersionUID = 10;
    private long time;

    /**
     * Hour with the time provided
     * @param time time in ms
     */
    public Hour(long time)
    {
        this.time = time;
    }

    /**
     * Hour with the calendar provided
     * @param calendar the date to use to create Hour object
     */
    public Hour(Calendar calendar)
    {
        // Hour and minute are read before the variable is reassigned; the caller's calendar is not
        // modified.
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        //Reset calendar to set time zone to 0
        calendar = Calendar.getInstance();
        // Starts from epoch millisecond 0 so the stored value carries only the hour and minute set
        // below.
        calendar.setTimeInMillis(0);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        this.time = calendar.getTimeInMillis();
    }

    /**
     * Compare an hour to another Hour provided
     * @param another the Hour to compare with
     * @return 0 if equals, 1 if this one after another, -1 otherwise
     */
    public int compareTo(Hour another)
    {
        // Compares the raw millisecond values only.
        if (getTime() == another.getTime())
            return 0;
        else if (getTime() > another.getTime())
            return 1;
        else
            return -1;
    }

    public void setTime(long time)
    {
        this.time = time;
    }

    public long getTime()
    {
        return time;
    }

    public String getTimeStr()
    {
        return Utils.sdf.format(getTime());
    }

    @Override
    public String toString()
    {
        return super.toString();
    }

    public String getHourToSpeak(boolean hasPriority)
    {
        StringBuilder res = new StringBuilder();
        Locale locale = Locale.getDefault();

        Log.e("Locale ", " Language : " + locale.getDisplayLanguage() + " -- " + locale.getLanguage());
        if (locale.getLanguage().equals("en"))
        {
            // English: the leading zero is stripped and "00" becomes "midnight". Minute 30 gives
            // "Half past", any other minute is dropped for "O Clock". Example: "07" gives "7".
            StringBuilder hour = new StringBuilder(Utils.hourToSpeakSdf.format(time));
            //If is midnight
            if (hour.toString().equals("00"))
                hour = new StringBuilder("midnight");
            //Remove first zero
            else if (hour.indexOf("0") == 0)
                hour.deleteCharAt(0);
            String min = Utils.minToSpeakSdf.format(getTime());
            //If min == 30
            if (min.equals("30"))
                res.append("Half past " + hour);
            else
                res.append(hour + " O Clock");
        }
        else
        {
            // Other languages: hour without leading zero, then the localized hour word, then
            // minutes.
            res.append(Utils.hourToSpeakSdf.format(time));
            //Remove first zero
            if (res.indexOf("0") == 0)
                res.deleteCharAt(0);
            //Add hour in text
            if (MainActivity.mainActivity != null)
                res.append(MainActivity.mainActivity.getResources().getString(R.string.hour));
            else if (AlarmeSonne.alarmeSonne != null)
                res.append(AlarmeSonne.alarmeSonne.getResources().getString(R.string.hour));

            // Without priority, minutes 00 to 09 are left out, e.g. 8:05 gives "8" plus the hour
            // word plus "...". With priority all minutes are kept.
            StringBuilder min = new StringBuilder(Utils.minToSpeakSdf.format(getTime()));
            //Remove all but hour
            if (!hasPriority)
            {
                //If code is != 0 (if it is also "00" for example)
                if (min.charAt(0) != '0')
                    res.append(min.toString());
            }
            //Add all min
            else
                res.append(min.toString());
        }
        //Add "..." to pause long time
        res.append("...");
        return res.toString();
    }

    public Hour getHour()
    {
        return this;
    }
}
