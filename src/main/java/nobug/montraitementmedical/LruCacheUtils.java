/*
 * Keeps treatment views in one process-wide cache keyed by Calendar date. A separate counter
 * tracks how many entries were added and removed through this class.
 */
package nobug.montraitementmedical;

import android.util.LruCache;

import java.util.Calendar;

/**
 * Used to store the treatment views in memory, by date
 */
public class LruCacheUtils
{
    private static int nbItems = 0;
    private static LruCache<Calendar, TreatmentView> mLruCache = new LruCache<Calendar, TreatmentView>((int) Runtime.getRuntime().maxMemory() / 8)
    {
        @Override
        protected int sizeOf(Calendar key, TreatmentView value)
        {
            // Every entry costs 3000 units out of a capacity of one eighth of the int-cast max
            // heap. With a 268435456-byte heap, that is 33554432 units, so about 11184 views fit
            // before the least recently used one is evicted.
            return 3 * 1000;
        }
    };

    public static void addTreatmentViewToCache(Calendar date, TreatmentView treatmentView)
    {
        // Stores a view only when the date has no entry yet, so an existing view is never
        // replaced. Evictions made by the cache itself do not lower nbItems.
        if (getTreatmentViewFromCache(date) == null)
        {
            nbItems++;
            mLruCache.put(date, treatmentView);
        }
    }

    public static void removeTreatmentViewFromCache(Calendar date)
    {
        if (getTreatmentViewFromCache(date) != null)
        {
            nbItems--;
            mLruCache.remove(date);
        }
    }

    public static int getNbCache()
    {
        return nbItems;
    }

    public static TreatmentView getTreatmentViewFromCache(Calendar key)
    {
        return mLruCache.get(key);
    }
}
