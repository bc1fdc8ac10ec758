/*
 * Notified when the spoken text has finished playing.
 */
package nobug.montraitementmedical;

public interface SpeechListener {
    public void talkFinished();
}
