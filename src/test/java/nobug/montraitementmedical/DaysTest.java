/*
 * Unit checks on the Days model that need no activity. fortnight builds fourteen stored days from
 * Monday 2 March 2026. withTen reduces the result to which dates and weekday templates hold 10:00,
 * so each apply-to choice compares as one string. Other tests cover doses staying aligned through
 * hour edits and hour limits, the next-alarm search, a save and reload of the days file, and small
 * helpers: the TreatmentTask cache, DepthPageTransformer and MyViewFlipper touch routing.
 */
package nobug.montraitementmedical;

import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import static org.junit.Assert.*;

/**
 * The rules the editing and alarm jobs rest on: propagation of a change through the stored days
 * and the weekday templates, doses kept aligned with the hours, the next alarm and the days file;
 * then the parts nothing in the app calls yet.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "fr-rFR")
public class DaysTest {

    /**
     * 10:00 is not among the default day's hours (a fresh fortnight reports "[] []"), so only an
     * insert can put it there.
     */
    private static final HourClocked TEN = new HourClocked(Utils.getTime(10, 0), HourClocked.ALARME_ON);

    /** Fourteen days from Monday 2 March 2026, each from the default day. */
    private static Days fortnight() {
        Days days = new Days(new User("User", 0));
        Calendar calendar = Calendar.getInstance();
        // Monday 2 March 2026, midnight, so day 4 is a Wednesday and day 11 the next Wednesday.
        calendar.set(2026, Calendar.MARCH, 2, 0, 0, 0);
        for (int i = 0; i < 14; i++) {
            // A null treatment list makes each day the default day.
            days.addDay(new Day(calendar, null), true);
            calendar.add(Calendar.DATE, 1);
        }
        return days;
    }

    private static Day day(Days days, int dayOfMarch) {
        // Builds the key in the dd/MM/yyyy shape the days are looked up by; for example, 4 gives
        // "04/03/2026".
        return days.getDay(String.format("%02d/03/2026", dayOfMarch));
    }

    /** The March days (2 to 15) and the weekday templates (1 to 7) that hold 10:00. */
    private static String withTen(Days days) {
        List<Integer> dates = new ArrayList<>(), templates = new ArrayList<>();
        for (int d = 2; d <= 15; d++)
            if (day(days, d).hasHour(TEN))
                dates.add(d);
        for (int w = 1; w <= 7; w++)
            if (days.getWeekDay(w).hasHour(TEN))
                templates.add(w);
        return dates + " " + templates;
    }

    private static Pattern pattern(int applyTo, int... weekDays) {
        // The pattern's own weekday is Wednesday, matching day 4. The cases below show that this
        // weekday is always added to the templates.
        Pattern pattern = new Pattern(Calendar.WEDNESDAY);
        for (int weekDay : weekDays)
            pattern.setSelected(weekDay, true);
        pattern.setApplyTo(applyTo);
        return pattern;
    }

    @Test
    public void aChangeReachesTheDaysAndTemplatesOfEachApplyToChoice() {
        Days days = fortnight();
        // Just this day: only the 4th changes, and no template does.
        days.insertHour(TEN, day(days, 4), pattern(Pattern.JUST_THIS_DAY));
        assertEquals("[4] []", withTen(days));

        days = fortnight();
        // Every day from the 4th onward changes, but not the 2nd or 3rd, and all seven templates
        // change.
        days.insertHour(TEN, day(days, 4), pattern(Pattern.EVERYDAY));
        assertEquals("[4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15] [1, 2, 3, 4, 5, 6, 7]", withTen(days));

        days = fortnight();
        // Only Wednesdays change: dates 4 and 11, and template 4.
        days.insertHour(TEN, day(days, 4), pattern(Pattern.EVERY_WEEK_DAY));
        assertEquals("[4, 11] [" + Calendar.WEDNESDAY + "]", withTen(days));

        days = fortnight();
        // Friday and Monday plus the pattern's Wednesday: from the 4th, that gives 4, 6, 9, 11 and
        // 13, with templates 2, 4 and 6.
        days.insertHour(TEN, day(days, 4), pattern(Pattern.SELECTED_DAYS, Calendar.FRIDAY, Calendar.MONDAY));
        assertEquals("[4, 6, 9, 11, 13] [2, 4, 6]", withTen(days));

        // A date past the stored ones is made from its weekday template.
        assertTrue(days.getDay("18/03/2026").hasHour(TEN));
        assertFalse(days.getDay("17/03/2026").hasHour(TEN));

        // Chosen weekdays that meet a date with no stored day end there.
        days = fortnight();
        // Creates the 20th beyond the stored days.
        days.getDay("20/03/2026");
        // The 13th is a Friday, yet the templates are Monday and the pattern's Wednesday, not
        // Friday.
        days.insertHour(TEN, day(days, 13), pattern(Pattern.SELECTED_DAYS, Calendar.MONDAY));
        assertEquals("[13] [2, 4]", withTen(days));

        // A date made before the stored ones leaves the later days in reach.
        days = fortnight();
        // Creating the 1st before the stored days must not change the every-day result below.
        days.getDay("01/03/2026");
        days.insertHour(TEN, day(days, 4), pattern(Pattern.EVERYDAY));
        assertEquals("[4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15] [1, 2, 3, 4, 5, 6, 7]", withTen(days));

        // A new name reaches the templates as an addition does.
        days = fortnight();
        days.addTreatment("Doliprane", day(days, 2), pattern(Pattern.EVERYDAY));
        // From the 4th with Friday selected, the templates renamed are Wednesday (the pattern's)
        // and Friday.
        days.changeTreatmentName("Doliprane", "Efferalgan", day(days, 4), pattern(Pattern.SELECTED_DAYS, Calendar.FRIDAY));
        assertEquals("[4, 6]", templatesWith(days, "Efferalgan"));
        // An every-day rename then reaches all seven templates.
        days.changeTreatmentName("Doliprane", "Efferalgan", day(days, 5), pattern(Pattern.EVERYDAY));
        assertEquals("[1, 2, 3, 4, 5, 6, 7]", templatesWith(days, "Efferalgan"));
    }

    private static String templatesWith(Days days, String name) {
        List<Integer> templates = new ArrayList<>();
        for (int w = 1; w <= 7; w++)
            if (days.getWeekDay(w).getTreatments().getTreatment(name, false) != null)
                templates.add(w);
        return templates.toString();
    }

    @Test
    public void dosesStayAlignedWithTheHours() {
        Treatments treatments = new Treatments();
        treatments.addTreatment("Doliprane", treatments.getAllHours());
        treatments.addTreatment("Spasfon", treatments.getAllHours());
        // Spasfon gets a dose of 2 at 12:00 only, so the test can check the dose stays with its
        // hour as others move.
        treatments.getTreatment("Spasfon", false).changePosology(new Prise(new Hour(Utils.getTime(12, 0)), 0), 2f);

        // The default hours 8:00, 12:00, 19:00 and 22:00 become 8:00, 10:00, 12:00 and 21:30 after
        // this insert, delete and move.
        treatments.insertHour(TEN);
        treatments.deleteHour(new HourClocked(Utils.getTime(19, 0), HourClocked.ALARME_ON));
        Day day = new Day("02/03/2026", treatments);
        day.changeHour(Utils.getTime(22, 0), Utils.getTime(21, 30));

        assertEquals(Arrays.asList(Utils.getTime(8, 0), Utils.getTime(10, 0), Utils.getTime(12, 0), Utils.getTime(21, 30)), times(day.getAllHours()));
        for (Treatment treatment : day.getAllTreatments()) {
            List<Hour> prises = new ArrayList<>();
            for (Prise prise : treatment.getPrises().getPrises())
                prises.add(prise.getHour());
            // Each treatment keeps exactly one dose per day hour, in the same order.
            assertEquals(treatment.getName(), times(day.getAllHours()), times(prises));
        }
        assertEquals(2f, day.getTreatments().getTreatment("Spasfon", false).getPosology(new Hour(Utils.getTime(12, 0))), 0);

        // A tenth hour and the last hour are refused.
        for (int hour = 13; hour <= 17; hour++)
            day.insertHour(new HourClocked(Utils.getTime(hour, 0), HourClocked.ALARME_ON));
        day.insertHour(new HourClocked(Utils.getTime(18, 0), HourClocked.ALARME_ON));
        assertEquals(9, day.getAllHours().size());
        // Deletes down to one hour; deleting that last hour is refused.
        while (day.getAllHours().size() > 1)
            day.deleteHour(day.getHour(0));
        day.deleteHour(day.getHour(0));
        assertEquals(1, day.getAllHours().size());
    }

    private static List<Long> times(List<? extends Hour> hours) {
        List<Long> times = new ArrayList<>();
        for (Hour hour : hours)
            times.add(hour.getTime());
        return times;
    }

    /** Days from today whose hours are all off, but for the given hour on the given day. */
    private static Days onlyAlarm(int offset, int hour, int minute) {
        Days days = new Days(new User("User", 0));
        Calendar calendar = Calendar.getInstance();
        for (int i = 0; i < 10; i++) {
            // Each day is the default day with every alarm turned off, and only the day at the
            // given offset gets an active hour.
            Day day = new Day(calendar, null);
            for (HourClocked hourClocked : day.getAllHours())
                hourClocked.setStatus(HourClocked.ALARME_OFF);
            if (i == offset)
                day.insertHour(new HourClocked(Utils.getTime(hour, minute), HourClocked.ALARME_ON));
            days.addDay(day, true);
            calendar.add(Calendar.DATE, 1);
        }
        return days;
    }

    /**
     * Epoch milliseconds for the given hour and minute on today plus offset days, with seconds and
     * milliseconds zeroed.
     */
    private static long at(int offset, int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, offset);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    @Test
    public void nextAlarmIsTheFirstActiveHourAfterNow() {
        // Later today: 23:30, the last hour of the table; after 23:30 the search has passed it.
        Calendar now = Calendar.getInstance();
        // Compares minutes since midnight with 23:30, which is 1410.
        boolean beforeLastHour = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE) < 23 * 60 + 30;
        Alarme today = onlyAlarm(0, 23, 30).getNextAlarm();
        if (beforeLastHour) {
            assertEquals(at(0, 23, 30), today.getTimeToRing());
            assertEquals(Utils.daySdf.format(now.getTime()), today.getDayDatePrise());
        } else {
            // Once 23:30 has passed, no day holds an active hour, so there is no alarm.
            assertNull(today);
        }

        Alarme later = onlyAlarm(3, 9, 30).getNextAlarm();
        assertEquals(at(3, 9, 30), later.getTimeToRing());
        // The hour carries only its time of day, equal to Utils.getTime(9, 30), while the day is
        // carried separately.
        assertEquals(Utils.getTime(9, 30), later.getHourPrise().getTime());

        // An offset of -1 matches no day, so every hour stays off and the result is null.
        assertNull(onlyAlarm(-1, 0, 0).getNextAlarm());

        // On a device behind UTC an hour read from a calendar keeps its hour of the day.
        TimeZone paris = TimeZone.getDefault();
        // The default zone is replaced for this check and restored in finally, so later tests are
        // not run in New York time.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            Calendar eight = Calendar.getInstance();
            eight.set(Calendar.HOUR_OF_DAY, 8);
            eight.set(Calendar.MINUTE, 0);
            Calendar read = Calendar.getInstance();
            read.setTimeInMillis(new Hour(eight).getTime());
            assertEquals(8, read.get(Calendar.HOUR_OF_DAY));
        } finally {
            TimeZone.setDefault(paris);
        }
    }

    @Test
    public void daysFileKeepsDaysTemplatesAndAlarmSettings() throws Exception {
        Days days = fortnight();
        days.initAlarmParams(new AlarmParams("avant", "rien"));
        days.getAlarmParams().setVibrationDuree(5);
        days.addTreatment("Doliprane", day(days, 2), pattern(Pattern.EVERYDAY));
        // 0.75 at 8:00 on the 3rd only, so the reload below can tell this day from its neighbours.
        days.posologyChanged("Doliprane", new Prise(new Hour(Utils.getTime(8, 0)), 0), 0.75f, day(days, 3), pattern(Pattern.JUST_THIS_DAY));
        // 22:00 is turned off on the 3rd only. After the reload the 3rd stays off while the 4th
        // stays on.
        days.changeHourClocked(day(days, 3), new HourClocked(Utils.getTime(22, 0), HourClocked.ALARME_OFF), pattern(Pattern.JUST_THIS_DAY));
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "User01.trt");

        assertTrue(days.saveDays(file.getPath()));
        Days loaded = Days.loadDays(file.getPath());

        assertEquals(days.getNbDaysBuilded(), loaded.getNbDaysBuilded());
        assertEquals(days.getFirstDate(), loaded.getFirstDate());
        assertEquals(days.getLastDate(), loaded.getLastDate());
        Treatment doliprane = day(loaded, 3).getTreatments().getTreatment("Doliprane", false);
        assertEquals(0.75f, doliprane.getPosology(new Hour(Utils.getTime(8, 0))), 0);
        assertFalse(day(loaded, 3).getHour(Utils.getTime(22, 0)).isActivated());
        assertTrue(day(loaded, 4).getHour(Utils.getTime(22, 0)).isActivated());
        // The everyday addition reached the Sunday template, and the reload keeps it.
        assertNotNull(loaded.getWeekDay(Calendar.SUNDAY).getTreatments().getTreatment("Doliprane", false));
        assertEquals(5, loaded.getAlarmParams().getVibrationDuree());
        // 3 March 2026 is a Tuesday; the stored weekday survives the reload.
        assertEquals(Calendar.TUESDAY, day(loaded, 3).getWeekDay());
        // Loading a file that does not exist gives null rather than throwing.
        assertNull(Days.loadDays(new File(file.getParent(), "absent.trt").getPath()));
    }

    @Test
    public void treatmentTaskCachesAnEmptyPageByDate() {
        Calendar date = Calendar.getInstance();
        TreatmentView[] ready = new TreatmentView[1];
        // doInBackground is called directly on the test thread. The listener receives the same
        // page that is returned.
        TreatmentView view = new TreatmentTask(RuntimeEnvironment.getApplication(), tv -> ready[0] = tv).doInBackground(date);

        assertSame(view, ready[0]);
        assertSame(view, LruCacheUtils.getTreatmentViewFromCache(date));
        // The cached page has no rows but does have a background.
        assertEquals(0, view.getChildCount());
        assertNotNull(view.getBackground());
        int cached = LruCacheUtils.getNbCache();
        LruCacheUtils.removeTreatmentViewFromCache(date);
        assertNull(LruCacheUtils.getTreatmentViewFromCache(date));
        // Removing the entry lowers the cache count by exactly one.
        assertEquals(cached - 1, LruCacheUtils.getNbCache());
    }

    @Test
    public void depthPageTransformerFadesAndShrinksTheIncomingPage() {
        View page = new View(RuntimeEnvironment.getApplication());
        page.layout(0, 0, 200, 100);
        DepthPageTransformer transformer = new DepthPageTransformer();

        // On a page 200 wide, position 0.5 gives half alpha, a shift back of 100 and a scale of
        // 0.875.
        transformer.transformPage(page, 0.5f);
        assertEquals(0.5f, page.getAlpha(), 0);
        assertEquals(-100f, page.getTranslationX(), 0);
        assertEquals(0.875f, page.getScaleX(), 0);
        // A page halfway to the left stays fully opaque, unshifted and unscaled.
        transformer.transformPage(page, -0.5f);
        assertEquals(1f, page.getAlpha(), 0);
        assertEquals(0f, page.getTranslationX(), 0);
        assertEquals(1f, page.getScaleY(), 0);
        // A page two widths to the left is fully transparent.
        transformer.transformPage(page, -2f);
        assertEquals(0f, page.getAlpha(), 0);
    }

    @Test
    public void viewFlipperPassesTouchesToTheShownChild() {
        MyViewFlipper flipper = new MyViewFlipper(RuntimeEnvironment.getApplication());
        View first = new View(RuntimeEnvironment.getApplication()), second = new View(RuntimeEnvironment.getApplication());
        boolean[] touched = new boolean[2];
        first.setOnTouchListener((v, e) -> touched[0] = true);
        second.setOnTouchListener((v, e) -> touched[1] = true);
        flipper.addView(first, new FrameLayout.LayoutParams(100, 100));
        flipper.addView(second, new FrameLayout.LayoutParams(100, 100));
        // After showNext the second child is the one shown, so the touch at its centre must reach
        // only that child.
        flipper.showNext();
        int exactly = View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY);
        flipper.measure(exactly, exactly);
        flipper.layout(0, 0, 100, 100);

        assertTrue(flipper.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 50, 0)));
        assertFalse(touched[0]);
        assertTrue(touched[1]);
    }
}
