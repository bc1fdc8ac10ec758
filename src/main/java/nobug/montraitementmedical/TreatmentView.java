/*
 * Builds and keeps up to date the on-screen schedule of one Day: a day header, a row of hour
 * spinners with alarm icons, and a scrolling list of treatment rows, each with a name field and
 * one posology spinner per hour. setDay runs a chain of LayoutsBuildedListener steps, each started
 * by the one before: day header, hours row, scroll view, treatment rows, then the "add treatment"
 * row. Most view insertions are posted through fragmentActivity.runOnUiThread, so initListeners or
 * setFragmentActivity must run before setDay. User edits are reported through the listener fields,
 * often with a CanApplyListener that rolls the widget back when refused, and the owner then calls
 * methods such as treatmentAdded, hourRemoved, refreshHours or refreshPosology to bring the views
 * in line. Child views are found by tags: rows carry the treatment name or "NO_TREATMENT", the add
 * row "ADD_LAYOUT", posology spinners their hour time as a Long, and hour spinners and alarm icons
 * an HourClocked copy.
 */
package nobug.montraitementmedical;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class TreatmentView extends LinearLayout
{
    /**
     * Static, so every TreatmentView shares it. onScroll sets it. It is cleared on any two-finger
     * event and after a one-finger ACTION_UP has been dispatched, so code reading it while that
     * ACTION_UP is handled can still tell a drag from a tap.
     */
    public static boolean hasScroll = false;

    private Typeface kaushan;

    /**
     * Keys accepted by getView. Each one names a fixed child position in the built layout rather
     * than a stored reference.
     */
    public static final int DAY_VIEW = 0;
    public static final int HOURCLOCKED_VIEW = 1;
    public static final int REVEIL_VIEW = 2;
    public static final int ADD_HOUR_VIEW = 3;
    public static final int TREATMENT_NAME_VIEW = 4;
    public static final int DELETE_TREATMENT_VIEW = 5;
    public static final int POSOLOGY_VIEW = 6;

    private int nbHours = 0;
    private int nbTreatments = 0;
    private boolean isInEditMode = false;

    private int hourWidth;
    private int treatmentWidth;
    private int dayIndexOnScreen;

    /**
     * Inner LinearLayout of the scroll view. Its children are the treatment rows, tagged with a
     * name or "NO_TREATMENT", plus the add row tagged "ADD_LAYOUT". Loops over it rely on those
     * tags to skip the add row.
     */
    private LinearLayout mainLayout;
    /**
     * The "add treatment" row, or null when it isn't in mainLayout. addTreatmentAddLayout builds
     * one only while this is null, and removeTreatmentAddLayout sets it back to null, so at most
     * one add row is created per null state.
     */
    private LinearLayout linearAdd;
    /**
     * Spinner listing the hours that aren't clocked yet for the day. Its MySpinHoursAdapter list
     * loses an hour in insertHourClocked and gets one back in hourRemoved.
     */
    private MySpinner addHourSpin;
    /**
     * Hours row. Child 0 is the frame holding the hidden name field, and children 1 to n are one
     * FrameLayout per clocked hour, with the spinner at child 0 and the alarm icon at child 1.
     * That is why hour index i is looked up at i + 1.
     */
    private LinearLayout linearHoursMain;
    /**
     * Target of the gesture detector's scroll and fling; the ScrollView's own touch handling sits
     * behind dispatchTouchEvent.
     */
    private ScrollView scrollView;
    private LayoutInflater inflater;
    private TextView dayView;
    private android.view.View.OnClickListener onClickListener;

    private Day day;

    private MotionEvent oldEvent;

    private GestureDetector mDetector;
    private ScaleGestureDetector mScaleDetector;

    private int lastAction = 0;

    private Utils utils = new Utils();

    /**
     * While true, alarm icons show the delete-hour drawable and a click asks to delete the hour
     * instead of toggling its alarm. Posted runnables read it when they run, so the latest value
     * wins.
     */
    private boolean deleteIconsOnScreen = false;

    private int layoutHeight;
    private int layoutWidth;
    /**
     * Multiplies the width of every MySpinHoursAdapter item; nothing in this class changes it from
     * 1.
     */
    private float scaleX = 1.f;

    /**
     * Blocks a second tap on an alarm icon while its highlight animation runs. highLight and the
     * icon's click handler both set and clear it.
     */
    private boolean isHighlighting = false;

    /**
     * Visibility given to alarm icons outside delete mode. toggleAlarm sets it, and getBitmap
     * hides the icons for a moment and then puts this value back.
     */
    private int alarmVisibility = VISIBLE;

    private Context context;
    private FragmentActivity fragmentActivity;

    /**
     * Callbacks to the owning code, any of which may be unset. The hour, status, name and posology
     * callbacks receive a CanApplyListener so a refused change can be rolled back here. Delete and
     * insert requests only report; the view changes later, when hourRemoved, treatmentRemoved or
     * insertHourClocked is called.
     */
    private AskForDeleteTreatmentListener askForDeleteTreatmentListener;
    private AskForDeleteHourListener askForDeleteHourListener;
    private HourClockedStatusChangedListener hourClockedStatusChangedListener;
    private ChangeHourListener changeHourListener;
    private ChangePosologyListener changePosologyListener;
    private AddTreatmentListener addTreatmentListener;
    private ChangeTreatmentNameListener changeTreatmentNameListener;
    private InsertHourListener insertHourListener;

    /**
     * Each constructor stores the context and runs initVars. No child views exist until setDay
     * runs.
     */
    public TreatmentView(Context context)
    {
        super(context);
        this.context = context;
        initVars();
    }

    public TreatmentView(Context context, @Nullable AttributeSet attrs)
    {
        super(context, attrs);
        this.context = context;
        initVars();
    }

    public TreatmentView(Context context, @Nullable AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initVars();
    }

    /**
     * Replaces the day and rebuilds every child view. fragmentActivity must already be set. The
     * listener fires once the add treatment row has been added at the end of the chain.
     */
    public void setDay(Day day, LayoutsBuildedListener layoutsBuildedListener)
    {
        this.day = day;
        initLayouts(layoutsBuildedListener);
    }

    public FragmentActivity getFragmentActivity()
    {
        return fragmentActivity;
    }

    public void setFragmentActivity(FragmentActivity fragmentActivity)
    {
        this.fragmentActivity = fragmentActivity;
    }

    /**
     * Builds a ready-to-use view away from the UI thread. initListeners runs first so
     * fragmentActivity is set before setDay posts to it. The day needs at least one treatment,
     * because the row chain starts by reading index 0. The callback runs on the UI thread, from
     * the last step of the chain.
     */
    public static void buildTreatmentView(final FragmentActivity fragmentActivity, final Context context, final Day day, final TreatmentViewCallBack treatmentViewCallBack)
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                final TreatmentView treatmentView = new TreatmentView(context);

                treatmentView.initListeners(fragmentActivity);

                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

                layoutParams.gravity = Gravity.CENTER_HORIZONTAL;

                // The _4sdp dimension is converted to pixels and used as padding on all four
                // sides.
                int padding = (int) context.getResources().getDimension(R.dimen._4sdp);

                treatmentView.setPadding(padding, padding, padding, padding);

                treatmentView.setLayoutParams(layoutParams);

                treatmentView.setDay(day, new LayoutsBuildedListener()
                {
                    @Override
                    public void layoutBuilded()
                    {
                        treatmentViewCallBack.treatmentViewBuilded(treatmentView);
                    }
                });
            }
        }).start();
    }

    /**
     * One pointer: the gesture detector sees the event, and normal dispatch still runs so children
     * get taps. Two pointers: only the scale detector sees it and children get nothing. Three or
     * more: normal dispatch only.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev)
    {
        boolean ret = false;
        if(ev.getPointerCount() == 1)
        {
            mDetector.onTouchEvent(ev);
        }
        else if(ev.getPointerCount() == 2)
        {
            hasScroll = false;
            return mScaleDetector.onTouchEvent(ev);
        }

        // The flag is cleared after dispatch, not before, so children handling this ACTION_UP
        // still see the scroll flag from the drag that came before it.
        ret = super.dispatchTouchEvent(ev);

        if(ev.getPointerCount() == 1 && ev.getAction() == MotionEvent.ACTION_UP)
            hasScroll = false;

        return ret;
    }

    /**
     * Sets up what every build needs: the inflater, the font, vertical stacking of header, hours
     * row and scroll view, and the fixed treatment width.
     */
    private void initVars()
    {
        inflater = LayoutInflater.from(context);

        initFonts();

        setOrientation(VERTICAL);

        treatmentWidth = (int) context.getResources().getDimension(R.dimen._100sdp);
    }

    private void initFonts()
    {
        kaushan = Typeface.createFromAsset(context.getAssets(), "fonts/Kaushan.otf");
    }

    /**
     * Returns a child found by fixed position, or null for an unknown key or a missing parent. The
     * treatment keys always refer to the first treatment's row; the day must have at least one
     * treatment, since get(0) is read.
     */
    public View getView(int theView)
    {
        switch (theView)
        {
            case DAY_VIEW :
                return dayView;
            // The first hour frame. Child 0 of linearHoursMain is the header frame.
            case HOURCLOCKED_VIEW:
                return linearHoursMain.getChildAt(1);
            // The alarm icon of the first hour frame: child 1 of that frame.
            case REVEIL_VIEW:
                return ((FrameLayout)linearHoursMain.getChildAt(1)).getChildAt(1);
            // Child 1 of the header frame, the second view in the frame that holds the hidden name
            // field.
            case ADD_HOUR_VIEW:
                if(linearHoursMain != null)
                {
                    FrameLayout frameAddHour = (FrameLayout) linearHoursMain.getChildAt(0);
                    if (frameAddHour != null)
                        return frameAddHour.getChildAt(1);
                    else
                        return null;
                }
                else
                    return null;
            // The row's first child, the frame with the name field and delete icon.
            case TREATMENT_NAME_VIEW:
                String tag = day.getAllTreatments().get(0).getName();
                // Rows for unnamed or not yet built treatments are tagged "NO_TREATMENT", so the
                // lookup must use the same fallback.
                if(tag == null || !day.getAllTreatments().get(0).isBuilded())
                    tag = "NO_TREATMENT";
                LinearLayout linearTreatment = mainLayout.findViewWithTag(tag);
                if(linearTreatment != null)
                {
                    return linearTreatment.getChildAt(0);
                }
                else
                    return null;
            case DELETE_TREATMENT_VIEW :
                String tag2 = day.getAllTreatments().get(0).getName();

                if(tag2 == null || !day.getAllTreatments().get(0).isBuilded())
                    tag2 = "NO_TREATMENT";
                LinearLayout linearTreatment2 = mainLayout.findViewWithTag(tag2);
                if(linearTreatment2 != null)
                {
                    // Child 0 of a row is the name frame; its child 1 is the delete icon, the same
                    // position setDeleteViews uses.
                    FrameLayout frameDelete = (FrameLayout) linearTreatment2.getChildAt(0);
                    if(frameDelete != null)
                    {
                        return frameDelete.getChildAt(1);
                    }
                    else
                        return null;
                }
                else
                    return null;
            // Child 1 of the row is the posology spinner for the first clocked hour.
            case POSOLOGY_VIEW :
                String tag3 = day.getAllTreatments().get(0).getName();

                if(tag3 == null || !day.getAllTreatments().get(0).isBuilded())
                    tag3 = "NO_TREATMENT";

                LinearLayout linearTreatment3 = mainLayout.findViewWithTag(tag3);

                if(linearTreatment3 != null)
                    return linearTreatment3.getChildAt(1);
                else
                    return null;
            default:
                break;
        }

        return null;
    }

    /**
     * Clearing is posted to the UI thread while the rebuild starts on a new thread. Each step
     * calls the next from its own completion callback, so children end up in the order day header,
     * hours row (inserted at index 1), scroll view. With a null day nothing is rebuilt and the
     * listener never fires.
     */
    private void initLayouts(final LayoutsBuildedListener layoutsBuildedListener)
    {
        fragmentActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                removeAllViews();
            }
        });

        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // Reset so the chain's final addTreatmentAddLayout builds a new add row for the
                // new mainLayout; a leftover reference would make it return without building
                // anything or calling the listener.
                linearAdd = null;

                if(day != null)
                {
                    initDayLayout(new LayoutsBuildedListener() {
                        @Override
                        public void layoutBuilded() {
                            initHoursLayout(new LayoutsBuildedListener() {
                                @Override
                                public void layoutBuilded() {
                                    inflateScrollView(new LayoutsBuildedListener() {
                                        @Override
                                        public void layoutBuilded() {
                                            initTreatmentsLayout(layoutsBuildedListener);
                                        }
                                    });
                                }
                            });
                        }
                    });
                }
            }
        }).start();
    }

    public InsertHourListener getInsertHourListener()
    {
        return insertHourListener;
    }

    public void setInsertHourListener(InsertHourListener insertHourListener)
    {
        this.insertHourListener = insertHourListener;
    }

    /**
     * Runs on the UI thread inside the build chain. It replaces scrollView and mainLayout with new
     * instances, so anything that held the old mainLayout no longer matches. It is appended after
     * the day header and hours row.
     */
    private void inflateScrollView(final LayoutsBuildedListener layoutsBuildedListener)
    {
        View scrollViewLayout = inflater.inflate(R.layout.scroll_view_layout, null);
        scrollView = (ScrollView) scrollViewLayout.findViewById(R.id.scroll_view);
        mainLayout = (LinearLayout) scrollViewLayout.findViewById(R.id.main_layout);

        addView(scrollViewLayout);

        if(layoutsBuildedListener != null)
            layoutsBuildedListener.layoutBuilded();
    }

    /**
     * Walks the treatment list one row at a time through recursion. When treatmentToAdd is
     * non-null it is used at every step instead of the list item. With processMoreCall true, each
     * finished row starts the next one; after the last, the add row is built and the caller's
     * listener is handed on. Example: three treatments give rows 0, 1, 2, then
     * addTreatmentAddLayout(listener). With false, one row is added and the listener fires.
     */
    private void initTreatmentLayout(final Treatment treatmentToAdd, final ArrayList<Treatment> listTreatmentsToAdd, final int index, final boolean processMoreCall, final LayoutsBuildedListener layoutsBuildedListener)
    {
        addTreatmentLine(treatmentToAdd == null ? listTreatmentsToAdd.get(index) : treatmentToAdd, new LayoutsBuildedListener()
        {
            @Override
            public void layoutBuilded()
            {
                if(processMoreCall)
                {
                    if(index + 1 < listTreatmentsToAdd.size())
                        initTreatmentLayout(treatmentToAdd, listTreatmentsToAdd, index + 1, true, layoutsBuildedListener);
                        else
                        addTreatmentAddLayout(layoutsBuildedListener);
                }
                else if(layoutsBuildedListener != null)
                    layoutsBuildedListener.layoutBuilded();
            }
        });
    }

    /**
     * Starts the row walk at index 0 and asks for the add row at the end.
     */
    private void initTreatmentsLayout(final LayoutsBuildedListener layoutsBuildedListener)
    {
        initTreatmentLayout(null, day.getAllTreatments(), 0, true, layoutsBuildedListener);
    }

    /**
     * Inflates one treatment row, sizes and tags it, wires the delete icon and the name editor,
     * and appends one posology spinner per prise. The row itself is added through a posted
     * runnable, but the listener is called straight away, so off the UI thread it can fire before
     * the row is attached.
     */
    private void addTreatmentLine(final Treatment treatmentToAdd, final LayoutsBuildedListener layoutsBuildedListener)
    {
        final View itemLayout = inflater.inflate(R.layout.linear_item_main, null);

        final LinearLayout linearItemMain = (LinearLayout) itemLayout.findViewById(R.id.linear_item_main);

        final MyEditText treatmentName = (MyEditText) itemLayout.findViewById(R.id.treatment_name_item);
        final ImageView deleteView = (ImageView) itemLayout.findViewById(R.id.delete_treatment_view);

        // The name frame is as wide as the hours row's header frame, so posology columns line up
        // with hour columns. Example: seven hours give 160sdp.
        ViewGroup.LayoutParams layoutParams = ((FrameLayout)treatmentName.getParent()).getLayoutParams();
        layoutParams.width = getTreatmentNameWidth(day.getAllHours().size());
        ((FrameLayout)treatmentName.getParent()).setLayoutParams(layoutParams);
        treatmentName.setTextSize(getTreatmentNameFontSize(day.getAllHours().size()));

        // The row and its edit text share one tag. Lookups by name (getView, treatmentRemoved,
        // refreshPosology) depend on it, and getTreatmentFromDeleteView turns "NO_TREATMENT" back
        // into a null name.
        if(treatmentToAdd.getName() != null)
        {
            linearItemMain.setTag(treatmentToAdd.getName());
            treatmentName.setTag(treatmentToAdd.getName());
        }
        else
        {
            linearItemMain.setTag("NO_TREATMENT");
            treatmentName.setTag("NO_TREATMENT");
        }

        treatmentName.setTypeface(kaushan);

        treatmentName.setText(treatmentToAdd.getName());

        // The delete icon stays hidden unless the static MainActivity edit flag is on and
        // MainActivity.mainActivity exists.
        if(!MainActivity.isInEditMode || MainActivity.mainActivity == null)
            deleteView.setVisibility(INVISIBLE);

        // The click plays the highlight animation first. The treatment is read from the row's tag
        // when the animation ends, so a rename made in between is seen. The callback runs on the
        // Timer thread.
        deleteView.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                highLight(view, new AnimationFinishedListener()
                {
                    @Override
                    public void animationFinished()
                    {
                        Treatment treatment = getTreatmentFromDeleteView(deleteView);

                        if(treatment != null)
                        {
                            // A treatment with no name is reported as null together with its row.
                            if(treatment.getName() == null)
                                askForDeleteTreatmentListener.askForDelete(null, linearItemMain);
                            else if(askForDeleteTreatmentListener != null)
                                askForDeleteTreatmentListener.askForDelete(treatment, linearItemMain);
                        }
                    }
                });
            }
        });

        // Handles the editor's done action. It returns true in every case, so the event is
        // consumed even when no change is reported.
        treatmentName.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent)
            {
                // && binds tighter than ||, so this reads (key event is ACTION_UP) or (no key
                // event). A soft-keyboard action with no KeyEvent still counts.
                if(keyEvent != null && keyEvent.getAction() == KeyEvent.ACTION_UP || keyEvent == null)
                {
                    final String newTreatmentNameStr = textView.getText().toString();

                    if(newTreatmentNameStr != null)
                    {
                        String tag = (String) treatmentName.getTag();

                        // A "NO_TREATMENT" tag means the row hasn't been named yet, so the edit is
                        // treated as adding a treatment, not renaming one.
                        if(tag == null || tag.equals("NO_TREATMENT"))
                            tag = null;

                        final String oldTreatmentNameStr = tag;

                        if(oldTreatmentNameStr == null)
                        {
                            // Adding leaves the tags alone; treatmentAdded later retags the
                            // "NO_TREATMENT" row. On refusal the name is reset to null and the
                            // text cleared.
                            if(addTreatmentListener != null)
                                addTreatmentListener.treatmentToAdd(newTreatmentNameStr, new CanApplyListener()
                                {
                                    @Override
                                    public void canApply(boolean canApply)
                                    {
                                        if(!canApply)
                                        {
                                            treatmentToAdd.setName(oldTreatmentNameStr);
                                            treatmentName.setText(oldTreatmentNameStr);
                                        }
                                    }
                                });
                        }
                        else
                        {
                            // The reply is posted to the UI thread. On success the model name and
                            // both tags are updated so later lookups by name find this row. On
                            // refusal the old text is put back.
                            changeTreatmentNameListener.treatmentNameChanged(oldTreatmentNameStr, newTreatmentNameStr, new CanApplyListener()
                            {
                                @Override
                                public void canApply(final boolean canApply)
                                {
                                    fragmentActivity.runOnUiThread(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            if(canApply)
                                            {
                                                treatmentToAdd.setName(newTreatmentNameStr);
                                                treatmentName.setTag(newTreatmentNameStr);
                                                linearItemMain.setTag(newTreatmentNameStr);
                                            }
                                            else
                                            {
                                                treatmentToAdd.setName(oldTreatmentNameStr);
                                                treatmentName.setText(oldTreatmentNameStr);
                                            }
                                        }
                                    });
                                }
                            });
                        }
                    }
                }

                return true;
            }
        });


        // Spinners are appended in prise order, one per prise, after the name frame.
        for(Prise prise : treatmentToAdd.getPrisesClone().getPrises())
        {
            addSpinnerPosology(prise, -1, linearItemMain);
        }

        // The row joins mainLayout after any rows added earlier, and before the add row only when
        // that row was removed first.
        fragmentActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                mainLayout.addView(linearItemMain);
            }
        });

        if(layoutsBuildedListener != null)
            layoutsBuildedListener.layoutBuilded();
    }

    /**
     * Does nothing, and never calls the listener, when there is no add row. Otherwise the removal
     * and the reset to null both happen in the posted runnable.
     */
    public void removeTreatmentAddLayout(final LayoutsBuildedListener layoutsBuildedListener)
    {
        if(linearAdd != null)
        {
            fragmentActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    mainLayout.removeView(linearAdd);

                    linearAdd = null;

                    if(layoutsBuildedListener != null)
                        layoutsBuildedListener.layoutBuilded();
                }
            });
        }
    }

    /**
     * Works on a new thread. The show and hide helpers, setDeleteViews and toggleDeleteIcons only
     * queue UI work or start threads of their own, so the listener can fire before the views have
     * changed.
     */
    public void setEditMode(final boolean editMode, final LayoutsBuildedListener layoutsBuildedListener)
    {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if(editMode)
                {
                    showAddSpinHour();
                    showTreatmentAddLayout();
                }
                else
                {
                    hideAddSpinHour();
                    hideTreatmentAddLayout();
                }

                // Delete icons on treatment rows.
                setDeleteViews(editMode);

                toggleDeleteIcons(editMode);

                // Delete-or-alarm drawable on hour icons.
                if(layoutsBuildedListener != null)
                    layoutsBuildedListener.layoutBuilded();
            }
        }).start();
    }

    /**
     * Shows the add-hour spinner and makes it clickable; does nothing before the hours row exists.
     */
    public void showAddSpinHour()
    {
        fragmentActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if(addHourSpin != null)
                {
                    addHourSpin.setVisibility(VISIBLE);
                    addHourSpin.setClickable(true);
                }
            }
        });
    }

    public void hideAddSpinHour()
    {
        fragmentActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if(addHourSpin != null)
                {
                    addHourSpin.setVisibility(INVISIBLE);
                    addHourSpin.setClickable(false);
                }
            }
        });
    }

    /**
     * When no add row exists yet, one is built instead.
     */
    public void showTreatmentAddLayout()
    {
        fragmentActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if(linearAdd != null)
                {
                    linearAdd.setVisibility(VISIBLE);
                    linearAdd.setClickable(true);
                }
                else
                    addTreatmentAddLayout(null);
            }
        });
    }

    /**
     * Hides the add-hour spinner as well as the add row, the same as hideAddSpinHour.
     */
    public void hideTreatmentAddLayout()
    {
        fragmentActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Same hiding as hideAddSpinHour, inside this runnable.
                if(addHourSpin != null)
                {
                    addHourSpin.setVisibility(INVISIBLE);
                    addHourSpin.setClickable(false);
                }

                if(linearAdd != null)
                {
                    linearAdd.setVisibility(INVISIBLE);
                    linearAdd.setClickable(false);
                }
            }
        });
    }

    /**
     * Builds the add row only while linearAdd is null; if one already exists, the listener is
     * never called. The "ADD_LAYOUT" tag lets the row loops skip it. The listener fires on the UI
     * thread after the row is attached.
     */
    public void addTreatmentAddLayout(final LayoutsBuildedListener layoutsBuildedListener)
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                if(linearAdd == null)
                {
                    linearAdd = (LinearLayout) inflater.inflate(R.layout.add_treatment_layout, null);

                    linearAdd.setTag("ADD_LAYOUT");

                    TextView addTreatment = (TextView) linearAdd.findViewById(R.id.add_treatment_view);

                    // A click appends a new unnamed row and moves the add row below it.
                    addTreatment.setOnClickListener(new OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            highLight(view, new AnimationFinishedListener()
                            {
                                @Override
                                public void animationFinished()
                                {
                                    // The new treatment is built from the day's current hours.
                                    final Treatment treatment = new Treatment(day.getAllHours());

                                    // The add row comes off first, so the new row is appended
                                    // below the existing ones and the rebuilt add row ends up last
                                    // again.
                                    removeTreatmentAddLayout(new LayoutsBuildedListener()
                                    {
                                        @Override
                                        public void layoutBuilded()
                                        {
                                            addTreatmentLine(treatment, new LayoutsBuildedListener()
                                            {
                                                @Override
                                                public void layoutBuilded()
                                                {
                                                    // Null name and null callback tell the owner a blank
                                                    // treatment line was added.
                                                    if(addTreatmentListener != null)
                                                        addTreatmentListener.treatmentToAdd(null, null);

                                                    addTreatmentAddLayout(null);
                                                }
                                            });
                                        }
                                    });
                                }
                            });
                        }
                    });

                    fragmentActivity.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            mainLayout.addView(linearAdd);

                            // The row is hidden outside edit mode but still added, so
                            // showTreatmentAddLayout only needs to toggle visibility.
                            if(!MainActivity.isInEditMode)
                                linearAdd.setVisibility(INVISIBLE);

                            if(layoutsBuildedListener != null)
                                layoutsBuildedListener.layoutBuilded();
                        }
                    });
                }
            }
        }).start();


    }

    /**
     * Inflates the header, fills its text and appends it to this view on the UI thread. The
     * listener runs in that same runnable, so the rest of the chain continues on the UI thread.
     */
    private void initDayLayout(final LayoutsBuildedListener layoutsBuildedListener)
    {
        View dayLayout = inflater.inflate(R.layout.day_layout, null);

        final LinearLayout linearDay = (LinearLayout) dayLayout.findViewById(R.id.linear_day);

        dayView = (TextView) dayLayout.findViewById(R.id.day_view);
        dayView.setTypeface(kaushan);

        // dayView must exist before this call, because setDayView writes into it.
        setDayView();

        fragmentActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                addView(linearDay);

                if(layoutsBuildedListener != null)
                    layoutsBuildedListener.layoutBuilded();
            }
        });
    }

    public void setAddTreatmentListener(AddTreatmentListener addTreatmentListener)
    {
        this.addTreatmentListener = addTreatmentListener;
    }

    public void setChangeTreatmentNameListener(ChangeTreatmentNameListener changeTreatmentNameListener) {
        this.changeTreatmentNameListener = changeTreatmentNameListener;
    }

    public void setAskForDeleteTreatmentListener(AskForDeleteTreatmentListener askForDeleteTreatmentListener)
    {
        this.askForDeleteTreatmentListener = askForDeleteTreatmentListener;
    }

    public void setHourClockedStatusChangedListener(HourClockedStatusChangedListener hourClockedStatusChangedListener)
    {
        this.hourClockedStatusChangedListener = hourClockedStatusChangedListener;
    }

    public void setChangeHourListener(ChangeHourListener changeHourListener)
    {
        this.changeHourListener = changeHourListener;
    }

    public void setChangePosologyListener(ChangePosologyListener changePosologyListener)
    {
        this.changePosologyListener = changePosologyListener;
    }

    /**
     * Text is "<day name> - <date>"; the name comes from Utils.getDayName on the day's calendar
     * date.
     */
    private void setDayView()
    {
        StringBuilder sb = new StringBuilder(Utils.getDayName(context.getResources(), day.getCalendarDate(false)));

        sb.append(" - " + day.getDate());

        dayView.setText(sb.toString());
    }

    public String getDate()
    {
        return day.getDate();
    }

    /**
     * Formats the day's calendar date with Utils.dayForFileSdf and logs the same string at error
     * level.
     */
    public String getDateForFile()
    {
        Log.e("dateFromFile : ", Utils.dayForFileSdf.format(day.getCalendarDate(false).getTime()));
        return Utils.dayForFileSdf.format(day.getCalendarDate(false).getTime());
    }

    /**
     * Finds the row by its old name, shows its delete icon, and updates the name text and both
     * tags so later lookups by the new name work. The tags change at once; the text change is
     * posted.
     */
    public void treatmentNameChanged(Day day, String oldTreatmentName, final String newTreatmentName)
    {
        LinearLayout linearTreatment = mainLayout.findViewWithTag(oldTreatmentName);

        if(linearTreatment != null)
        {
            final ImageView deleteView = (ImageView) linearTreatment.findViewById(R.id.delete_treatment_view);

            if(deleteView != null)
            {
                fragmentActivity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        deleteView.setVisibility(VISIBLE);
                    }
                });
            }

            View frameTr;

            // Stops at the first FrameLayout, the name frame at child 0.
            for(int i = 0; i < linearTreatment.getChildCount(); i++)
            {
                frameTr = linearTreatment.getChildAt(i);

                if(frameTr instanceof  FrameLayout)
                {
                    View editText = ((FrameLayout)frameTr).getChildAt(0);

                    if(editText instanceof MyEditText)
                    {
                        fragmentActivity.runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                ((MyEditText)editText).setText(newTreatmentName);
                            }
                        });
                        // Tags are set straight away on the calling thread, so a lookup by the new
                        // name right after this call already finds the row.
                        editText.setTag(newTreatmentName);
                        linearTreatment.setTag(newTreatmentName);
                    }

                    break;
                }
            }
        }
    }

    /**
     * True when the hour count sits exactly on a size boundary of getTreatmentNameWidth. After an
     * add, 6 or 8 hours means the count just went from 5 to 6 or 7 to 8. After a removal, 5 or 7
     * means it just went down. Example: adding a sixth hour returns true, since names shrink from
     * 180sdp to 160sdp.
     */
    private boolean needToUpdateViews(boolean isAdd)
    {
        int nbHoursTmp = day.getAllHours().size();

        if(isAdd)
            return nbHoursTmp == 6 || nbHoursTmp == 8;
        else
            return nbHoursTmp == 5 || nbHoursTmp == 7;
    }

    /**
     * Removes the hour frame and every posology spinner tagged with that time, resizes the
     * remaining columns, and gives the hour back to the add-hour spinner. The scans run on the
     * calling thread; only the removals are posted.
     */
    public void hourRemoved(Day day, HourClocked hourClocked)
    {
        LinearLayout linearTreatment;
        View frameHour, spinHour = null;

        for(int i = 0; i < linearHoursMain.getChildCount(); i++)
        {
            frameHour = linearHoursMain.getChildAt(i);

            if(frameHour instanceof  FrameLayout)
            {
                spinHour = ((FrameLayout)frameHour).getChildAt(0);

                // Matched by time on the spinner's HourClocked tag; the loop doesn't stop at the
                // first match.
                if(spinHour instanceof MySpinner && ((HourClocked)spinHour.getTag()).getTime() == hourClocked.getTime())
                {
                    final View frameHourFinal = frameHour;

                    fragmentActivity.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            linearHoursMain.removeView(frameHourFinal);
                        }
                    });
                }
            }
        }


        // Each child is cast to LinearLayout. Untagged children and the add row are skipped.
        for(int j = 0; j < mainLayout.getChildCount(); j++)
        {
            View spinHourToDelete = null;

            linearTreatment = (LinearLayout) mainLayout.getChildAt(j);

            String tag = (String) linearTreatment.getTag();

            if (tag == null || tag.equals("ADD_LAYOUT"))
                continue;

            // Posology spinners are tagged with the hour time as a Long, and findViewWithTag uses
            // equals, so the autoboxed time matches on value.
            spinHourToDelete = linearTreatment.findViewWithTag(hourClocked.getTime());

            if (spinHourToDelete != null)
            {
                final View spinHourFinal = spinHourToDelete;

                final LinearLayout linearTreatmentFinal = linearTreatment;

                fragmentActivity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        linearTreatmentFinal.removeView(spinHourFinal);
                    }
                });
            }
        }
        // Both refreshes are posted, so they run after the removals queued above.
        updateHoursClockedViews();
        updatePosologiesViews();
        ((MySpinHoursAdapter) addHourSpin.getAdapter()).insertHour(hourClocked);

        needToUpdateViews(true);
    }

    /**
     * Removes the row for the name, with null mapped to "NO_TREATMENT". If the refreshed day is
     * left with a single unnamed treatment, treatmentAdded(…, null) makes sure a blank row shows.
     * Example: deleting the last named treatment leaves one "NO_TREATMENT" row.
     */
    public void treatmentRemoved(final Day dayRefreshed, String treatmentName)
    {
        String tag = treatmentName == null ? "NO_TREATMENT" : treatmentName;

        final LinearLayout linearTreatment = mainLayout.findViewWithTag(tag);

        if(linearTreatment != null)
        {
            fragmentActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    mainLayout.removeView(linearTreatment);

                    // Runs on the UI thread after the removal, so treatmentAdded's lookup no
                    // longer sees the removed row.
                    if(dayRefreshed.getAllTreatments().size() == 1 && dayRefreshed.getAllTreatments().get(0).getName() == null)
                        treatmentAdded(dayRefreshed, null);
                }
            });
        }
    }

    /**
     * Makes sure a row exists for the name. A row already tagged with that name means no change.
     * Otherwise the "NO_TREATMENT" placeholder is renamed in place, and only when there is none is
     * a new row appended, with the add row moved below it.
     */
    public void treatmentAdded(Day day, final String treatmentName)
    {
        LinearLayout linearTreatment = treatmentName != null ? mainLayout.findViewWithTag(treatmentName) : null;

        if(linearTreatment == null)
        {
            // Prefers reusing the blank row that the name editor just filled over adding a second
            // row.
            linearTreatment = mainLayout.findViewWithTag("NO_TREATMENT");

            if(linearTreatment == null)
            {
                // The add row is taken off, the new row appended, and the add row rebuilt, so it
                // stays last.
                removeTreatmentAddLayout(null);

                addTreatmentLine(new Treatment(treatmentName, day.getAllHours(),false), null);

                addTreatmentAddLayout(null);
            }
            else
            {
                final ImageView deleteView = (ImageView) linearTreatment.findViewById(R.id.delete_treatment_view);

                if(deleteView != null)
                {
                    fragmentActivity.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            deleteView.setVisibility(VISIBLE);
                        }
                    });
                }

                // The placeholder's child 0 is its name frame, and the edit text is child 0 inside
                // it.
                View frameTr = linearTreatment.getChildAt(0);

                if(frameTr instanceof  FrameLayout)
                {
                    View editText = ((FrameLayout) frameTr).getChildAt(0);

                    if (editText instanceof MyEditText)
                    {
                        fragmentActivity.runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                ((MyEditText)editText).setText(treatmentName);
                            }
                        });
                        // Tags are set directly on the calling thread, while the text change is
                        // posted.
                        editText.setTag(treatmentName);
                        linearTreatment.setTag(treatmentName);
                    }
                }
            }
        }
    }

    /**
     * Walks the rows on a new thread and posts a visibility change for each delete icon. It
     * expects child 0 of every LinearLayout row to be a FrameLayout whose child 1 is an ImageView.
     */
    public void setDeleteViews(final boolean showView)
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                for(int i = 0; i < mainLayout.getChildCount(); i++)
                {
                    View linearTreatment = mainLayout.getChildAt(i);

                    if (linearTreatment != null && linearTreatment instanceof LinearLayout)
                    {
                        final View frameTr = ((LinearLayout) linearTreatment).getChildAt(0);

                        if (frameTr instanceof FrameLayout)
                        {
                            final ImageView deleteView = (ImageView) ((FrameLayout) frameTr).getChildAt(1);

                            fragmentActivity.runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    if (showView)
                                        deleteView.setVisibility(VISIBLE);
                                    else
                                        deleteView.setVisibility(INVISIBLE);
                                }
                            });

                        }
                    }
                }
            }
        }).start();
    }

    /**
     * Selects newPrise's count on the spinner tagged with oldPrise's hour in the named row.
     * Nothing happens if the row or the spinner isn't found.
     */
    public void refreshPosology(Day day, String treatmentName, Prise oldPrise, final Prise newPrise)
    {
        String tag = treatmentName == null ? "NO_TREATMENT" : treatmentName;

        final LinearLayout linearTreatment = mainLayout.findViewWithTag(tag);

        if(linearTreatment != null && oldPrise != null)
        {
            final View spinPosology = linearTreatment.findViewWithTag(oldPrise.getHour().getTime());

            if(spinPosology != null)
            {
                // The spinner's listener still fires. When the day already holds the new count,
                // its comparison finds no difference and sends nothing back.
                fragmentActivity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        ((MySpinner) spinPosology).setSelection(((MySpinPosologiesAdapter) ((MySpinner)spinPosology).getAdapter()).getPosition(newPrise.getNbComp()), false);
                    }
                });

            }
        }
    }

    /**
     * Stores the mode, then updates each hour frame that has an alarm icon. Delete mode shows the
     * delete drawable, visible and clickable. Otherwise the alarm visibility comes back and the on
     * or off drawable is taken from the frame spinner's HourClocked tag.
     */
    public void toggleDeleteIcons(boolean showDeleteIcons)
    {
        deleteIconsOnScreen = showDeleteIcons;

        for(int i = 0; i < linearHoursMain.getChildCount(); i++)
        {
            final View frameHour = linearHoursMain.getChildAt(i);

            if (frameHour instanceof  FrameLayout)
            {
                // Frames without a reveil_view, such as one lacking an alarm icon, are skipped.
                final View imgReveil = frameHour.findViewById(R.id.reveil_view);

                if(imgReveil != null)
                {
                    fragmentActivity.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // The field is read when the runnable runs, so if this method is
                            // called twice quickly, the later mode applies to every icon.
                            if(deleteIconsOnScreen)
                            {
                                imgReveil.setBackground(getResources().getDrawable(R.drawable.icone_delete_hour));
                                imgReveil.setClickable(true);
                                imgReveil.setVisibility(VISIBLE);
                            }
                            else
                            {
                                if(alarmVisibility == VISIBLE)
                                    imgReveil.setClickable(true);
                                else
                                    imgReveil.setClickable(false);

                                imgReveil.setVisibility(alarmVisibility);

                                View spinHour = ((FrameLayout) frameHour).getChildAt(0);

                                if(spinHour instanceof MySpinner)
                                {
                                    HourClocked hourClocked = (HourClocked) spinHour.getTag();
                                    setReveilDrawable(imgReveil, hourClocked.isActivated());
                                }
                            }
                        }
                    });

                }
            }
        }
    }

    /**
     * Stores the new visibility, then posts a matching visibility and clickability change for
     * every alarm icon.
     */
    public void toggleAlarm(boolean hasAlarm)
    {
        if(hasAlarm)
            alarmVisibility = VISIBLE;
        else
            alarmVisibility = INVISIBLE;

        for(int i = 0; i < linearHoursMain.getChildCount(); i++)
        {
            View frameHour = linearHoursMain.getChildAt(i);

            if (frameHour instanceof  FrameLayout)
            {
                final View imgReveil = frameHour.findViewById(R.id.reveil_view);

                if(imgReveil != null)
                {
                    fragmentActivity.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            imgReveil.setVisibility(alarmVisibility);

                            if(alarmVisibility == INVISIBLE)
                                imgReveil.setClickable(false);
                            else
                                imgReveil.setClickable(true);
                    }
                });
                }
            }
        }
    }

    /**
     * Updates the drawable of the first hour frame whose spinner tag time equals the given hour's
     * time. The tag's own status isn't touched.
     */
    public void hourClockedStatusChanged(HourClocked hourClocked)
    {
        for(int i = 0; i < linearHoursMain.getChildCount(); i++)
        {
            View frameHour = linearHoursMain.getChildAt(i);

            if (frameHour instanceof  FrameLayout)
            {
                View spinHour = ((FrameLayout)frameHour).getChildAt(0);

                if(spinHour instanceof MySpinner)
                {
                    // Compared through hourClocked.getHour().getTime(), while other methods
                    // compare getTime() directly.
                    if (((HourClocked)spinHour.getTag()).getTime() == hourClocked.getHour().getTime())
                    {
                        View imgReveil = frameHour.findViewById(R.id.reveil_view);

                        if(imgReveil != null)
                        {
                            setReveilDrawable(imgReveil, hourClocked.isActivated());
                        }

                        break;
                    }
                }
            }
        }
    }

    /**
     * Moves a clocked hour from the old time to the new one. It retags the alarm icon and spinner,
     * reselects the spinner, and then retags every posology spinner that held the old time, so
     * later lookups by time find them.
     */
    public void refreshHours(Day day, HourClocked oldHourClocked, final HourClocked newHourClocked)
    {
        View frameHour;
        View spinHour = null;

        // Starts at 1 to skip the header frame.
        for(int i = 1; i < linearHoursMain.getChildCount(); i++)
        {
            frameHour = linearHoursMain.getChildAt(i);

            if (frameHour instanceof FrameLayout)
            {
                spinHour = ((FrameLayout) frameHour).getChildAt(0);

                if (spinHour instanceof MySpinner)
                {
                    if (((HourClocked)spinHour.getTag()).getTime() == oldHourClocked.getTime())
                    {
                        // The icon and the spinner each get their own HourClocked copy, so they
                        // don't share a status object.
                        View imgReveil = ((FrameLayout) frameHour).getChildAt(1);

                        if (imgReveil instanceof ImageView)
                        {
                            imgReveil.setTag(new HourClocked(newHourClocked));
                        }

                        final View spinHourFinal = spinHour;

                        spinHour.setTag(new HourClocked(newHourClocked));

                        // Selection is posted; the spinner's listener then sees a tag already
                        // equal to the new time and doesn't report a change.
                        fragmentActivity.runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                ((MySpinner)spinHourFinal).setSelection((((MySpinHoursAdapter)((MySpinner)spinHourFinal).getAdapter()).getPosition(newHourClocked.getHour())), false);
                            }
                        });

                        break;
                    }
                }
            }
        }

        for(int j = 0; j < mainLayout.getChildCount(); j++)
        {
            View linearTreatment = mainLayout.getChildAt(j);

            if(linearTreatment == null || !(linearTreatment instanceof LinearLayout))
                continue;

            View spinHourToTest = linearTreatment.findViewWithTag(oldHourClocked.getTime());

            if(spinHourToTest != null)
            {
                // Without this, refreshPosology and hourRemoved, which search by time, would miss
                // the spinner after the move.
                spinHourToTest.setTag(newHourClocked.getTime());
            }

        }
    }

    public AskForDeleteHourListener getAskForDeleteHourListener()
    {
        return askForDeleteHourListener;
    }

    public void setAskForDeleteHourListener(AskForDeleteHourListener askForDeleteHourListener)
    {
        this.askForDeleteHourListener = askForDeleteHourListener;
    }

    /**
     * Posts the on or off background for an alarm icon.
     */
    private void setReveilDrawable(final View imgReveil, final boolean isUp)
    {
        fragmentActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if(isUp)
                    imgReveil.setBackground(getResources().getDrawable(R.drawable.reveil_on));
                else
                    imgReveil.setBackground(getResources().getDrawable(R.drawable.reveil_off));
            }
        });
    }

    /**
     * Scans the hour frames from child 1 and matches on the time of the spinner's tag.
     */
    public boolean hasHourView(Hour hour)
    {
        View spinHour;
        Hour hourTmp;

        for(int i = 1; i < linearHoursMain.getChildCount(); i++)
        {
            spinHour = linearHoursMain.getChildAt(i);

            if(spinHour != null && spinHour instanceof  FrameLayout)
            {
                spinHour = ((FrameLayout)spinHour).getChildAt(0);

                // Hour spinners are tagged with HourClocked, which this cast reads as an Hour.
                hourTmp = (Hour)spinHour.getTag();

                if(hourTmp != null && hourTmp.getTime() == hour.getTime())
                    return true;
            }
        }

        return false;
    }

    /**
     * Adds views for an hour the day already contains, and does nothing if a view for it exists.
     * The hour's place in day.getAllHours() decides where the frame and spinners go. Example:
     * hours 08:00, 12:00, 20:00 with 12:00 new give index 1, so the frame becomes child 2 of the
     * hours row and each posology spinner child 2 of its row.
     */
    public void insertHourClocked(HourClocked hourClocked, LayoutsBuildedListener layoutsBuildedListener)
    {
        if(!hasHourView(hourClocked))
        {
            LinearLayout linearTreatment;
            // New hours are added in edit mode, so the new icon starts with the delete drawable.
            deleteIconsOnScreen = true;
            int indexHour = 0;

            //On positionne l'index pour ajouter le reveil à la bonne place
            while (indexHour < day.getAllHours().size() && day.getHour(indexHour).getTime() != hourClocked.getTime())
                indexHour++;

            // If the hour isn't in the day, no views are added and only the resizing below runs.
            if (indexHour < day.getAllHours().size())
            {
                ((MySpinHoursAdapter) addHourSpin.getAdapter()).removeHour(hourClocked);

                // +1 inside addSpinnerHour skips the header frame.
                addSpinnerHour(hourClocked, indexHour);

                //ajout d'une posologie vide pour chaque traitement
                for (int i = 0; i < mainLayout.getChildCount(); i++) {
                    linearTreatment = (LinearLayout) mainLayout.getChildAt(i);

                    if (linearTreatment == null)
                        continue;

                    String tag = (String) linearTreatment.getTag();

                    if (tag == null || tag.equals("ADD_LAYOUT"))
                        continue;

                    // Every treatment gets a 0 count for the new hour; untagged rows and the add
                    // row are skipped.
                    addSpinnerPosology(new Prise(hourClocked, 0.f), indexHour, linearTreatment);
                }
            }

            // Both refreshes are posted after the insertions.
            updateHoursClockedViews();
            updatePosologiesViews();

            needToUpdateViews(true);

        }
    }

    /**
     * The header frame isn't counted.
     */
    public int getNbHoursClockedViews()
    {
        return linearHoursMain.getChildCount() - 1;
    }

    /**
     * Goes from the delete icon to its frame and then to the row, and looks the treatment up by
     * the row's tag. Returns null if any parent is missing.
     */
    private Treatment getTreatmentFromDeleteView(View deleteImgView)
    {
        Treatment treatment = null;

        String tag;

        FrameLayout frameTr = (FrameLayout) deleteImgView.getParent();

        if(frameTr != null)
        {
            LinearLayout linearTreatment = (LinearLayout) frameTr.getParent();

            if(linearTreatment != null)
            {
                tag = (String)linearTreatment.getTag();
                // The "NO_TREATMENT" placeholder maps back to the null name the model uses.
                tag = (tag != null && tag.equals("NO_TREATMENT")) ? null : tag;
                treatment = day.getTreatments().getTreatment(tag, false);
            }
        }

        return treatment;
    }

    /**
     * A posology spinner's parent is its row, so only one step up is needed.
     */
    private Treatment getTreatmentFromPosology(MySpinner posology)
    {
        Treatment treatment = null;

        String tag;

        LinearLayout linearTreatment = (LinearLayout) posology.getParent();

        if(linearTreatment != null)
        {
            tag = (String) linearTreatment.getTag();
            tag = (tag != null && tag.equals("NO_TREATMENT")) ? null : tag;
            treatment = day.getTreatments().getTreatment(tag, false);
        }

        return treatment;
    }

    /**
     * Runs on the UI thread. The spinner layout and item layout depend on the current hour count,
     * and the spinner starts on the prise's count. It is tagged with the hour time as a Long.
     * Index -1 appends; otherwise it goes at index + 1, after the name frame.
     */
    private void addSpinnerPosology(final Prise prise, final int index, final LinearLayout linearTreatment)
    {
        fragmentActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                final MySpinner spin = (MySpinner) inflater.inflate(IdsUtils.getId(IdsUtils.SPINNER_POSOLOGY, day.getAllHours().size()), null);

                final MySpinPosologiesAdapter adapter = new MySpinPosologiesAdapter(context, IdsUtils.getId(IdsUtils.HOUR_ITEM_SEL, day.getAllHours().size()), Utils.getAllPosologies());

                spin.setAdapter(adapter);

                spin.setSelection(adapter.getPosition(prise.getNbComp()));

                spin.setTag(prise.getHour().getTime());

                spin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
                {

                    // The first onItemSelected comes from the initial selection when the spinner
                    // is laid out; skipping it keeps building the view from reporting a change.
                    private boolean isFirstPassage = true;

                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
                    {
                        if(isFirstPassage)
                            isFirstPassage = false;
                        else
                        {
                            // The hour is read from the tag when the item is selected, so a move
                            // made by refreshHours is respected.
                            long hourTag = (long)spin.getTag();

                            Treatment treatment = getTreatmentFromPosology(spin);

                            // Compared against the count stored in the day, so only a real
                            // difference is reported.
                            final Prise oldPrise = day.getTreatments().getTreatment(treatment.getName(), false).getPrises().getPrise(hourTag);
                            float nbComp = adapter.getItem(i);

                            if(oldPrise.getNbComp() != nbComp)
                            {
                                if(changePosologyListener != null)
                                    changePosologyListener.posologyChanged(treatment.getName(), oldPrise, new Prise(oldPrise.getHour(), nbComp), new CanApplyListener()
                                    {
                                        @Override
                                        public void canApply(boolean canApply)
                                        {
                                            // Restoring the old selection fires this listener
                                            // again, but the count then equals the stored one and
                                            // nothing is sent.
                                            if(!canApply)
                                                spin.setSelection(adapter.getPosition(oldPrise.getNbComp()), false);
                                        }
                                    });
                            }
                    }

                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView)
                    {

                    }
                });

                // Already on the UI thread here, so this runnable runs at once.
                fragmentActivity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if(index == -1)
                            linearTreatment.addView(spin);
                        else
                            linearTreatment.addView(spin, index + 1);
                    }
                });
            }
        });
    }

    /**
     * Hour index i lives at child i + 1. Returns null when there is no frame there.
     */
    private MySpinner getSpinnerHour(int indexHour)
    {
        View view = linearHoursMain.getChildAt(indexHour + 1);

        if(view != null && view instanceof FrameLayout)
            return (MySpinner)((FrameLayout)view).getChildAt(0);
        else
            return null;
    }

    /**
     * The density is first truncated to an int. For a density of 1.0 or 1.5 that gives 1, and px
     * comes back unchanged. For any other density the result is px × 1.3 / density. Example: 30 at
     * density 2.0 gives 19.5; at 3.0 it gives 13.
     */
    public float convertPxToDp(Context context, float px)
    {
        float factor = (int)context.getResources().getDisplayMetrics().density;

        if(factor == 1.f)
            return px;
        else
        {
            float ratio = 1.3f;

            factor = context.getResources().getDisplayMetrics().density;

            return px * ratio / factor;
        }
    }

    /**
     * Name column width by hour count: 1–5 hours give 180sdp, 6–7 give 160sdp, 8 or more give
     * 140sdp.
     */
    public int getTreatmentNameWidth(int nbHours)
    {
        if(nbHours < 6)
            return getResources().getDimensionPixelOffset(R.dimen._180sdp);
        else if(nbHours < 8)
            return getResources().getDimensionPixelOffset(R.dimen._160sdp);
        else
            return getResources().getDimensionPixelOffset(R.dimen._140sdp);
    }

    /**
     * 30, 29 or 28 by the same hour bands as the width, each passed through convertPxToDp. The
     * result feeds setTextSize.
     */
    public float getTreatmentNameFontSize(int nbHours)
    {
        if(nbHours < 6)
            return convertPxToDp(context, 30.f);
        else if(nbHours < 8)
            return convertPxToDp(context, 29.f);
        else
            return convertPxToDp(context, 28.f);
    }

    /**
     * Resizes the hours row's header frame to the current name width. It then notifies each hour
     * adapter so its views are inflated again with the layout for the current hour count.
     */
    private void updateHoursClockedViews()
    {
        fragmentActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                View view = linearHoursMain.getChildAt(0);

                if(view != null && view instanceof FrameLayout)
                {
                    ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                    layoutParams.width = getTreatmentNameWidth(day.getAllHours().size());
                    view.setLayoutParams(layoutParams);
                    ((EditText)((FrameLayout)view).getChildAt(0)).setTextSize(getTreatmentNameFontSize(day.getAllHours().size()));
                }

                // Loops over the day's hour count, not the child count; getSpinnerHour returns
                // null for missing frames.
                for(int i = 0; i < day.getAllHours().size(); i++)
                {
                    MySpinner spin = getSpinnerHour(i);

                    if(spin != null)
                    {
                        ((MySpinHoursAdapter) spin.getAdapter()).notifyDataSetChanged();
                        spin.refreshDrawableState();
                        spin.postInvalidate();
                    }
                }
            }
        });
    }

    /**
     * The same resizing for every row: its name frame gets the current width and font, and each
     * posology spinner at child 1 and beyond is refreshed so its layout matches the hour count.
     */
    private void updatePosologiesViews()
    {
        fragmentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View view1, view2;
                LinearLayout linear;
                for(int i = 0; i < mainLayout.getChildCount(); i++)
                {
                    view1 = mainLayout.getChildAt(i);

                    if(view1 != null && view1 instanceof LinearLayout)
                    {
                        linear = (LinearLayout) view1;

                        view2 = linear.getChildAt(0);

                        if(view2 != null && view2 instanceof FrameLayout)
                        {
                            ViewGroup.LayoutParams layoutParams = view2.getLayoutParams();

                            layoutParams.width = getTreatmentNameWidth(day.getAllHours().size());

                            view2.setLayoutParams(layoutParams);

                            ((EditText)((FrameLayout)view2).getChildAt(0)).setTextSize(getTreatmentNameFontSize(day.getAllHours().size()));
                        }

                        for(int j = 1; j < linear.getChildCount(); j++)
                        {
                            view2 = linear.getChildAt(j);

                            if(view2 != null && view2 instanceof MySpinner)
                            {
                                MySpinner spin = (MySpinner) view2;
                                ((MySpinPosologiesAdapter) spin.getAdapter()).notifyDataSetChanged();
                                spin.refreshDrawableState();
                                spin.postInvalidate();
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Keeps clickability tied to visibility, so hidden views don't take taps.
     */
    private void setVisibleView(final View view, final int visible)
    {
        fragmentActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                view.setVisibility(visible);

                if(visible == VISIBLE)
                    view.setClickable(true);
                else
                    view.setClickable(false);
            }
        });
    }

    /**
     * Runs on the UI thread. It builds one hour frame: a layout chosen by hour count, an alarm
     * icon with a delete or on/off drawable, and a spinner limited to the hours between its
     * clocked neighbours. Index -1 appends; otherwise the frame goes at index + 1, after the
     * header frame.
     */
    private void addSpinnerHour(final HourClocked hourClocked, final int index)
    {
        fragmentActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // The layout is picked from the current hour count, so frames added at different
                // counts can differ until updateHoursClockedViews runs.
                final FrameLayout layout = (FrameLayout) inflater.inflate(IdsUtils.getId(IdsUtils.SPINNER_ITEM, day.getAllHours().size()), null);

                final MySpinner spin = (MySpinner) layout.findViewById(R.id.spin_item);

                final ImageView imgReveil = (ImageView) layout.findViewById(R.id.reveil_view);

                // Already on the UI thread, so this nested post runs at once.
                if (deleteIconsOnScreen)
                {
                    fragmentActivity.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            imgReveil.setBackground(getResources().getDrawable(R.drawable.icone_delete_hour));
                        }
                    });
                }
                else
                    setReveilDrawable(imgReveil, hourClocked.isActivated());

                // The icon holds its own HourClocked copy, and that copy is the one toggled and
                // reported.
                imgReveil.setTag(new HourClocked(hourClocked));

                imgReveil.setOnClickListener(new OnClickListener()
                {
                    @Override
                    public void onClick(final View view)
                    {
                        // Taps during a running highlight are dropped.
                        if (isHighlighting)
                            return;
                        else
                            isHighlighting = true;

                        highLight(view, new AnimationFinishedListener() {
                            @Override
                            public void animationFinished()
                            {
                                // Cleared in the callback so a new tap is accepted before the work
                                // below finishes.
                                isHighlighting = false;

                                final HourClocked hourTagged = (HourClocked) imgReveil.getTag();

                                // Read when the animation ends, so a mode change during the
                                // animation decides what the tap does.
                                if (!deleteIconsOnScreen)
                                {
                                    // The status is toggled and drawn first. If the owner refuses,
                                    // the copy is toggled back, and the drawable is redrawn from
                                    // the final status either way.
                                    setReveilDrawable(view, hourTagged.toggleStatus().isActivated());

                                    if (hourClockedStatusChangedListener != null)
                                        hourClockedStatusChangedListener.hourClockedStatusChanged(hourTagged, new CanApplyListener()
                                        {
                                            @Override
                                            public void canApply(boolean canApply)
                                            {
                                                if (!canApply)
                                                    hourTagged.toggleStatus();

                                                setReveilDrawable(view, hourTagged.isActivated());
                                            }
                                        });
                                } else {
                                    // In delete mode the tap is only reported; the frame goes away
                                    // when hourRemoved is called.
                                    if (askForDeleteHourListener != null)
                                        askForDeleteHourListener.askForDeleteHour(hourTagged);
                                }

                            }
                        });
                    }
                });

                // The choices run from the nearest earlier clocked hour (or 00:00) to the nearest
                // later one (or 23:30), which keeps a spinner from being moved past its
                // neighbours.
                spin.setAdapter(getHoursAdapter(false, hourClocked));

                spin.setSelection(((MySpinHoursAdapter) spin.getAdapter()).getPosition(hourClocked.getHour()));


                // Before the dropdown opens, the adapter is rebuilt around the hour shown now, so
                // the range reflects the neighbours as they are at that moment. The tag is kept as
                // it was.
                spin.setSpinnerClickedListener(new SpinnerClickedListener()
                {
                    @Override
                    public void spinnerClicked(MySpinner spinner)
                    {
                        Hour hr = (Hour) spinner.getSelectedItem();

                        HourClocked hrc = (HourClocked) spin.getTag();

                        spinner.setAdapter(getHoursAdapter(false, hr));

                        spinner.setSelection(((MySpinHoursAdapter) spin.getAdapter()).getPosition(hr), false);

                        spinner.setTag(hrc);
                    }
                });

                // The spinner's own copy, compared on each selection to find the old time.
                spin.setTag(new HourClocked(hourClocked));

                // Reports a move to a different time and keeps the old status. The tag isn't
                // updated here; refreshHours does that once the owner applies the change. A
                // refusal restores the old selection.
                spin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
                {
                    boolean isFirstPassage = true;

                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long l)
                    {
                        // Ignores the selection event caused by the initial setSelection.
                        if(isFirstPassage)
                        {
                            isFirstPassage = false;
                            return;
                        }

                        final HourClocked oldHour = (HourClocked) spin.getTag();

                        Hour selectedHour = ((MySpinHoursAdapter) adapterView.getAdapter()).getItem(pos);

                        if(selectedHour != null && oldHour.getTime() != selectedHour.getTime())
                        {
                            final HourClocked newHour = new HourClocked(selectedHour.getTime(), oldHour.getStatus());

                            if(changeHourListener != null)
                                changeHourListener.hourChanged(oldHour, newHour, 1, new CanApplyListener()
                                {
                                    @Override
                                    public void canApply(boolean canApply)
                                    {
                                        if(!canApply)
                                            spin.setSelection(((MySpinHoursAdapter) spin.getAdapter()).getPosition(oldHour), false);
                                    }
                                });
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView)
                    {

                    }
                });

                // Already on the UI thread, so the frame is added at once.
                fragmentActivity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (index == -1)
                            linearHoursMain.addView(layout);
                        else
                            linearHoursMain.addView(layout, index + 1);
                    }
                });
            }
        });
    }

    /**
     * Runs on the UI thread inside the build chain. It builds the hours row, fills it with one
     * frame per clocked hour, and inserts it at index 1 of this view, under the day header.
     */
    private void initHoursLayout(final LayoutsBuildedListener layoutsBuildedListener)
    {

        final View itemLayout = inflater.inflate(R.layout.linear_item_main_hours, null);

        if(linearHoursMain != null)
            mainLayout.removeView(linearHoursMain);

        linearHoursMain = (LinearLayout) itemLayout.findViewById(R.id.linear_item_main);

        EditText treatmentName = (EditText) itemLayout.findViewById(R.id.treatment_name_item);
        // INVISIBLE rather than GONE, so the hidden field still takes up the name column's width
        // and the hour columns line up with the posology columns below.
        treatmentName.setVisibility(View.INVISIBLE);

        ViewGroup.LayoutParams layoutParams = ((FrameLayout)treatmentName.getParent()).getLayoutParams();
        layoutParams.width = getTreatmentNameWidth(day.getAllHours().size());
        ((FrameLayout)treatmentName.getParent()).setLayoutParams(layoutParams);
        treatmentName.setTextSize(getTreatmentNameFontSize(day.getAllHours().size()));

        addHourSpin = (MySpinner) itemLayout.findViewById(R.id.add_hour);

        // Lists every hour not yet clocked.
        addHourSpin.setAdapter(getHoursAdapter(true, null));

        addHourSpin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            private boolean isFirstPassage = true;

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
            {
                // Ignores the selection caused when the spinner is first laid out.
                if(isFirstPassage)
                {
                    isFirstPassage = false;
                    return;
                }

                // The cap is nine hours. With eight clocked, a ninth may be requested; with nine,
                // a toast shows instead.
                if (day.getAllHours().size() < 9)
                {
                    Hour hour = ((MySpinHoursAdapter) addHourSpin.getAdapter()).getHour(i);

                    // New hours start with the alarm on. The listener is told only when no view
                    // exists for the hour; views come later through insertHourClocked.
                    if(insertHourListener != null && !hasHourView(hour))
                        insertHourListener.insertHour(new HourClocked(hour.getHour(), HourClocked.ALARME_ON));
                } else {
                    showMessage(getResources().getString(R.string.max_hours));
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView)
            {

            }
        });


        // Frames are appended in the day's order, which sets the column order.
        ArrayList<HourClocked> hoursTmp = day.getAllHours();

        for(int i = 0; i < hoursTmp.size(); i++) {
            addSpinnerHour(hoursTmp.get(i), -1);
        }

        fragmentActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Index 1 puts the row after the day header, which is already attached by now.
                addView(linearHoursMain, 1);

                if(layoutsBuildedListener != null)
                    layoutsBuildedListener.layoutBuilded();
            }
        });
    }

    /**
     * Dims every hour spinner whose time differs (alpha 0.75) and every posology spinner whose
     * time differs (alpha 0.2), so the given hour stands out. Nothing here sets alpha back.
     */
    public void enhanceHour(final Hour hour)
    {
        fragmentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MySpinner viewHour;

                for(int i = 0; i < day.getAllHours().size(); i++)
                {
                    viewHour = getSpinnerHour(i);

                    if(viewHour != null)
                    {
                        Hour hr = (Hour) viewHour.getTag();
                        if(hr != null && hr.getTime() != hour.getTime())
                            viewHour.setAlpha(0.75f);
                    }
                }


                LinearLayout linearTreatment;
                View viewPosology;

                for(int j = 0; j < mainLayout.getChildCount(); j++)
                {
                    linearTreatment = (LinearLayout)mainLayout.getChildAt(j);

                    if(linearTreatment != null)
                        for(int k = 1; k < linearTreatment.getChildCount(); k++)
                        {
                            viewPosology = linearTreatment.getChildAt(k);


                            // Children from index 1 on are posology spinners, whose tags are
                            // unboxed to a long.
                            if(viewPosology != null && (long)viewPosology.getTag() != hour.getTime())
                                viewPosology.setAlpha(0.2f);

                        }
                }
            }
        });
    }

    /**
     * Stores the listener and attaches it to the day header if the header has been built.
     */
    public void setOnDayClickListener(View.OnClickListener onClickListener)
    {
        this.onClickListener = onClickListener;

        if(dayView != null)
            dayView.setOnClickListener(this.onClickListener);
    }

    /**
     * Posted so it can be called from the background threads this class uses.
     */
    private void showMessage(final String message)
    {
        fragmentActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            }
        });

    }

    /**
     * Two modes. For a clocked hour, nullableHour must be non-null, and the list spans from its
     * nearest earlier clocked hour (or 00:00) to its nearest later one (or 23:30). For the add
     * spinner, the list is the full day minus the clocked hours.
     */
    public MySpinHoursAdapter getHoursAdapter(boolean isForAddedHour, Hour nullableHour)
    {
        ArrayList<Hour> listHours = new ArrayList<>();

        if(!isForAddedHour)
        {
            Hour minHour = new Hour(Utils.getTime(0, 0));

            Hour maxHour = new Hour(Utils.getTime(23, 30));

            // Assumes the day's hours are in ascending order: the first later hour ends the
            // search.
            for(int i = 0; i < day.getAllHours().size(); i++)
            {
                if(day.getHour(i).getTime() < nullableHour.getTime())
                    minHour = day.getHour(i);
                else if(day.getHour(i).getTime() > nullableHour.getTime())
                {
                    maxHour = day.getHour(i);
                    break;
                }
            }

            listHours.addAll(utils.getAllHours(minHour, maxHour));
            return new MySpinHoursAdapter(context, IdsUtils.getId(IdsUtils.HOUR_CLOCKED_ITEM_SEL, day.getAllHours().size()), listHours);
        }
        else
        {
            listHours.addAll(utils.getAllHours());

            int size = listHours.size();

            // removes the hours already clocked for the day from the full list
            int i = 0, j = 0;
            // Both lists are walked once in ascending order. When equal, the entry is removed and
            // the next entry slides into j, so j stays put. Example: clocked 08:00 and 12:00 — j
            // advances to 08:00 and removes it, then advances again to 12:00. If a clocked time is
            // missing from the full list, j runs to the end and later clocked times stay in the
            // list.
            while(i < day.getAllHours().size() && j < size)
            {
                if(listHours.get(j).getTime() == day.getHour(i).getTime())
                {
                    listHours.remove(j);
                    size--;
                    i++;
                }
                else
                    j++;
            }

            // The empty layout serves as the resource and as the selected view, so the closed add
            // spinner shows no hour text.
            return new MySpinHoursAdapter(context, R.layout.add_spinner_empty_layout, listHours, R.layout.add_spinner_empty_layout);
        }
    }

    /**
     * Must run before setDay, since every posted UI change goes through the stored activity. The
     * detectors are created on the UI thread because GestureDetector needs a Looper thread.
     */
    public void initListeners(final FragmentActivity fragmentActivity)
    {
        this.fragmentActivity = fragmentActivity;

        fragmentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mDetector = new GestureDetector(context, new MyGestureListener());

                mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
            }
        });
    }

    /**
     * Offsets are truncated to whole pixels.
     */
    private void scroll(float dx, float dy)
    {
        scrollView.scrollBy((int)dx, (int)dy);
    }

    /**
     * Adapter for hour spinners. Its count, text, getHour and getPosition read a private copy,
     * listHours, that insertHour and removeHour change. getItem and updateList use ArrayAdapter's
     * original list, so after an insert or removal the same position can name different hours.
     */
    class MySpinHoursAdapter extends ArrayAdapter<Hour>
    {
        private ArrayList<Hour> listHours = new ArrayList<Hour>();

        private boolean isForHoursClocked = true;

        private int itemSelectedPos = 0;

        private int viewSelectedId = R.layout.hour_clocked_sel_layout;

        private float viewWidth = getResources().getDimension(R.dimen._60sdp) * scaleX;
        private float viewHeight = getResources().getDimension(R.dimen._30sdp);

        private ViewGroup.LayoutParams params = new LinearLayout.LayoutParams((int)viewWidth, (int)viewHeight);

        /**
         * The list handed to the constructor, the same one given to ArrayAdapter.
         */
        private ArrayList<Hour> mainList;


        /**
         * Keeps the default selected layout, so getView picks the size-dependent layout.
         */
        public MySpinHoursAdapter(@NonNull Context context, int resource, @NonNull ArrayList<Hour> objects)
        {
            super(context, resource, objects);

            mainList = objects;

            // listHours is a separate list that insertHour and removeHour change. getCount,
            // getBuildedView, getHour and getPosition read it.
            listHours.addAll(objects);
        }

        /**
         * Used with the empty layout to make the closed add spinner blank.
         */
        public MySpinHoursAdapter(@NonNull Context context, int resource, @NonNull ArrayList<Hour> objects, int viewSelectedId)
        {
            super(context, resource, objects);

            mainList = objects;

            listHours.addAll(objects);

            this.viewSelectedId = viewSelectedId;
        }

        /**
         * Inserts before the first later entry, which keeps ascending order. Example: 07:00, 09:00
         * plus 08:00 gives index 1. An hour later than every entry, or an empty list, leaves the
         * list unchanged. An equal entry isn't checked, so the same time can end up listed twice.
         */
        public void insertHour(final HourClocked hourClocked)
        {
            for(int i = 0; i < listHours.size(); i++)
            {
                if(hourClocked.getTime() < listHours.get(i).getTime())
                {
                    listHours.add(i, hourClocked.getHour());
                    fragmentActivity.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run() {notifyDataSetChanged();}});
                    break;
                }
            }
        }

        /**
         * Removes only the first entry with a matching time; the refresh is posted.
         */
        public void removeHour(final HourClocked hourClocked)
        {
            for(int i = 0; i < listHours.size(); i++)
            {
                if(hourClocked.getTime() == listHours.get(i).getTime())
                {
                    listHours.remove(i);
                    fragmentActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {notifyDataSetChanged();}});
                    break;
                }
            }
        }

        @Override
        public int getCount()
        {
            return listHours.size();
        }

        /**
         * Null past the end instead of an exception.
         */
        public Hour getHour(int index)
        {
            if(index < listHours.size())
                return listHours.get(index);
            else
                return null;
        }

        /**
         * Records the requested position, then builds the row with the dropdown layout.
         */
        @Override
        public android.view.View getDropDownView(int pos, @Nullable android.view.View convertView, @NonNull ViewGroup parent)
        {
            itemSelectedPos = pos;

            return getBuildedView(pos, R.layout.hour_item_list, convertView, parent);
        }

        @Override
        public @NonNull View getView(int pos, @Nullable View convertView, @NonNull ViewGroup parent)
        {
            // Unless this is the blank add spinner, the layout follows the current hour count, so
            // a refresh after adding or removing hours changes its size.
            int layoutId = viewSelectedId != R.layout.add_spinner_empty_layout ? IdsUtils.getId(IdsUtils.HOUR_CLOCKED_ITEM_SEL, day.getAllHours().size()) : viewSelectedId;
            return getBuildedView(pos, layoutId, convertView, parent);
        }

        private void setViewSelectedId(int viewSelectedId)
        {
            this.viewSelectedId = viewSelectedId;
        }

        private View getBuildedView(int pos, int viewId, @Nullable View convertView, @NonNull ViewGroup parent)
        {
            // A new view is inflated on every call; convertView isn't reused.
            View view = inflater.inflate(viewId, null);

            // Only these four layouts get hour text; any other layout comes back as inflated.
            if((viewId == R.layout.hour_clocked_sel_layout|| viewId == R.layout.hour_clocked_sel_layout_medium || viewId == R.layout.hour_clocked_sel_layout_small || viewId == R.layout.hour_item_list))
            {
                TextView textView = (TextView) view.findViewById(R.id.item_hour);

                // The small layout keeps the default typeface.
                if(viewId != R.layout.hour_clocked_sel_layout_small)
                    textView.setTypeface(kaushan);

                if (pos < listHours.size())
                    textView.setText(listHours.get(pos).getTimeStr());
            }

            return view;
        }

        /**
         * Builds the range of hours between the clocked neighbours of the item at position, with
         * 00:00 and 23:30 as the outer bounds. This is the same rule getHoursAdapter applies.
         */
        public ArrayList<Hour> updateList(int position)
        {
            Hour hour = getItem(position);

            ArrayList<Hour> hrs = new ArrayList<Hour>();

            Hour minHour = new Hour(Utils.getTime(0, 0));

            Hour maxHour = new Hour(Utils.getTime(23, 30));

            for(int i = 0; i < day.getAllHours().size(); i++)
            {
                if(day.getHour(i).getTime() < hour.getTime())
                    minHour = day.getHour(i);
                else if(day.getHour(i).getTime() > hour.getTime())
                {
                    maxHour = day.getHour(i);
                    break;
                }
            }

            hrs.addAll(utils.getAllHours(minHour, maxHour));

            return hrs;
        }

        /**
         * Matches with compareTo on listHours and returns -1 when nothing matches.
         */
        @Override
        public int getPosition(@Nullable Hour item)
        {
            for(int i = 0; i < listHours.size(); i++)
            {
                if(listHours.get(i).compareTo(item) == 0)
                    return i;
            }
            return -1;
        }
    }

    /**
     * Lets anonymous runnables and listeners reach this view, where this would mean the inner
     * object.
     */
    public TreatmentView getTreatmentView()
    {
        return this;
    }

    /**
     * Adapter for posology spinners: each item is a tablet count shown as text, and positions are
     * found by exact Float equality.
     */
    class MySpinPosologiesAdapter extends ArrayAdapter<Float>
    {
        private ArrayList<Float> posologies;

        public MySpinPosologiesAdapter(@NonNull Context context, int resource, @NonNull ArrayList<Float> objects)
        {
            super(context, resource, objects);
            posologies = objects;
        }

        @Override
        public android.view.View getDropDownView(int pos, @Nullable android.view.View convertView, @NonNull ViewGroup parent)
        {
            // Dropdown rows use the layout for the current hour count.
            return getBuildedView(pos, IdsUtils.getId(IdsUtils.HOUR_ITEM_LIST, day.getAllHours().size()), convertView, parent);
        }

        @Override
        public @NonNull View getView(int pos, @Nullable View convertView, @NonNull ViewGroup parent)
        {
            return getBuildedView(pos, IdsUtils.getId(IdsUtils.HOUR_ITEM_SEL, day.getAllHours().size()), convertView, parent);
        }

        /**
         * Inflates fresh and writes the posology text in the script font.
         */
        private View getBuildedView(int pos, int viewId, @Nullable View convertView, @NonNull ViewGroup parent)
        {
            View view = inflater.inflate(viewId, null);

            TextView textView = (TextView) view.findViewById(R.id.item_hour);

            textView.setTypeface(kaushan);

            textView.setText(getPosologyStr(pos));

            // Black text only on the two selected-view layouts.
            if(viewId == R.layout.hour_item_sel || viewId == R.layout.hour_item_sel_medium)
                textView.setTextColor(Color.BLACK);

            return view;
        }

        /**
         * Float.equals needs an exact match, so a stored count has to be one of the values in the
         * list; otherwise the result is -1.
         */
        @Override
        public int getPosition(@Nullable Float item)
        {
            for(int i = 0; i < posologies.size(); i++)
            {
                if(posologies.get(i).equals(item))
                    return i;
            }

            return -1;
        }

        /**
         * Quarters and halves become a single fraction character, after the whole part when there
         * is one. Example: 1.5 gives "1" followed by the half character. Any other value is
         * truncated to an int, so 3.0 gives "3".
         */
        private String getPosologyStr(int pos)
        {
            String str = "";

            float posology = posologies.get(pos);

            if(posology == 0.25f)
                str = "\u00BC";
            else if(posology == 0.5f)
                str = "\u00BD";
            else if(posology == 0.75f)
                str = "\u00BE";
            else if(posology == 1.25f)
                str = "1" + "\u00BC";
            else if(posology == 1.5f)
                str = "1" + "\u00BD";
            else if(posology == 1.75f)
                str = "1" + "\u00BE";
            else if(posology == 2.5f)
                str = "2" + "\u00BD";
            else if(posology == 3.5f)
                str = "3" + "\u00BD";
            else
                str += String.valueOf((int)posology);

            return str;
        }
    }

    public void insertPrise(Prise prisePosology)
    {
    }

    /**
     * Plays the view's one-shot frame animation and then calls the listener. The listener runs on
     * the Timer's background thread, not the UI thread, so listeners must post any view changes.
     * isHighlighting is true from the start of the animation until the listener returns.
     */
    public void highLight(final View view, final AnimationFinishedListener animationFinishedListener)
    {
        // Everything up to scheduling runs on the UI thread, as the AnimationDrawable needs.
        fragmentActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                isHighlighting = true;

                final AnimationDrawable animationDrawable = ViewUtils.getAnimationDrawable(context, view);

                animationDrawable.setOneShot(true);

                view.setBackground(animationDrawable);

                // The total of all frame durations. Example: four frames of 50 ms give 200 ms.
                int duration = 0;

                for(int i = 0; i < animationDrawable.getNumberOfFrames(); i++)
                {
                    duration += animationDrawable.getDuration(i);
                }

                animationDrawable.start();

                // Timer.schedule rejects a period of zero or less, so the drawable needs a
                // positive total duration.
                final Timer timerHighlight = new Timer();

                // The first run fires after one full play and cancels the timer, so the repeat
                // period never comes into play.
                timerHighlight.schedule(new TimerTask()
                {
                    @Override
                    public void run()
                    {
                        // The background goes back to the first frame through a post, while the
                        // listener below runs at once on the Timer thread, so it can run before
                        // that reset.
                        fragmentActivity.runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if(view != null)
                                    view.setBackground(animationDrawable.getFrame(0));
                            }
                        });

                        if(animationFinishedListener != null)
                            animationFinishedListener.animationFinished();

                        // Cancelled after the listener returns, so a listener that throws leaves
                        // the timer running.
                        timerHighlight.cancel();

                        // Cleared last, so the guard covers the listener's run too.
                        isHighlighting = false;
                    }
                }, duration, duration * 2);
            }
        });
    }

    /**
     * Works on the UI thread. It adds a frame background, hides the alarm icons if they are
     * showing, passes a bitmap of the view to the listener, then restores both.
     */
    public void getBitmap(final BitmapReadyListener bitmapReadyListener)
    {
        fragmentActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                setBackground(getResources().getDrawable(R.drawable.divider_cadre));
                // Saved first, because toggleAlarm(false) overwrites the field and the restore
                // must know whether the icons were showing.
                int alarmVisibility = TreatmentView.this.alarmVisibility;
                // On the UI thread, toggleAlarm's posts run at once, so the icons are hidden
                // before the capture.
                if(alarmVisibility == VISIBLE)
                    toggleAlarm(false);
                bitmapReadyListener.bitmapReady(FilesUtils.getBitmapFromView(getTreatmentView()));
                setBackground(null);
                if(alarmVisibility == VISIBLE)
                    toggleAlarm(true);
            }
        });
    }

    /**
     * Turns one-finger gestures into vertical scrolling of the inner ScrollView.
     */
    private class MyGestureListener implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener
    {
        /**
         * Returning true keeps the detector tracking the gesture, so later scroll and fling calls
         * arrive.
         */
        @Override
        public boolean onDown(MotionEvent motionEvent)
        {
            return true;
        }

        @Override
        public void onShowPress(MotionEvent motionEvent)
        {

        }

        @Override
        public boolean onSingleTapUp(MotionEvent motionEvent) {
            return false;
        }

        /**
         * Vertical only. distanceY is previous minus current position, so scrollBy moves the
         * content with the finger.
         */
        @Override
        public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent1, float distanceX, float distanceY) {
            hasScroll = true;
            scroll(0, distanceY);
            return true;

        }

        @Override
        public void onLongPress(MotionEvent motionEvent) {

        }

        @Override
        public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent1, float velocityX, float velocityY)
        {
            // Velocity is negated: a downward finger fling gives a positive velocityY, and the
            // content should move down, which means lowering the scroll position.
            scrollView.fling((int)-velocityY);
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent motionEvent) {
            return false;
        }

        @Override
        public boolean onDoubleTap(MotionEvent motionEvent) {
            return false;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent motionEvent) {
            return false;
        }
    }

    /**
     * Takes two-finger gestures and changes nothing, so pinches neither zoom nor reach the
     * children.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener
    {
        @Override
        public boolean onScale(ScaleGestureDetector scaleGestureDetector)
        {
            return true;
        }
    }
}
