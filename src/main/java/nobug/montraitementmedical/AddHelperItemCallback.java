package nobug.montraitementmedical;

import android.view.View;

/**
 * Receives the clicked view plus the current drawer, spinner and helper selections.
 */
public interface AddHelperItemCallback
{
    void addHelpItem(View v, int selectedDrawerItem, int typeSpinnerSelected, int selectedHelperItem, int positionofPdfspinnerSelected, int positionofImagespinnerSelected);
}
