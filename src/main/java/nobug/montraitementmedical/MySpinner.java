/*
 * A spinner that only responds to touch while the app is in edit mode and no scroll is in
 * progress. It reads the static flags TreatmentView.hasScroll and MainActivity.isInEditMode on
 * each touch event. A click marks the spinner as clicked and notifies the registered
 * SpinnerClickedListener before the normal spinner click behaviour runs. Callers reset the clicked
 * flag with setClicked.
 */
package nobug.montraitementmedical;

import android.content.Context;
import android.support.v7.widget.AppCompatSpinner;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

public class MySpinner extends AppCompatSpinner {

    private SpinnerClickedListener spinnerClickedListener;
    /**
     * Set to true by performClick and not cleared anywhere in this class; only setClicked(false)
     * resets it.
     */
    boolean isClicked = false;

    public MySpinner(Context context) {
        super(context);
    }

    public MySpinner(Context context, int mode) {
        super(context, mode);
    }

    public MySpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {

        // The flags are read on every event, so a scroll that starts mid-gesture disables the
        // spinner from the next event on. Returning false without calling super leaves the event
        // unconsumed, so the spinner's own click never fires.
        if (!TreatmentView.hasScroll && MainActivity.isInEditMode) {

            setEnabled(true);
            Log.e("Dispatch Touch", " use Spinner Click");
            return super.dispatchTouchEvent(event);
        } else {
            setEnabled(false);
            clearFocus();
            return false;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        Log.e("On Intercept", " TouchEvent : " + ev.getAction());
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean performClick() {
        Log.e("Perform", " Click");
        isClicked = true;
        // The listener runs before super.performClick, so it already sees isClicked as true.
        if (null != spinnerClickedListener) {
            spinnerClickedListener.spinnerClicked(this);
        }


        return super.performClick();
    }

    public SpinnerClickedListener getSpinnerClickedListener() {
        return spinnerClickedListener;
    }

    public void setSpinnerClickedListener(SpinnerClickedListener spinnerClickedListener) {
        this.spinnerClickedListener = spinnerClickedListener;
    }

    @Override
    public void setTag(Object tag) {

        // Any tag that is not an HourClocked must be a non-null Long, because the else branch
        // unboxes it. A previous tag is cast to the same type as the branch taken, so mixing tag
        // types on one spinner throws.
        if (tag instanceof HourClocked) {

            HourClocked oldTag = (HourClocked) getTag();


            StringBuilder stringBuilder = new StringBuilder(" - setTag()" + " - " + "HourClocked ");

            if (oldTag != null) {
                stringBuilder.append(" - oldTag : " + oldTag.getTimeStr());
            }
            stringBuilder.append(" --> newTag : " + ((HourClocked) tag).getTimeStr());


        } else {
            StringBuilder stringBuilder = new StringBuilder(" - setTag()" + " - " + "Long ");
            if (getTag() != null) {
                long oldTag = (long) getTag();
                stringBuilder.append(" - oldTag : " + new Hour(oldTag).getTimeStr());
            }
            stringBuilder.append(" --> newTag : " + new Hour((long) tag).getTimeStr());

        }


        super.setTag(tag);
    }

    public boolean isClicked() {
        return isClicked;
    }

    public void setClicked(boolean clicked) {
        isClicked = clicked;
    }
}
