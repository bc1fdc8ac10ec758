/*
 * Callback with one method that receives a boolean deletion result.
 */
package nobug.montraitementmedical;

public interface FileDeletedListener {
    void fileDeleted(boolean deleted);
}
