/*
 * Builds an empty, padded TreatmentView for a given day on an AsyncTask worker thread. It stores
 * the view in the LRU cache under that day's Calendar and passes it to the ready listener. The
 * first execute argument is the day used as the cache key.
 */
package nobug.montraitementmedical;

import android.content.ContentResolver;
import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.Calendar;

public class TreatmentTask extends AsyncTask<Calendar, Void, TreatmentView> {
    private LayoutInflater inflater;
    private Context context;
    private ContentResolver contentResolver;

    private Calendar calendar;
    private TreatmentViewReadyListener treatmentViewReadyListener;

    public TreatmentTask(Context context, TreatmentViewReadyListener treatmentViewReadyListener) {
        this.context = context;
        this.treatmentViewReadyListener = treatmentViewReadyListener;
        this.contentResolver = context.getContentResolver();
        inflater = LayoutInflater.from(this.context);
    }


    @Override
    protected TreatmentView doInBackground(Calendar... params) {
        // Only the first Calendar is used: extra arguments are ignored, and calling with no
        // argument throws.
        calendar = params[0];
        TreatmentView treatmentView = new TreatmentView(context);
        LinearLayout.LayoutParams leftParameters = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        int padding = (int) context.getResources().getDimension(R.dimen._4sdp);
        treatmentView.setPadding(padding, padding, padding, padding);
        treatmentView.setBackground(context.getResources().getDrawable(R.drawable.divider_cadre));

        treatmentView.setLayoutParams(leftParameters);

        if (treatmentView != null) {
            LruCacheUtils.addTreatmentViewToCache(calendar, treatmentView);
            // The listener is called inside doInBackground, so it runs on the worker thread,
            // before onPostExecute.
            if (null != treatmentViewReadyListener) {
                treatmentViewReadyListener.treatmentViewReady(treatmentView);
            }
        }

        return treatmentView;

    }
}
