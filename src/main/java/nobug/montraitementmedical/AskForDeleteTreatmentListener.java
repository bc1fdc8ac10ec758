package nobug.montraitementmedical;

import android.widget.LinearLayout;

/**
 * Asks to delete a treatment; a null treatment is the unnamed row.
 */
public interface AskForDeleteTreatmentListener {
    void askForDelete(Treatment treatment, LinearLayout linearTreatment);
}
