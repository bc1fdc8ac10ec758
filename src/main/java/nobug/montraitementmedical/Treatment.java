/*
 * A named medication treatment that keeps its doses in a Prises list and can be serialized. Its
 * edit methods delegate to Prises, which finds doses by time. getPosologyToSpeak turns a dose's
 * tablet count into a localized phrase for speech. Whether the treatment counts as built depends
 * on isBuilded, which reports whether a name is set.
 */
package nobug.montraitementmedical;

import android.content.res.Resources;

import java.io.Serializable;
import java.util.ArrayList;

public class Treatment implements Serializable {
    final static long serialVersionUID = 10L;
    private Prises prises;
    private String name;
    private boolean isBuilded = false;

    /**
     * Leaves prises null, so the dose methods fail until setPrises is called.
     */
    public Treatment(String name) {
        this.name = name;
    }

    /**
     * Each clocked hour becomes a dose of 0 tablets at a copy of its time.
     */
    public Treatment(String name, ArrayList<HourClocked> hoursClocked, boolean isBuilded) {
        this.name = name;
        this.prises = new Prises();
        this.isBuilded = isBuilded;
        for (Hour hourClocked : hoursClocked) {
            prises.addPrise(new Hour(hourClocked.getTime()), 0);
        }
    }

    public Treatment(String name, Prises prises) {
        this.name = name;
        this.prises = prises;
    }

    public Treatment(String name, Prises prises, boolean isBuilded) {
        this.name = name;
        this.prises = prises;
        this.isBuilded = isBuilded;
    }

    /**
     * The treatment has no name, so isBuilded stays false until setName is called.
     */
    public Treatment(ArrayList<HourClocked> hoursClocked) {
        this.name = null;
        this.prises = new Prises();
        for (HourClocked hourClocked : hoursClocked) {
            prises.addPrise(hourClocked.getHour(), 0);
        }
    }

    public void changePosology(Prise prise, float newPosology) {
        prises.changePosology(prise, newPosology);
    }

    public void insertHour(Hour hour, int position) {
        prises.addPrise(hour, 0, position);
    }

    public void changeHourPrise(long oldMilis, long newMilis) {
        prises.changePriseHour(oldMilis, newMilis);
    }

    public void deletePrise(HourClocked hourClocked) {
        prises.deletePrise(hourClocked);

    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
        isBuilded = true;
    }

    public boolean isBuilded() {
        return getName() != null;
    }


    public Prises getPrises() {
        return prises;
    }

    /**
     * Copies each Prise with getClone, so edits to the clone leave this treatment's doses
     * unchanged.
     */
    public Prises getPrisesClone() {
        Prises clone = new Prises();

        for (int i = 0; i < prises.getNbPrises(); i++) {
            clone.getPrises().add(prises.getPrises().get(i).getClone());
        }
        return clone;
    }

    public void setPrises(Prises prises) {
        this.prises = prises;
    }

    public boolean testPrise(int i) {

        return prises.getPrises().size() > 0;
    }


    /**
     * A time with no dose reads as 0 tablets.
     */
    public float getPosology(Hour hour) {
        Prise prise = prises.getPrise(hour.getTime());
        if (prise != null) {
            return prise.getNbComp();
        } else {
            return 0;
        }
    }

    /**
     * Splits the count into whole tablets and a quarter fraction. Example: 2.5 gives "2" plus
     * comprimé_no_dot plus un_demi plus "...". 3.0 gives "3" plus comprimé plus "...". A fraction
     * other than .25, .5 or .75 adds no fraction words.
     */
    public String getPosologyToSpeak(Hour hour) {
        StringBuilder builder = new StringBuilder();
        float comp = getPosology(hour);
        int compi = (int) comp;

        Resources resources;
        // Resources come from whichever static activity instance is set, trying the main activity
        // first.
        if (MainActivity.mainActivity != null) {
            resources = MainActivity.mainActivity.getResources();
        } else {
            resources = AlarmeSonne.alarmeSonne.getResources();
        }


        if (comp == compi) {
            builder.append(compi).append(resources.getString(R.string.comprimé));


        } else {

            builder.append(compi).append(resources.getString(R.string.comprimé_no_dot));
            if (comp - compi == .25f) {
                builder.append(resources.getString(R.string.un_quart));
            } else if (comp - compi == .5f) {
                builder.append(resources.getString(R.string.un_demi));

            } else if (comp - compi == .75f) {
                builder.append(resources.getString(R.string.trois_quarts));
            }

        }

        builder.append("...");
        return builder.toString();


    }
}
