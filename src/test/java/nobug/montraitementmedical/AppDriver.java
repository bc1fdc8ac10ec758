package nobug.montraitementmedical;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;
import java.time.Duration;
import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the app as a device would under Robolectric's paused main looper: pages are built on
 * worker threads that post to the main thread, so every wait idles the looper, lets the fake clock
 * run (animations, layout frames) and gives the workers and timers real time.
 */
public class AppDriver {

    public static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                fail("timed out waiting for " + what);
            settle(20);
        }
    }

    /** Idles the main looper over a stretch of fake time, then gives other threads a moment. */
    public static void settle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets queued work and animations finish for about the given real time. */
    public static void pause(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end)
            settle(20);
    }

    public static MainActivity startMain() {
        MainActivity.isInEditMode = false;
        MyHorizontalScrollView.isBusy = false;
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        final MainActivity activity = controller.get();
        final MyHorizontalScrollView scrollView = scrollView(activity);
        waitUntil("today's page", () -> !MyHorizontalScrollView.isBusy && scrollView.getTreatmentView(Calendar.getInstance()) != null
                && scrollView.getDateOnScreen().equals(Utils.daySdf.format(Calendar.getInstance().getTime())));
        pause(400);
        return activity;
    }

    public static MyHorizontalScrollView scrollView(MainActivity activity) {
        return (MyHorizontalScrollView) activity.findViewById(R.id.scroll_view_days);
    }

    public static TreatmentView pageOnScreen(MainActivity activity) {
        return scrollView(activity).getTreatmentView((Calendar) null);
    }

    public static void click(View view) {
        view.performClick();
        pause(450);
    }

    public static String dateOf(Calendar calendar) {
        return Utils.daySdf.format(calendar.getTime());
    }

    public static Calendar inDays(int nbDays) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, nbDays);
        return calendar;
    }

    /** Turns edit mode on or off with its control and waits until the page shows it. */
    public static void setEditMode(MainActivity activity, boolean on) {
        if (MainActivity.isInEditMode != on)
            click(activity.findViewById(R.id.edit_button));
        View addRow = pageOnScreen(activity).findViewWithTag("ADD_LAYOUT");
        waitUntil("edit mode " + on, () -> addRow.getVisibility() == (on ? View.VISIBLE : View.INVISIBLE));
    }

    /** Waits for the apply-to dialog with this title and returns it. */
    public static Dialog applyToDialog(int titleId) {
        waitUntil("the apply-to dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.apply_to_title) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(RuntimeEnvironment.getApplication().getString(titleId), ((TextView) dialog.findViewById(R.id.apply_to_title)).getText().toString());
        return dialog;
    }

    /** Taps a choice of the apply-to dialog and waits until it has closed. */
    public static void choose(Dialog dialog, int optionId) {
        dialog.findViewById(optionId).performClick();
        waitUntil("the dialog to close", () -> !dialog.isShowing());
        pause(300);
    }

    /**
     * Writes the days file the app loads at start: nbDays days from today + firstOffset, each
     * built from the given treatments, as the app's own Days.saveDays does.
     */
    public static Days writeDays(Treatments treatments, int firstOffset, int nbDays) {
        Days days = new Days(new User("User", 0));
        Calendar calendar = inDays(firstOffset);
        for (int i = 0; i < nbDays; i++) {
            days.addDay(new Day(calendar, treatments), true);
            calendar.add(Calendar.DATE, 1);
        }
        days.initAlarmParams(new AlarmParams("Il est l'heure.", "Aucun traitement."));
        days.saveDays(new File(RuntimeEnvironment.getApplication().getFilesDir(), "User01.trt").getPath());
        return days;
    }

    /** The default day's treatments with one named treatment in the empty row. */
    public static Treatments named(String name) {
        Treatments treatments = new Treatments();
        treatments.addTreatment(name, treatments.getAllHours());
        return treatments;
    }

    /** The dose spinner of a treatment row at an hour. */
    public static MySpinner doseSpinner(TreatmentView page, String rowTag, long hourTime) {
        return (MySpinner) page.findViewWithTag(rowTag).findViewWithTag(hourTime);
    }

    /** Types a name in a row's name field and confirms it with the keyboard's done action. */
    public static void type(TreatmentView page, String rowTag, String text) {
        MyEditText name = (MyEditText) page.findViewWithTag(rowTag).findViewById(R.id.treatment_name_item);
        name.setText(text);
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    /**
     * The device's part when an alarm is due: fires the pending alarm as AlarmManager would, and
     * opens the activity the receiver started.
     */
    public static AlarmeSonne fireAlarmAndOpen() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
        waitUntil("the pending alarm", () -> alarms.peekNextScheduledAlarm() != null);
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        pause(200);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AlarmeSonne.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(AlarmeSonne.class, started).setup().get();
    }

    /** The speech engine reports it is ready, as it does on a device; returns what was spoken. */
    public static List<String> speechReady() {
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return tts.getSpokenTextList();
    }

    public static String hoursOf(Day day) {
        StringBuilder sb = new StringBuilder("[");
        for (HourClocked hour : day.getAllHours())
            sb.append(sb.length() > 1 ? ", " : "").append(hour.getTimeStr());
        return sb.append("]").toString();
    }
}
