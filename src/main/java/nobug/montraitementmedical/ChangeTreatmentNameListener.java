package nobug.montraitementmedical;

/**
 * Listen to a treatment name typed; a null old name is a new treatment.
 */
public interface ChangeTreatmentNameListener {
    void treatmentNameChanged(String oldTreatmentName, String newTreatmentName, CanApplyListener canApplyListener);
}
