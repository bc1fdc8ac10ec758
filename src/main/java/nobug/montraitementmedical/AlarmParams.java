/*
 * Serializable alarm settings: speech texts, rate and pitch, vibration, sound and notification
 * toggles, plus one sound URI per sound type and a list of recording paths. addUriSound resolves a
 * URI to a file path through a MediaStore query, then stores either that path (for the record
 * type) or the URI string, which getUriSound parses back into a Uri. initUrisSound seeds the
 * ringtone, notification and alarm entries from the system defaults. The map and list are
 * recreated lazily whenever they are found null, so callers may set the map to null.
 * getVibratorPattern turns the duration and repeat count into a vibrator timing array.
 */
package nobug.montraitementmedical;

import android.content.Context;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.CursorLoader;
import android.util.Log;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class AlarmParams implements Serializable
{

    /**
     * Changing this value makes instances serialized with the old value unreadable by Java
     * serialization.
     */
    static final long serialVersionUID = 10;

    private String sayBefore, sayNoTreatment;

    private boolean speak = true;
    private boolean vibrate = true;
    private boolean sounds = false;
    private boolean notifications = true;
    private boolean sayTreatment = true;
    private float speedReading  = 1.0f;
    private float pitch         = 1.0f;
    private int vibrationDuree  = 3;
    private int nbVibrationRepeat  = 4;
    /**
     * A soundType of -1 passed to addUriSound or getUriSound is replaced by this value; it
     * defaults to the ringtone type.
     */
    private int soundTypeIdSelected          = RingtoneManager.TYPE_RINGTONE;
    /**
     * Keys are sound types: 1, 2 and 4 follow RingtoneManager, and 11 is the selected recording.
     * Values are URI strings, but for 11 the recording's path, as recordsList holds it.
     */
    private HashMap<Integer, String> urisSounds = new HashMap<Integer, String>();
    private ArrayList<String> recordsList = new ArrayList<String>();

    public AlarmParams ( String sayBefore, String sayNoTreatment)
    {
        this.sayBefore      = sayBefore;
        this.sayNoTreatment = sayNoTreatment;
    }
    /**
     * Queries the DATA column synchronously on the calling thread and returns the first row's
     * value; the cursor is closed in finally even when the column lookup throws.
     */
    public String getRealPathFromURI(Context context, Uri contentUri)
    {
        String [] proj = {MediaStore.Images.Media.DATA};
        CursorLoader loader = new CursorLoader(context, contentUri, proj, null, null, null);
        Cursor cursor   = loader.loadInBackground();
        try
        {
            int column_index= cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        }
        finally
        {
            cursor.close();
        }
    }

    // soundType : type de son (-1 : son sélectionné, 11 : enregistrement)
    // Uri       : uri d'accès à la resource
    public String addUriSound(Context context, int soundType, Uri uri)
    {
        // A null URI is logged and ignored, leaving the map unchanged and returning null.
        if(uri == null)
        {
            Log.e("addUri : " , " soundType : "+soundType+" uri is NULL");
            return null;
        }
        if(urisSounds == null)
            urisSounds  = new HashMap<Integer, String>();

        if(soundType == -1)
            soundType   = soundTypeIdSelected;

        String path = getRealPathFromURI(context, uri);
        Log.e("Real PAth ", " From Uri : "+path);
        // When the MediaStore lookup yields no path, the URI's path component is used instead.
        if(path == null)
            path = uri.getPath();

        // Only the record type stores the resolved path; every other type stores the full URI
        // string. For example, with the selected type set to the alarm type, addUriSound(ctx, -1,
        // uri) stores uri.toString() under the alarm key. Each record add also appends to
        // recordsList without checking for duplicates.
        urisSounds.put(soundType, soundType == Utils.RINGTONE_TYPE_RECORD ? path : uri.toString());
        if(soundType == Utils.RINGTONE_TYPE_RECORD)
            addRecordUri(path);

        return path;
    }

    /**
     * Removes the first list entry equal to filePath, drops the selected-record entry if it points
     * to the same file, then deletes the file on disk and returns File.delete's result.
     */
    public boolean deleteRecord(String filePath, String fileName)
    {
        for(int i = 0; i < getRecordsList().size(); i++)
        {
            if(recordsList.get(i).equals(filePath))
            {
                recordsList.remove(i);
                break;
            }
        }

        if(filePath.equals(urisSounds.get(Utils.RINGTONE_TYPE_RECORD)))
            urisSounds.remove(Utils.RINGTONE_TYPE_RECORD);

        String path = MainActivity.getPathFromUri(Uri.parse(filePath));
        File file   = new File(path);
        if(file != null)
        {
            return file.delete();
        }
        return false;
    }

    /**
     * Only changes the selected recording; recordsList is not updated here.
     */
    public void selectRecord(String filePath)
    {
        urisSounds.put(Utils.RINGTONE_TYPE_RECORD, filePath);
    }

    public ArrayList<String> getRecordsList()
    {
        if(recordsList == null)
            recordsList = new ArrayList<String>();
        return recordsList;
    }

    private void addRecordUri(String path)
    {
        if(recordsList == null)
            recordsList = new ArrayList<String>();
        recordsList.add(path);
    }

    // On récupère l'uri de resource pour un type de son
    public Uri getUriSound(int soundType)
    {
        if(soundType == -1)
            soundType   = getSoundTypeIdSelected();

        if(urisSounds == null)
            urisSounds  = new HashMap<Integer, String>();

        // Returns null when nothing is stored for the resolved type.
        String uriStr = urisSounds.get(soundType);
        if(uriStr != null)
            return Uri.parse(uriStr);
        return null;
    }

    // Les types de son reprennent les valeurs de RingtoneManager
    public void initUrisSound(Context context)
    {
        // getActualDefaultRingtoneUri may return null when no default is set; addUriSound then
        // logs and skips that type.
        addUriSound(context , RingtoneManager.TYPE_RINGTONE, RingtoneManager.getActualDefaultRingtoneUri(context , RingtoneManager.TYPE_RINGTONE));
        addUriSound(context , RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.getActualDefaultRingtoneUri(context , RingtoneManager.TYPE_NOTIFICATION));
        addUriSound(context , RingtoneManager.TYPE_ALARM, RingtoneManager.getActualDefaultRingtoneUri(context , RingtoneManager.TYPE_ALARM));
    }

    public String getSayBefore()
    {
        return sayBefore;
    }

    public void setSayBefore(String sayBefore)
    {
        this.sayBefore = sayBefore;
    }

    public String getSayNoTreatment()
    {
        return sayNoTreatment;
    }

    public void setSayNoTreatment(String sayNoTreatment)
    {
        this.sayNoTreatment = sayNoTreatment;
    }

    public boolean isSpeak()
    {
        return speak;
    }

    public void setSpeak(boolean speak)
    {
        this.speak = speak;
    }

    public boolean isVibrate()
    {
        return vibrate;
    }

    public void setVibrate(boolean vibrate)
    {
        this.vibrate = vibrate;
    }

    public boolean isSounds()
    {
        return sounds;
    }

    public void setSounds(boolean sounds)
    {
        this.sounds = sounds;
    }

    public boolean isNotifications()
    {
        return notifications;
    }

    public void setNotifications(boolean notifications)
    {
        this.notifications = notifications;
    }

    public float getSpeedReading()
    {
        return speedReading;
    }

    public void setSpeedReading(float speedReading)
    {
        this.speedReading = speedReading;
    }

    public float getPitch()
    {
        return pitch;
    }

    public void setPitch(float pitch)
    {
        this.pitch = pitch;
    }

    public boolean isSayTreatment()
    {
        return sayTreatment;
    }

    public void setSayTreatment(boolean sayTreatment)
    {
        this.sayTreatment = sayTreatment;
    }

    public int getVibrationDuree()
    {
        return vibrationDuree;
    }
    // Durée vibre en seconde
    public void setVibrationDuree(int duree)
    {
        // Zero is raised to one second so that the pattern never contains a zero-length pulse;
        // other values, including negatives, are kept as given.
        if(duree == 0)
            duree   = 1;

        vibrationDuree = duree;
    }

    public int getNbVibrationRepeat()
    {
        // Zero is replaced by 1 and written back, so the pattern built from it always has at least
        // one pulse.
        if(nbVibrationRepeat == 0)
            nbVibrationRepeat = 1;

        return nbVibrationRepeat;
    }

    public void setNbVibrationRepeat(int nbVibrationRepeat)
    {
        this.nbVibrationRepeat = nbVibrationRepeat;
    }

    /**
     * Index 0 is a zero delay, then vibrate and pause durations alternate in milliseconds. With a
     * duration of 3 and 4 repeats, the array has 9 entries: 0, 3000, 1000, 3000, 1000, 3000, 1000,
     * 3000, 1000.
     */
    public long[] getVibratorPattern()
    {
        long pattern[] = new long[2*getNbVibrationRepeat()+1];
        pattern[0]  = 0;

        for(int i = 0; i < getNbVibrationRepeat(); i++)
        {
            // Seconds are multiplied in int arithmetic before the result is widened to long.
            pattern[2*i+1]  = getVibrationDuree()*1000;
            pattern[2*i+2]  = 1000;
        }
        return pattern;
    }

    public int getSoundTypeIdSelected()
    {
        return soundTypeIdSelected;
    }

    public void setSoundTypeIdSelected(int soundTypeIdSelected)
    {
        this.soundTypeIdSelected = soundTypeIdSelected;
    }

    public HashMap<Integer, String> getUrisSounds()
    {
        return urisSounds;
    }

    /**
     * Passing null is tolerated, because addUriSound and getUriSound recreate the map when they
     * find it null.
     */
    public void setUrisSounds(HashMap<Integer, String> urisSounds)
    {
        this.urisSounds = urisSounds;
    }
}
