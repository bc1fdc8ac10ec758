/*
 * On every broadcast it shows a short toast and starts the AlarmeSonne activity, passing on the
 * intent's extras.
 */
package nobug.montraitementmedical;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.Toast;

public class MyReceiver extends BroadcastReceiver
{
    @Override
    public IBinder peekService(Context myContext, Intent service)
    {
        return super.peekService(myContext, service);
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        Toast.makeText(context, "Alarme enclenchée", Toast.LENGTH_SHORT).show();
        Bundle bundle = intent.getExtras();

        //Start the alarm activity with the received extras
        Intent i = new Intent();
        i.setClassName("nobug.montraitementmedical", "nobug.montraitementmedical.AlarmeSonne");
        // NEW_TASK is required to start an activity from a receiver context. Combined with
        // CLEAR_TASK, it clears the activity's existing task first, so the alarm screen always
        // starts fresh.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        i.putExtras(bundle);
        context.startActivity(i);
    }
}
