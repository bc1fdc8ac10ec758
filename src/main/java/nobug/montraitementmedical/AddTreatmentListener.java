/*
 * Callback that receives a treatment name and a CanApplyListener.
 */
package nobug.montraitementmedical;

public interface AddTreatmentListener
{
    void treatmentToAdd(String name, CanApplyListener canApplyListener);
}
