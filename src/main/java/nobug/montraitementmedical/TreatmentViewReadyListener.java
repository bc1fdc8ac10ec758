/*
 * Notified with a TreatmentView once TreatmentTask has created and cached it.
 */
package nobug.montraitementmedical;

public interface TreatmentViewReadyListener {
    public void treatmentViewReady(TreatmentView treatmentView);
}
