/*
 * Notified with the clicked spinner before that spinner's own click handling runs.
 */
package nobug.montraitementmedical;

public interface SpinnerClickedListener {
    public void spinnerClicked(MySpinner mySpinner);

}
