/*
 * Shows a horizontally scrolling strip of day pages, each holding one TreatmentView, that snaps
 * one day at a time, and runs every edit a page reports through an "apply to" dialog before
 * changing the shared Days model. initVars must run first: it loads or creates the model from the
 * app files directory, inflates the page container, and installs the scroll and touch handlers.
 * Pages are LinearLayout wrappers tagged with their formatted date inside linearMain, so lookups
 * by date or by index find each TreatmentView as the wrapper's first child. After an edit is
 * applied, background threads walk the affected pages using the chosen Pattern, needToSaveListener
 * is told a save is needed, and some edits reschedule the system alarm from the model. The static
 * isBusy flag blocks touch while pages are built or a snap animation runs.
 */
package nobug.montraitementmedical;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StyleRes;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AnimationUtils;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.ParseException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class MyHorizontalScrollView extends HorizontalScrollView implements ChangeHourListener, ChangePosologyListener, AddTreatmentListener, ChangeTreatmentNameListener, AskForDeleteTreatmentListener, HourClockedStatusChangedListener, AskForDeleteHourListener, InsertHourListener {

    /**
     * Scroll direction codes kept in scrollStatus; NO_SCROLL means the strip sits exactly on a
     * page boundary.
     */
    public static final int NO_SCROLL = 0;
    public static final int SCROLL_PREVIOUS = 1;
    public static final int SCROLL_NEXT = 2;

    /**
     * Set by the scroll observer on the first off-boundary offset of a drag and reset to NO_SCROLL
     * when the offset lands exactly on a page. The touch handler and finishScroll read it to
     * decide which neighbouring day to snap to.
     */
    private int scrollStatus = NO_SCROLL;
    private NeedToSaveListener needToSaveListener;

    private boolean hasBuildHelper = false;
    private Days days;
    /**
     * Absolute path of the data file under the app files directory, built by initTreatments, used
     * by saveDays and attached to each scheduled alarm.
     */
    private String daysPath;

    private Context context;
    private FrameLayout frameMain;
    private LinearLayout linearMain;
    private ProgressBarListener progressBarListener;

    /**
     * True while the current page is shown shrunk behind the apply-to dialog. changeScaleView
     * compares against it so the shrink or grow animation plays only when the state actually
     * changes.
     */
    private boolean isViewSmall = false;
    private View.OnClickListener onDayClickListener;
    /**
     * Width in pixels of one page, measured from a laid-out TreatmentView. It stays zero until
     * then, and the scroll observer does nothing while it is zero, which also keeps its division
     * and modulo from running on zero.
     */
    private int treatmentViewWidth = 0;
    /**
     * Set by the gesture listener when a fling has already moved to another day. The touch handler
     * then skips its own snap for that event and clears the flag.
     */
    private boolean hasFling = false;

    private int layoutWidth;
    private int layoutHeight;

    Calendar firstDateOnScreen; // défini la première date affichée à l'écran

    /**
     * Date where the next appended page goes. initLayouts starts it at the first built date and
     * buildLayout advances it one day per wrapper, so after building it is one day past the last
     * page.
     */
    Calendar lastDateOnScreen;

    /**
     * Formatted (Utils.daySdf) date of the page snapped into view. It is both the tag used to find
     * that page and the key used to fetch its Day from the model.
     */
    private String dateOnScreen;

    /**
     * Reused target for showNextDay and showPreviousDay. The smooth-scroll end handler compares it
     * with lastDateOnScreen to decide whether more pages must be appended.
     */
    private Calendar nextDate;

    /**
     * Today's date, captured each time initLayouts runs; toggleAlarm walks pages forward from it.
     */
    Calendar actualDate;
    private GestureDetector mDetector;

    private LayoutInflater inflater;

    /**
     * Shared static typefaces. Among them only kaushan gets a value in this class, from initFonts,
     * and it styles the dialog texts.
     */
    public static Typeface kaushan;
    public static Typeface fonty;
    public static Typeface captureIt, captureIt2;
    public static Typeface fff;
    public static Typeface jumping;
    public static Typeface avocado;
    public static Typeface typeFaceRunning;
    private AddHelperItemCallback addHelperItemCallback;
    private UpdateDaysPathListener updateDaysPathListener;
    private RatioCallback ratioCallback;
    /**
     * Dialog currently asking how far an edit applies. MyDialog.dismiss compares itself with it
     * before resetting the shared dialog state.
     */
    private MyDialog applyToDialog;
    /**
     * Static so every page and thread sees it. It is true while buildLayouts chains page builds or
     * a smooth scroll runs, and the touch listener swallows all events while it is set.
     */
    public static boolean isBusy;
    /**
     * A single Pattern reused by every apply-to dialog. It is reset to the shown day's weekday
     * each time a dialog opens, then given the chosen scope and selected days before being handed
     * to the listener.
     */
    private Pattern patternDays;
    /**
     * Guards the colour-flash animation on dialog options, so a second tap during a flash is
     * ignored and cannot report a choice twice.
     */
    private boolean isHighlighting = false;


    /**
     * True while an apply-to dialog is open. applyTo does nothing while it is set, so only one
     * dialog can exist at a time; MyDialog.dismiss clears it.
     */
    private boolean applyToOnScreen = false;
    private ChangeHourListener changeHourListener;

    public MyHorizontalScrollView(Context context) {
        super(context);
        this.context = context;
    }

    public MyHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public MyHorizontalScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
    }

    public void setChangeHourListener(ChangeHourListener changeHourListener) {
        this.changeHourListener = changeHourListener;
    }

    /**
     * Order matters here. The inflater must exist before anything is inflated, the gesture
     * detector before touches arrive, the font before any dialog opens, and initTreatments must
     * load or create the model before pages are built. The whole strip is then wrapped in one
     * inflated frame.
     */
    public void initVars() {
        inflater = LayoutInflater.from(context);
        initListeners();
        initFonts();
        // Created once and then changed in place by the day navigation methods; it is never
        // replaced.
        nextDate = Calendar.getInstance();
        initTreatments();
        FrameLayout frameLayout = (FrameLayout) inflater.inflate(R.layout.linear_main_scroll_hor, null);
        linearMain = (LinearLayout) frameLayout.findViewById(R.id.linear_main_scroll);
        frameMain = (FrameLayout) frameLayout.findViewById(R.id.frame_main);
        // A HorizontalScrollView holds a single direct child, so pages are added to linearMain
        // inside this frame rather than to the scroll view itself.
        addView(frameLayout);

        // Converts the scroll offset into a page index and a fraction of a page. Example: with
        // width 1000 and scrollX 2930, nbView is 2, nbPixelsView is 930 and ratio is 0.93, so
        // scale becomes 0.93 and pages 2 and 3 are drawn at 93%. For a ratio between 0.15 and 0.85
        // the scale stays at 0.85 and is not reapplied, so the pages keep the size last set near
        // an edge.
        getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                if (treatmentViewWidth > 0) {
                    int nbView = getScrollX()/treatmentViewWidth;
                    int nbPixelsView = getScrollX() % treatmentViewWidth;
                    if (nbPixelsView > 0) {
                        float ratio = (float) nbPixelsView / (float) treatmentViewWidth;
                        float scale = 0.85f;
                        // Near a page edge the scale grows back toward full size. A ratio of 0.05
                        // gives 0.95 and a ratio of 0.97 gives 0.97.
                        if (ratio < 0.15f) {
                            scale = 1 - ratio;
                        } else if (ratio > 0.85f) {
                            scale = ratio;
                        }
                        // The direction is fixed on the first off-boundary offset and kept for the
                        // rest of the drag. With width 1000, a drag of 20 px back from page 3
                        // gives offset 2980, remainder 980, which is past half a page, so
                        // SCROLL_PREVIOUS. A drag of 20 px forward gives remainder 20, so
                        // SCROLL_NEXT.
                        if (scrollStatus == NO_SCROLL) {
                            if (nbPixelsView > treatmentViewWidth /2) {
                                scrollStatus = SCROLL_PREVIOUS;
                            } else {
                                scrollStatus = SCROLL_NEXT;
                            }
                        }
                        if (scale != 0.85f) {
                            getTreatmentView(nbView).setScaleX(scale);
                            getTreatmentView(nbView).setScaleY(scale);
                            int nbViewOthers = nbView + 1;
                            // When the strip is on the last built page there is no page to its
                            // right, so that page is checked for null before it is scaled.
                            if (getTreatmentView(nbViewOthers) != null) {
                                getTreatmentView(nbViewOthers).setScaleX(scale);
                                getTreatmentView(nbViewOthers).setScaleY(scale);
                            }
                        }
                        // Listeners receive the direction, the raw fraction and the scale in use,
                        // so other views can follow the drag.
                        if (ratioCallback != null) {
                            ratioCallback.ratioChanged(scrollStatus, ratio, scale);
                        }
                    } else {
                        // Exactly on a page boundary: the direction is cleared so the next drag
                        // picks it again.
                        scrollStatus= NO_SCROLL;
                    }
                }

            }
        });

        // The handler consumes every event by returning true. The scroll view's own touch handling
        // therefore runs only where an event is forwarded to it explicitly below.
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // While pages are being built or a snap animates, touches are dropped without
                // reaching the detector or the scroll view.
                if (isBusy) {
                    return true;
                }
                // The detector runs first so that onFling can set hasFling before the checks below
                // read it.
                mDetector.onTouchEvent(event);
                if (!hasFling) {
                    // Lifting the finger while the strip sits between pages snaps to the neighbour
                    // in the recorded direction. Every other event, including down, move and an up
                    // that lands on a boundary, is forwarded to HorizontalScrollView so dragging
                    // still moves the content.
                    if (event.getAction() == MotionEvent.ACTION_UP && scrollStatus != NO_SCROLL) {
                        if (scrollStatus == SCROLL_NEXT) {
                            showNextDay();
                        } else {
                            showPreviousDay();
                        }
                    } else {
                        MyHorizontalScrollView.super.onTouchEvent(event);
                    }
                } else {
                    // The fling has already called showNextDay or showPreviousDay, so this event
                    // is dropped and the flag is cleared for the next gesture.
                    hasFling = false;
                }
                return true;
            }
        });
    }

    /**
     * Snaps to the neighbouring day in the direction recorded by the scroll observer, for callers
     * outside the touch path. It does nothing when the strip already sits on a page.
     */
    public void finishScroll() {
        if (scrollStatus != NO_SCROLL) {
            if (scrollStatus == SCROLL_NEXT) {
                showNextDay();
            } else {
                showPreviousDay();
            }
        }
    }

    /**
     * Returns the outer view from inside anonymous classes, where this would mean the anonymous
     * instance. buildTreatment uses it to register this view as each page's edit listener.
     */
    public MyHorizontalScrollView getThis() {
        return this;
    }

    /**
     * Only flings act. onDown returns true so the detector keeps receiving the rest of the
     * gesture, and the other callbacks report the event as not handled or do nothing.
     */
    private class MyGestureListener implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener {

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public void onShowPress(MotionEvent e) {

        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {

        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            hasFling = true;
            // A negative horizontal velocity means the finger moved left, which reveals the page
            // to the right, the next day.
            if (velocityX < 0) {
                showNextDay();
            } else {
                showPreviousDay();
            }
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            return false;
        }
    }

    public void initListeners() {
        mDetector = new GestureDetector(context, new MyGestureListener());
    }

    public View.OnClickListener getOnDayClickListener() {
        return onDayClickListener;
    }

    public void setOnDayClickListener(View.OnClickListener onDayClickListener) {
        this.onDayClickListener = onDayClickListener;
    }

    public NeedToSaveListener getNeedToSaveListener() {
        return needToSaveListener;
    }

    public void setNeedToSaveListener(NeedToSaveListener needToSaveListener) {
        this.needToSaveListener = needToSaveListener;
    }

    /**
     * Animates the view's scrollX property to the target over 250 ms; only the horizontal target
     * is animated. The listener receives the end event that scrollTo uses to append pages and
     * release isBusy.
     */
    public void smoothScrollToPos(float scrollToX, float scrollToY, final Animator.AnimatorListener listener) {
        ObjectAnimator animatorX = ObjectAnimator.ofInt(this, "scrollX", (int) scrollToX).setDuration(250);
        animatorX.addListener(listener);
        animatorX.start();
    }

    /**
     * Each page is the screen width (MainActivity.size.x) minus one margin dimension and takes the
     * full height. One page therefore fills the view, and treatmentViewWidth-based snapping lines
     * up with page starts.
     */
    private LinearLayout.LayoutParams getLayoutTreatmentParams() {
        int margin = (int) context.getResources().getDimension(R.dimen._16sdp);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MainActivity.size.x - margin, LinearLayout.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        return params;
    }


    /**
     * Moves fromCalendar back by the day count Days.daysBetween gives between it and the model's
     * first stored date, capped at nbDays. fromCalendar is changed in place and also returned in
     * the DateInfos, together with the matching Day's formatted date.
     */
    public DateInfos getFirstBackDate(Calendar fromCalendar, int nbDays) {
        int nbFirstDays = (int) Days.daysBetween(fromCalendar.getTimeInMillis(), days.getFirstDate());
        if (nbFirstDays > nbDays) {
            nbFirstDays = nbDays;
        }
        fromCalendar.add(Calendar.DATE, -nbFirstDays);
        return new DateInfos(days.getDay(fromCalendar).getDate(), fromCalendar);
    }


    /**
     * Switches pages into or out of edit mode one at a time, each on a new background thread,
     * starting at date. With isRecursive set it advances date by one day after each page reports
     * that its layout is built, and recurses. The chain stops at the first date without a page,
     * where the final listener fires. Because date is changed in place, callers pass a copy.
     */
    private void setDeleteView(final boolean isEdit, final Calendar date, final boolean isRecursive, final LayoutsBuildedListener layoutsBuildedListener) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                TreatmentView treatmentView = getTreatmentView(date);
                if (treatmentView != null) {
                    treatmentView.setEditMode(isEdit, new LayoutsBuildedListener() {
                        @Override
                        public void layoutBuilded() {
                            if (isRecursive) {
                                date.add(Calendar.DATE, 1);
                                setDeleteView(isEdit, date,true, layoutsBuildedListener);
                            } else {
                                if (layoutsBuildedListener != null) {
                                    layoutsBuildedListener.layoutBuilded();
                                }
                            }
                        }
                    });
                } else {
                    if (layoutsBuildedListener != null) {
                        layoutsBuildedListener.layoutBuilded();
                    }
                }
            }
        });
        thread.start();
    }

    private void setDeleteViews(boolean isEdit, LayoutsBuildedListener layoutsBuildedListener) {
        // Cloned because setDeleteView advances the calendar it receives; passing
        // firstDateOnScreen itself would move the recorded first date.
        Calendar calendarFirst = (Calendar) firstDateOnScreen.clone();
        setDeleteView(isEdit, calendarFirst, true, layoutsBuildedListener);
    }


    /**
     * Writes the model to daysPath and returns whatever Days.saveDays reports.
     */
    public boolean saveDays() {
        return days.saveDays(daysPath);
    }

    /**
     * Replaces the model with what Days.loadDays reads. initTreatments treats a null result as no
     * saved data.
     */
    public void loadDays(String daysPath) {
        days = Days.loadDays(daysPath);
    }

    public AlarmParams getAlarmParams() {
        return days.getAlarmParams();
    }

    /**
     * bigger=true plays go_to_small_anim on the current page and false plays come_from_small. The
     * animation runs only when isViewSmall actually flips, so repeated calls leave the page alone.
     */
    public void changeScaleView(boolean bigger, AnimationFinishedListener animationFinishedListener) {
        if (bigger) {
            if (!isViewSmall) {
                ViewUtils.animView(context, getTreatmentView(null), R.anim.go_to_small_anim, animationFinishedListener);
            }
            isViewSmall = true;
        } else {
            if (isViewSmall) {
                ViewUtils.animView(context, getTreatmentView(null), R.anim.come_from_small, animationFinishedListener);
            }
            isViewSmall = false;
        }
    }

    /**
     * Creates a fresh model when none exists or when forceNew is set, then adds seven consecutive
     * Day entries starting at calendarFirst and gives the model default alarm texts and sounds.
     * calendarFirst ends seven days later, since it is advanced in place.
     */
    public void initDays(Calendar calendarFirst, boolean forceNew) {
        if (days == null || forceNew) {
            days = new Days(new User("User", 0));
        }
        for (int i = 0; i < 7; i++) {
            Day day = new Day(calendarFirst, null);
            days.addDay(day, true);
            calendarFirst.add(Calendar.DATE, 1);
        }
        days.initAlarmParams(new AlarmParams(getResources().getString(R.string.il_est_heure), getResources().getString(R.string.no_treatment)));
        days.getAlarmParams().initUrisSound(context);
    }

    public Days getDays() {
        return days;
    }


    /**
     * Builds the data file path, announces it to the path listener if one is already set, then
     * loads the model. With no saved data a new seven-day model starting today is created.
     * Otherwise a model without alarm settings gets defaults, and the next alarm is scheduled from
     * the saved data.
     */
    private void initTreatments() {

        Calendar calendarActuelle = Calendar.getInstance();
        daysPath = MainActivity.mainActivity.getFilesDir().getAbsolutePath() + "/User01.trt";
        if (updateDaysPathListener != null) {
            updateDaysPathListener.daysPathChanged(daysPath);
        }

        loadDays(daysPath);
        if (days == null) {
            initDays(calendarActuelle, true);
        } else {
            if (days.getAlarmParams() == null) {
                // une alarme par défaut
                days.initAlarmParams(new AlarmParams(getResources().getString(R.string.il_est_heure), getResources().getString(R.string.no_treatment)));
            }

            setNextAlarm(days.getNextAlarm());
        }
    }

    /**
     * Posted to the UI thread because this is reached from background threads, and the view tree
     * may only be changed there.
     */
    public void clearScrollView() {
        MainActivity.mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                linearMain.removeAllViews();
            }
        });
    }

    /**
     * Resets the strip around calendarSelected: firstDateOnScreen, dateOnScreen and
     * lastDateOnScreen are set to the start date, nbViews is zeroed and the build chain is
     * started. With nbBackLayouts > 0, building starts up to that many days earlier, limited by
     * the first stored day, so there are earlier pages to scroll back to.
     */
    public void initLayouts(Calendar calendarSelected, int nbLayouts, int nbBackLayouts, LayoutsBuildedListener layoutsBuildedListener) {

        firstDateOnScreen = (Calendar) calendarSelected.clone();
        actualDate = Calendar.getInstance();

        if (progressBarListener != null) {
            progressBarListener.initProgressBar(nbLayouts);
        }
        if (nbBackLayouts > 0) {
            // getFirstBackDate moves firstDateOnScreen itself back, so the recorded first date
            // becomes the earliest built page.
            DateInfos dateInfos = getFirstBackDate(firstDateOnScreen,nbBackLayouts);
            nbViews = 0;
            dateOnScreen = Utils.daySdf.format(dateInfos.getDateCal().getTime());
            lastDateOnScreen = (Calendar) dateInfos.getDateCal().clone();

            // buildLayouts builds one page more than the count it is given. For example, nbLayouts
            // 4 gives five pages, starting at the back date.
            buildLayouts(days.getDay(dateInfos.getDateStr()).getCalendarDate(true), nbLayouts,false, true, layoutsBuildedListener);
        } else {
            nbViews = 0;
            dateOnScreen = Utils.daySdf.format(firstDateOnScreen.getTime());
            lastDateOnScreen = (Calendar) firstDateOnScreen.clone();
            buildLayouts((Calendar) firstDateOnScreen.clone(), nbLayouts, false, true, layoutsBuildedListener);
        }
    }

    /**
     * Appends pages after the last built one, starting at lastDateOnScreen. The calendar is cloned
     * because buildLayouts advances its date. With isVisible false only empty tagged wrappers are
     * added and no page is built into them.
     */
    public void addLayouts(int nbLayouts, final boolean isVisible, LayoutsBuildedListener layoutsBuildedListener) {
        if (progressBarListener != null) {
            progressBarListener.initProgressBar(nbLayouts);
        }
        buildLayouts((Calendar) lastDateOnScreen.clone(), nbLayouts, false, isVisible, layoutsBuildedListener);
    }
    /**
     * Number of page wrappers added since initLayouts last reset it.
     */
    private int nbViews = 0;

    /**
     * Builds one page per step, each step on a new thread, and starts the next step from that
     * page's built callback. Pages therefore appear in date order with at most one under
     * construction. Example: nbLayouts 2 starting on a Monday builds Monday, Tuesday and
     * Wednesday. When the count reaches zero it clears isBusy, smooth-scrolls to today's page and
     * calls the final listener. date is changed in place.
     */
    public void buildLayouts(final Calendar date, final int nbLayouts, final boolean bFirstDay, final boolean isVisible, final LayoutsBuildedListener layoutsBuildedListener) {


        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                isBusy = true;

                // Today's formatted date, taken at each step. It is used to jump to today's page
                // once that page is built, and for the final smooth scroll.
                final String calendarActuelleStr = Utils.daySdf.format(System.currentTimeMillis());
                // bFirstDay skips the given date and starts one day later.
                if (bFirstDay) {
                    date.add(Calendar.DATE, 1);
                }

                buildLayout(days.getDay(date), isVisible, new LayoutsBuildedListener() {
                    @Override
                    public void layoutBuilded() {
                        // When the page just built is today's, the strip jumps there without
                        // animation, so today is shown while later pages are still being built.
                        if (days.getDay(date).getDate().equals(calendarActuelleStr)) {
                            scrollTo(date, false);
                        }
                        if (nbLayouts > 0) {
                            date.add(Calendar.DATE, 1);
                            if (progressBarListener != null) {
                                // Progress reports the date of the page about to be built.
                                progressBarListener.addProgress(days.getDay(date).getDate());
                            }
                            buildLayouts(date, nbLayouts - 1, false, isVisible, layoutsBuildedListener);
                        } else {
                            if (progressBarListener != null) {
                                progressBarListener.removeProgress();
                            }
                            isBusy = false;
                            // The final smooth scroll goes to today's page. Its end handler may
                            // append more pages when the strip is close to its last page.
                            scrollTo(days.getDay(calendarActuelleStr).getCalendarDate(false), true);
                            if (layoutsBuildedListener != null) {
                                layoutsBuildedListener.layoutBuilded();
                            }
                        }
                    }
                });
            }
        });

        thread.start();
    }

    /**
     * Inflates a wrapper tagged with the day's formatted date, the tag that getTreatmentView and
     * scrollTo search for. The wrapper is added on the UI thread and its page is built there only
     * when isVisible is set. lastDateOnScreen and nbViews advance at once on the calling thread,
     * before the posted addition runs.
     */
    public void buildLayout(final Day day, final boolean isVisible, final LayoutsBuildedListener layoutsBuildedListener) {

        final LinearLayout linearLayout = (LinearLayout) inflater.inflate(R.layout.linear_for_treatmentview, null);
        linearLayout.setTag(day.getDate());
        linearLayout.setLayoutParams(getLayoutTreatmentParams());
        MainActivity.mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                linearMain.addView(linearLayout);
                if (isVisible) {
                    buildTreatment(linearLayout, day, layoutsBuildedListener);
                }
            }
        });
        lastDateOnScreen.add(Calendar.DATE, 1);
        nbViews++;
    }

    public String getDateOnScreen() {
        return dateOnScreen;
    }

    /**
     * Fetches the Day for dateOnScreen and returns its Calendar. forceCreate is passed straight to
     * Day.getCalendarDate.
     */
    public Calendar getCalendarOnScreen(boolean forceCreate) {
        return getDays().getDay(dateOnScreen).getCalendarDate(forceCreate);
    }

    /**
     * Fills the model with days from the shown date up to the chosen one and saves. It then
     * rebuilds the strip from dateChoose with five pages (four plus the starting day) and no
     * earlier pages.
     */
    public void goToDate(Calendar dateChoose, final LayoutsBuildedListener layoutsBuildedListener) {
        long nbDays = Days.daysBetween(getCalendarOnScreen(true), dateChoose);
        days.buildDays(getCalendarOnScreen(true), (int) nbDays);
        saveDays();

        clearScrollView();
        initLayouts(dateChoose, 4, 0, layoutsBuildedListener);
    }

    /**
     * Turning the alarm on schedules the model's next alarm; turning it off shows a notice and
     * cancels the pending one. Then, on a background thread, pages on consecutive days from today
     * onward receive the new state until a date without a page is reached.
     */
    public void toggleAlarm(boolean isActivated) {
        if (isActivated) {
            setNextAlarm(days.getNextAlarm());
        } else {
            showMessage(getResources().getString(R.string.alarme_desactivee));
            cancelAlarm();
        }

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Calendar calendar = days.getDay(actualDate).getCalendarDate(true);

                TreatmentView treatmentView = getTreatmentView(calendar);
                while (treatmentView != null) {
                    if (treatmentView != null) {
                        treatmentView.toggleAlarm(isActivated);
                    }
                    calendar.add(Calendar.DATE, 1);
                    treatmentView = getTreatmentView(calendar);
                }

            }
        });
        thread.start();
    }

    // nouvelle heure insérée
    public void insertHourClocked(final HourClocked hourToInsert, final Day dayRefreshed, final Pattern pattern) {
        // Walks the built pages from the refreshed day following the pattern's scope, giving each
        // page the inserted hour. EVERYDAY steps 1 day, EVERY_WEEK_DAY steps 7, SELECTED_DAYS
        // steps the gap nbDaysBeforeNext reports to the next chosen weekday, and JUST_THIS_DAY
        // stops after the first page. Any walk ends at the first date without a page.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Calendar calendarDate = dayRefreshed.getCalendarDate(true);
                TreatmentView treatmentView = getTreatmentView(calendarDate);
                while (treatmentView != null) {
                    if (treatmentView != null) {
                        treatmentView.insertHourClocked(hourToInsert, null);
                    }


                    // All the refresh walks below use this same stepping rule. For example,
                    // EVERY_WEEK_DAY from a Tuesday visits that Tuesday, then the Tuesday one week
                    // later, and so on while pages exist.
                    if (pattern.getApplyTo() == Pattern.EVERYDAY) {
                        calendarDate.add(Calendar.DATE, 1);
                    } else if (pattern.getApplyTo() == Pattern.EVERY_WEEK_DAY) {
                        calendarDate.add(Calendar.DATE, 7);
                    } else if (pattern.getApplyTo() == Pattern.SELECTED_DAYS) {
                        int nbDaysBefore = pattern.nbDaysBeforeNext(calendarDate.get(Calendar.DAY_OF_WEEK));
                        calendarDate.add(Calendar.DATE, nbDaysBefore);
                    }
                    if (pattern.getApplyTo() == Pattern.JUST_THIS_DAY) {
                        treatmentView = null;
                    } else {
                        treatmentView = getTreatmentView(calendarDate);
                    }
                }
            }
        });
        thread.start();
    }

    /**
     * Same walk as insertHourClocked, but it passes only the changed hour to each page.
     */
    public void hoursClockedStatusChanged(final Day dayRefreshed, final HourClocked hourClockedChanged, final Pattern pattern) {

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Calendar calendarDate = dayRefreshed.getCalendarDate(true);
                TreatmentView treatmentView = getTreatmentView(calendarDate);
                while (treatmentView != null) {
                    // The page whose date equals dateOnScreen is not called; only the other
                    // matching pages receive the new status.
                    if (treatmentView != null && !treatmentView.getDate().equals(dateOnScreen)) {
                        treatmentView.hourClockedStatusChanged(hourClockedChanged);
                    }
                    if (pattern.getApplyTo() == Pattern.EVERYDAY) {
                        calendarDate.add(Calendar.DATE, 1);
                    } else if (pattern.getApplyTo() == Pattern.EVERY_WEEK_DAY) {
                        calendarDate.add(Calendar.DATE, 7);
                    } else if (pattern.getApplyTo() == Pattern.SELECTED_DAYS) {
                        int nbDaysBefore = pattern.nbDaysBeforeNext(calendarDate.get(Calendar.DAY_OF_WEEK));
                        calendarDate.add(Calendar.DATE, nbDaysBefore);
                    }
                    if (pattern.getApplyTo() == Pattern.JUST_THIS_DAY) {
                        treatmentView = null;
                    } else {
                        treatmentView = getTreatmentView(calendarDate);
                    }
                }
            }
        });
        thread.start();
    }

    /**
     * Same walk; each page receives the model's Day for its own date along with both names.
     */
    public void treatmentNameChanged(final Day dayRefreshed, final String oldTreatmentName, final String newTreatmentName, final Pattern pattern) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Calendar calendarDate = dayRefreshed.getCalendarDate(true);
                TreatmentView treatmentView = getTreatmentView(calendarDate);
                while (treatmentView != null) {
                    if (treatmentView != null) {
                        treatmentView.treatmentNameChanged(days.getDay(calendarDate), oldTreatmentName, newTreatmentName);
                    }
                    if (pattern.getApplyTo() == Pattern.EVERYDAY) {
                        calendarDate.add(Calendar.DATE, 1);
                    } else if (pattern.getApplyTo() == Pattern.EVERY_WEEK_DAY) {
                        calendarDate.add(Calendar.DATE, 7);
                    } else if (pattern.getApplyTo() == Pattern.SELECTED_DAYS) {
                        calendarDate.add(Calendar.DATE, pattern.nbDaysBeforeNext(calendarDate.get(Calendar.DAY_OF_WEEK)));
                    }
                    if (pattern.getApplyTo() == Pattern.JUST_THIS_DAY) {
                        treatmentView = null;
                    } else {
                        treatmentView = getTreatmentView(calendarDate);
                    }
                }
            }
        });
        thread.start();
    }

    /**
     * Same walk; the walking calendar is formatted so that each page receives the model's Day for
     * its own date.
     */
    public void treatmentAdded(final Day dayRefreshed, final String newTreatmentName, final Pattern pattern) {

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Calendar calendarDate = dayRefreshed.getCalendarDate(true);
                TreatmentView treatmentView = getTreatmentView(calendarDate);
                while (treatmentView != null) {
                    String date = Utils.daySdf.format(calendarDate.getTime());

                    if (treatmentView != null) {
                        treatmentView.treatmentAdded(getDays().getDay(date), newTreatmentName);
                    }

                    if (pattern.getApplyTo() == Pattern.EVERYDAY) {
                        calendarDate.add(Calendar.DATE, 1);
                    } else if (pattern.getApplyTo() == Pattern.EVERY_WEEK_DAY) {
                        calendarDate.add(Calendar.DATE, 7);
                    } else if (pattern.getApplyTo() == Pattern.SELECTED_DAYS) {
                        calendarDate.add(Calendar.DATE, pattern.nbDaysBeforeNext(calendarDate.get(Calendar.DAY_OF_WEEK)));
                    }
                    if (pattern.getApplyTo() == Pattern.JUST_THIS_DAY) {
                        treatmentView = null;
                    } else {
                        treatmentView = getTreatmentView(calendarDate);
                    }
                }
            }
        });
        thread.start();
    }

    /**
     * Same walk. The listener is called on this background thread once the walk ends and must not
     * be null.
     */
    public void hourRemoved(final Day dayRefreshed, final HourClocked hourToDelete, final Pattern pattern, final LayoutsBuildedListener layoutsBuildedListener) {

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Calendar calendar = dayRefreshed.getCalendarDate(true);
                TreatmentView treatmentView = getTreatmentView(dayRefreshed.getCalendarDate(true));
                while (treatmentView != null) {
                    String date = Utils.daySdf.format(calendar.getTime());
                    // Pages showing one hour view or fewer are not called, so a page's last hour
                    // row is passed over.
                    if (treatmentView != null && treatmentView.getNbHoursClockedViews() > 1) {
                        treatmentView.hourRemoved(getDays().getDay(date), hourToDelete);
                    }
                    if (pattern.getApplyTo() == Pattern.EVERYDAY) {
                        calendar.add(Calendar.DATE, 1);
                    } else if (pattern.getApplyTo() == Pattern.EVERY_WEEK_DAY) {
                        calendar.add(Calendar.DATE, 7);
                    } else if (pattern.getApplyTo() == Pattern.SELECTED_DAYS) {
                        int nbDaysBefore = pattern.nbDaysBeforeNext(calendar.get(Calendar.DAY_OF_WEEK));
                        calendar.add(Calendar.DATE, nbDaysBefore);
                    }
                    if (pattern.getApplyTo() == Pattern.JUST_THIS_DAY) {
                        treatmentView = null;
                    } else {
                        treatmentView = getTreatmentView(calendar);
                    }
                }
                layoutsBuildedListener.layoutBuilded();
            }
        });
        thread.start();
    }

    /**
     * Same walk; each page is told which treatment name to remove and receives its own Day from
     * the model.
     */
    public void treatmentRemoved(final Day dayRefreshed, final String treatmentToDel, final Pattern pattern) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Calendar calendar = dayRefreshed.getCalendarDate(true);
                TreatmentView treatmentView = getTreatmentView(dayRefreshed.getCalendarDate(true));
                while (treatmentView != null) {
                    String date = Utils.daySdf.format(calendar.getTime());
                    if (treatmentView != null) {
                        treatmentView.treatmentRemoved(getDays().getDay(date), treatmentToDel);
                    }
                    if (pattern.getApplyTo() == Pattern.EVERYDAY) {
                        calendar.add(Calendar.DATE, 1);
                    } else if (pattern.getApplyTo() == Pattern.EVERY_WEEK_DAY) {
                        calendar.add(Calendar.DATE, 7);
                    } else if (pattern.getApplyTo() == Pattern.SELECTED_DAYS) {
                        int nbDaysBefore = pattern.nbDaysBeforeNext(calendar.get(Calendar.DAY_OF_WEEK));
                        calendar.add(Calendar.DATE, nbDaysBefore);
                    }
                    if (pattern.getApplyTo() == Pattern.JUST_THIS_DAY) {
                        treatmentView = null;
                    } else {
                        treatmentView = getTreatmentView(calendar);
                    }
                }
            }
        });
        thread.start();
    }


    /**
     * Same walk for a posology change. The listener is called at the end on this background thread
     * and must not be null, so callers with nothing to do pass an empty one.
     */
    public void posologyChanged(final Day dayRefreshed, final String treatmentName, final Prise oldPrise, final Prise newPrise, final Pattern pattern, final LayoutsBuildedListener layoutsBuildedListener) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Calendar calendar = dayRefreshed.getCalendarDate(true);
                TreatmentView treatmentView = getTreatmentView(dayRefreshed.getCalendarDate(true));
                while (treatmentView != null) {
                    String date = Utils.daySdf.format(calendar.getTime());

                    if (treatmentView != null) {
                        treatmentView.refreshPosology(getDays().getDay(date), treatmentName, oldPrise, newPrise);
                    }

                    if (pattern.getApplyTo() == Pattern.EVERYDAY) {
                        calendar.add(Calendar.DATE, 1);
                    } else if (pattern.getApplyTo() == Pattern.EVERY_WEEK_DAY) {
                        calendar.add(Calendar.DATE, 7);
                    } else if (pattern.getApplyTo() == Pattern.SELECTED_DAYS) {
                        int nbDaysBefore = pattern.nbDaysBeforeNext(calendar.get(Calendar.DAY_OF_WEEK));
                        calendar.add(Calendar.DATE, nbDaysBefore);
                    }
                    if (pattern.getApplyTo() == Pattern.JUST_THIS_DAY) {
                        treatmentView = null;
                    } else {
                        treatmentView = getTreatmentView(calendar);
                    }
                }
                layoutsBuildedListener.layoutBuilded();
            }
        });
        thread.start();
    }

    /**
     * A null calendar selects the page for dateOnScreen, so the bitmap comes from the page
     * currently shown.
     */
    public void getBitmap(BitmapReadyListener bitmapReadyListener) {
        getTreatmentView(null).getBitmap(bitmapReadyListener);
    }

    /**
     * Same walk, starting at daySelected; each page swaps oldHour for newHour using its own Day
     * from the model.
     */
    public void hourChanged(final Day daySelected, final HourClocked oldHour, final HourClocked newHour, final Pattern pattern) {


        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Calendar calendarSelect = daySelected.getCalendarDate(true);
                TreatmentView treatmentView = getTreatmentView(calendarSelect);
                while (treatmentView != null) {
                    String date = Utils.daySdf.format(calendarSelect.getTime());
                    if (treatmentView != null) {
                        treatmentView.refreshHours(getDays().getDay(date), oldHour, newHour);
                    }
                    if (pattern.getApplyTo() == Pattern.EVERYDAY) {
                        calendarSelect.add(Calendar.DATE, 1);
                    } else if (pattern.getApplyTo() == Pattern.EVERY_WEEK_DAY) {
                        calendarSelect.add(Calendar.DATE, 7);
                    } else if (pattern.getApplyTo() == Pattern.SELECTED_DAYS) {
                        int nbDaysBefore = pattern.nbDaysBeforeNext(calendarSelect.get(Calendar.DAY_OF_WEEK));
                        calendarSelect.add(Calendar.DATE, nbDaysBefore);
                    }
                    if (pattern.getApplyTo() == Pattern.JUST_THIS_DAY) {
                        treatmentView = null;
                    } else {
                        treatmentView = getTreatmentView(calendarSelect);
                    }
                }
            }
        });
        thread.start();
    }

    /**
     * Applies the global MainActivity.isInEditMode to every page from firstDateOnScreen onward,
     * one page after another.
     */
    public void editModeChanged() {
        setDeleteViews(MainActivity.isInEditMode, null);
    }

    public ProgressBarListener getProgressBarListener() {
        return progressBarListener;
    }

    public void setProgressBarListener(ProgressBarListener progressBarListener) {
        this.progressBarListener = progressBarListener;
    }

    /**
     * Builds the TreatmentView for a day on a background thread. When
     * TreatmentView.buildTreatmentView hands the view back, it is added to the wrapper on the UI
     * thread and set to edit or alarm mode from the global flags. It is then wired to this view
     * for all edit callbacks and given the day click listener, and finally the caller's listener
     * fires.
     */
    public void buildTreatment(final LinearLayout linearTr, final Day day, final LayoutsBuildedListener layoutsBuildedListener) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (linearTr != null) {
                    TreatmentViewCallBack treatmentViewCallBack = new TreatmentViewCallBack() {
                        @Override
                        public void treatmentViewBuilded(final TreatmentView treatmentView) {
                            MainActivity.mainActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    linearTr.addView(treatmentView);
                                }
                            });

                            // While the page width is still unknown, each new page registers a
                            // one-shot layout listener. The listener waits for a non-zero width,
                            // removes itself, stores that width for the scroll maths and registers
                            // help overlay items on the page's sub-views.
                            if (treatmentViewWidth == 0) {
                                treatmentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                    @Override
                                    public void onGlobalLayout() {
                                        if (treatmentView.getWidth() > 0) {
                                            treatmentView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                            treatmentViewWidth = treatmentView.getWidth();

                                            int leftHelpValue = (int) getResources().getDimension(R.dimen._8sdp);
                                            int topOffsetHelpValue = (int) getResources().getDimension(R.dimen._27sdp);
                                            addHelperItemCallback.addHelpItem(treatmentView.getView(0), -1, 0, R.string.help_day, MainActivity.size.x / 2 - (int) getResources().getDimension(R.dimen._70sdp), topOffsetHelpValue - (int) getResources().getDimension(R.dimen._5sdp));
                                            addHelperItemCallback.addHelpItem(treatmentView.getView(1), -1, 0, R.string.help_hourclocked, leftHelpValue, topOffsetHelpValue);
                                            addHelperItemCallback.addHelpItem(treatmentView.getView(2), R.drawable.reveil_on, 1, R.string.help_reveil_non_edition, leftHelpValue, topOffsetHelpValue - (int) getResources().getDimension(R.dimen._4sdp));
                                            addHelperItemCallback.addHelpItem(treatmentView.getView(2), R.drawable.icone_delete_hour, 2, R.string.help_reveil_edition, leftHelpValue, topOffsetHelpValue - (int) getResources().getDimension(R.dimen._4sdp));
                                            addHelperItemCallback.addHelpItem(treatmentView.getView(3), R.drawable.icone_add_hour, 2, R.string.help_add_hour, leftHelpValue + (int) getResources().getDimension(R.dimen._2sdp), topOffsetHelpValue - (int) getResources().getDimension(R.dimen._3sdp));
                                            addHelperItemCallback.addHelpItem(treatmentView.getView(4), -1, 0, R.string.help_treatment_view, leftHelpValue + (int) getResources().getDimension(R.dimen._85sdp), topOffsetHelpValue + (int) getResources().getDimension(R.dimen._65sdp));
                                            addHelperItemCallback.addHelpItem(treatmentView.getView(5), R.drawable.icone_delete, 2, R.string.help_delete_treatment, leftHelpValue + (int) getResources().getDimension(R.dimen._5sdp), topOffsetHelpValue + (int) getResources().getDimension(R.dimen._65sdp));
                                            addHelperItemCallback.addHelpItem(treatmentView.getView(6), -1, 0, R.string.help_posology, leftHelpValue + (int) getResources().getDimension(R.dimen._85sdp), topOffsetHelpValue + (int) getResources().getDimension(R.dimen._65sdp));
                                        }
                                    }
                                });
                            }

                            // Edit mode shows the delete icons and the add-hour control. Otherwise
                            // the add control is hidden and the alarm icons follow
                            // MainActivity.alarmeOn.
                            if (MainActivity.isInEditMode) {
                                treatmentView.toggleDeleteIcons(true);
                                treatmentView.showAddSpinHour();
                            } else {
                                treatmentView.hideAddSpinHour();
                                treatmentView.toggleAlarm(MainActivity.alarmeOn);
                            }

                            // Every page reports its edits back to this view, so each change
                            // passes through the apply-to dialog and the model before matching
                            // pages are refreshed.
                            treatmentView.setChangeHourListener(getThis());
                            treatmentView.setChangePosologyListener(getThis());
                            treatmentView.setAddTreatmentListener(getThis());
                            treatmentView.setChangeTreatmentNameListener(getThis());
                            treatmentView.setAskForDeleteTreatmentListener(getThis());
                            treatmentView.setAskForDeleteHourListener(getThis());
                            treatmentView.setHourClockedStatusChangedListener(getThis());
                            treatmentView.setInsertHourListener(getThis());

                            treatmentView.setOnDayClickListener(onDayClickListener);

                            if (layoutsBuildedListener != null) {
                                layoutsBuildedListener.layoutBuilded();
                            }
                        }
                    };
                    TreatmentView.buildTreatmentView(MainActivity.mainActivity, context, day, treatmentViewCallBack);
                }
            }
        });
        thread.start();
    }

    /**
     * Index lookup used by the scroll observer: returns the first child of the wrapper at that
     * position, or null when the index is past the last wrapper.
     */
    public TreatmentView getTreatmentView(int nbTreatmentView) {
        if (nbTreatmentView < linearMain.getChildCount()) {
            return (TreatmentView) (((LinearLayout) linearMain.getChildAt(nbTreatmentView)).getChildAt(0));
        } else {
            return null;
        }
    }

    /**
     * Finds the wrapper tagged with the formatted date, or with dateOnScreen when calendar is
     * null, and returns its first child. It returns null when linearMain does not exist yet, when
     * no wrapper has that tag, or when the wrapper is still empty. That null is what ends every
     * refresh walk.
     */
    public TreatmentView getTreatmentView(Calendar calendar) {
        String str;
        if (calendar != null) {
            str = Utils.daySdf.format(calendar.getTime());
        } else {
            str = dateOnScreen;
        }
        if (linearMain != null) {
            LinearLayout linear = (LinearLayout) linearMain.findViewWithTag(str);
            if (linear != null) {
                if (linear.getChildCount() > 0) {
                    return (TreatmentView) linear.getChildAt(0);
                }
            }
        }
        return null;
    }

    public int getLinearMainWidth() {
        return linearMain.getWidth();
    }

    public LinearLayout getLinearMain() {
        return linearMain;
    }

    /**
     * Moves to the wrapper tagged with the given date, or with today's date when null, and records
     * that date as dateOnScreen. It returns false only when the wrapper's left edge lies beyond
     * linearMain's width. A date with no wrapper still returns true and leaves dateOnScreen
     * unchanged.
     */
    public boolean scrollTo(Calendar calWithOfsetAfter, boolean smooth) {

        String dayWithOfset;
        LinearLayout linear;
        if (calWithOfsetAfter != null) {
            dayWithOfset = Utils.daySdf.format(calWithOfsetAfter.getTime());
            linear = (LinearLayout) linearMain.findViewWithTag(dayWithOfset);
        } else {
            linear = (LinearLayout) linearMain.findViewWithTag(Utils.daySdf.format(System.currentTimeMillis()));
        }

        if (linear != null) {
            int left = (int) (linear.getX());
            if (left > linearMain.getWidth()) {
                return false;
            }
            if (smooth) {
                // A smooth scroll blocks touch. isBusy is cleared in the end handler, or later by
                // buildLayouts once the extra pages exist.
                isBusy = true;
                smoothScrollToPos(left, 0, new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        // Reports a settled, full-size page once the animation ends.
                        if (ratioCallback != null) {
                            ratioCallback.ratioChanged(scrollStatus, 1f, 1f);
                        }
                        // When fewer than two days separate lastDateOnScreen and the target, more
                        // visible pages are appended and the scroll to the target is repeated.
                        // addLayouts(2) builds three pages, since buildLayouts builds one more
                        // than its count.
                        long daysBetween = Days.daysBetween(lastDateOnScreen, nextDate);
                        if (daysBetween < 2) {
                            addLayouts(2, true, new LayoutsBuildedListener() {
                                @Override
                                public void layoutBuilded() {
                                    scrollTo(nextDate, true);
                                }
                            });
                        } else {
                            isBusy = false;
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {
                    }
                });
            } else {
                scrollTo(left, 0);
            }
            // dateOnScreen changes at once rather than when the animation ends, so lookups by
            // dateOnScreen already find the target page.
            if (calWithOfsetAfter != null) {
                dateOnScreen = Utils.daySdf.format(calWithOfsetAfter.getTime());
            } else {
                dateOnScreen = Utils.daySdf.format(System.currentTimeMillis());
            }
        }
        return true;
    }

    /**
     * Parses dateOnScreen, moves one day forward and smooth-scrolls there. A parse failure is only
     * printed and the strip does not move.
     */
    public void showNextDay() {
        try {
            nextDate.setTime(Utils.daySdf.parse(dateOnScreen));
            nextDate.add(Calendar.DATE, 1);
            scrollTo(nextDate, true);
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as showNextDay, but one day back.
     */
    public void showPreviousDay() {
        try {
            nextDate.setTime(Utils.daySdf.parse(dateOnScreen));
            nextDate.add(Calendar.DATE, -1);
            scrollTo(nextDate, true);
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    public void setSize(int w, int h) {
    }

    public AddHelperItemCallback getAddHelperItemCallback() {
        return addHelperItemCallback;
    }

    public void setAddHelperItemCallback(AddHelperItemCallback addHelperItemCallback) {
        this.addHelperItemCallback = addHelperItemCallback;
    }

    public UpdateDaysPathListener getUpdateDaysPathListener() {
        return updateDaysPathListener;
    }

    /**
     * Pushes the current daysPath to the new listener at once, so it learns the path even when set
     * after initTreatments ran. The listener must not be null.
     */
    public void setUpdateDaysPathListener(UpdateDaysPathListener updateDaysPathListener) {
        this.updateDaysPathListener = updateDaysPathListener;
        updateDaysPathListener.daysPathChanged(daysPath);
    }

    public RatioCallback getRatioCallback() {
        return ratioCallback;
    }

    public void setRatioCallback(RatioCallback ratioCallback) {
        this.ratioCallback = ratioCallback;
    }

    /**
     * Handles an hour edit from a page. A copy of the old hour's value and status is taken before
     * the dialog opens: the model update gets the original object, and the page refresh gets the
     * copy.
     */
    @Override
    public void hourChanged(final HourClocked oldHour, final HourClocked newHour, int nbViewSelected, final CanApplyListener canApplyListener) {
        final HourClocked oldHourBackup = new HourClocked(oldHour.getHour(), oldHour.getStatus());
        ApplyToListener applyToListener = new ApplyToListener() {

            @Override
            public void applyTo(final Day daySelected, Pattern pattern) {
                // Cancel tells the page to revert through canApply(false). Any other scope updates
                // the model for the chosen days, refreshes matching pages starting from the shown
                // day and flags a save.
                if (pattern.getApplyTo() == Pattern.CANCEL) {
                    canApplyListener.canApply(false);
                } else {
                    days.changeHour(oldHour, newHour, daySelected, pattern);
                    hourChanged(days.getDay(dateOnScreen), oldHourBackup, newHour, pattern);
                    if (needToSaveListener != null) {
                        needToSaveListener.needToSave(true);
                    }
                }
            }
        };

        applyTo(R.string.change_hour, days.getDay(dateOnScreen), applyToListener);
    }

    /**
     * A change without a treatment name is refused with a message. The old and new getNbComp
     * values are read before the dialog opens, and the refresh walk gets a new Prise built from
     * the old hour and the old value.
     */
    @Override
    public void posologyChanged(final String treatmentName, final Prise oldPriseBackup, final Prise newPrise, final CanApplyListener canApplyListener) {

        final float valueOldPosology = oldPriseBackup.getNbComp();
        final float valueNewPosology = newPrise.getNbComp();

        if (treatmentName == null) {
            showMessage(getResources().getString(R.string.enter_name_first));
            canApplyListener.canApply(false);
        } else {
            ApplyToListener applyToListener = new ApplyToListener() {

                @Override
                public void applyTo(final Day daySelected, Pattern pattern) {
                    if (pattern.getApplyTo() == Pattern.CANCEL) {
                        canApplyListener.canApply(false);
                    } else {
                        days.posologyChanged(treatmentName, oldPriseBackup, valueNewPosology, daySelected, pattern);
                        // The empty listener only satisfies posologyChanged, which calls
                        // layoutBuilded when its walk ends.
                        posologyChanged(days.getDay(dateOnScreen), treatmentName, new Prise(oldPriseBackup.getHour(), valueOldPosology), newPrise, pattern, new LayoutsBuildedListener() {
                            @Override
                            public void layoutBuilded() {
                            }
                        });

                        if (needToSaveListener != null) {
                            needToSaveListener.needToSave(true);
                        }
                    }
                }
            };

            applyTo(R.string.change_posology, days.getDay(dateOnScreen), applyToListener);
        }
    }

    /**
     * A null name adds an empty treatment to the shown day at once, without a dialog. A named
     * treatment first asks for the scope, then updates the model and refreshes matching pages.
     */
    @Override
    public void treatmentToAdd(final String treatmentName, final CanApplyListener listener) {

        if (treatmentName == null) { // juste après que l'utilisateur ait appuyé sur +
            days.getDay(dateOnScreen).addTreatment(null);
            if (needToSaveListener != null) {
                needToSaveListener.needToSave(true);
            }
        } else {  // le traitement est fini d'être écrit et l'utilisateur valide

            ApplyToListener applyToListener = new ApplyToListener() {
                @Override
                public void applyTo(Day daySelected, Pattern pattern) {
                    if (pattern.getApplyTo() == Pattern.CANCEL) {
                        listener.canApply(false);
                        return;
                    }
                    days.addTreatment(treatmentName, daySelected, pattern);
                    treatmentAdded(days.getDay(dateOnScreen), treatmentName, pattern);
                if (needToSaveListener != null) {
                    needToSaveListener.needToSave(true);
                }
                }
            };

            applyTo(R.string.ajouter_traitement, days.getDay(dateOnScreen), applyToListener);
        }
    }


    /**
     * Renaming an existing treatment skips the dialog: it is accepted at once, applied through an
     * EVERYDAY pattern built on the shown day's weekday, flagged for saving and pushed to pages
     * from the shown day onward. Naming a new treatment (old name null) asks for the scope first,
     * and unless the scope is JUST_THIS_DAY the matching pages receive it as an added treatment.
     */
    @Override
    public void treatmentNameChanged(final String oldTreatmentName, final String newTreatmentName, final CanApplyListener canApplyListener) {
        if (oldTreatmentName != null) {  // traitement déjà existant change de nom
            canApplyListener.canApply(true);
            Day day = getDays().getDay(dateOnScreen);
            Pattern pattern = new Pattern(getDays().getDay(dateOnScreen).getWeekDay());
            pattern.setApplyTo(Pattern.EVERYDAY);
            days.treatmentChanged(oldTreatmentName, newTreatmentName, day, pattern);
            if (needToSaveListener != null) {
                needToSaveListener.needToSave(true);
            }
            treatmentNameChanged(day, oldTreatmentName, newTreatmentName, pattern);
        } else {
            ApplyToListener applyToListener = new ApplyToListener() {
                @Override
                public void applyTo(final Day daySelected, Pattern pattern) {
                    if (pattern.getApplyTo() == Pattern.CANCEL) {
                        canApplyListener.canApply(false);
                    } else {
                        canApplyListener.canApply(true);
                        if (oldTreatmentName != null) {  // traitement déjà existant change de nom
                            days.treatmentChanged(oldTreatmentName, newTreatmentName, daySelected, pattern);
                            if (pattern.getApplyTo() != Pattern.JUST_THIS_DAY) {
                                treatmentNameChanged(daySelected, oldTreatmentName, newTreatmentName, pattern);
                            }
                        } else {
                            days.treatmentChanged(oldTreatmentName, newTreatmentName, daySelected, pattern);
                            if (pattern.getApplyTo() != Pattern.JUST_THIS_DAY) {
                                treatmentAdded(daySelected, newTreatmentName, pattern);
                            }
                        }
                        if (needToSaveListener != null) {
                            needToSaveListener.needToSave(true);
                        }
                    }
                }
            };
            applyTo(R.string.ajouter_traitement, days.getDay(dateOnScreen), applyToListener);
        }
    }

    /**
     * A null treatment, an empty row still being typed, is removed from the shown day only,
     * without a dialog. Otherwise the dialog asks for the scope, and a treatment that has no name
     * is not deleted.
     */
    @Override
    public void askForDelete(final Treatment treatment, LinearLayout linearTreatment) {

        if (treatment == null) {   // vide en cours d'écriture
            Pattern pattern = new Pattern(days.getDay(dateOnScreen).getWeekDay());
            pattern.setApplyTo(Pattern.JUST_THIS_DAY);
            days.deleteTreatment(treatment, days.getDay(dateOnScreen), pattern);
            treatmentRemoved(days.getDay(dateOnScreen), null, pattern);
            if (needToSaveListener != null) {
                needToSaveListener.needToSave(true);
            }
        } else {
            ApplyToListener applyToListener = new ApplyToListener() {
                @Override
                public void applyTo(final Day daySelected, Pattern pattern) {
                    // Cancel needs no action here, since the dialog has already closed and nothing
                    // was changed.
                    if (pattern.getApplyTo() == Pattern.CANCEL) {
                    } else {
                        if (treatment.getName() != null) {
                            days.deleteTreatment(treatment, daySelected, pattern);
                            if (needToSaveListener != null) {
                                needToSaveListener.needToSave(true);
                            }
                            treatmentRemoved(daySelected, treatment.getName(), pattern);
                        }
                    }
                }
            };
            applyTo(R.string.effacer_traitement, days.getDay(dateOnScreen), applyToListener);
        }
    }

    /**
     * After the model deletes the hour, the pages are refreshed first. The next alarm is
     * rescheduled afterwards, from the listener that hourRemoved calls once its walk ends.
     */
    @Override
    public void askForDeleteHour(final HourClocked hourClockedToDelete) {

        ApplyToListener applyToListener = new ApplyToListener() {
            @Override
            public void applyTo(final Day daySelected, Pattern pattern) {
                if (pattern.getApplyTo() == Pattern.CANCEL) {
                } else {
                    days.deleteHour(hourClockedToDelete, daySelected, pattern);
                    if (needToSaveListener != null) {
                        needToSaveListener.needToSave(true);
                    }
                    hourRemoved(daySelected, hourClockedToDelete, pattern, new LayoutsBuildedListener() {
                        @Override
                        public void layoutBuilded() {
                            setNextAlarm(days.getNextAlarm());
                        }
                    });
                }
            }
        };
        applyTo(R.string.effacer_heure, days.getDay(dateOnScreen), applyToListener);
    }

    /**
     * On a chosen scope the model inserts the hour, a save is flagged and the matching pages
     * receive the new hour; cancel changes nothing.
     */
    @Override
    public void insertHour(final HourClocked hourToInsert) {
        ApplyToListener applyToListener = new ApplyToListener() {
            @Override
            public void applyTo(Day daySelected, Pattern pattern) {
                if (pattern.getApplyTo() == Pattern.CANCEL) {
                } else {
                    days.insertHour(hourToInsert, daySelected, pattern);
                    if (needToSaveListener != null) {
                        needToSaveListener.needToSave(true);
                    }
                    insertHourClocked(hourToInsert, daySelected, pattern);
                }
            }
        };
        applyTo(R.string.inserer_heure, days.getDay(dateOnScreen), applyToListener);
    }


    /**
     * The dialog title depends on whether the hour is now activated. On a chosen scope the model
     * changes, pages other than the shown one are refreshed and the next alarm is rescheduled from
     * the updated model.
     */
    @Override
    public void hourClockedStatusChanged(final HourClocked hourClocked, final CanApplyListener canApplyListener) {

        ApplyToListener applyToListener = new ApplyToListener() {

            @Override
            public void applyTo(Day daySelected, Pattern pattern) {
                if (pattern.getApplyTo() == Pattern.CANCEL) {
                    canApplyListener.canApply(false);
                } else {
                    days.changeHourClocked(daySelected, hourClocked, pattern);
                    if (needToSaveListener != null) {
                        needToSaveListener.needToSave(true);
                    }
                    hoursClockedStatusChanged(daySelected, hourClocked, pattern);
                    setNextAlarm(days.getNextAlarm());
                }
            }
        };

        applyTo(hourClocked.isActivated()?R.string.activer_alarme:R.string.desactiver_alarme , days.getDay(dateOnScreen), applyToListener);

    }

    /**
     * Cancels by rebuilding a matching PendingIntent with the same receiver class and request
     * code. AlarmManager matches on that, and Intent matching ignores extras, so the alarm set in
     * setNextAlarm is found.
     */
    public void cancelAlarm() {
        Intent intent = new Intent(context, MyReceiver.class);
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, MainActivity.ALARM_REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmMgr = (AlarmManager) MainActivity.mainActivity.getSystemService(Context.ALARM_SERVICE);
        alarmMgr.cancel(alarmIntent);
    }

    /**
     * A null alarm cancels any pending one. Otherwise, on a background thread, the alarm is given
     * daysPath, serialized into a Bundle under "Alarme" and attached to the intent under "Bundle".
     * It is then set with the shared request code, and FLAG_UPDATE_CURRENT puts the new extras on
     * the existing PendingIntent, so a new alarm takes the place of the previous one.
     */
    public void setNextAlarm(final Alarme alarme) {

        if (alarme == null) {
            cancelAlarm();
        } else {

            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    long timeToRing = alarme.getTimeToRing();
                    Intent intent = new Intent(context, MyReceiver.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                    alarme.setDaysPath(daysPath);
                    Bundle alarmeBundle = new Bundle();
                    alarmeBundle.putSerializable("Alarme", alarme);
                    intent.putExtra("Bundle", alarmeBundle);

                    PendingIntent alarmIntent = PendingIntent.getBroadcast(context, MainActivity.ALARM_REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    AlarmManager alarmMgr = (AlarmManager) MainActivity.mainActivity.getSystemService(Context.ALARM_SERVICE);
                    // From KitKat onward, set() may be deferred and batched by the system, so
                    // setExact is used to ring at the stored time.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                        alarmMgr.setExact(AlarmManager.RTC_WAKEUP, timeToRing, alarmIntent);
                    else
                        alarmMgr.set(AlarmManager.RTC_WAKEUP, timeToRing, alarmIntent);

                    // Goes through showMessage because this runs on a background thread.
                    showMessage(getResources().getString(R.string.prochaine_alarme) + " " + Utils.nextAlarmSdf.format(timeToRing));
                }
            });
            thread.start();
        }
    }

    /**
     * A Toast must be shown from the UI thread, and callers include background threads.
     */
    private void showMessage(final String message) {
        MainActivity.mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    public void initFonts() {
        kaushan = Typeface.createFromAsset(this.context.getAssets(), "fonts/Kaushan.otf");
    }


    /**
     * Opens the scope dialog on the UI thread unless one is already open. In that case the request
     * is dropped and applyToListener is never called. The current page shrinks, the options are
     * styled, and patternDays is reset to dayTo's weekday. Each option flashes blue, then sets the
     * scope, calls the listener and dismisses, while "select days" opens the weekday picker
     * instead.
     */
    public void applyTo(int titleStringId, final Day dayTo, final ApplyToListener applyToListener) {

        final String title = getResources().getString(titleStringId);

        if (!applyToOnScreen) {

            MainActivity.mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    changeScaleView(true, null);

                    applyToOnScreen = true;

                    applyToDialog = new MyDialog(context, android.R.style.Theme_Holo_Light_NoActionBar_TranslucentDecor);
                    applyToDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    applyToDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimationBig;
                    applyToDialog.setContentView(R.layout.apply_to_layout);
                    applyToDialog.show();

                    applyToDialog.setApplyToListener(applyToListener);

                    final LinearLayout linearForSelectDays = (LinearLayout) applyToDialog.findViewById(R.id.select_days_linear);

                    TextView textViewTitle = (TextView) applyToDialog.findViewById(R.id.apply_to_title);

                    final TextView textViewJustThisDay = (TextView) applyToDialog.findViewById(R.id.just_this_day);
                    TextView textViewEveryDay = (TextView) applyToDialog.findViewById(R.id.every_days);
                    TextView textViewEveryWeekDay = (TextView) applyToDialog.findViewById(R.id.every_week_days);
                    TextView textViewSelectDays = (TextView) applyToDialog.findViewById(R.id.select_days);

                    // The every-week-day option names dayTo's weekday, so the user sees which day
                    // repeats.
                    String jour = Utils.getDayName(context.getResources(), dayTo.getCalendarDate(false));
                    textViewEveryWeekDay.setText(getResources().getString(R.string.every_week_days) + " " + jour);

                    textViewTitle.setTypeface(kaushan);
                    textViewJustThisDay.setTypeface(kaushan);
                    textViewEveryDay.setTypeface(kaushan);
                    textViewEveryWeekDay.setTypeface(kaushan);
                    textViewSelectDays.setTypeface(kaushan);

                    textViewTitle.setText(title);

                    // Created on the first dialog and reset through initPattern on later ones, so
                    // each dialog starts from dayTo's weekday.
                    if (patternDays == null) {
                        patternDays = new Pattern(dayTo.getWeekDay());
                    } else {
                        patternDays.initPattern(dayTo.getWeekDay());
                    }

                    View.OnClickListener onClickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(final View view) {
                            // Taps that arrive during a flash are ignored, so one option cannot
                            // fire twice.
                            if (!isHighlighting) {
                                isHighlighting = true;
                                ViewUtils.changeColor(context, (TextView) view, getResources().getColor(R.color.bleu), new AnimationFinishedListener() {
                                    @Override
                                    public void animationFinished() {
                                        isHighlighting = false;
                                        switch (view.getId()) {
                                            case R.id.just_this_day:
                                                // Setting the scope before dismiss matters: dismiss
                                                // reports a cancel only while the scope is still
                                                // NO_STATUS.
                                                patternDays.setApplyTo(Pattern.JUST_THIS_DAY);
                                                applyToListener.applyTo(dayTo, patternDays);
                                                applyToDialog.dismiss();
                                                break;

                                            case R.id.every_days:
                                                patternDays.setApplyTo(Pattern.EVERYDAY);
                                                applyToListener.applyTo(dayTo, patternDays);
                                                applyToDialog.dismiss();
                                                break;

                                            case R.id.every_week_days:
                                                patternDays.setApplyTo(Pattern.EVERY_WEEK_DAY);
                                                applyToListener.applyTo(dayTo, patternDays);
                                                applyToDialog.dismiss();
                                                break;
                                            case R.id.select_days:
                                                applyToDialog.inflateSelectDays(linearForSelectDays, dayTo, applyToListener);
                                                break;

                                        }
                                    }
                                });
                            }
                        }

                    };
                    textViewJustThisDay.setOnClickListener(onClickListener);
                    textViewEveryDay.setOnClickListener(onClickListener);
                    textViewEveryWeekDay.setOnClickListener(onClickListener);
                    textViewSelectDays.setOnClickListener(onClickListener);
                }
            });
        }
    }

    /**
     * Dialog that remembers the listener for its choice. However the dialog is closed, dismiss
     * restores the page size, allows a new dialog and reports a cancel when no scope was chosen.
     */
    class MyDialog extends Dialog {

        private ApplyToListener applyToListener;

        public MyDialog(@NonNull Context context) {
            super(context);
        }

        public MyDialog(@NonNull Context context, @StyleRes int themeResId) {
            super(context, themeResId);
        }

        public MyDialog(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
            super(context, cancelable, cancelListener);
        }

        public void setApplyToListener(ApplyToListener applyToListener) {
            this.applyToListener = applyToListener;
        }

        /**
         * Adds the weekday picker under the options with a slide-in animation. Tapping a day
         * flashes it red, then flips both its check mark and its entry in patternDays, and OK
         * applies SELECTED_DAYS. The day the dialog is for gets no click listener, so it cannot be
         * toggled.
         */
        private void inflateSelectDays(final LinearLayout linearTo, final Day dayTo, final ApplyToListener applyToListener) {
            this.applyToListener = applyToListener;
            MainActivity.mainActivity.runOnUiThread(new Runnable() {
                public void run() {

                    int thisWeekday = dayTo.getWeekDay();

                    View view;

                    view = inflater.inflate(R.layout.select_days_layout, null);

                    TextView textOk = (TextView) view.findViewById(R.id.ok_button);
                    textOk.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View view) {
                            if (!isHighlighting) {
                                isHighlighting = true;
                                ViewUtils.changeColor(context, (TextView) view, getResources().getColor(R.color.bleu), new AnimationFinishedListener() {
                                    @Override
                                    public void animationFinished() {
                                        isHighlighting = false;
                                        patternDays.setApplyTo(Pattern.SELECTED_DAYS);
                                        applyToListener.applyTo(dayTo, patternDays);
                                        applyToDialog.dismiss();
                                    }
                                });
                            }
                        }
                    });

                    // Keyed by Calendar weekday constants, so a view can be found from the same
                    // number Pattern uses.
                    Map<Integer, CheckedTextView> nbViewById = new HashMap<>();
                    nbViewById.put(Calendar.MONDAY, (CheckedTextView) view.findViewById(R.id.lundi));
                    nbViewById.put(Calendar.TUESDAY, (CheckedTextView) view.findViewById(R.id.mardi));
                    nbViewById.put(Calendar.WEDNESDAY, (CheckedTextView) view.findViewById(R.id.mercredi));
                    nbViewById.put(Calendar.THURSDAY, (CheckedTextView) view.findViewById(R.id.jeudi));
                    nbViewById.put(Calendar.FRIDAY, (CheckedTextView) view.findViewById(R.id.vendredi));
                    nbViewById.put(Calendar.SATURDAY, (CheckedTextView) view.findViewById(R.id.samedi));
                    nbViewById.put(Calendar.SUNDAY, (CheckedTextView) view.findViewById(R.id.dimanche));
                    view.startAnimation(AnimationUtils.loadAnimation(context, R.anim.come_from_left_anim));
                    linearTo.addView(view);
                    View.OnClickListener onClickDayListener = new View.OnClickListener() {
                        @Override
                        public void onClick(final View view) {

                            if (!isHighlighting) {
                                isHighlighting = true;
                                ViewUtils.changeColor(context, (CheckedTextView) view, getResources().getColor(R.color.rouge), new AnimationFinishedListener() {
                                    @Override
                                    public void animationFinished() {
                                        isHighlighting = false;
                                        // The new state is the opposite of the current check mark
                                        // and is written to the pattern first; the check mark
                                        // itself is changed on the UI thread.
                                        final boolean selected = !((CheckedTextView) view).isChecked();
                                        int nbDay = (Integer) view.getTag();
                                        patternDays.setSelected(nbDay, selected);
                                        MainActivity.mainActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                ((CheckedTextView) view).setChecked(selected);
                                            }
                                        });
                                    }
                                });
                            }
                        }
                    };

                    // Calendar.SUNDAY to Calendar.SATURDAY are 1 to 7, so the loop visits each
                    // weekday once. Each view's tag stores its constant, which the click handler
                    // reads back.
                    for (int i = 1; i < 8; i++) {
                        nbViewById.get(i).setTypeface(kaushan);
                        nbViewById.get(i).setTag(i);

                        if (patternDays.isSelected(i)) {
                            nbViewById.get(i).setChecked(true);
                        }
                        if (i != thisWeekday) {
                            nbViewById.get(i).setOnClickListener(onClickDayListener);
                        }
                    }
                }
            });
        }

        @Override
        public void dismiss() {

            // Only the dialog currently recorded in applyToDialog resets the shared flags and the
            // page scale.
            if (this.equals(applyToDialog)) {
                applyToOnScreen = false;
                changeScaleView(false, null);
                if (applyToListener != null) {
                    // dialog closed without a choice: report it as cancelled
                    if (patternDays.getApplyTo() == Pattern.NO_STATUS) {
                        patternDays.setApplyTo(Pattern.CANCEL);
                        // A null day marks the cancel. Every listener in this class checks for
                        // CANCEL before using the day.
                        applyToListener.applyTo(null, patternDays);
                    }
                }
            }
            // Reached on every path, so the dialog closes even when it is not the current one.
            super.dismiss();
        }
    }
}
