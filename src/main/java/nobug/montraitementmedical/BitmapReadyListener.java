package nobug.montraitementmedical;

import android.graphics.Bitmap;

/**
 * Receives the bitmap drawn from a view.
 */
public interface BitmapReadyListener {
    void bitmapReady(Bitmap bitmap);
}
