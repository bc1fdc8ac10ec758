/*
 * Wraps Android TextToSpeech. Each instance creates its own engine and marks itself ready when
 * initialization calls back. Text is spoken with the stored rate and pitch, queued after any
 * speech already playing. Every utterance uses the id "a", and the progress listener set by the
 * latest say call tracks the speaking state and reports completion to its SpeechListener.
 */
package nobug.montraitementmedical;

import android.content.Context;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;

import java.util.HashMap;

public class Speak {
    private TextToSpeech textToSpeech;
    /**
     * Becomes true when onInit fires, whatever status it reports.
     */
    private boolean ready = false;
    private float pitch = 1;
    private float speedReading = 1;
    private Context context;

    private boolean isSpeaking = false;

    public Speak(Context context) {
        this.context = context;
        textToSpeech = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                ready = true;
            }
        });
    }

    public Speak(Context context, final TextToSpeech.OnInitListener listener) {
        this.context = context;
        textToSpeech = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                ready = true;

                if (null != listener) {
                    listener.onInit(status);
                }
            }
        });
    }


    /**
     * After shutdown the engine can no longer be used; pass false to keep it for later say calls.
     */
    public void release(boolean stopShutDown) {
        Log.e("Release", " TextToSpeech");
        textToSpeech.stop();
        isSpeaking = false;
        if (stopShutDown) {
            textToSpeech.shutdown();
        }
    }


    public boolean isReady() {
        return ready;
    }


    /**
     * Rate and pitch are applied on each call, so the setters take effect from the next say. The
     * progress listener is replaced on every call and all utterances share the id "a". An earlier
     * queued text that finishes therefore triggers the latest listener's talkFinished.
     */
    public void say(String textToSpeak, final SpeechListener listener) {
        textToSpeech.setSpeechRate(speedReading);
        textToSpeech.setPitch(pitch);

        textToSpeech.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String utteranceId) {
                if ("a".equals(utteranceId)) {
                    Log.e("say", " onStart");
                    isSpeaking = true;
                }
            }

            @Override
            public void onDone(String utteranceId) {
                if ("a".equals(utteranceId)) {
                    Log.e("say", " onDone");
                    isSpeaking = false;
                    if (null != listener) {
                        listener.talkFinished();
                    }
                }
            }

            // On error isSpeaking is cleared, but talkFinished is not called.
            @Override
            public void onError(String utteranceId) {
                if ("a".equals(utteranceId)) {
                    isSpeaking = false;
                    Log.e("say ", " onError");

                }
            }
        });


        // API 21 added the speak overload that takes the utterance id directly; older versions
        // pass the id through the params map.
        if (Build.VERSION.SDK_INT >= 21)
            textToSpeech.speak(textToSpeak, TextToSpeech.QUEUE_ADD, null, "a");
        else {
            HashMap<String, String> hm = new HashMap<>();
            hm.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "a");
            textToSpeech.speak(textToSpeak, TextToSpeech.QUEUE_ADD, hm);
        }


    }

    public float getPitch() {
        return pitch;
    }

    public void setPitch(float pitch) {
        this.pitch = pitch;
    }


    public float getSpeedReading() {
        return speedReading;
    }

    public void setSpeedReading(float speedReading) {
        this.speedReading = speedReading;
    }

    public void setSpeakParams(AlarmParams alarmParams) {
        setSpeedReading(alarmParams.getSpeedReading());
        setPitch(alarmParams.getPitch());

    }

    public boolean isSpeaking() {
        return isSpeaking;
    }
}
