/*
 * Records which weekdays, keyed 1 to 7, a pattern applies to, plus an applyTo mode taken from the
 * EVERYDAY to CANCEL constants. Days can be toggled, listed in ascending order, or searched
 * cyclically for the next selected one.
 */
package nobug.montraitementmedical;

import java.util.ArrayList;
import java.util.HashMap;

public class Pattern {
    private HashMap<Integer, Boolean> selectedDays = new HashMap<>();
    public static final int EVERYDAY = 0, JUST_THIS_DAY = 1, EVERY_WEEK_DAY = 2, SELECTED_DAYS = 3, NO_STATUS = -2, CANCEL = -1;

    private int applyTo = NO_STATUS;

    public Pattern(int applyTo) {
        initPattern(applyTo);
    }


    /**
     * Resets days 1 to 7 to false, then marks the key equal to applyTo as selected. A mode
     * constant outside 1..7 therefore adds a key that getArraySelected never reads. applyTo itself
     * ends as NO_STATUS whatever value was passed.
     */
    public void initPattern(int applyTo) {
        selectedDays.clear();
        for (int i = 1; i < 8; i++) {
            selectedDays.put(i, false);
        }
        setSelected(applyTo, true);
        this.applyTo = NO_STATUS;

    }

    public int getApplyTo() {
        return applyTo;
    }

    public void setApplyTo(int applyTo) {
        this.applyTo = applyTo;
    }

    /**
     * The day must already be a key in the map; a missing key unboxes null and throws.
     */
    public boolean toggleDay(int day) {
        boolean select = !selectedDays.get(day);
        selectedDays.put(day, select);
        return select;

    }

    public void setSelected(int day, boolean select) {
        selectedDays.put(day, select);
    }

    public boolean isSelected(int day) {
        return selectedDays.get(day);
    }

    /**
     * Steps forward from the day after from, wrapping 7 to 1, and counts the steps. Example: only
     * day 2 selected and from = 6 gives 7, 1, 2, so the result is 3. If from is the only selected
     * day, the result is 7.
     */
    public int nbDaysBeforeNext(int from) {
        boolean next = false;
        int i = 0;
        while (!next) {
            from++;
            i++;
            if (from > 7) {
                from = 1;
            }
            next = isSelected(from);
        }
        return i;
    }

    /**
     * The search starts at day 3 and wraps after 7. Example: only day 1 selected visits 3, 4, 5,
     * 6, 7, 1 and returns 1.
     */
    public int getFirstIndexSelected() {
        int index = 3;
        int i = 0;
        while (!isSelected(index) && i < 8) {
            i++;
            index++;
            if (index > 7) {
                index = 1;
            }
        }
        return index;
    }

    public ArrayList<Integer> getArraySelected() {
        ArrayList<Integer> arrayList = new ArrayList<>();
        for (int i = 1; i < 8; i++) {
            if (isSelected(i)) {
                arrayList.add(i);
            }
        }

        return arrayList;

    }
}
