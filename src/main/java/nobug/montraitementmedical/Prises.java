/*
 * An ordered, serializable list of Prise doses, each found by the exact millisecond value of its
 * Hour. Lookups, edits and deletion act on the first dose whose time matches. Nothing here
 * prevents two doses from sharing a time.
 */
package nobug.montraitementmedical;

import java.io.Serializable;
import java.util.ArrayList;

public class Prises implements Serializable {
    ArrayList<Prise> prises = new ArrayList<>();
    final  static long serialVersionUID = 10L;

    /**
     * Returns null when no dose has exactly this time.
     */
    public Prise getPrise(long milis) {

        for (int i = 0; i < prises.size(); i++) {
            if (prises.get(i).getHour().getTime() == milis) {
                return prises.get(i);
            }
        }
        return null;
    }

    /**
     * Removes only the first match and does nothing when no dose matches.
     */
    public void deletePrise(Hour hour) {

        for (int i = 0; i < prises.size(); i++) {
            if (prises.get(i).getHour().getTime() == hour.getTime()) {
                prises.remove(i);
                break;
            }

        }
    }

    /**
     * Matches on the given prise's time, not on object identity. A different Prise object with the
     * same time therefore edits the stored one. Returns false when no stored dose has that time.
     */
    public boolean changePosology(Prise prise, float newPosology) {
        if (getPrise(prise.getHour().getTime()) != null) {
            getPrise(prise.getHour().getTime()).setNbComp(newPosology);
            return true;
        }
        return false;
    }

    public boolean changePriseHour(long priseMilis, long newMilis) {
        if (getPrise(priseMilis) != null) {
            getPrise(priseMilis).setHour(newMilis);
            return true;
        }
        return false;
    }

    /**
     * position follows ArrayList.add rules: it must be between 0 and size, otherwise
     * IndexOutOfBoundsException is thrown.
     */
    public void addPrise(Hour hour, float posology, int position) {
        prises.add(position, new Prise(hour, posology));
    }

    public void addPrise(Hour hour, float posology) {
        prises.add(new Prise(hour, posology));
    }

    /**
     * Returns the live list, so changes made through it alter this Prises.
     */
    public ArrayList<Prise> getPrises() {
        return prises;

    }

    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        for (Prise prise : prises) {
            stringBuilder.append(prise.toString());
        }
        return stringBuilder.toString();
    }

    public int getNbPrises() {
        return prises.size();
    }
}
