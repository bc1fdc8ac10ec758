/*
 * Checks the alarm path end to end under Robolectric. ringNextAlarm saves the days where the app
 * looks for them, points "__daysPath" at that file, schedules through NextAlarmBuilder, fires the
 * alarm and opens AlarmeSonne. The tests then call speechReady to release speech, compare the
 * spoken lines and vibration pattern, and check what stop does. alarmParamsRules checks
 * AlarmParams on its own: defaults, a recorded sound and the vibration pattern arithmetic.
 */
package nobug.montraitementmedical;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Vibrator;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import static nobug.montraitementmedical.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 17 and 18: the scheduled alarm reaching MyReceiver and AlarmeSonne, and the alarm settings
 * kept with the days.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "fr-rFR-land")
public class AlarmTest {

    /**
     * Schedules the next alarm as the app does from its preferences, fires it as AlarmManager
     * would, and opens the activity the receiver started.
     */
    static AlarmeSonne ringNextAlarm(Days days) {
        Context context = RuntimeEnvironment.getApplication();
        String path = new File(context.getFilesDir(), "User01.trt").getPath();
        days.saveDays(path);
        // commit writes synchronously, so the path is stored before NextAlarmBuilder reads it on
        // the next line.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("__daysPath", path).commit();
        new NextAlarmBuilder(context);
        AlarmeSonne alarmeSonne = fireAlarmAndOpen();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        // Waits for an alarm to be scheduled again, which only AlarmeSonne's own NextAlarmBuilder
        // can provide after the fire.
        waitUntil("the next alarm scheduled again", () -> alarms.peekNextScheduledAlarm() != null);
        return alarmeSonne;
    }

    @Test
    public void alarmOpensTheDayAndSpeaksTheDoseVibratesAndSchedulesTheNext() {
        Treatments treatments = named("Doliprane");
        // Every hour gets a dose of 1.5, so whichever hour rings next has a dose, spoken as "1
        // comprimé et demi".
        for (Prise prise : treatments.getTreatment(0).getPrises().getPrises())
            prise.setNbComp(1.5f);
        // Nine days starting today, so the next active hour falls inside the stored days.
        Days days = writeDays(treatments, 0, 9);
        Alarme next = days.getNextAlarm();

        AlarmeSonne alarmeSonne = ringNextAlarm(days);
        // A child count of 1 means the page built on another thread has been attached.
        waitUntil("the page", () -> ((android.view.ViewGroup) alarmeSonne.findViewById(R.id.alarm_page)).getChildCount() == 1);

        List<String> spoken = speechReady();
        assertEquals(Arrays.asList("Il est l'heure.", next.getHourPrise().getHourToSpeak(false), "Doliprane... 1 comprimé et demi..."), spoken);
        // Accepts hour text such as "9 heures 30..." or "8 heures ...", where the minutes may be
        // empty.
        assertTrue(spoken.get(1), spoken.get(1).matches("\\d+ heures \\d*\\.\\.\\."));
        Vibrator vibrator = (Vibrator) alarmeSonne.getSystemService(Context.VIBRATOR_SERVICE);
        // The vibrator received exactly the pattern from the saved alarm settings.
        assertArrayEquals(days.getAlarmParams().getVibratorPattern(), shadowOf(vibrator).getPattern());

        // Stop must shut down speech, cancel vibration and finish the screen.
        click(alarmeSonne.findViewById(R.id.stop_button));
        assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).isShutdown());
        assertTrue(shadowOf(vibrator).isCancelled());
        assertTrue(alarmeSonne.isFinishing());
    }

    @Test
    public void alarmWithoutADoseAtThatHourSaysNoTreatment() {
        // No dose is set, so no treatment has a dose above zero at the alarm hour, and the third
        // line is the no-treatment sentence.
        ringNextAlarm(writeDays(named("Doliprane"), 0, 9));
        assertEquals("Aucun traitement.", speechReady().get(2));
    }

    @Test
    public void alarmParamsRules() throws Exception {
        AlarmParams params = new AlarmParams("avant", "rien");
        // A new AlarmParams speaks, vibrates and names treatments, but has sounds off and so no
        // sound URI.
        assertTrue(params.isSpeak() && params.isVibrate() && params.isSayTreatment() && !params.isSounds());
        assertNull(params.getUriSound(-1));

        File record = File.createTempFile("record", ".3gp");
        // With the record type selected, -1 resolves to the record's path. Deleting the record
        // removes both the file and that URI.
        params.selectRecord(record.getPath());
        params.setSoundTypeIdSelected(Utils.RINGTONE_TYPE_RECORD);
        assertEquals(record.getPath(), params.getUriSound(-1).getPath());
        assertTrue(params.deleteRecord(record.getPath(), record.getName()));
        assertNull(params.getUriSound(Utils.RINGTONE_TYPE_RECORD));
        assertFalse(record.exists());

        params.setVibrationDuree(2);
        params.setNbVibrationRepeat(3);
        // A duration of 2 becomes 2000 ms. With 3 repeats, the pattern is a 0 delay followed by
        // three pairs of 2000 on and 1000 off.
        assertArrayEquals(new long[]{0, 2000, 1000, 2000, 1000, 2000, 1000}, params.getVibratorPattern());
        params.setVibrationDuree(0);
        params.setNbVibrationRepeat(0);
        // With both values at zero, the pattern falls back to a single 1000 ms buzz.
        assertArrayEquals(new long[]{0, 1000, 1000}, params.getVibratorPattern());
    }
}
