/*
 * Visual effects for Android views: tinted snapshots, a brief change of background or text color,
 * loaded view animations and a blurred background. Snapshots come from
 * FilesUtils.getBitmapFromView. The timed effects post their changes to the view's queue and
 * restore the earlier state from a Timer task that runs once. The finished listener runs on the
 * Timer thread for timed effects and from the animation callback in animView.
 */
package nobug.montraitementmedical;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.support.annotation.RequiresApi;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

public class ViewUtils {


    /**
     * Draws a tinted copy of the view's snapshot onto a blank bitmap of the same size and config,
     * leaving the snapshot unchanged.
     */
    public static Drawable getHighLightDrawable(Context context, View view){
        Bitmap viewBitmap = FilesUtils.getBitmapFromView(view);
        Bitmap bitmapHL = Bitmap.createBitmap(viewBitmap.getWidth(), viewBitmap.getHeight(), viewBitmap.getConfig());
        Canvas canvas = new Canvas(bitmapHL);
        setHighLightOnCanvas(viewBitmap, canvas);

        return new BitmapDrawable(context.getResources(), bitmapHL);
    }
    public static void setHighLightOnCanvas(Bitmap viewBitmap, Canvas canvas){
        Paint paint = new Paint();
        // LightingColorFilter multiplies each RGB channel by the first color and adds the second,
        // clamping the result and ignoring alpha.
        paint.setColorFilter(new LightingColorFilter(0xFFFFDDEE, 0xFFFFEECC));
        canvas.drawBitmap(viewBitmap, 0, 0, paint);
    }
    /**
     * Builds a flash animation from the plain snapshot and a tinted copy made with a different
     * filter.
     */
    public static AnimationDrawable getAnimationDrawable(Context context, View view){
        Bitmap viewBitmap = FilesUtils.getBitmapFromView(view);
        Bitmap bitmapHL = Bitmap.createBitmap(viewBitmap.getWidth(), viewBitmap.getHeight(), viewBitmap.getConfig());
        Canvas canvas = new Canvas(bitmapHL);
        Paint paint = new Paint();
        paint.setColorFilter(new LightingColorFilter(0xaa000000, 0x00cc0000));
        canvas.drawBitmap(viewBitmap, 0, 0, paint);


        AnimationDrawable animationDrawable = new AnimationDrawable();

        Drawable drawableN = new BitmapDrawable(context.getResources(), viewBitmap);
        Drawable drawableHL = new BitmapDrawable(context.getResources(), bitmapHL);

        // Plain for 1 ms, tinted for 300 ms, then plain for 1 ms; as a one-shot animation it stops
        // on the plain frame.
        animationDrawable.addFrame(drawableN, 1);
        animationDrawable.addFrame(drawableHL, 300);
        animationDrawable.addFrame(drawableN, 1);

        return  animationDrawable;
    }
    /**
     * Shows toColor for 300 ms, half of 600, then restores the earlier default text color. The
     * listener runs on the Timer thread, possibly before the restore posted to the view has run.
     */
    public static void changeColor(Context context, TextView view, final int toColor, final AnimationFinishedListener animationFinishedListener){


        view.post(new Runnable() {
            @Override
            public void run() {
                final int fromColor = view.getTextColors().getDefaultColor();
                final int speedAnimation = 600;

                view.setTextColor(toColor);

                final Timer timerHighlight = new Timer();

                TimerTask taskStopHL;

                taskStopHL = new TimerTask() {
                    @Override
                    public void run() {
                        view.post(new Runnable() {
                            @Override
                            public void run() {
                                view.setTextColor(fromColor);
                            }
                        });
                        if(animationFinishedListener != null)
                            animationFinishedListener.animationFinished();
                        timerHighlight.cancel();
                    }
                };
                // First run after 300 ms; the task cancels its own Timer, so the 600 ms period
                // never repeats.
                timerHighlight.schedule(taskStopHL, speedAnimation/2, speedAnimation);
            }
        });
    }
    /**
     * Swaps the view's background for the flash animation, then restores the old background once
     * every frame has played.
     */
    public static void highLight(final Context context, final View view, final AnimationFinishedListener animationFinishedListener){
        view.post(new Runnable() {
            @Override
            public void run() {
                final AnimationDrawable animationDrawable = getAnimationDrawable(context, view);
                animationDrawable.setOneShot(true);

                final Drawable backgroundFrom = view.getBackground();
                view.setBackground(animationDrawable);

                // Sum of frame durations: 1 + 300 + 1 = 302 ms with getAnimationDrawable's frames.
                int speedAnimation = 0;
                for(int indexFrame = 0; indexFrame < animationDrawable.getNumberOfFrames(); indexFrame++)
                    speedAnimation += animationDrawable.getDuration(indexFrame);

                animationDrawable.start();

                final TimerTask taskStopHL;
                final Timer timerHighlight = new Timer();

                taskStopHL = new TimerTask() {
                    @Override
                    public void run() {
                        if(view != null) {
                            view.post(new Runnable() {
                                @Override
                                public void run() {
                                    view.setBackground(backgroundFrom);
                                }
                            });
                        }
                        if(animationFinishedListener != null)
                            animationFinishedListener.animationFinished();

                        timerHighlight.cancel();
                    }
                };

                // Runs once after 302 ms; cancelling inside the task stops the repeat at twice
                // that period. The listener may be called before the posted restore has run.
                timerHighlight.schedule(taskStopHL, speedAnimation, speedAnimation*2);

            }
        });
    }
    /**
     * Loads the animation on the caller's thread, then attaches the listener and starts it from
     * the view's queue; the callback fires in onAnimationEnd.
     */
    public static void animView(Context cont, View view, int animRes, final AnimationFinishedListener animationFinishedListener){
        final Animation animation = AnimationUtils.loadAnimation(cont, animRes);

        view.post(new Runnable() {
            @Override
            public void run() {
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        if(animationFinishedListener != null)
                            animationFinishedListener.animationFinished();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });

                view.startAnimation(animation);
            }
        });
    }
    /**
     * Must be called on the UI thread, because setBackground is called directly and not posted;
     * ScriptIntrinsicBlur needs this API level.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static void getBlurView(Context cont, View view){
        Bitmap toBlurBitmap = FilesUtils.getBitmapFromView(view);
        if(toBlurBitmap != null) {
            RenderScript rs = RenderScript.create(cont);
            // The input shares the snapshot's pixels; the output has the same type, and U8_4
            // matches four bytes per pixel.
            Allocation allocationIn = Allocation.createFromBitmap(rs, toBlurBitmap, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
            Allocation allocationOut = Allocation.createTyped(rs, allocationIn.getType());

            ScriptIntrinsicBlur scriptIntrinsicBlur = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
            // RenderScript accepts blur radii above 0 and up to 25; 1 gives only a light blur.
            scriptIntrinsicBlur.setRadius(1.f);
            scriptIntrinsicBlur.setInput(allocationIn);
            scriptIntrinsicBlur.forEach(allocationOut);

            // Writes the blurred pixels back into the snapshot, then frees the RenderScript
            // objects before the bitmap becomes the view's new background.
            allocationOut.copyTo(toBlurBitmap);
            scriptIntrinsicBlur.destroy();
            allocationIn.destroy();
            allocationOut.destroy();
            rs.destroy();

            view.setBackground(new BitmapDrawable(cont.getResources(), toBlurBitmap));
        }
        else
            Log.e("BitmapView", " NULL");
    }
}
