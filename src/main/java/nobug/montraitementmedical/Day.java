/*
 * Represents one calendar day as a date string in Utils.daySdf form plus a Treatments object that
 * holds the day's treatments and clock hours, and most edits simply forward to Treatments. The
 * Calendar form of the date is cached lazily by getCalendarDate and parsed again whenever setDate
 * marks it stale. Hours are matched by their getTime value rather than by identity. insertHour
 * caps a day at nine hours and leaves its outcome in hasAddedHour for the caller to read right
 * after the call.
 */
package nobug.montraitementmedical;

import java.io.Serializable;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;

public class Day  implements Serializable {
    static final long serialVersionUID = 10;
    private String date;
    private Treatments treatments;
    /**
     * True while the cached calendar may not match date; setDate raises it, and only a successful
     * parse in getCalendarDate clears it.
     */
    private boolean needToRefreshCalendar = true;
    /**
     * Transient, so this is null after deserialization. getCalendarDate recreates it from the date
     * string. hasAddedHour is also transient and reads false after loading.
     */
    private transient Calendar calendar;
    private transient boolean hasAddedHour = false;


    /**
     * A non-null treatments object is stored as is, so the caller and this day share it; null is
     * replaced by an empty Treatments.
     */
    public Day(String date, Treatments treatments) {
        this.setDate(date);
        if (treatments != null) {
            this.treatments = treatments;
        } else {
            this.treatments = new Treatments();
        }
    }

    /**
     * Keeps its own Calendar set to the argument's time, so later changes to the argument do not
     * reach this day. needToRefreshCalendar keeps its initial true, so the first getCalendarDate
     * call still parses the date string.
     */
    public Day(Calendar date, Treatments treatments) {
       this.date = Utils.daySdf.format(date.getTime());
        this.calendar = Calendar.getInstance();
        calendar.setTime(date.getTime());
        if (treatments != null) {
            this.treatments = new Treatments(treatments);
        } else {
            this.treatments = new Treatments();
        }
    }

    /**
     * The calendar is left null and is rebuilt from the date string on first use.
     */
    public Day(Day clone){
        this.setDate(clone.getDate());
        this.treatments = new Treatments(clone.getTreatments());
    }

    /**
     * Indexes the Treatments hour list; a position outside it throws IndexOutOfBoundsException.
     */
    public HourClocked getHour(int position){
        return getAllHours().get(position);
    }

    public int getHourIndex(Hour hour){
        return treatments.getHourIndex(hour);
    }

    public void insertHour(HourClocked hour){
        // A day holds at most 9 hours, and a time already present is refused. hasAddedHour records
        // whether this particular call inserted.
        if(getAllHours().size()<9 && !hasHour(hour)) {
            treatments.insertHour(hour);
            hasAddedHour = true;
        }else{
            hasAddedHour = false;
        }
    }

    /**
     * Returns the first hour whose time equals the argument, or null when none does.
     */
    public HourClocked getHour(long time){
        for(int i =0; i<getAllHours().size();i++){
            if(getHour(i).getTime() == time){
                return getHour(i);
            }
        }
        return null;
    }

    public boolean hasHour(Hour hour){
        for(int i =0; i<getAllHours().size();i++){
            if(getAllHours().get(i).getTime() == hour.getTime()){
                return true;
            }
        }
        return false;
    }

    public void changeHourClockedStatus(HourClocked hour){
        for(int i =0; i<getAllHours().size();i++){
            if(getHour(i).getTime() == hour.getTime()){
                getHour(i).setStatus(hour.getStatus());
                return;
            }
        }
    }

    /**
     * Scans hours in list order for the first activated one whose hour compares as later than the
     * time of day in the argument. It returns a new HourClocked built from that hour, or null when
     * none qualifies.
     */
    public HourClocked getNextHour(Calendar time){
        Hour currentHour = new Hour(time);
        int indexHour=-1;
        for(int i=0;i<getAllHours().size();i++){
            if(currentHour.compareTo(getHour(i).getHour())==-1 && getHour(i).isActivated()){
                indexHour = i;
                break;
            }
        }
        if(indexHour >=0){
            return new HourClocked(getHour(indexHour));
        }
        return null;

    }
    public void setDate(String date) {
        this.date = date;
        this.needToRefreshCalendar =true;
    }

    public Treatments getTreatments() {
        return treatments;
    }

    public String getDate() {
        return date;
    }

    public int getWeekDay(){
        return (getCalendarDate(false)).get(Calendar.DAY_OF_WEEK);
    }
    /**
     * With cloned true the caller gets a separate Calendar it may change freely; with false it
     * gets the cached one, which other callers also read. If parsing fails, the stack trace is
     * printed and the flag stays set, so the next call tries again while the calendar keeps its
     * previous time.
     */
    public Calendar getCalendarDate(boolean cloned){
        if(calendar==null){
            calendar = Calendar.getInstance();
            needToRefreshCalendar = true;
        }
        if(needToRefreshCalendar) {
            try {
                calendar.setTime(Utils.daySdf.parse(date));
                needToRefreshCalendar = false;
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        if(cloned){
            Calendar temp = Calendar.getInstance();
            temp.setTime(calendar.getTime());
            return temp;
        }else {
            return calendar;
        }
    }

    /**
     * A null old name means the treatment is new, so it is added instead of renamed.
     */
    public void changeTreatmentName(String oldName, String newName){
        if(oldName == null){
            addTreatment(newName);
        }else{
            treatments.changeTreatmentName(oldName,  newName);
        }
    }
    public void treatmentChanged(String name, String textValue){
        treatments.treatmentChanged(name,textValue);

    }
    public void deleteTreatment(Treatment treatment){
        treatments.deleteTreatment(treatment);
    }
    public void removeNullTreatment(){
        treatments.removeNullTreatment();
    }

    /**
     * Does nothing when one hour or fewer remain, so this never removes a day's last hour.
     */
    public void deleteHour(HourClocked hour){
        if(treatments.getAllHours().size()>1)
            treatments.deleteHour(hour);

    }

    public void addTreatment(String name){
        treatments.addTreatment(name,getAllHours());
    }

    public ArrayList<Treatment> getAllTreatments() {
        return treatments.getAllTreatments();
    }

    public ArrayList<HourClocked> getAllHours(){
        return treatments.getAllHours();
    }
    /**
     * Moves the time in the day's hour list first, then in every treatment's prises, so both agree
     * on the new time.
     */
    public void changeHour(long hourOld, long hourNew){
        treatments.changeHourClocked(hourOld,hourNew);
        for(Treatment t: treatments.getAllTreatments()){
            t.changeHourPrise(hourOld,hourNew);
        }
    }
    public void changePosology(String nameTr, Prise prise, float newPosology){
        Treatment tr = treatments.getTreatment(nameTr,false);
        if(tr!=null){
            tr.changePosology(prise, newPosology);
        }
    }

    /**
     * Reflects only the latest insertHour call on this object.
     */
    public boolean hasAddedHour() {
        return hasAddedHour;
    }

    public void setHasAddedHour(boolean hasAddedHour) {
        this.hasAddedHour = hasAddedHour;
    }
}
