/*
 * A ViewFlipper that logs each touch event reaching it at error level and otherwise dispatches it
 * unchanged to the standard ViewFlipper handling.
 */
package nobug.montraitementmedical;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.ViewFlipper;

public class MyViewFlipper extends ViewFlipper {
    public MyViewFlipper(Context context) {
        super(context);
    }

    public MyViewFlipper(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        Log.e("Dispatch", " View Flipper");
        return super.dispatchTouchEvent(ev);
    }
}
