/*
 * Callback through which a component reports whether it has changes that need saving.
 */
package nobug.montraitementmedical;

public interface NeedToSaveListener {
    public void needToSave(boolean save);
}
