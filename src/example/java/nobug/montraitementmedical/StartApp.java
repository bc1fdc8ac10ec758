package nobug.montraitementmedical;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import static nobug.montraitementmedical.AppDriver.*;

/**
 * The README's start command, not a test: `mvn test -Dtest=StartApp` starts the app in
 * Robolectric as a device would, waits for the day pages, writes target/start.png and prints the
 * date on screen. With -Dmode=alarm it then names the empty row and gives it a dose at the next
 * alarm's hour, as a user would, does the device's part (fires the pending alarm, opens the
 * activity the receiver starts, reports the speech engine ready), writes target/alarm.png and
 * prints what was spoken. Its name keeps it out of the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "fr-rFR-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        MainActivity activity = startMain();
        screenshot(activity.getWindow().getDecorView(), "start.png");
        System.out.println("Jour à l'écran : " + ((TextView) pageOnScreen(activity).getView(TreatmentView.DAY_VIEW)).getText());
        if ("alarm".equals(System.getProperty("mode")))
            ringAlarm(activity);
    }

    private static void ringAlarm(MainActivity activity) throws Exception {
        setEditMode(activity, true);
        type(pageOnScreen(activity), "NO_TREATMENT", "Doliprane");
        choose(applyToDialog(R.string.ajouter_traitement), R.id.every_days);
        Alarme next = scrollView(activity).getDays().getNextAlarm();
        MySpinner dose = doseSpinner(pageOnScreen(activity), "Doliprane", next.getHourPrise().getTime());
        dose.setSelection(Utils.getAllPosologies().indexOf(1f));
        choose(applyToDialog(R.string.change_posology), R.id.every_days);
        setEditMode(activity, false);
        System.out.println("Alarme prévue : " + next.getDayDatePrise() + " " + next.getHourPrise().getTimeStr());

        AlarmeSonne alarmeSonne = fireAlarmAndOpen();
        ViewGroup alarmPage = (ViewGroup) alarmeSonne.findViewById(R.id.alarm_page);
        waitUntil("the alarm page", () -> alarmPage.getChildCount() == 1);
        List<String> spoken = speechReady();
        pause(500);
        screenshot(alarmeSonne.getWindow().getDecorView(), "alarm.png");
        System.out.println("Paroles : " + String.join(" ", spoken));
    }

    static void screenshot(View view, String name) throws Exception {
        Bitmap bitmap = FilesUtils.getBitmapFromView(view);
        File file = new File("target", name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Capture : " + file.getAbsolutePath());
    }
}
