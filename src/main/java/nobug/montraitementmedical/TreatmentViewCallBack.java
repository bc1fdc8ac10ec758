/*
 * Notified with a TreatmentView once it has been built.
 */
package nobug.montraitementmedical;

public interface TreatmentViewCallBack {
    public void treatmentViewBuilded(TreatmentView treatmentView);

}
