/*
 * Keeps a list of treatments and one shared, time-ordered list of clocked hour slots, so each
 * treatment's prises line up with the slots by position. insertHour and deleteHour change the slot
 * list and pass the same position or hour on to every Treatment. A treatment with a null name is
 * an empty placeholder: addTreatment names it before appending anything new, and the delete
 * methods add a fresh one when they remove the only treatment. The first addTreatment call that
 * passes hours also fills the slot list.
 */
package nobug.montraitementmedical;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;

public class Treatments implements Serializable{
    /**
     * Serialized instances written earlier can only be read back while this value stays the same.
     */
    static final long serialVersionUID = 10L;

    private ArrayList<Treatment> treatments = new ArrayList<>();
    /**
     * Kept in ascending time order, which getHourIndex's search relies on.
     */
    private ArrayList<HourClocked> hoursClocked = new ArrayList<>();

    public Treatments(){
        initTreatments();
    }
    /**
     * Skips initTreatments, so the copy gets no default placeholder; each treatment is rebuilt
     * from its name and cloned prises, and each slot from its time and status.
     */
    public Treatments(Treatments source){
        for(Treatment treatment : source.getAllTreatments()) {
            addTreatment(treatment);
        }

        for(HourClocked hc : source.getAllHours())
            hoursClocked.add(new HourClocked(hc.getTime(), hc.getStatus()));
    }
    public void addTreatment(Treatment treatment){
        treatments.add(new Treatment(treatment.getName(), treatment.getPrisesClone()));
    }
    /**
     * Utils.getTime(8, 0) gives allTimes[16] (8*2 + 0), and likewise for the others. The slot list
     * is still empty here, so addTreatment copies these slots into it and appends a placeholder.
     */
    private void initTreatments(){
        ArrayList<HourClocked> hoursClocked = new ArrayList<>();
        hoursClocked.add(new HourClocked(Utils.getTime(8, 0), HourClocked.ALARME_ON));
        hoursClocked.add(new HourClocked(Utils.getTime(12, 0), HourClocked.ALARME_ON));
        hoursClocked.add(new HourClocked(Utils.getTime(19, 0), HourClocked.ALARME_ON));
        hoursClocked.add(new HourClocked(Utils.getTime(22, 0), HourClocked.ALARME_ON));

        addTreatment(null, hoursClocked);
    }
    /**
     * Returns the first position whose slot is strictly later than hour, or the size if none is;
     * an equal time lands after the existing slot. Example: with the four default slots,
     * getTime(12, 30) is later than the first two and earlier than the third, giving 2.
     */
    public int getHourIndex(Hour hour){
        int index;

        for(index = 0; index < hoursClocked.size(); index++) {
            if (hour.getTime() < hoursClocked.get(index).getTime())
                return index;
        }
        return index;
    }
    /**
     * Inserts a copy at the sorted position, then hands every treatment the caller's object and
     * that same position so their prises stay aligned.
     */
    public void insertHour(HourClocked hourClocked){
        int index = getHourIndex(hourClocked.getHour());

        hoursClocked.add(index, new HourClocked(hourClocked.getTime(), hourClocked.getStatus()));

        for(Treatment treatment : treatments) {
            treatment.insertHour(hourClocked, index);
        }
    }
    /**
     * Stops at the first treatment that is unbuilt or whose name equals oldTreatmentName. An
     * unbuilt one is renamed only when oldTreatmentName is null; otherwise the search ends with no
     * rename, even if a named match comes later.
     */
    public void changeTreatmentName(String oldTreatmentName, String newTreatmentName){
        for(int i = 0; i < treatments.size(); i++){

            if(!treatments.get(i).isBuilded()) {
                Log.e("treatmentName", " -== null -- oldTreatmentName : " + oldTreatmentName + " --- newTreatmentName : " + newTreatmentName);
                if(oldTreatmentName == null)
                    treatments.get(i).setName(newTreatmentName);
                break;
            }
            else if(treatments.get(i).getName().equals(oldTreatmentName)){
                Log.e("find", "Treatment to change : old = " + oldTreatmentName + " -- New : " +newTreatmentName);
                treatments.get(i).setName(newTreatmentName);
                break;
            }
        }
    }
    public int getNbTreatments(){
        return treatments.size();
    }
    /**
     * Only the first slot with an equal time is handled; its prise is removed from every treatment
     * before the slot is dropped, and an unknown time changes nothing.
     */
    public void deleteHour(HourClocked hourClocked){
        Log.e("TRY TO "," DELETE HOUR in Treatments : "+hourClocked.getTimeStr());

        for(int i = 0; i < hoursClocked.size(); i++) {
            Log.e("Check HourClocked : ", hoursClocked.get(i).getTimeStr());

            if (hoursClocked.get(i).getTime() == hourClocked.getTime()) {
                for (Treatment treatment : treatments)
                    treatment.deletePrise(hourClocked);

                hoursClocked.remove(i);
                Log.e("hourClocked", " Removed : " + hourClocked.getTimeStr());
                break;
            }
        }
    }
    /**
     * The local list only flags that exactly one treatment existed beforehand; in that case
     * removing the first null-named treatment is followed by adding a new placeholder from the
     * current slots, so the list is not left empty.
     */
    public void removeNullTreatment(){
        ArrayList<HourClocked> hoursClocked = treatments.size() == 1 ? getAllHours() : null;

        Log.e("Remove NULL", " nbTreatmentsBefore : "+treatments.size());

        for(int i = 0; i < treatments.size(); i++) {
            if (getTreatment(i).getName() == null) {
                treatments.remove(i);
                Log.e("Remove NULL", " Treatment in Day");
                if(hoursClocked != null) {
                    addTreatment(null, getAllHours());
                    Log.e("Ajoute", " Traitement vide dans Day");
                }
                break;
            }
        }
    }
    /**
     * A null treatment or a null name goes to removeNullTreatment. If the list held a single
     * treatment and it was removed, a placeholder with the current slots is appended.
     */
    public void deleteTreatment(Treatment treatment){
        if(treatment != null && treatment.getName() != null) {
            boolean hasRemoved = false;
            ArrayList<HourClocked> hoursClocked = treatments.size() == 1 ? getAllHours() : null;

            Log.e("Remove Treatment", treatment.getName() + " -- nbTreatmentsBefore : " + treatments.size());

            for (int i = 0; i < treatments.size(); i++) {
                if (getTreatment(i).getName() != null && getTreatment(i).getName().equals(treatment.getName())) {
                    treatments.remove(i);
                    hasRemoved = true;
                }
            }
            if (hoursClocked != null && hasRemoved) {
                addTreatment(null, getAllHours());
                Log.e("Ajoute", " Traitement vide dans Day");
            }
        }
        else removeNullTreatment();
    }
    public boolean hasTreatment(String treatmentStr){

        for(int i = 0; i < getNbTreatments(); i++) {
            if (treatments.get(i).getName() != null && treatments.get(i).getName().equals(treatmentStr)){
                Log.e("look for ", " Treatment : "+treatmentStr+" -- FOUND : index : "+i);

                return true;
            }
            else if(treatmentStr == null && treatments.get(i).getName() == null)
                return true;
        }
        return false;
    }
    /**
     * Replaces the slots with copies; the treatments' prises are not changed to match.
     */
    public void setHoursClocked(ArrayList<HourClocked> hourClockeds){
        hoursClocked.clear();
        for(int i = 0; i < hourClockeds.size(); i++)
            hoursClocked.add(new HourClocked(hourClockeds.get(i).getTime(), hourClockeds.get(i).getStatus()));
    }
    /**
     * Swaps the first slot at oldTime for one at newTime with the same status, in the same
     * position; nothing is re-sorted and prises are not updated. If nothing matches, i ends equal
     * to the size and only a log entry is written.
     */
    public void changeHourClocked(long oldTime, long newTime){
        int i;
        for(i = 0; i < hoursClocked.size(); i++) {
            Log.e("Try HourClocked", " : " + hoursClocked.get(i).getTimeStr());

            if (hoursClocked.get(i).getTime() == oldTime) {
                hoursClocked.set(i, new HourClocked(newTime, hoursClocked.get(i).getStatus()));
                Log.e("hasFindHour", " ChangeHourClocked - oldHour : " + new Hour(oldTime).getTimeStr() + " -- newHour : " + new Hour(newTime).getTimeStr());
                break;
            }
        }
        if(i == hoursClocked.size()){
            Log.e("has NOT FIND", " oldHour : " + new Hour(oldTime).getTimeStr() + " in HoursClocked (new Hour = "+new Hour(newTime).getTimeStr()+")");
        }
    }
    /**
     * For a name, finds the first built treatment with that name; for null, the first that is
     * unbuilt or has no name; -1 otherwise.
     */
    public int getTreatmentIndex(String treatmentName){
        int nbTreatments = getNbTreatments();
        Treatment treatmentTemp;

        for(int i = 0; i < nbTreatments; i++){
            treatmentTemp = getTreatment(i);

            Log.e("getTreatmentIndex", " Try on "+treatmentTemp.getName()+" -- name to Find "+treatmentName);

            if(treatmentTemp.isBuilded() && treatmentTemp.getName() != null && treatmentTemp.getName().equals(treatmentName)) {
                return i;
            }
            else if(treatmentName == null && (!treatmentTemp.isBuilded() || treatmentTemp.getName() == null))
                return i;
        }
        return -1;
    }
    /**
     * When oldTreatmentName is null and no placeholder exists, a treatment named newTreatmentName
     * is added with the live slot list. A non-null old name that is not found changes nothing.
     */
    public void treatmentChanged(String oldTreatmentName, String newTreatmentName){
        int treatmentIndex = getTreatmentIndex(oldTreatmentName);

        Log.e("TreatmentIndex ", " found : "+treatmentIndex+" oldName : "+oldTreatmentName+" -- new Name : "+newTreatmentName);

        if(oldTreatmentName == null && treatmentIndex == -1)
            this.addTreatment(newTreatmentName, getAllHours());
        else if(treatmentIndex != -1)
            getTreatment(treatmentIndex).setName(newTreatmentName);
    }
    public int getEmptyIndex(){
        for(int index = 0; index < treatments.size(); index++){
            if(treatments.get(index).getName() == null)
                return index;
        }
        return -1;
    }
    /**
     * A null name always appends a placeholder, even when one already exists. A name that is
     * already present is ignored; otherwise the first placeholder takes the name, and only if
     * there is none is a new built Treatment appended.
     */
    public void addTreatment(String treatmentName, ArrayList<HourClocked> hoursClocked){

        if(this.hoursClocked.size() == 0)
            setHoursClocked(hoursClocked);

        if(treatmentName == null){
            treatments.add(new Treatment(hoursClocked));
            Log.e("Add Empty Treatment", " nd Treatments : " + treatments.size());
        }
        else if(!hasTreatment(treatmentName)) {
            Log.e("Add new ", " Treatment : " + treatmentName);

            int index = getEmptyIndex();

            Log.e("Empty index : ", ""+index);

            if (index >= 0) {
                treatments.get(index).setName(treatmentName);
                Log.e("--> set Name", " nb Treatments : " + treatments.size());
            }
            else {
                treatments.add(new Treatment(treatmentName, hoursClocked, true));
                Log.e("--> add Treatment ", " nb Treatments : " + treatments.size());
            }
        }
    }
    /**
     * With create set and no match, a placeholder is appended and returned, and it stays
     * null-named even when a name was asked for.
     */
    public Treatment getTreatment(String name, boolean create) {
        Treatment treatmentTemp = null;
        if(name != null) {
            for (int index = 0; index < treatments.size(); index++) {
                if (treatments.get(index).getName() != null && treatments.get(index).getName().equals(name)) {
                    treatmentTemp = treatments.get(index);
                    break;
                }
            }
        }
        else {
            for (int index = 0; index < treatments.size(); index++) {
                if (treatments.get(index).getName() == null) {
                    treatmentTemp = treatments.get(index);
                    break;
                }
            }
        }
        if(treatmentTemp == null && create) {
            addTreatment(null, getAllHours());
            treatmentTemp = treatments.get(treatments.size()-1);
        }
        return treatmentTemp;
    }
    public Treatment getTreatment(int index){
        return treatments.get(index);
    }
    /**
     * Both getters return the live internal lists, not copies.
     */
    public ArrayList<Treatment> getAllTreatments(){
        return treatments;
    }
    public ArrayList<HourClocked> getAllHours(){
        return hoursClocked;
    }
    /**
     * False as soon as any hour compares equal to hourToAdd; true otherwise, including for an
     * empty list.
     */
    private static boolean hourNotAdd(ArrayList<Hour> hours, Hour hourToAdd){
        for(Hour hour : hours){
            if(hour.compareTo(hourToAdd) == 0)
                return false;
        }
        return true;
    }
    /**
     * Acts only for index -1, moving every prise in every treatment whose hour equals oldHour to
     * newHour's time; any other index does nothing, and the slot list is never edited here.
     */
    public void changeHour(HourClocked oldHour, HourClocked newHour, int currentTreatmentIndex) {
        if(currentTreatmentIndex == -1) {
            for (int treatmentIndex = 0; treatmentIndex < treatments.size(); treatmentIndex++) {
                Treatment treatment = treatments.get(treatmentIndex);
                for (int priseIndex = 0; priseIndex < treatment.getPrises().getNbPrises(); priseIndex++) {
                    if (treatment.getPrises().getPrises().get(priseIndex).getHour().compareTo(oldHour) == 0) {
                        Prise p = treatment.getPrises().getPrises().get(priseIndex);
                        treatments.get(treatmentIndex).getPrises().getPrises().get(priseIndex).setHour(newHour.getTime());

                        // p is the prise just updated, so the log shows its new time.
                        Log.e("Has change Hour", "Treatment : " + treatment.getName() + " -- Hour : " + p.getHour().getTimeStr());
                    }
                }
            }
        }
    }
}
