/*
 * Shows the alarm that just fired. The Alarme comes from the starting intent's "Bundle" extra, and
 * the days are reloaded from the file it names. That day's page is then added to alarm_page with
 * the alarm hour highlighted. The days' alarm settings decide whether it speaks, vibrates and
 * plays a sound, and the stop button undoes each of these that was started. Speech begins only
 * when the engine reports ready, not in onCreate itself. NextAlarmBuilder is constructed last, on
 * every opening.
 */
package nobug.montraitementmedical;

import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * The alarm screen opened by MyReceiver: the day's page with the hour brought forward, the spoken
 * reminder, vibration and sound until stop, and the next alarm scheduled.
 */
public class AlarmeSonne extends FragmentActivity
{
    /**
     * Points to the most recently created alarm screen; it is set in onCreate and not cleared
     * here.
     */
    public static AlarmeSonne alarmeSonne;

    /**
     * Each of these three stays null unless its setting is on, which is why stopAlarm checks every
     * one for null before using it.
     */
    private Speak speak;
    private Vibrator vibrator;
    private Ringtone ringtone;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        alarmeSonne = this;
        setContentView(R.layout.alarme_sonne);

        // The intent must carry a "Bundle" extra holding a serializable "Alarme"; if either is
        // missing, this line throws.
        Alarme alarme = (Alarme) getIntent().getBundleExtra("Bundle").getSerializable("Alarme");
        // The page is built from the saved file rather than from data in the intent, so it shows
        // whatever was last saved.
        Days days = Days.loadDays(alarme.getDaysPath());
        final Day day = days.getDay(alarme.getDayDatePrise());
        final HourClocked hour = alarme.getHourPrise();
        final AlarmParams alarmParams = days.getAlarmParams();

        final LinearLayout alarmPage = (LinearLayout) findViewById(R.id.alarm_page);
        // The page may be delivered off the UI thread, so adding it to the layout is posted with
        // runOnUiThread.
        TreatmentView.buildTreatmentView(this, this, day, new TreatmentViewCallBack()
        {
            @Override
            public void treatmentViewBuilded(final TreatmentView treatmentView)
            {
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        alarmPage.addView(treatmentView);
                        // The hour is highlighted only after the page is attached, inside the same
                        // posted runnable.
                        treatmentView.enhanceHour(hour);
                    }
                });
            }
        });

        if (alarmParams.isSpeak())
        {
            // onInit reads the speak field, which is assigned only when this constructor returns;
            // speaking waits for that callback.
            speak = new Speak(this, new TextToSpeech.OnInitListener()
            {
                @Override
                public void onInit(int status)
                {
                    speak.setSpeakParams(alarmParams);
                    sayAlarm(day, hour, alarmParams);
                }
            });
        }
        if (alarmParams.isVibrate())
        {
            vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            // A repeat index of -1 plays the pattern once, with no repeat.
            vibrator.vibrate(alarmParams.getVibratorPattern(), -1);
        }
        if (alarmParams.isSounds())
        {
            // -1 asks for the selected sound type. A null URI, for example when no record has been
            // selected, plays nothing.
            Uri uri = alarmParams.getUriSound(-1);
            if (uri != null)
            {
                ringtone = RingtoneManager.getRingtone(this, uri);
                ringtone.play();
            }
        }

        findViewById(R.id.stop_button).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                stopAlarm();
            }
        });

        new NextAlarmBuilder(this);
    }

    /**
     * The greeting, the hour, then each named treatment with its dose at that hour, or the
     * no-treatment sentence when none has one.
     */
    private void sayAlarm(Day day, Hour hour, AlarmParams alarmParams)
    {
        // Lines are queued in this order. The alarm test expects "Il est l'heure.", then the hour,
        // then "Doliprane... 1 comprimé et demi...".
        speak.say(alarmParams.getSayBefore(), null);
        speak.say(hour.getHourToSpeak(false), null);
        if (alarmParams.isSayTreatment())
        {
            boolean hasTreatment = false;
            for (Treatment treatment : day.getAllTreatments())
            {
                // The unnamed row and treatments with no dose at this hour are skipped.
                if (treatment.getName() != null && treatment.getPosology(hour) > 0)
                {
                    speak.say(treatment.getName() + "... " + treatment.getPosologyToSpeak(hour), null);
                    hasTreatment = true;
                }
            }
            if (!hasTreatment)
                speak.say(alarmParams.getSayNoTreatment(), null);
        }
    }

    /**
     * Speech is released, vibration cancelled and the sound stopped, each only if it was started,
     * before the activity finishes.
     */
    private void stopAlarm()
    {
        if (speak != null)
            speak.release(true);
        if (vibrator != null)
            vibrator.cancel();
        if (ringtone != null)
            ringtone.stop();
        finish();
    }
}
