/*
 * Sets up the main screen. It stores itself and the display size in static fields and reads the
 * alarm switch from preferences. Next it wires the day scroll view's callbacks for help items,
 * saving, progress, date taps and days-path changes, and only then builds the pages from the
 * current date. Once the layouts are built, the days are saved and the stored alarm switch is
 * applied. The buttons toggle edit mode, toggle alarms (kept under "Treatment_alarms"), start the
 * help tour and save a picture of the page on screen. Other classes read the static fields, so
 * these hold the latest activity's values.
 */
package nobug.montraitementmedical;

import android.app.DatePickerDialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;

/**
 * The app's start: joins the day pager to its listeners, builds the pages from today and holds
 * the state the other classes read statically.
 */
public class MainActivity extends FragmentActivity
{
    public static final int ALARM_REQUEST_CODE = 1;
    /**
     * Set at the start of onCreate to the activity being created.
     */
    public static MainActivity mainActivity;
    /**
     * Flipped by the edit button just before the scroll view is told, so editModeChanged sees the
     * new value.
     */
    public static boolean isInEditMode = false;
    /**
     * Defaults to on, is overwritten from the "Treatment_alarms" preference in onCreate, and is
     * written back each time the alarm button is pressed.
     */
    public static boolean alarmeOn = true;
    /**
     * Filled with the display size in onCreate, before the layout is inflated.
     */
    public static Point size = new Point();

    private MyHorizontalScrollView scrollView;
    private Helper helper;
    private ProgressBar progressBar;
    private SharedPreferences pref;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mainActivity = this;
        getWindowManager().getDefaultDisplay().getSize(size);
        pref = PreferenceManager.getDefaultSharedPreferences(this);
        // When the preference has never been saved, alarms start switched on.
        alarmeOn = pref.getBoolean("Treatment_alarms", true);

        setContentView(R.layout.activity_main);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        helper = new Helper(this, (FrameLayout) findViewById(R.id.main_frame));
        scrollView = (MyHorizontalScrollView) findViewById(R.id.scroll_view_days);

        scrollView.setAddHelperItemCallback(new AddHelperItemCallback()
        {
            @Override
            public void addHelpItem(View view, int drawableId, int mode, int descriptionId, int deltaX, int deltaY)
            {
                // A drawable id of -1 means the help item has no image, so null is passed instead
                // of loading a resource.
                helper.addItem(view, drawableId == -1 ? null : getResources().getDrawable(drawableId), mode, getString(descriptionId), deltaX, deltaY);
            }
        });
        scrollView.setNeedToSaveListener(new NeedToSaveListener()
        {
            @Override
            public void needToSave(boolean save)
            {
                // Saves only when the scroll view asks with true; a false request does nothing.
                if (save)
                    scrollView.saveDays();
            }
        });
        scrollView.setProgressBarListener(new ProgressBarListener()
        {
            @Override
            public void addProgress(String text)
            {
                // The text is ignored. Each call advances the bar by one, so after
                // initProgressBar(5) the bar is full after five calls.
                progressBar.incrementProgressBy(1);
            }

            @Override
            public void removeProgress()
            {
                // Goes through setProgressVisibility, which posts to the UI thread, because this
                // callback may come from a page-building thread.
                setProgressVisibility(View.INVISIBLE);
            }

            @Override
            public void initProgressBar(int total)
            {
                // The maximum is set and the progress reset before the bar is shown, so it never
                // shows a previous run's progress.
                progressBar.setMax(total);
                progressBar.setProgress(0);
                setProgressVisibility(View.VISIBLE);
            }
        });
        scrollView.setOnDayClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                showDatePicker();
            }
        });

        scrollView.initVars();
        scrollView.setUpdateDaysPathListener(new UpdateDaysPathListener()
        {
            @Override
            public void daysPathChanged(String folderPath)
            {
                // The folder path is stored under "__daysPath", the key the alarm test sets before
                // it constructs NextAlarmBuilder.
                pref.edit().putString("__daysPath", folderPath).apply();
            }
        });
        // Builds the pages starting from the current date and time; the callback below runs once
        // the layouts exist.
        scrollView.initLayouts(Calendar.getInstance(), 4, 2, new LayoutsBuildedListener()
        {
            @Override
            public void layoutBuilded()
            {
                // The file must exist for the alarm screen, which loads it.
                scrollView.saveDays();
                // Applies the stored alarm switch after the save above, so the alarm state matches
                // the file just written.
                scrollView.toggleAlarm(alarmeOn);
            }
        });

        findViewById(R.id.edit_button).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The flag is flipped first, then the scroll view is notified.
                isInEditMode = !isInEditMode;
                scrollView.editModeChanged();
            }
        });
        findViewById(R.id.alarm_button).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The switch is flipped, saved, then applied, so the next start reads the same
                // value.
                alarmeOn = !alarmeOn;
                pref.edit().putBoolean("Treatment_alarms", alarmeOn).apply();
                scrollView.toggleAlarm(alarmeOn);
            }
        });
        findViewById(R.id.help_button).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Starts the help tour at item index 0.
                helper.pointToItem(0);
            }
        });
        findViewById(R.id.picture_button).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                savePicture();
            }
        });
    }

    private void setProgressVisibility(final int visibility)
    {
        // Posted to the UI thread because the progress callbacks that call this may run on worker
        // threads.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                progressBar.setVisibility(visibility);
            }
        });
    }

    private void showDatePicker()
    {
        // The picker opens on the date of the page currently on screen.
        Calendar calendar = scrollView.getCalendarOnScreen(true);
        new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener()
        {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth)
            {
                // getInstance supplies the current time of day; only year, month (zero-based, as
                // DatePicker gives it) and day are replaced.
                Calendar dateChoose = Calendar.getInstance();
                dateChoose.set(year, month, dayOfMonth);
                scrollView.goToDate(dateChoose, null);
                // The new pages start at the chosen date.
                scrollView.scrollTo(0, 0);
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
    }

    /**
     * The page on screen saved as a PNG in the files dir, named by its date.
     */
    private void savePicture()
    {
        // The cast selects the Calendar overload, where null means the page on screen. The name is
        // taken at click time, before the bitmap is ready.
        final String fileName = scrollView.getTreatmentView((Calendar) null).getDateForFile() + ".png";
        scrollView.getBitmap(new BitmapReadyListener()
        {
            @Override
            public void bitmapReady(Bitmap bitmap)
            {
                // Written to the app's private files dir; saving the same date again overwrites
                // the earlier picture.
                File file = new File(getFilesDir(), fileName);
                try (FileOutputStream out = new FileOutputStream(file))
                {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    Toast.makeText(MainActivity.this, getString(R.string.image_saved) + " " + fileName, Toast.LENGTH_LONG).show();
                }
                catch (IOException e)
                {
                    // On failure the stack trace is printed and no toast appears.
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * The file path behind a URI: a file URI or a plain path gives its path.
     */
    public static String getPathFromUri(Uri uri)
    {
        return uri.getPath();
    }
}
