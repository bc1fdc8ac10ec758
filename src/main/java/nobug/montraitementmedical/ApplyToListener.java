package nobug.montraitementmedical;

/**
 * Receives the day being edited and the pattern chosen in the apply-to dialog.
 */
public interface ApplyToListener {
    void applyTo(Day daySelected, Pattern pattern);
}
