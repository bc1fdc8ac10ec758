/*
 * Static tables and helpers for a half-hour time grid, the posologies values, date formats, day
 * names and ringtone types. An hour and minute pair maps to a grid index, two per hour, and that
 * index maps to a millisecond value in allTimes; getAllTimes formats the same table with sdf. The
 * instance methods build Hour objects from the table, and each Utils instance caches its own full
 * list.
 */
package nobug.montraitementmedical;

import android.content.res.Resources;
import android.media.RingtoneManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class Utils{

    /**
     * Extra codes listed beside the RingtoneManager types in getRingtoneTypesId.
     */
    public static final int RINGTONE_TYPE_MP3 = 10;
    public static final int RINGTONE_TYPE_RECORD = 11;
    public static long[] allTimes;
    public static float[] posologies;
    public static SimpleDateFormat sdf;
    public static SimpleDateFormat daySdf;
    public static SimpleDateFormat hourToSpeakSdf;
    public static SimpleDateFormat minToSpeakSdf;
    public static SimpleDateFormat dayForFileSdf;
    public static SimpleDateFormat nextAlarmSdf;
    /**
     * Filled on the first getAllHours() call and then reused.
     */
    private ArrayList<Hour> allHours = null;

    static{
        // Half-hour steps starting one hour before midnight
        allTimes = new long[]{-3600000L, -1800000L, 0L, 1800000L, 3600000L, 5400000L, 7200000L, 9000000L,
                10800000L, 12600000L, 14400000L, 16200000L, 18000000L, 19800000L, 21600000L, 23400000L, 25200000L,
                27000000L, 28800000L, 30600000L, 32400000L, 34200000L, 36000000L, 37800000L, 39600000L, 41400000L,
                43200000L, 45000000L, 46800000L, 48600000L, 50400000L, 52200000L, 54000000L, 55800000L, 57600000L,
                59400000L, 61200000L, 63000000L, 64800000L, 66600000L, 68400000L, 70200000L, 72000000L, 73800000L,
                75600000L, 77400000L, 79200000L, 81000000L};
        posologies = new float[]{0.0F, 0.25F, 0.5F, 0.75F, 1.0F, 1.25F, 1.5F, 1.75F, 2.0F, 2.5F, 3.0F, 3.5F,
                4.0F, 5.0F, 6.0F, 7.0F, 8.0F, 9.0F, 10.0F, 11.0F, 12.0F, 13.0F, 14.0F, 15.0F, 16.0F, 17.0F, 18.0F, 19.0F,
                20.0F};
        // These shared formatters use the default time zone; SimpleDateFormat is not thread-safe,
        // so each one should be used from one thread at a time.
        sdf = new SimpleDateFormat("HH:mm");
        daySdf = new SimpleDateFormat("dd/MM/yyyy");
        hourToSpeakSdf = new SimpleDateFormat("HH");
        minToSpeakSdf = new SimpleDateFormat("mm");
        dayForFileSdf = new SimpleDateFormat("dd-MM-yyyy");
        nextAlarmSdf = new SimpleDateFormat("dd/MM -- HH:mm");
    }

    /**
     * getWeekDayIndex reduces day modulo 7, so 0 gives Monday's string and 9 gives Wednesday's; a
     * negative day leaves a negative remainder, which returns null.
     */
    public static String getDayName(Resources res, int day){
        switch(Utils.getWeekDayIndex(day)){
            case 0 :
                return res.getString(R.string.lundi);
            case 1 :
                return res.getString(R.string.mardi);
            case 2 :
                return res.getString(R.string.mercredi);
            case 3 :
                return res.getString(R.string.jeudi);
            case 4 :
                return res.getString(R.string.vendredi);
            case 5 :
                return res.getString(R.string.samedi);
            case 6 :
                return res.getString(R.string.dimanche);
            default:
                return null;
        }
    }
    /**
     * Calendar numbers Sunday 1 and Monday 2, so Monday becomes 0 and Sunday becomes -1 and then
     * 6. Sets the caller's calendar to start weeks on Monday.
     */
    public static String getDayName(Resources res, Calendar calendar){
        calendar.setFirstDayOfWeek(Calendar.MONDAY);
        int day = calendar.get(Calendar.DAY_OF_WEEK) - Calendar.MONDAY;
        day = day < 0 ? day+7 : day;
        return getDayName(res, day);
    }
    public static int getWeekDayIndex(int day){
        return day%7;
    }
    public ArrayList<Hour> getAllHours(){
        if(allHours == null) {
            allHours = new ArrayList<>();

            for(long time : allTimes)
                allHours.add(new Hour(time));

            return allHours;
        }
        else
            return allHours;
    }
    /**
     * getTime(0, 0) is the first entry of allTimes and getTime(23, 30) is index 47, the last one.
     * An endpoint equal to one of these is added itself; all other times are kept only when
     * strictly between the two.
     */
    public ArrayList<Hour> getAllHours(Hour firstHour, Hour lastHour){
        ArrayList<Hour> hours = new ArrayList<>();
        hours.clear();
        if(firstHour.getTime() == getTime(0,0))
            hours.add(firstHour);

        for(long time : allTimes){
            if(time > firstHour.getTime() && time < lastHour.getTime())
                hours.add(new Hour(time));
        }
        if(lastHour.getTime() == getTime(23,30))
            hours.add(lastHour);
        return hours;
    }
    /**
     * Exact match only; -1 if the time is not in the table.
     */
    public int getIndexHour(Hour hour){
        long time = hour.getTime();

        for(int i = 0; i < allTimes.length; i++){
            if(time == allTimes[i])
                return i;
        }
        return -1;
    }
    public static ArrayList<String> getAllTimes(){
        ArrayList<String> timesList = new ArrayList<>();

        for(long time : allTimes)
            timesList.add(sdf.format(time));

        return timesList;
    }
    public static ArrayList<Float> getAllPosologies(){
        ArrayList<Float> floats = new ArrayList<>();

        for(float pos : posologies)
            floats.add(pos);

        return floats;
    }
    /**
     * The step must be positive for the loop to end. Example: (0, 1, 0.25) gives 0, 0.25, 0.5,
     * 0.75, 1.0.
     */
    public static ArrayList<Float> getFloats(float start, float end, float step){
        ArrayList<Float> floats = new ArrayList<>();
        float counter = start;

        while(counter <= end) {
            floats.add(counter);
            counter += step;
        }
        return floats;
    }
    /**
     * Same order as getRingtoneTypesId, so position i in each list describes the same type.
     */
    public static ArrayList<String> getRingtoneTypes(Resources res){
        ArrayList<String> types = new ArrayList<>();
        types.add(res.getString(R.string.alarmes));
        types.add(res.getString(R.string.ringtones));
        types.add(res.getString(R.string.notifications));
        types.add(res.getString(R.string.mp3));
        types.add(res.getString(R.string.record));
        return types;
    }
    public static ArrayList<Integer> getRingtoneTypesId(){
        ArrayList<Integer> types = new ArrayList<>();
        types.add(RingtoneManager.TYPE_ALARM);
        types.add(RingtoneManager.TYPE_RINGTONE);
        types.add(RingtoneManager.TYPE_NOTIFICATION);
        types.add(RINGTONE_TYPE_MP3);
        types.add(RINGTONE_TYPE_RECORD);
        return types;
    }
    public Hour getHour(int index){
        return new Hour(getTime(index));
    }
    /**
     * An index past the 48 entries returns 0, which is also allTimes[2]; a negative index throws.
     */
    public static long getTime(int index){
        if(index < allTimes.length)
            return allTimes[index];
        else
            return 0;
    }
    /**
     * Minutes are rounded down to half hours: (13, 45) gives 26 + 1 = 27. Minutes of 60 or more
     * move into the next hour's indices.
     */
    public static int getTimeIndex(int hour, int min){

        return hour * 2 + (int)(min/30.f);
    }
    public static long getTime(int hour, int min){
        return getTime(Utils.getTimeIndex(hour, min));
    }

}
