/*
 * Callback that receives a changed folder path as a string.
 */
package nobug.montraitementmedical;

public interface UpdateDaysPathListener {
    void daysPathChanged(String folderPath);
}
