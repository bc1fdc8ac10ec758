package nobug.montraitementmedical;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start command, not a test: `mvn test -Dtest=StartApp` starts the app in
 * Robolectric as a device would, waits for the day pages, writes target/start.png and prints the
 * date on screen. Its name keeps it out of the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "fr-rFR-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        MainActivity activity = AppDriver.startMain();
        screenshot(activity.getWindow().getDecorView(), "start.png");
        System.out.println("Jour à l'écran : " + ((android.widget.TextView) AppDriver.pageOnScreen(activity).getView(TreatmentView.DAY_VIEW)).getText());
    }

    static void screenshot(View view, String name) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File("target", name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Capture : " + file.getAbsolutePath());
    }
}
