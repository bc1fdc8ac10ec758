/*
 * Chooses a layout resource from a kind of item and a count, so rows shrink as more items share
 * the space. Each kind has a normal, a medium and a small variant.
 */
package nobug.montraitementmedical;

public class IdsUtils
{
    public static final int HOUR_ITEM_SEL = 0, HOUR_ITEM_LIST = 1, HOUR_CLOCKED_ITEM_SEL = 2, HOUR_CLOCKED_ITEM = 3;
    /**
     * These values are kept apart from the 0 to 3 group so every case label in getId stays
     * distinct.
     */
    public static final int SPINNER_POSOLOGY = 100, SPINNER_ITEM = 110;

    /**
     * The count is compared the same way for every kind: under 6 gives the normal layout, 6 or 7
     * the medium one, 8 or more the small one. For example, HOUR_ITEM_LIST with 7 gives
     * hour_item_list_medium, and with 8 gives hour_item_list_small. Zero or negative counts get
     * the normal layout.
     */
    public static int getId(int layoutId, int number)
    {
        switch (layoutId)
        {
            case HOUR_ITEM_SEL:
                if (number < 6)
                    return R.layout.hour_item_sel;
                else if (number < 8)
                    return R.layout.hour_item_sel_medium;
                else
                    return R.layout.hour_item_sel_small;

            case HOUR_ITEM_LIST:
                if (number < 6)
                    return R.layout.hour_item_list;
                else if (number < 8)
                    return R.layout.hour_item_list_medium;
                else
                    return R.layout.hour_item_list_small;

            case HOUR_CLOCKED_ITEM_SEL:
                if (number < 6)
                    return R.layout.hour_clocked_sel_layout;
                else if (number < 8)
                    return R.layout.hour_clocked_sel_layout_medium;
                else
                    return R.layout.hour_clocked_sel_layout_small;

            case SPINNER_POSOLOGY:
                if (number < 6)
                    return R.layout.spinner_item_posology;
                else if (number < 8)
                    return R.layout.spinner_item_posology_medium;
                else
                    return R.layout.spinner_item_posology_small;
            case SPINNER_ITEM:
                if (number < 6)
                    return R.layout.spinner_item;
                else if (number < 8)
                    return R.layout.spinner_item_medium;
                else
                    return R.layout.spinner_item_small;
        }
        // Kinds with no case, such as HOUR_CLOCKED_ITEM, end here and get -1 instead of a layout
        // id.
        return -1;
    }
}
