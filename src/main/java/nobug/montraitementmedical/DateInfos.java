/*
 * Pairs a day's date string with its Calendar; both are stored exactly as given and never checked
 * against each other.
 */
package nobug.montraitementmedical;

import java.util.Calendar;

/**
 * A day's date string (Utils.daySdf) with its calendar.
 */
public class DateInfos {
    private String dateStr;
    private Calendar dateCal;

    public DateInfos(String dateStr, Calendar dateCal) {
        this.dateStr = dateStr;
        this.dateCal = dateCal;
    }

    public String getDateStr() {
        return dateStr;
    }

    public Calendar getDateCal() {
        return dateCal;
    }
}
