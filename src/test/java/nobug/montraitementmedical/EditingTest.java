/*
 * Drives MainActivity under Robolectric in a French landscape setup and checks each edit a user
 * can make on a day page: adding, renaming and deleting treatment rows, setting a dose, inserting,
 * moving and deleting hours, and turning an alarm off. A typical test starts the activity with the
 * AppDriver helpers and usually switches on edit mode. It then acts on a view, picks a scope in
 * the apply-to dialog, and checks the page, another page, the in-memory days and the days reloaded
 * from User01.trt. The private helpers find rows by their tag and hour columns by their
 * HourClocked tag, and two of them clear and then recheck the scheduled alarms.
 */
package nobug.montraitementmedical;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

import static nobug.montraitementmedical.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 5 to 12: each edit made on the page, scoped in the apply-to dialog, then seen on the page,
 * on the other pages and in the stored days.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "fr-rFR-land")
public class EditingTest {

    /**
     * Reads the Day that lies offset days from today out of the scroll view's Days; a negative
     * offset gives a past day.
     */
    private static Day day(MainActivity activity, int offset) {
        return scrollView(activity).getDays().getDay(inDays(offset));
    }

    private static boolean hasTreatment(Day day, String name) {
        // getTreatment is called with false as its second argument, and a null result is read as
        // no treatment of that name on the day.
        return day.getTreatments().getTreatment(name, false) != null;
    }

    private static LinearLayout hoursRow(TreatmentView page) {
        // The row of hour columns is taken as the parent of HOURCLOCKED_VIEW, so this relies on
        // that view sitting directly in the row.
        return (LinearLayout) page.getView(TreatmentView.HOURCLOCKED_VIEW).getParent();
    }

    /** The frame of an hour column: the hour spinner at 0, the alarm icon at 1. */
    private static FrameLayout hourFrame(TreatmentView page, int hour, int minute) {
        LinearLayout row = hoursRow(page);
        // The search starts at child 1 because the first hour column is at index 1, and every
        // child from there on is cast to FrameLayout.
        for (int i = 1; i < row.getChildCount(); i++) {
            FrameLayout frame = (FrameLayout) row.getChildAt(i);
            // A column matches when the HourClocked tag on its spinner has the same time as
            // Utils.getTime of hour and minute; the first match is returned.
            if (((HourClocked) frame.getChildAt(0).getTag()).getTime() == Utils.getTime(hour, minute))
                return frame;
        }
        // Null when no column has that time, which the tests use to check that a column is gone.
        return null;
    }

    private static int rowsTagged(TreatmentView page, String tag) {
        // Counts the siblings of the add row whose tag equals the given tag: a treatment row
        // carries its name, a blank row NO_TREATMENT.
        ViewGroup rows = (ViewGroup) page.findViewWithTag("ADD_LAYOUT").getParent();
        int count = 0;
        for (int i = 0; i < rows.getChildCount(); i++)
            if (tag.equals(rows.getChildAt(i).getTag()))
                count++;
        return count;
    }

    private static ShadowAlarmManager clearAlarms(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Waits for the alarm set at start-up before cancelling, so that a later check can only
        // pass on an alarm scheduled again after the edit.
        waitUntil("the first alarm", () -> shadowOf(alarmManager).peekNextScheduledAlarm() != null);
        // Each scheduled alarm is cancelled by its PendingIntent, which leaves the shadow with
        // nothing pending.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms())
            alarmManager.cancel(alarm.operation);
        return shadowOf(alarmManager);
    }

    private static void assertNextAlarmScheduled(MainActivity activity, ShadowAlarmManager alarms) {
        waitUntil("the next alarm scheduled again", () -> alarms.peekNextScheduledAlarm() != null);
        // The scheduled trigger time must equal the ring time of the next alarm that Days
        // computes.
        assertEquals(scrollView(activity).getDays().getNextAlarm().getTimeToRing(), alarms.peekNextScheduledAlarm().triggerAtTime);
    }

    @Test
    public void addRowGivesABlankRowAndATypedNameIsAddedToEveryDay() {
        MainActivity activity = startMain();
        TreatmentView page = pageOnScreen(activity);
        setEditMode(activity, true);

        click(page.findViewById(R.id.add_treatment_view));
        // The page starts with one blank row and the day with one unnamed treatment, so one tap on
        // add brings both counts to 2.
        waitUntil("a blank row", () -> rowsTagged(page, "NO_TREATMENT") == 2 && day(activity, 0).getAllTreatments().size() == 2);

        type(page, "NO_TREATMENT", "Doliprane");
        // Typing a name into the blank row opens the add dialog, and every_days applies the new
        // treatment to all days.
        choose(applyToDialog(R.string.ajouter_traitement), R.id.every_days);

        TreatmentView tomorrow = scrollView(activity).getTreatmentView(inDays(1));
        waitUntil("the treatment on the pages", () -> rowsTagged(page, "Doliprane") == 1 && rowsTagged(tomorrow, "Doliprane") == 1);
        // Checks today and the six days after it.
        for (int i = 0; i < 7; i++)
            assertTrue(hasTreatment(day(activity, i), "Doliprane"));
        // The weekday pattern for three days on also holds the treatment.
        assertTrue(hasTreatment(scrollView(activity).getDays().getWeekDay(inDays(3).get(Calendar.DAY_OF_WEEK)), "Doliprane"));
        // Reloading User01.trt shows the add was stored, here for the day five days on.
        assertTrue(hasTreatment(Days.loadDays(activity.getFilesDir() + "/User01.trt").getDay(inDays(5)), "Doliprane"));

        // The add row and a delete icon tapped within one highlight each do their own job.
        int blankRows = rowsTagged(page, "NO_TREATMENT");
        // performClick sends the add tap at once, so the delete tap below falls within the same
        // highlight.
        page.findViewById(R.id.add_treatment_view).performClick();
        click(page.findViewWithTag("Doliprane").findViewById(R.id.delete_treatment_view));
        // Cancelling the delete dialog must leave Doliprane in place while the add still gives its
        // blank row.
        applyToDialog(R.string.effacer_traitement).cancel();
        waitUntil("one more blank row", () -> rowsTagged(page, "NO_TREATMENT") == blankRows + 1);
        // Waits 900 ms and counts again, so a second blank row added late would make the test
        // fail.
        pause(900);
        assertEquals(blankRows + 1, rowsTagged(page, "NO_TREATMENT"));
        assertTrue(hasTreatment(day(activity, 0), "Doliprane"));
    }

    @Test
    public void renameAppliesFromTheDayOnScreenOn() {
        // Doliprane is written into the stored days before start; the check on yesterday below
        // depends on that day holding it.
        writeDays(named("Doliprane"), -2, 9);
        MainActivity activity = startMain();
        setEditMode(activity, true);

        // No apply-to choice follows the typing: the checks expect the new name from today on and
        // the old name kept on yesterday.
        type(pageOnScreen(activity), "Doliprane", "Efferalgan");

        TreatmentView tomorrow = scrollView(activity).getTreatmentView(inDays(1));
        waitUntil("the new name on the next page", () -> rowsTagged(tomorrow, "Efferalgan") == 1);
        for (int i = 0; i < 7; i++)
            assertTrue(hasTreatment(day(activity, i), "Efferalgan"));
        assertTrue(hasTreatment(day(activity, -1), "Doliprane"));
        assertFalse(hasTreatment(day(activity, -1), "Efferalgan"));
        assertTrue(hasTreatment(Days.loadDays(activity.getFilesDir() + "/User01.trt").getDay(inDays(3)), "Efferalgan"));
    }

    @Test
    public void deleteIconRemovesTheTreatmentForTheChosenDays() {
        Treatments treatments = named("Doliprane");
        // A second treatment with the same hours, so one can be removed from today alone and the
        // other from a weekday.
        treatments.addTreatment("Spasfon", treatments.getAllHours());
        writeDays(treatments, 0, 9);
        MainActivity activity = startMain();
        TreatmentView page = pageOnScreen(activity);
        setEditMode(activity, true);

        click(page.findViewWithTag("Spasfon").findViewById(R.id.delete_treatment_view));
        // just_this_day removes Spasfon from today only, and tomorrow keeps it.
        choose(applyToDialog(R.string.effacer_traitement), R.id.just_this_day);
        waitUntil("the row gone", () -> rowsTagged(page, "Spasfon") == 0);
        assertFalse(hasTreatment(day(activity, 0), "Spasfon"));
        assertTrue(hasTreatment(day(activity, 1), "Spasfon"));

        click(page.findViewWithTag("Doliprane").findViewById(R.id.delete_treatment_view));
        // every_week_days removes it from today and from the same weekday seven days on, while
        // tomorrow keeps it.
        choose(applyToDialog(R.string.effacer_traitement), R.id.every_week_days);
        // Deleting the last named row leaves a single blank row in its place.
        waitUntil("the last row replaced by a blank one", () -> rowsTagged(page, "Doliprane") == 0 && rowsTagged(page, "NO_TREATMENT") == 1);
        assertFalse(hasTreatment(day(activity, 0), "Doliprane"));
        assertFalse(hasTreatment(day(activity, 7), "Doliprane"));
        assertTrue(hasTreatment(day(activity, 1), "Doliprane"));
        assertEquals(1, rowsTagged(scrollView(activity).getTreatmentView(inDays(1)), "Doliprane"));
    }

    @Test
    public void doseSpinnerSetsAHalfTabletForThisDayOnly() {
        writeDays(named("Doliprane"), 0, 9);
        MainActivity activity = startMain();
        setEditMode(activity, true);
        MySpinner dose = doseSpinner(pageOnScreen(activity), "Doliprane", Utils.getTime(12, 0));

        // The spinner is set by the position of 1.5 in the list of all posologies.
        dose.setSelection(Utils.getAllPosologies().indexOf(1.5f));
        choose(applyToDialog(R.string.change_posology), R.id.just_this_day);

        assertEquals(1.5f, day(activity, 0).getTreatments().getTreatment("Doliprane", false).getPosology(new Hour(Utils.getTime(12, 0))), 0);
        // Tomorrow still reads 0 at noon because the choice covered this day only.
        assertEquals(0f, day(activity, 1).getTreatments().getTreatment("Doliprane", false).getPosology(new Hour(Utils.getTime(12, 0))), 0);
        // The spinner keeps showing the chosen dose after the dialog closes.
        assertEquals(1.5f, (Float) dose.getSelectedItem(), 0);
        Days saved = Days.loadDays(activity.getFilesDir() + "/User01.trt");
        assertEquals(1.5f, saved.getDay(inDays(0)).getTreatments().getTreatment("Doliprane", false).getPosology(new Hour(Utils.getTime(12, 0))), 0);
    }

    @Test
    public void addHourSpinnerInsertsTheHourOnEveryWeekday() {
        MainActivity activity = startMain();
        TreatmentView page = pageOnScreen(activity);
        setEditMode(activity, true);
        MySpinner addHour = (MySpinner) page.getView(TreatmentView.ADD_HOUR_VIEW);

        // Selects 10:00 through the adapter's position for an equal Hour.
        addHour.setSelection(((TreatmentView.MySpinHoursAdapter) addHour.getAdapter()).getPosition(new Hour(Utils.getTime(10, 0))));
        choose(applyToDialog(R.string.inserer_heure), R.id.every_week_days);

        // The four default hours plus the new one give five columns.
        waitUntil("the new hour column", () -> page.getNbHoursClockedViews() == 5 && hourFrame(page, 10, 0) != null);
        // With 08:00 at index 1 of the row, 10:00 lands at index 2, between 08:00 and 12:00.
        assertEquals(2, hoursRow(page).indexOfChild(hourFrame(page, 10, 0)));
        assertEquals("[08:00, 10:00, 12:00, 19:00, 22:00]", hoursOf(day(activity, 0)));
        // Tomorrow is another weekday, so it keeps its four hours.
        assertEquals("[08:00, 12:00, 19:00, 22:00]", hoursOf(day(activity, 1)));
        // The weekday pattern for today now holds five hours.
        assertEquals(5, scrollView(activity).getDays().getWeekDay(inDays(0).get(Calendar.DAY_OF_WEEK)).getAllHours().size());
        // The day's treatment gets one prise per hour, so five.
        assertEquals(5, day(activity, 0).getAllTreatments().get(0).getPrises().getNbPrises());

        // The list no longer holds 10:00, and its last entry is the table's last hour.
        addHour.setSelection(addHour.getAdapter().getCount() - 1);
        // Applied to this day only, the last choice, 23:30, is added after 22:00.
        choose(applyToDialog(R.string.inserer_heure), R.id.just_this_day);
        assertEquals("[08:00, 10:00, 12:00, 19:00, 22:00, 23:30]", hoursOf(day(activity, 0)));
    }

    @Test
    public void hourSpinnerMovesAnHourBetweenItsNeighbours() {
        MainActivity activity = startMain();
        TreatmentView page = pageOnScreen(activity);
        setEditMode(activity, true);
        MySpinner noon = (MySpinner) hourFrame(page, 12, 0).getChildAt(0);
        TreatmentView.MySpinHoursAdapter adapter = (TreatmentView.MySpinHoursAdapter) noon.getAdapter();
        // Noon's choices lie strictly between its neighbours: from 08:30, half an hour after
        // 08:00, up to 18:30, half an hour before 19:00.
        assertEquals(Utils.getTime(8, 30), adapter.getItem(0).getTime());
        assertEquals(Utils.getTime(18, 30), adapter.getItem(adapter.getCount() - 1).getTime());

        noon.setSelection(adapter.getPosition(new Hour(Utils.getTime(13, 0))));
        choose(applyToDialog(R.string.change_hour), R.id.just_this_day);

        assertEquals("[08:00, 13:00, 19:00, 22:00]", hoursOf(day(activity, 0)));
        assertEquals("[08:00, 12:00, 19:00, 22:00]", hoursOf(day(activity, 1)));
        // The prise at index 1, the former 12:00, now reads 13:00.
        assertEquals(Utils.getTime(13, 0), day(activity, 0).getAllTreatments().get(0).getPrises().getPrises().get(1).getHour().getTime());
        // The column's tag is updated too, so it is found at 13:00 and no longer at 12:00.
        waitUntil("the column retagged", () -> hourFrame(page, 13, 0) != null && hourFrame(page, 12, 0) == null);
    }

    @Test
    public void alarmIconInEditModeDeletesTheHourEveryDayAndReschedules() {
        MainActivity activity = startMain();
        TreatmentView page = pageOnScreen(activity);
        // Alarms are cleared before edit mode so the check at the end sees an alarm set again by
        // the delete.
        ShadowAlarmManager alarms = clearAlarms(activity);
        setEditMode(activity, true);

        // Index 1 of the frame is the alarm icon; in edit mode a tap on it opens the delete-hour
        // dialog.
        click(hourFrame(page, 19, 0).getChildAt(1));
        choose(applyToDialog(R.string.effacer_heure), R.id.every_days);

        // Four columns become three once 19:00 is gone.
        waitUntil("the column removed", () -> page.getNbHoursClockedViews() == 3 && hourFrame(page, 19, 0) == null);
        for (int i = 0; i < 7; i++)
            assertEquals("[08:00, 12:00, 22:00]", hoursOf(day(activity, i)));
        // Deleting an hour must leave the alarm manager holding the recomputed next alarm.
        assertNextAlarmScheduled(activity, alarms);
    }

    /**
     * Indexed by Calendar.DAY_OF_WEEK, which runs from 1 for Sunday to 7 for Saturday; slot 0 only
     * fills the gap.
     */
    private static final int[] WEEKDAY_VIEWS = {0, R.id.dimanche, R.id.lundi, R.id.mardi, R.id.mercredi, R.id.jeudi, R.id.vendredi, R.id.samedi};

    @Test
    public void alarmIconTurnsAnHourOffOnChosenWeekdaysAndReschedules() {
        MainActivity activity = startMain();
        TreatmentView page = pageOnScreen(activity);
        ShadowAlarmManager alarms = clearAlarms(activity);
        // Edit mode stays off, so a tap on this icon opens the dialog that turns an alarm off.
        View eight = hourFrame(page, 8, 0).getChildAt(1);

        click(eight);
        Dialog dialog = applyToDialog(R.string.desactiver_alarme);
        // select_days shows the weekday choices in the dialog.
        click(dialog.findViewById(R.id.select_days));
        CheckedTextView tomorrow = (CheckedTextView) dialog.findViewById(WEEKDAY_VIEWS[inDays(1).get(Calendar.DAY_OF_WEEK)]);
        // Today's weekday is already checked when the choices appear.
        assertTrue(((CheckedTextView) dialog.findViewById(WEEKDAY_VIEWS[inDays(0).get(Calendar.DAY_OF_WEEK)])).isChecked());
        click(tomorrow);
        waitUntil("tomorrow checked", tomorrow::isChecked);
        choose(dialog, R.id.ok_button);

        // Hour index 0 is 08:00; it is now off today and tomorrow.
        assertFalse(day(activity, 0).getHour(0).isActivated());
        assertFalse(day(activity, 1).getHour(0).isActivated());
        // Two days on is an unchosen weekday, so its alarm is still on.
        assertTrue(day(activity, 2).getHour(0).isActivated());
        // Seven days on falls on today's weekday, so it is off as well.
        assertFalse(day(activity, 7).getHour(0).isActivated());
        // The icon's HourClocked tag follows the change.
        assertFalse(((HourClocked) eight.getTag()).isActivated());
        assertNextAlarmScheduled(activity, alarms);
    }

    @Test
    public void refusalsLeaveTheDaysAsTheyWere() {
        Treatments nineHours = new Treatments();
        // Five hours are inserted into a new Treatments; with the four default ones that makes
        // nine, checked further down.
        for (int hour : new int[]{9, 10, 11, 13, 14})
            nineHours.insertHour(new HourClocked(Utils.getTime(hour, 0), HourClocked.ALARME_ON));
        writeDays(nineHours, 0, 9);
        MainActivity activity = startMain();
        TreatmentView page = pageOnScreen(activity);

        // A dialog closed without a choice: the alarm stays on.
        View eight = hourFrame(page, 8, 0).getChildAt(1);
        // Opens the turn-off dialog for 08:00 outside edit mode.
        click(eight);
        Dialog dialog = applyToDialog(R.string.desactiver_alarme);
        // Cancelling is a close without a choice, so nothing may change.
        dialog.cancel();
        pause(300);
        assertTrue(day(activity, 0).getHour(0).isActivated());
        assertTrue(((HourClocked) eight.getTag()).isActivated());

        // A dose on the unnamed row: a message and no change.
        setEditMode(activity, true);
        // The blank row's dose spinner at noon.
        MySpinner dose = doseSpinner(page, "NO_TREATMENT", Utils.getTime(12, 0));
        dose.setSelection(Utils.getAllPosologies().indexOf(1f));
        // Setting a dose on a row with no name shows the enter_name_first message.
        waitUntil("the refusal", () -> activity.getString(R.string.enter_name_first).equals(ShadowToast.getTextOfLatestToast()));
        // The spinner goes back to 0, and the stored dose stays 0.
        waitUntil("the dose back to 0", () -> (Float) dose.getSelectedItem() == 0f);
        assertEquals(0f, day(activity, 0).getAllTreatments().get(0).getPosology(new Hour(Utils.getTime(12, 0))), 0);

        // A new name whose dialog is closed without a choice is not added.
        type(page, "NO_TREATMENT", "Doliprane");
        // Cancelling the add dialog must add nothing.
        applyToDialog(R.string.ajouter_traitement).cancel();
        pause(300);
        assertFalse(hasTreatment(day(activity, 0), "Doliprane"));
        // The blank row's name field is emptied again.
        assertEquals("", ((MyEditText) page.findViewWithTag("NO_TREATMENT").findViewById(R.id.treatment_name_item)).getText().toString());

        // A tenth hour: a message and no dialog.
        Dialog before = ShadowDialog.getLatestDialog();
        MySpinner addHour = (MySpinner) page.getView(TreatmentView.ADD_HOUR_VIEW);
        // Choosing 20:00 would make a tenth hour.
        addHour.setSelection(((TreatmentView.MySpinHoursAdapter) addHour.getAdapter()).getPosition(new Hour(Utils.getTime(20, 0))));
        waitUntil("the max hours message", () -> activity.getString(R.string.max_hours).equals(ShadowToast.getTextOfLatestToast()));
        // The same latest dialog shows that no apply-to dialog opened.
        assertSame(before, ShadowDialog.getLatestDialog());
        assertEquals(9, day(activity, 0).getAllHours().size());

        // The last hour of a day stays.
        Treatments oneHour = new Treatments();
        for (int hour : new int[]{12, 19, 22})
            oneHour.deleteHour(new HourClocked(Utils.getTime(hour, 0), HourClocked.ALARME_ON));
        writeDays(oneHour, 0, 9);
        // A second start reads the one-hour days written just above.
        MainActivity again = startMain();
        setEditMode(again, true);
        // REVEIL_VIEW is the alarm icon of the only hour; in edit mode its tap asks to delete that
        // hour.
        click(pageOnScreen(again).getView(TreatmentView.REVEIL_VIEW));
        choose(applyToDialog(R.string.effacer_heure), R.id.every_days);
        // The delete is refused: 08:00 remains on the day and its single column stays on the page.
        assertEquals("[08:00]", hoursOf(day(again, 0)));
        assertEquals(1, pageOnScreen(again).getNbHoursClockedViews());
    }
}
