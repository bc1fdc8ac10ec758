/*
 * Keeps dated Day objects keyed by their Utils.daySdf string, plus weekday templates keyed by
 * Calendar.DAY_OF_WEEK that supply missing dates on demand. firstDate and lastDate, in
 * milliseconds, bound the stored range, and lastDate is where pattern walks stop. Each bulk edit
 * sets the shared iteratorCalendar cursor with initIterator and pulls stored days from
 * getIteratorDays until it returns null. It then repeats the edit on the weekday templates the
 * Pattern selects. Because the cursor is a single field, only one walk can be in progress at a
 * time; the whole object, with its user and alarm settings, is saved and restored through Java
 * serialization.
 */
package nobug.montraitementmedical;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

public class Days implements Serializable {
    static final long serialVersionUID = 10;

    /**
     * Dated days keyed by Utils.daySdf string; there is one entry per date, since addDay replaces
     * any day with the same string.
     */
    private HashMap<String, Day> days =new HashMap<>();
    /**
     * Weekday templates keyed by Calendar.DAY_OF_WEEK, 1 for Sunday to 7 for Saturday; getDay
     * copies them to create dates that are not stored yet.
     */
    private HashMap<Integer,Day> weekDays = new HashMap<>();
    /**
     * Transient, so it is null after loadDays; initIterator recreates it before a walk.
     */
    private transient Calendar iteratorCalendar;
    /**
     * Epoch milliseconds. addDay and buildDays only ever raise lastDate, and getIteratorDays ends
     * a checked walk once the cursor passes it.
     */
    private long firstDate, lastDate;
    private AlarmParams alarmParams;
    private User user;

    public Days(User user){
        this.user = user;
    }


    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    /**
     * A missing date is created from its weekday template and stored through addDay, which also
     * moves lastDate to it when it is later. The template for that weekday must exist.
     */
    public Day getDay(Calendar cal){
        String dayDate = Utils.daySdf.format(cal.getTime());
        if(days.get(dayDate)!=null){
            return days.get(dayDate);
        }else{
            // The copy takes the template's treatments; setDate then replaces its date and marks
            // its calendar for parsing.
            Day temp = new Day(getWeekDay(cal.get(Calendar.DAY_OF_WEEK)));
            temp.setDate(dayDate);
            addDay(temp,false);
            return temp;
        }
    }


    /**
     * Every stored day reached by the walk gets the hour, but Day.insertHour quietly skips a day
     * that already has nine hours or that time. The walk ends at the first date past lastDate or
     * at the first date with no stored day. With JUST_THIS_DAY the walk visits only modifiedDay's
     * date, and no template changes.
     */
    public void insertHour(HourClocked hour, Day modifiedDay, Pattern pattern){
        boolean shouldContinue = true;
        initIterator(modifiedDay.getCalendarDate(true));
        Day iteratorDay;
        while(shouldContinue){
            iteratorDay = getIteratorDays(pattern, true, true);
            if(iteratorDay!=null){
                iteratorDay.insertHour(hour);
            }else {
                shouldContinue = false;
            }
        }
        if(pattern.getApplyTo()==Pattern.EVERY_WEEK_DAY) {
            Day day = getWeekDay(modifiedDay.getWeekDay());
            day.insertHour(hour);
        }else if(pattern.getApplyTo()==Pattern.EVERYDAY){
            // i runs from 1 to 7, every Calendar.DAY_OF_WEEK value, so each of the seven templates
            // must exist; a null one throws NullPointerException here.
            for(int i=1;i<8;i++){
                Day day = getWeekDay(i);
                day.insertHour(hour);
            }
        }else if (pattern.getApplyTo()==Pattern.SELECTED_DAYS){
            ArrayList<Integer> weeks = pattern.getArraySelected();
            for(int i=0; i<weeks.size();i++){
                Day day = getWeekDay(weeks.get(i));
                day.insertHour(hour);
            }
        }
    }

    /**
     * Returns null when no template is stored for that index.
     */
    public Day getWeekDay(int index){       //index is typically Calendar.DAY_OF_WEEK
        return weekDays.get(index);
    }
    /**
     * Stores a copy under the day's weekday, so later edits to the dated day do not reach the
     * template.
     */
    public void setWeekDay(Day modifiedDay){
        Integer i = modifiedDay.getWeekDay();
        weekDays.put(i, new Day(modifiedDay));
    }

    /**
     * If parsing fails, the stack trace is printed and the returned calendar keeps the current
     * time.
     */
    public Calendar getCalendarFromStr(String strDate){
        Calendar temp = Calendar.getInstance();
        try {
            temp.setTime(Utils.daySdf.parse(strDate));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return temp;
    }
   public void initAlarmParams(AlarmParams params){
        this.alarmParams = params;
   }

    public AlarmParams getAlarmParams() {
        return alarmParams;
    }

    public void setAlarmParams(AlarmParams alarmParams) {
        this.alarmParams = alarmParams;
    }

    /**
     * Starts from the current moment and asks today's day for its next activated hour. If none
     * remains, it tries up to 8 following days, each probed from 01:00 so only hours later than
     * that count. getDay creates any missing day from its template, which can push lastDate
     * forward. Returns null when none of the 9 days has a qualifying hour.
     */
    public Alarme getNextAlarm(){
        int i=1;
        Calendar cal = Calendar.getInstance();
        Day currentDay = getDay(cal);
        Hour nextHour = currentDay.getNextHour(cal);
        while(nextHour==null && i<9){
            cal.add(Calendar.DAY_OF_MONTH,1);
            cal.set(Calendar.HOUR_OF_DAY,1);
            cal.set(Calendar.MINUTE,0);
            currentDay = getDay(cal);
            nextHour = currentDay.getNextHour(cal);
            i++;
        }
        if(nextHour!=null) {
            long hour = nextHour.getTime();
            cal.setTimeInMillis(hour);
            Calendar calDay = currentDay.getCalendarDate(true);
            calDay.add(Calendar.HOUR_OF_DAY,1);
            // The alarm time is the day's date from getCalendarDate, plus one hour, plus the
            // hour's getTime value.
            long alarmTime = calDay.getTimeInMillis()+nextHour.getTime();
            calDay.setTimeInMillis(alarmTime);
            calDay.add(Calendar.HOUR_OF_DAY,1);
            return new Alarme(alarmTime,currentDay.getDate(),new HourClocked(nextHour,HourClocked.ALARME_ON));
        } else {
            return null;
        }
    }

    /**
     * Removes only the stored entry; firstDate and lastDate are left unchanged.
     */
    public void deleteDay(Calendar calendarToDelete) {
        days.remove(Utils.daySdf.format(calendarToDelete.getTime()));
    }

    /**
     * Ensures a stored day exists for each of nbDays dates from startDate. startDate itself is
     * advanced by nbDays days. lastDate ends no earlier than startDate plus nbDays days.
     */
    public void buildDays(Calendar startDate, int nbDays){
        initIterator(startDate);
        Day day;
        // EVERYDAY makes each getIteratorDays call move the cursor by one day, keeping it in step
        // with startDate.
        Pattern pattern = new Pattern(Pattern.EVERYDAY);
        pattern.setApplyTo(Pattern.EVERYDAY);

        // Uses fixed 24-hour days: nbDays 7 gives 3600000 * 24 * 7 = 604800000 ms past startDate.
        long endDate = startDate.getTimeInMillis()+(3600000L*24*nbDays);
        if(lastDate < endDate){
            lastDate = endDate;
        }
        for(int i = 0; i < nbDays;i++){
            // checkEndDate is false, so this walk is not cut off at lastDate. A null result means
            // that date is not stored yet, and getDay(startDate) creates it from its weekday
            // template.
            day = getIteratorDays(pattern,true,false);
            if(day==null){
                day = getDay(startDate);
            }
            startDate.add(Calendar.DAY_OF_MONTH, 1);
        }
    }

    public void setFirstDate(long firstDate) {
        this.firstDate = firstDate;
    }

    public void setLastDate(long lastDate) {
        this.lastDate = lastDate;
    }

    /**
     * Works like getDay(Calendar). An unparseable string picks the template of the current
     * weekday, since getCalendarFromStr then returns the current time.
     */
    public Day getDay(String dayDate){
        if(days.get(dayDate)!=null){
            return days.get(dayDate);
        }else{
            Day temp = new Day(getWeekDay(getCalendarFromStr(dayDate).get(Calendar.DAY_OF_WEEK)));
            temp.setDate(dayDate);
            addDay(temp,false);
            return temp;
        }
    }

    /**
     * Same walk as insertHour; each day and each template keeps its last hour, because
     * Day.deleteHour refuses to remove it.
     */
    public void deleteHour(HourClocked hour, Day modifiedDay, Pattern pattern){
        boolean shouldContinue = true;
        initIterator(modifiedDay.getCalendarDate(true));
        Day iteratorDay;
        while(shouldContinue){
            iteratorDay = getIteratorDays(pattern, true, true);
            if(iteratorDay!=null){
                iteratorDay.deleteHour(hour);
            }else {
                shouldContinue = false;
            }
        }
        if(pattern.getApplyTo()==Pattern.EVERY_WEEK_DAY) {
            Day day = getWeekDay(modifiedDay.getWeekDay());
            day.deleteHour(hour);
        }else if(pattern.getApplyTo()==Pattern.EVERYDAY){
            for(int i=1;i<8;i++){
                Day day = getWeekDay(i);
                day.deleteHour(hour);
            }
        }else if (pattern.getApplyTo()==Pattern.SELECTED_DAYS){
            ArrayList<Integer> weeks = pattern.getArraySelected();
            for(int i=0; i<weeks.size();i++){
                Day day = getWeekDay(weeks.get(i));
                day.deleteHour(hour);
            }
        }
    }

    /**
     * Same walk and template selection as insertHour, removing the treatment from each reached
     * day.
     */
    public void deleteTreatment(Treatment tr, Day modifiedDay, Pattern pattern){
        boolean shouldContinue = true;
        initIterator(modifiedDay.getCalendarDate(true));
        Day iteratorDay;
        while(shouldContinue){
            iteratorDay = getIteratorDays(pattern, true, true);
            if(iteratorDay!=null){
                iteratorDay.deleteTreatment(tr);
            }else {
                shouldContinue = false;
            }
        }
        if(pattern.getApplyTo()==Pattern.EVERY_WEEK_DAY) {
            Day day = getWeekDay(modifiedDay.getWeekDay());
            day.deleteTreatment(tr);
        }else if(pattern.getApplyTo()==Pattern.EVERYDAY){
            for(int i=1;i<8;i++){
                Day day = getWeekDay(i);
                day.deleteTreatment(tr);
            }
        }else if (pattern.getApplyTo()==Pattern.SELECTED_DAYS){
            ArrayList<Integer> weeks = pattern.getArraySelected();
            for(int i=0; i<weeks.size();i++){
                Day day = getWeekDay(weeks.get(i));
                day.deleteTreatment(tr);
            }
        }
    }


    /**
     * Sets the status of the hour with the same time on each reached day and template; days
     * lacking that time are left as they were.
     */
    public void changeHourClocked(Day modifiedDay, HourClocked hour, Pattern pattern){
        boolean shouldContinue = true;
        initIterator(modifiedDay.getCalendarDate(true));
        Day iteratorDay;
        while(shouldContinue){
            iteratorDay = getIteratorDays(pattern, true, true);
            if(iteratorDay!=null){
                iteratorDay.changeHourClockedStatus(hour);
            }else {
                shouldContinue = false;
            }
        }
        if(pattern.getApplyTo()==Pattern.EVERY_WEEK_DAY) {
            Day day = getWeekDay(modifiedDay.getWeekDay());
            day.changeHourClockedStatus(hour);
        }else if(pattern.getApplyTo()==Pattern.EVERYDAY){
            for(int i=1;i<8;i++){
                Day day = getWeekDay(i);
                day.changeHourClockedStatus(hour);
            }
        }else if (pattern.getApplyTo()==Pattern.SELECTED_DAYS){
            ArrayList<Integer> weeks = pattern.getArraySelected();
            for(int i=0; i<weeks.size();i++){
                Day day = getWeekDay(weeks.get(i));
                day.changeHourClockedStatus(hour);
            }
        }
    }

    /**
     * Passes the name and text value to each reached day's treatmentChanged, then to the selected
     * templates.
     */
    public void treatmentChanged(String treatmentName, String newTreatmentName, Day modifiedDay, Pattern pattern){
        boolean shouldContinue = true;
        initIterator(modifiedDay.getCalendarDate(true));
        Day iteratorDay;
        while(shouldContinue){
            iteratorDay = getIteratorDays(pattern, true, true);
            if(iteratorDay!=null){
                iteratorDay.treatmentChanged(treatmentName,newTreatmentName);
            }else {
                shouldContinue = false;
            }
        }
        if(pattern.getApplyTo()==Pattern.EVERY_WEEK_DAY) {
            Day day = getWeekDay(modifiedDay.getWeekDay());
            day.treatmentChanged(treatmentName,newTreatmentName);
        }else if(pattern.getApplyTo()==Pattern.EVERYDAY){
            for(int i=1;i<8;i++){
                Day day = getWeekDay(i);
                day.treatmentChanged(treatmentName,newTreatmentName);
            }
        }else if (pattern.getApplyTo()==Pattern.SELECTED_DAYS){
            ArrayList<Integer> weeks = pattern.getArraySelected();
            for(int i=0; i<weeks.size();i++){
                Day day = getWeekDay(weeks.get(i));
                day.treatmentChanged(treatmentName,newTreatmentName);
            }
        }
    }
    /**
     * A null oldName adds newName as a new treatment on each reached day and template, through
     * Day.changeTreatmentName.
     */
    public void changeTreatmentName(String oldName, String newName, Day modifiedDay, Pattern pattern){
        boolean shouldContinue = true;
        initIterator(modifiedDay.getCalendarDate(true));
        Day iteratorDay;
        while(shouldContinue){
            iteratorDay = getIteratorDays(pattern, true, true);
            if(iteratorDay!=null){
                iteratorDay.changeTreatmentName(oldName,newName);
            }else {
                shouldContinue = false;
            }
        }
        if(pattern.getApplyTo()==Pattern.EVERY_WEEK_DAY) {
            Day day = getWeekDay(modifiedDay.getWeekDay());
            day.changeTreatmentName(oldName,newName);
        }else if(pattern.getApplyTo()==Pattern.EVERYDAY){
            for(int i=1;i<8;i++){
                Day day = getWeekDay(i);
                day.changeTreatmentName(oldName,newName);
            }
        }else if (pattern.getApplyTo()==Pattern.SELECTED_DAYS){
            ArrayList<Integer> weeks = pattern.getArraySelected();
            for(int i=0; i<weeks.size();i++){
                Day day = getWeekDay(weeks.get(i));
                day.changeTreatmentName(oldName,newName);
            }
        }
    }

    public void addTreatment(String newTreatmentName, Day modifiedDay, Pattern pattern){
        boolean shouldContinue = true;
        initIterator(modifiedDay.getCalendarDate(true));
        Day iteratorDay;
        while(shouldContinue){
            iteratorDay =getIteratorDays(pattern, true, true);
            if(iteratorDay!=null){
                iteratorDay.addTreatment(newTreatmentName);
            }else {
                shouldContinue = false;
            }
        }
        if (pattern.getApplyTo()==Pattern.EVERY_WEEK_DAY) {
            Day day = getWeekDay(modifiedDay.getWeekDay());
            day.addTreatment(newTreatmentName);
        }else if(pattern.getApplyTo()==Pattern.EVERYDAY){
            for(int i=1;i<8;i++){
                Day day = getWeekDay(i);
                day.addTreatment(newTreatmentName);
            }
        }else if (pattern.getApplyTo()==Pattern.SELECTED_DAYS){
            ArrayList<Integer> weeks = pattern.getArraySelected();
            for(int i=0; i<weeks.size();i++){
                Day day = getWeekDay(weeks.get(i));
                day.addTreatment(newTreatmentName);
            }
        }
    }

    /**
     * Each day and each template gets its own priseSelected.getClone() result rather than the one
     * object.
     */
    public void posologyChanged(String treatmentName, Prise priseSelected, float newPosologyValue, Day modifiedDay, Pattern pattern ){
        boolean shouldContinue = true;

        initIterator(modifiedDay.getCalendarDate(true));
        Day iteratorDay;
        while(shouldContinue){
            iteratorDay = getIteratorDays(pattern, true, true);
            if(iteratorDay!=null){
                iteratorDay.changePosology(treatmentName,priseSelected.getClone(),newPosologyValue);
            }else {
                shouldContinue = false;
            }
        }
        if(pattern.getApplyTo()==Pattern.EVERY_WEEK_DAY) {
            Day day = getWeekDay(modifiedDay.getWeekDay());
            day.changePosology(treatmentName,priseSelected.getClone(),newPosologyValue);
        }else if(pattern.getApplyTo()==Pattern.EVERYDAY){
            for(int i = 1 ; i<8;i++){
                Day day = getWeekDay(i);
                day.changePosology(treatmentName,priseSelected.getClone(),newPosologyValue);
            }
        }else if(pattern.getApplyTo()==Pattern.SELECTED_DAYS){
            ArrayList<Integer> weeks = pattern.getArraySelected();
            for(int i=0; i<weeks.size();i++){
                Day day = getWeekDay(weeks.get(i));
                day.changePosology(treatmentName,priseSelected.getClone(),newPosologyValue);
            }
        }
    }



    /**
     * hourOld and hourNew are read before any change, so every day receives the same pair.
     * oldHourPrise's time is set back to its value at entry after the walk and again at the end,
     * so the caller's object leaves with its original time.
     */
    public void changeHour(HourClocked oldHourPrise, HourClocked newHourPrise, Day modifiedDay, Pattern pattern){
        HourClocked old = new HourClocked(oldHourPrise.getTime(),oldHourPrise.getStatus());
        long hourOld = oldHourPrise.getTime();
        long hourNew =newHourPrise.getTime();
        boolean shouldContinue = true;
        initIterator(modifiedDay.getCalendarDate(true));
        Day iteratorDay;
        while(shouldContinue){
            iteratorDay = getIteratorDays(pattern, true, true);
            if(iteratorDay!=null){
                iteratorDay.changeHour(hourOld,hourNew);
            }else {
                shouldContinue = false;
            }
        }
        oldHourPrise.setTime(old.getTime());
        if(pattern.getApplyTo()==Pattern.EVERY_WEEK_DAY) {
            Day day = getWeekDay(modifiedDay.getWeekDay());
            day.changeHour(hourOld,hourNew);
        }else if(pattern.getApplyTo()==Pattern.EVERYDAY){
            for(int i = 1 ; i<8;i++){
                Day day = getWeekDay(i);
                day.changeHour(hourOld,hourNew);
            }
        }else if(pattern.getApplyTo()==Pattern.SELECTED_DAYS){
            ArrayList<Integer> weeks = pattern.getArraySelected();
            for(int i=0; i<weeks.size();i++){
                Day dayW = getWeekDay(weeks.get(i));
                dayW.changeHour(hourOld,hourNew);
            }
        }
        oldHourPrise.setTime(old.getTime());
    }

    /**
     * Copies the start time, so walking never moves the caller's Calendar. This must run before
     * getIteratorDays, which uses the cursor without a null check.
     */
    public void initIterator(Calendar startDay){
        if(iteratorCalendar==null){
            iteratorCalendar = Calendar.getInstance();
        }
        iteratorCalendar.setTime(startDay.getTime());
    }

    /**
     * Returns the stored day at the cursor, or null if that date is not stored or if, with
     * checkEndDate, the cursor is past lastDate. With iterate set, the cursor then moves by
     * pattern: EVERYDAY adds 1 day, EVERY_WEEK_DAY adds 7, and SELECTED_DAYS adds
     * nbDaysBeforeNext. JUST_THIS_DAY jumps to lastDate plus one second, so the next checked call
     * returns null. Example: starting on a Monday, EVERY_WEEK_DAY visits each stored Monday until
     * lastDate.
     */
    public Day getIteratorDays(Pattern pattern, boolean iterate, boolean checkEndDate){       //limited to available days
        if(checkEndDate && iteratorCalendar.getTime().getTime() > lastDate){ //past lastDate: end of iteration
            return null;
        }
        Day d = days.get(Utils.daySdf.format(iteratorCalendar.getTime()));
        if(iterate){
            if(pattern.getApplyTo()==Pattern.EVERYDAY){
                iteratorCalendar.add(Calendar.DAY_OF_MONTH,1);
            }else if(pattern.getApplyTo()==Pattern.EVERY_WEEK_DAY){
                iteratorCalendar.add(Calendar.DAY_OF_MONTH,7);
            }else if(pattern.getApplyTo()==Pattern.JUST_THIS_DAY){
                iteratorCalendar.setTimeInMillis(lastDate+1000);
            }else if(pattern.getApplyTo()==Pattern.SELECTED_DAYS){
                iteratorCalendar.add(Calendar.DAY_OF_MONTH,pattern.nbDaysBeforeNext(iteratorCalendar.get(Calendar.DAY_OF_WEEK)));
            }
        }

        return d;
    }

    /**
     * Counts dated days only, not weekday templates.
     */
    public int getNbDaysBuilded(){
        return days.size();
    }

    public long getFirstDate() {
        return firstDate;
    }

    public long getLastDate() {
        return lastDate;
    }

    /**
     * A day with the same date replaces the existing one. firstDate is set only when this is the
     * sole stored day. lastDate becomes this day's date only when that is later.
     */
    public void addDay(Day d,boolean modifyWeekDay){
        String dayDate = d.getDate();
        if(days.get(dayDate)!=null){
            days.remove(dayDate);
        }
        days.put(dayDate,d);
        if(modifyWeekDay) {
            // With modifyWeekDay set, the day also becomes the template for its weekday.
            setWeekDay(d);
        }
        if(days.size()==1){
            firstDate = d.getCalendarDate(false).getTimeInMillis();
        }
        // Example: with lastDate on the 10th, adding the 5th keeps the 10th, while adding the 12th
        // moves it to the 12th.
        lastDate = Math.max(lastDate, d.getCalendarDate(false).getTimeInMillis());

    }
    public void logInfos(String day){
        Day d = days.get(day);
        for(Treatment tr : d.getAllTreatments()){
            for(Prise p: tr.getPrises().getPrises()){

            }
        }
    }

    /**
     * Serializes this whole object graph, including days, templates, user and alarm settings. Any
     * referenced object that is not Serializable raises an IOException, and the method then
     * returns false.
     */
    public boolean saveDays(String path){
        try (FileOutputStream fileOut = new FileOutputStream(path);
             ObjectOutputStream out = new ObjectOutputStream(fileOut)) {
            out.writeObject(this);
            return true;
        }catch(FileNotFoundException fe){
            Log.e("FileNotFoundException:",fe.getMessage());
            fe.printStackTrace();
            return false;
        }
        catch (IOException i) {
            Log.e("I/O Exception : ", i.getMessage() +" -- "+i.toString());

            i.printStackTrace();
            return false;
        }
    }
    /**
     * Returns null when the file is absent, cannot be read or cannot be cast, so callers must
     * handle null. The transient cursor comes back null, and each Day rebuilds its calendar on its
     * first getCalendarDate call.
     */
    public static Days loadDays(String path){
        File f = new File(path);
        if(f.exists()) {
            try (FileInputStream fileIn = new FileInputStream(f);
                 ObjectInputStream in = new ObjectInputStream(fileIn)) {
                return (Days) in.readObject();
            } catch (FileNotFoundException e) {
                Log.d("File does not exist", " ++ ");
                e.printStackTrace();
                return null;
            } catch (IOException i) {
                i.printStackTrace();
                Log.e("I/O Exception : ", i.getMessage() +" -- "+i.toString());
                return null;
            } catch (ClassNotFoundException c) {
                c.printStackTrace();
                return null;

            }
        }else {
            Log.d("File does not exist", " ++ ");
            return null;
        }
    }

    /**
     * Takes the absolute difference truncated to whole days, so argument order does not matter:
     * two times 36 hours apart give 1.
     */
    public static long daysBetween(Calendar startDate, Calendar endDate){
            return TimeUnit.MILLISECONDS.toDays(Math.abs(endDate.getTimeInMillis() - startDate.getTimeInMillis()));
    }
    public static long daysBetween(long startDate, long endDate){
        return TimeUnit.MILLISECONDS.toDays(Math.abs(endDate - startDate));
    }







}
