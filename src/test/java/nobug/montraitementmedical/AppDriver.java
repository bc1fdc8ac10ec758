package nobug.montraitementmedical;

import android.os.Looper;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Calendar;
import java.util.function.BooleanSupplier;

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
}
