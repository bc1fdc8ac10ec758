/*
 * An edit text that sends every touch to a gesture detector. It passes touches on to normal
 * editing only when MainActivity is in edit mode. Outside edit mode, a horizontal drag moves the
 * text through its scroll offset. The detector is built in a task run on the UI thread of
 * whichever activity is alive, and dispatchTouchEvent relies on that task having run.
 */
package nobug.montraitementmedical;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

public class MyEditText extends AppCompatEditText
{
    private GestureDetector mDetector;
    private boolean hasScroll = false;
    private Context context;
    
    /*Default constructor override*/
    public MyEditText(Context context)
    {
        super(context);
        this.context = context;
        initVars();
    }
    
    /*Default constructor override*/
    public MyEditText(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.context = context;
        initVars();
    }
    
    /*Default constructor override*/
    public MyEditText(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initVars();
    }
    
    /**
     * Initialize some vars
     */
    private void initVars()
    {
        // runOnUiThread runs the task at once when already on the UI thread and posts it
        // otherwise. MainActivity is tried first, then AlarmeSonne; with neither alive, no
        // detector is created.
        if (MainActivity.mainActivity != null)
            MainActivity.mainActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    initListeners();
                }
            });
        else if (AlarmeSonne.alarmeSonne != null)
            AlarmeSonne.alarmeSonne.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    initListeners();
                }
            });
    }
    
    @Override
    public boolean dispatchTouchEvent(MotionEvent event)
    {
        // The detector sees each event in both modes, so onDown and onScroll still run for touches
        // that are then refused. Returning false refuses the whole gesture, so no later events of
        // it reach this view.
        mDetector.onTouchEvent(event);

        //Touch events dispatched only in edition mode
        if (!MainActivity.isInEditMode)
            return false;
        return super.dispatchTouchEvent(event);
    }
    
    /**
     * Initialize listeners
     */
    private void initListeners()
    {
        // Instantiate the gesture detector with the
        // view context and an implementation of
        // GestureDetector.OnGestureListener
        mDetector = new GestureDetector(context, new MyGestureListener());
    }
    
    @Override
    public boolean performClick()
    {
        // Calls the super implementation, which generates an AccessibilityEvent
        // and calls the onClick() listener on the view, if any
        return super.performClick();
    }
    
    
    /**
     * Only onDown and onScroll consume events. Every other callback returns false or does nothing,
     * so taps, double taps and flings get no handling from the detector.
     */
    private class MyGestureListener implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener
    {
        @Override
        public boolean onDown(MotionEvent e)
        {
            // Reset at the start of each gesture, so hasScroll describes only the current touch
            // sequence.
            hasScroll = false;
            //Return true to consume the down
            return true;
        }
        
        @Override
        public boolean onFling(MotionEvent downEvent, MotionEvent currentEvent, float velocityX, float velocityY)
        {
            return false;
        }
        
        @Override
        public void onLongPress(MotionEvent e)
        {
        
        }
        
        @Override
        public boolean onScroll(MotionEvent downEvent, MotionEvent currentEvent, float distanceX, float distanceY)
        {
            hasScroll = true;
            // distanceX is the movement since the previous scroll callback, not since the down
            // event, so the offset is set to the negated last step rather than added up. For
            // example, a finger moving 12 px right gives distanceX -12 and scrollX 12.
            setScrollX(- (int) distanceX);
            return true;
        }
        
        @Override
        public void onShowPress(MotionEvent e)
        {
        
        }
        
        @Override
        public boolean onSingleTapUp(MotionEvent e)
        {
            return false;
        }
        
        @Override
        public boolean onDoubleTap(MotionEvent e)
        {
            return false;
        }
        
        @Override
        public boolean onDoubleTapEvent(MotionEvent e)
        {
            return false;
        }
        
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e)
        {
            return false;
        }
    }
}
