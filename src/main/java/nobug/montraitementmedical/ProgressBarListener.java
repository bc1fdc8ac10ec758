/*
 * Callback for a progress bar: set its total first, then add labelled steps or remove one.
 */
package nobug.montraitementmedical;

public interface ProgressBarListener  {
    public  void addProgress(String text);
    public  void removeProgress();
    public  void initProgressBar(int total);
}
