package nobug.montraitementmedical;

import android.view.View;

/**
 * Registers a help tip on a view: its icon drawable (-1 for none), the Helper mode, the
 * description string and the pointer's offsets.
 */
public interface AddHelperItemCallback
{
    void addHelpItem(View view, int drawableId, int mode, int descriptionId, int deltaX, int deltaY);
}
