/*
 * Starts MainActivity under Robolectric, with native graphics and a French landscape setup, and
 * checks the work that begins on its screen: the first start, swiping between day pages, going to
 * a date, edit mode, the alarms switch, saving and reloading, the help tips and the picture of a
 * page. Each test starts the activity and waits for conditions with the AppDriver helpers. It then
 * checks views, the in-memory Days, shared preferences, files in the app's files directory and the
 * shadow alarm manager.
 */
package nobug.montraitementmedical;

import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Calendar;

import static nobug.montraitementmedical.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The jobs that start from MainActivity's screen: start, browse, go to a date, edit mode, alarms,
 * save and reload, help and the picture.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "fr-rFR-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

    private static AlarmManager alarmManager(Context context) {
        return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    @Test
    public void startCreatesTodaysWeekAndSchedulesTheNextAlarm() {
        MainActivity activity = startMain();
        TreatmentView page = pageOnScreen(activity);

        assertEquals(dateOf(Calendar.getInstance()), page.getDate());
        String dayText = ((TextView) page.getView(TreatmentView.DAY_VIEW)).getText().toString();
        // The day label must read a capitalised day name, then " - ", then today's date.
        assertTrue(dayText, dayText.matches("[A-Z][a-z]+ - " + dateOf(Calendar.getInstance())));
        Day today = scrollView(activity).getDays().getDay(Calendar.getInstance());
        // A first start gives four default hours and one treatment with no name.
        assertEquals(4, page.getNbHoursClockedViews());
        assertEquals("[08:00, 12:00, 19:00, 22:00]", hoursOf(today));
        assertEquals(1, today.getAllTreatments().size());
        assertNull(today.getAllTreatments().get(0).getName());
        assertNotNull(page.getView(TreatmentView.TREATMENT_NAME_VIEW));
        // The progress bar is hidden once start-up is over.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.progress_bar).getVisibility());

        String path = new File(activity.getFilesDir(), "User01.trt").getAbsolutePath();
        // The path of User01.trt is kept under __daysPath in the default preferences, and the file
        // itself is written.
        assertEquals(path, PreferenceManager.getDefaultSharedPreferences(activity).getString("__daysPath", null));
        assertTrue(new File(path).exists());
        waitUntil("the next alarm", () -> shadowOf(alarmManager(activity)).getNextScheduledAlarm() != null);
    }

    /** A quick horizontal swipe, with frames running between its events as on a device. */
    private static void fling(View view, float fromX, float toX) {
        long down = SystemClock.uptimeMillis();
        // The down time is kept for every event of the gesture, while each later event is stamped
        // with the clock after frames run.
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX, 100, 0));
        // Eight steps of 16 ms each, roughly one frame each; from 300 to 60 the x moves 30 px per
        // step (270, 240 and so on), and step 8 is the ACTION_UP at toX.
        for (int step = 1; step <= 8; step++) {
            settle(16);
            int action = step == 8 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, fromX + (toX - fromX) * step / 8, 100, 0));
        }
    }

    private static void waitForDay(MyHorizontalScrollView scrollView, Calendar day) {
        // A page counts as reached only when scrolling has stopped, its date is on screen, its
        // view exists and the scroll x equals its parent's x, so a half-finished scroll does not
        // pass.
        waitUntil("page of " + dateOf(day), () -> !MyHorizontalScrollView.isBusy && dateOf(day).equals(scrollView.getDateOnScreen())
                && scrollView.getTreatmentView(day) != null
                && scrollView.getScrollX() == (int) ((View) scrollView.getTreatmentView(day).getParent()).getX());
    }

    @Test
    public void flingsBrowseDaysAndAddPagesNearTheEnd() {
        MainActivity activity = startMain();
        MyHorizontalScrollView scrollView = scrollView(activity);
        int pages = scrollView.getLinearMain().getChildCount();

        for (int i = 1; i <= 4; i++) {
            // A right-to-left swipe moves to the next day.
            fling(scrollView, 300, 60);
            waitForDay(scrollView, inDays(i));
        }
        // After four swipes the row holds three more pages than at start.
        waitUntil("pages added", () -> scrollView.getLinearMain().getChildCount() == pages + 3);

        // A left-to-right swipe goes back one day.
        fling(scrollView, 60, 300);
        waitForDay(scrollView, inDays(3));
    }

    @Test
    public void tapOnTheDayOpensADatePickerAndShowsTheChosenDate() {
        MainActivity activity = startMain();
        MyHorizontalScrollView scrollView = scrollView(activity);
        click(pageOnScreen(activity).getView(TreatmentView.DAY_VIEW));

        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar chosen = inDays(20);
        // Sets the picker to 20 days on and confirms.
        picker.updateDate(chosen.get(Calendar.YEAR), chosen.get(Calendar.MONTH), chosen.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();

        waitForDay(scrollView, chosen);
        // The day before the chosen one also exists in Days.
        assertNotNull(scrollView.getDays().getDay(dateOf(inDays(19))));
    }

    private static View addRow(TreatmentView page) {
        return page.findViewWithTag("ADD_LAYOUT");
    }

    @Test
    public void editModeShowsThenHidesTheEditingControls() {
        MainActivity activity = startMain();
        TreatmentView page = pageOnScreen(activity);
        View edit = activity.findViewById(R.id.edit_button);
        // The add row is hidden while edit mode is off.
        assertEquals(View.INVISIBLE, addRow(page).getVisibility());

        click(edit);
        waitUntil("edit controls", () -> addRow(page).getVisibility() == View.VISIBLE
                && page.getView(TreatmentView.DELETE_TREATMENT_VIEW).getVisibility() == View.VISIBLE
                && page.getView(TreatmentView.ADD_HOUR_VIEW).getVisibility() == View.VISIBLE);
        assertTrue(MainActivity.isInEditMode);
        TreatmentView tomorrow = scrollView(activity).getTreatmentView(inDays(1));
        // The next page shows the edit controls too.
        waitUntil("edit controls on the next page", () -> addRow(tomorrow).getVisibility() == View.VISIBLE);

        click(edit);
        waitUntil("edit controls hidden", () -> addRow(page).getVisibility() == View.INVISIBLE
                && page.getView(TreatmentView.DELETE_TREATMENT_VIEW).getVisibility() == View.INVISIBLE
                && page.getView(TreatmentView.ADD_HOUR_VIEW).getVisibility() == View.INVISIBLE);
    }

    @Test
    public void alarmsControlCancelsThenSchedulesAndHidesTheIcons() {
        MainActivity activity = startMain();
        TreatmentView page = pageOnScreen(activity);
        AlarmManager alarmManager = alarmManager(activity);
        waitUntil("the next alarm", () -> shadowOf(alarmManager).peekNextScheduledAlarm() != null);

        click(activity.findViewById(R.id.alarm_button));
        waitUntil("alarm cancelled", () -> shadowOf(alarmManager).peekNextScheduledAlarm() == null
                && page.getView(TreatmentView.REVEIL_VIEW).getVisibility() == View.INVISIBLE);
        // getBoolean defaults to true here, so a false result means false was stored.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("Treatment_alarms", true));

        click(activity.findViewById(R.id.alarm_button));
        waitUntil("alarm scheduled", () -> shadowOf(alarmManager).peekNextScheduledAlarm() != null
                && page.getView(TreatmentView.REVEIL_VIEW).getVisibility() == View.VISIBLE);
        // The default is now false, so true must have been stored.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("Treatment_alarms", false));
    }

    @Test
    public void aChangeIsSavedAndShownAgainByANewStart() {
        MainActivity activity = startMain();
        // Outside edit mode this icon turns the 08:00 alarm off, here for today only.
        click(pageOnScreen(activity).getView(TreatmentView.REVEIL_VIEW));
        choose(applyToDialog(R.string.desactiver_alarme), R.id.just_this_day);
        assertFalse(scrollView(activity).getDays().getDay(Calendar.getInstance()).getHour(0).isActivated());

        // A second start must read the change back from the saved file.
        MainActivity again = startMain();
        assertNotSame(activity, again);
        assertFalse(scrollView(again).getDays().getDay(Calendar.getInstance()).getHour(0).isActivated());
        assertFalse(((HourClocked) pageOnScreen(again).getView(TreatmentView.REVEIL_VIEW).getTag()).isActivated());
        // Tomorrow was not chosen, so its alarm is still on.
        assertTrue(scrollView(again).getDays().getDay(inDays(1)).getHour(0).isActivated());
    }

    @Test
    public void helpPointsAtTheTipsOfTheModeOneAtATime() {
        MainActivity activity = startMain();
        click(activity.findViewById(R.id.help_button));
        Dialog help = ShadowDialog.getLatestDialog();
        TextView text = (TextView) help.findViewById(R.id.help_text_view);
        waitUntil("first tip", () -> activity.getString(R.string.help_day).equals(text.getText().toString()));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pointer_layout).getVisibility());

        click(help.findViewById(R.id.help_next));
        waitUntil("second tip", () -> activity.getString(R.string.help_hourclocked).equals(text.getText().toString()));
        click(help.findViewById(R.id.help_next));
        // Edit mode is off, so the third tip is the reading-mode alarm tip.
        waitUntil("reading-mode alarm tip", () -> activity.getString(R.string.help_reveil_non_edition).equals(text.getText().toString()));
        // help_previous goes back one tip.
        click(help.findViewById(R.id.help_previous));
        waitUntil("back to the second tip", () -> activity.getString(R.string.help_hourclocked).equals(text.getText().toString()));
    }

    @Test
    public void pictureSavesTheDayOnScreenAsAPng() throws Exception {
        MainActivity activity = startMain();
        TreatmentView page = pageOnScreen(activity);
        click(activity.findViewById(R.id.picture_button));

        // The file is named by the page's getDateForFile plus .png.
        File file = new File(activity.getFilesDir(), page.getDateForFile() + ".png");
        waitUntil("the picture", file::exists);
        byte[] png = java.nio.file.Files.readAllBytes(file.toPath());
        Bitmap bitmap = BitmapFactory.decodeByteArray(png, 0, png.length);
        // The picture has the page's own width and height.
        assertEquals(page.getWidth(), bitmap.getWidth());
        assertEquals(page.getHeight(), bitmap.getHeight());
    }
}
