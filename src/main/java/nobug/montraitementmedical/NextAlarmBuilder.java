/*
 * Schedules the next medication alarm as soon as it is constructed. It reads the alarm switch and
 * the saved days path from the default shared preferences, then loads the Days from that path.
 * When alarms are on and Days reports a next alarm, it hands that alarm to setNextAlarm.
 * setNextAlarm builds a broadcast intent for MyReceiver with the Alarme in a Bundle and registers
 * it with AlarmManager on a separate thread.
 */
package nobug.montraitementmedical;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

public class NextAlarmBuilder {
    private Context context;
    private SharedPreferences pref;
    /**
     * Defaults to true, both here and when the preference has never been written.
     */
    boolean alarmeOn = true;
    String  daysPath;


    public NextAlarmBuilder(Context context) {
        this.context = context;
        getPreferences();
        // An empty path, which is the default when the preference is missing, skips scheduling
        // entirely.
        if (daysPath != null &&  daysPath.length()>0) {
            Days days = Days.loadDays(daysPath);
            if (alarmeOn) {
                Alarme alarme = days.getNextAlarm();
                if (null != alarme) {
                    alarme.setDaysPath(daysPath);
                    setNextAlarm(alarme);
                }
            }
        }
    }

    private void getPreferences() {
        pref = PreferenceManager.getDefaultSharedPreferences(context);
        alarmeOn = pref.getBoolean("Treatment_alarms", true);
        daysPath = pref.getString("__daysPath", "");
    }


    public void setNextAlarm(final Alarme alarme) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                long timeToRing = alarme.getTimeToRing();


                Intent intentAlarm = new Intent(context, MyReceiver.class);
                intentAlarm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                // Overwrites any path the caller set with the one read from preferences, so the
                // receiver gets the same Days file this builder loaded.
                alarme.setDaysPath(daysPath);
                Bundle args = new Bundle();
                args.putSerializable("Alarme", alarme);
                intentAlarm.putExtra("Bundle", args);

                // The fixed request code combined with FLAG_UPDATE_CURRENT reuses the same
                // PendingIntent with the new extras. Scheduling therefore replaces the previously
                // set alarm instead of adding another one.
                PendingIntent pi = PendingIntent.getBroadcast(context, MainActivity.ALARM_REQUEST_CODE, intentAlarm, PendingIntent.FLAG_UPDATE_CURRENT);
                AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) //si sdk sup a 18 on peut utiliser la fonction setExact qui délenche à l'heure exacte demandée.
                {
                    // From KitKat on, plain set() may be deferred or batched by the system, so
                    // setExact is needed to ring on time.
                    am.setExact(AlarmManager.RTC_WAKEUP, timeToRing, pi);
                } else {
                    am.set(AlarmManager.RTC_WAKEUP, timeToRing, pi);
                }


                showMessage(context.getResources().getString(R.string.prochaine_alarme_boot) + " " + Utils.nextAlarmSdf.format(timeToRing));

                Log.e("NextAlarmBuilder", alarme.getHourPrise().getTimeStr());

            }
        });
        thread.start();


    }

    private void showMessage(String textToShow) {
    }
}
