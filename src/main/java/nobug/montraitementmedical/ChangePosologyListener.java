package nobug.montraitementmedical;

/**
 * Listen to a dose changed for one treatment
 */
public interface ChangePosologyListener {
    void posologyChanged(String treatmentName, Prise oldPrise, Prise newPrise, CanApplyListener canApplyListener);
}
