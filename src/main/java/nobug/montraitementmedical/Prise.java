/*
 * A serializable dose: the time it is taken, held as an Hour, and the tablet count, held as a
 * float so fractions such as 0.5 can be stored.
 */
package nobug.montraitementmedical;

import java.io.Serializable;

public class Prise implements Serializable {
    private Hour hour;
    private float nbComp;
    final static long serialVersionUID = 10L;

    public Prise(Hour hour, float nbComp) {
        // Copies the time into a new Hour, so later changes to the caller's Hour do not move this
        // dose.
        this.hour = new Hour(hour.getTime());
        this.nbComp = nbComp;
    }

    public Prise(HourClocked hour, float nbComp) {
        this.hour = hour.getHour();
        this.nbComp = nbComp;
    }

    public Hour getHour() {
        return hour;
    }

    public void setHour(Hour hour) {
        this.hour = hour;
    }

    public void setHour(long milis) {
        hour = new Hour(milis);
    }


    public float getNbComp() {
        return nbComp;
    }

    public void setNbComp(float nbComp) {
        this.nbComp = nbComp;
    }

    @Override
    public String toString() {
        return Utils.sdf.format(hour.getTime()) + " : " + nbComp + " cp";
    }

    /**
     * Builds a new Hour from the same milliseconds, so the clone's time can change independently
     * of this dose.
     */
    public Prise getClone() {
        return new Prise(new Hour(getHour().getTime()), getNbComp());
    }
}
