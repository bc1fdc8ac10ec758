package nobug.montraitementmedical;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Display help messages on screen
 */
public class Helper
{
    /**
     * Mode constants. BOTH_MODE is only meaningful to addItem, which splits it into one
     * registration per real mode; getMap and getViewsId return null for it.
     */
    public static final int BOTH_MODE = 0, READING_MODE = 1, EDITION_MODE = 2;
    
    private Context context;
    private FrameLayout mainLayout, pointerLayout;
    private LayoutInflater inflater;
    private MyDialog helpDialog;
    
    /**
     * Set on the UI thread once the dialog is built and cleared in MyDialog.dismiss; initDialog
     * checks it so a shown dialog is not rebuilt.
     */
    private boolean helpDialogOnScreen = false;
    
    //Views
    private ImageView pointerView, helpIcon;
    private TextView helpTextView, buttonNext, buttonPrevious;
    private Typeface kaushan;
    private ScrollView scrollView;
    
    //Data
    private HashMap<Integer, HelpItem> helpItemsEdition = new HashMap<>();
    private HashMap<Integer, HelpItem> helpItemsReading = new HashMap<>();
    private ArrayList<Integer> viewsIdEdition = new ArrayList<>();
    private ArrayList<Integer> viewsIdReading = new ArrayList<>();
    /**
     * Blocks next/previous while a button highlight plays, so one press moves exactly one step.
     */
    private boolean animationRunning = false;
    /**
     * -1 means nothing is pointed. Dismissing resets it, so that pointToItem(0) after reopening is
     * not skipped by its equality check.
     */
    private int itemIndexSelected = -1;
    
    public Helper(Context context, FrameLayout mainLayout)
    {
        this.mainLayout = mainLayout;
        this.context = context;
        initVars();
    }
    
    /**
     * Order matters: the inflater is used by initPointer, and the pointer must exist before it is
     * placed. It starts at screen centre, e.g. 1080x1920 gives (540, 960).
     */
    private void initVars()
    {
        inflater = LayoutInflater.from(context);
        initPointer();
        setPointerPos(MainActivity.size.x / 2, MainActivity.size.y / 2);
        kaushan = Typeface.createFromAsset(context.getAssets(), "fonts/Kaushan.otf");
    }
    
    /**
     * Add an item (tip) to describe the view behavior
     * @param view the view to point
     * @param icon the icon to display near the text
     * @param mode used to know when to show the tip, by default both modes
     * @param description the text to describe the view behavior
     * @param deltaX a delta to apply on X position of the view center
     * @param deltaY a delta to apply on Y position of the view center
     */
    public void addItem(View view, Drawable icon, int mode, String description, int deltaX, int deltaY)
    {
        //Add item in both modes
        if (mode == BOTH_MODE)
        {
            // Each concrete mode checks for duplicates on its own.
            addItem(view, icon, EDITION_MODE, description, deltaX, deltaY);
            addItem(view, icon, READING_MODE, description, deltaX, deltaY);
        }
        //Add in define mode
        else
        {
            //If not already added in this mode
            if (!getMap(mode).containsKey(view.getId()))
            {
                HelpItem helpItem = new HelpItem(context, view, icon, description);
                helpItem.addDeltaPos(deltaX, deltaY);
                addItem(mode, helpItem);
            }
        }
    }
    
    /**
     * Implementation of not public method in up method
     * @param mode the mode choosed
     * @param helpItem the tip item to add
     */
    private void addItem(int mode, HelpItem helpItem)
    {
        //Add in reading mode
        if (mode == READING_MODE)
        {
            helpItemsReading.put(helpItem.getView().getId(), helpItem);
            viewsIdReading.add(helpItem.getView().getId());
        }
        //Add in edition mode
        else
        {
            helpItemsEdition.put(helpItem.getView().getId(), helpItem);
            viewsIdEdition.add(helpItem.getView().getId());
        }
    }
    
    /**
     * Used to obtain the right HashMap<>
     * @param mode the mode choosed
     * @return the map requested
     */
    private HashMap<Integer, HelpItem> getMap(int mode)
    {
        // Callers pass getMode(), which only yields READING_MODE or EDITION_MODE.
        switch (mode)
        {
            case BOTH_MODE:
                break;
            case READING_MODE:
                return helpItemsReading;
            case EDITION_MODE:
                return helpItemsEdition;
        }
        return null;
    }
    
    /**
     * Used to obtain the list of view for the current mode
     * @param mode the mode choosen
     * @return the list of view id
     */
    private ArrayList<Integer> getViewsId(int mode)
    {
        switch (mode)
        {
            case BOTH_MODE:
                break;
            case READING_MODE:
                return viewsIdReading;
            case EDITION_MODE:
                return viewsIdEdition;
        }
        return null;
    }
    
    /**
     * Initialize the dialog stuff, called when a help tip must be display
     */
    private void initDialog()
    {
        //If dialog not already created
        if (!helpDialogOnScreen)
            MainActivity.mainActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    helpDialogOnScreen = true;
                    helpDialog = new MyDialog(context, android.R.style.Theme_Holo_Light_NoActionBar_TranslucentDecor);
                    // Transparent window background so only help_layout's own content shows.
                    helpDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    helpDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimationBig;
                    helpDialog.setContentView(R.layout.help_layout);
                    helpDialog.show();
                    scrollView = (ScrollView) helpDialog.findViewById(R.id.help_scroll);
                    helpIcon = (ImageView) helpDialog.findViewById(R.id.help_icone_view);
                    helpTextView = (TextView) helpDialog.findViewById(R.id.help_text_view);
                    buttonNext = (TextView) helpDialog.findViewById(R.id.help_next);
                    buttonPrevious = (TextView) helpDialog.findViewById(R.id.help_previous);
    
                    //Bouton next pressed
                    buttonNext.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(final View view)
                        {
                            //If no anim started
                            if(!animationRunning)
                            {
                                animationRunning = true;
                                ViewUtils.highLight(context, view, new AnimationFinishedListener()
                                {
                                    @Override
                                    public void animationFinished()
                                    {
                                        animationRunning = false;
                                        // Going past the last item wraps to the first, e.g. with 3
                                        // items index 2 becomes 0.
                                        int newIndex = itemIndexSelected + 1;
                                        if (newIndex >= getMap(getMode()).size())
                                            newIndex = 0;
                                        pointToItem(newIndex);
                                    }
                                });
                            }
                        }
                    });
                    
                    //Bouton previous pressed
                    buttonPrevious.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(final View view)
                        {
                            //If no anim started
                            if(!animationRunning)
                            {
                                animationRunning = true;
                                ViewUtils.highLight(context, view, new AnimationFinishedListener()
                                {
                                    @Override
                                    public void animationFinished()
                                    {
                                        animationRunning = false;
                                        // Going before the first item, or starting from -1, wraps
                                        // to the last, e.g. with 3 items index 2.
                                        int newIndex = itemIndexSelected - 1;
                                        if (newIndex < 0)
                                            newIndex = getViewsId(getMode()).size() - 1;
                                        pointToItem(newIndex);
                                    }
                                });
                            }
                        }
                    });
                    
                    helpTextView.setTypeface(kaushan);
                    setPointerVisibility(true);
                }
            });
    }
    
    /**
     * Return the mode used depending on the state of activity
     * @return INT the mode currently used
     */
    private int getMode()
    {
        // Read at each call, so switching modes changes which list next/previous walk.
        if (MainActivity.isInEditMode)
            return EDITION_MODE;
        else
            return READING_MODE;
    }
    
    /**
     * Used to create the pointer layout
     */
    private void initPointer()
    {
        // The pointer starts hidden and is attached to mainLayout as a 60sdp square.
        View view = inflater.inflate(R.layout.pointer_layout, null);
        pointerLayout = (FrameLayout) view.findViewById(R.id.pointer_layout);
        pointerView = (ImageView) view.findViewById(R.id.pointer_view);
        pointerLayout.setVisibility(View.INVISIBLE);
        mainLayout.addView(pointerLayout, new FrameLayout.LayoutParams((int) context.getResources().getDimension(R.dimen._60sdp), (int) context.getResources().getDimension(R.dimen._60sdp)));
    }
    
    /**
     * Change the pointer position
     * @param posX the new X position
     * @param posY the new Y position
     */
    public void setPointerPos(int posX, int posY)
    {
        pointerLayout.setX(posX);
        pointerLayout.setY(posY);
    }
    
    /**
     * Get the HelpItem for this id
     * @param id the view id of the items
     * @return HelpItem corresponding
     */
    public HelpItem getHelpItem(int id)
    {
        return getMap(getMode()).get(id);
    }
    
    /**
     * Change the pointer visibility
     * @param isVisible the new pointer visibility
     */
    public void setPointerVisibility(final boolean isVisible)
    {
        // Posted to the pointer's UI thread, so callable from any thread. Clickability follows
        // visibility.
        pointerLayout.post(new Runnable()
        {
            @Override
            public void run()
            {
                if (isVisible)
                {
                    pointerLayout.setVisibility(View.VISIBLE);
                    pointerLayout.setClickable(true);
                }
                else
                {
                    pointerLayout.setVisibility(View.INVISIBLE);
                    pointerLayout.setClickable(false);
                }
            }
        });
    }
    
    /**
     * Display a tip message and move the pointer to item view
     * @param index the index of the view to point
     */
    public void pointToItem(int index)
    {
        // Asking again for the current index does nothing, not even reopening the dialog. The
        // index must be within the current mode's id list, or get throws.
        if (itemIndexSelected != index)
        {
            initDialog();
            final HelpItem helpItem = getHelpItem(getViewsId(getMode()).get(index));
            if (helpItem != null)
            {
                // Recorded only when the id has an item in the current mode's map.
                itemIndexSelected = index;
                animPointer((int) helpItem.getPosX(), (int) helpItem.getPosY(), new AnimationFinishedListener()
                {
                    @Override
                    public void animationFinished()
                    {
                        // The text changes only after the 750 ms pointer move has ended.
                        showMessage(helpItem);
                        if (scrollView != null)
                            scrollView.smoothScrollTo(0, 0);
                    }
                });
            }
        }
    }
    
    /**
     * Display a tip message while pointing a view (not associated to with any presets message)
     * @param view the view to point
     * @param nbrGroupParent number use to calculate the absolute X and Y position of the view
     * (depending to the number of parent until screen is reached)
     */
    public void pointView(final View view, int nbrGroupParent)
    {
        initDialog();
        // getX/getY are relative to the direct parent. The loop adds each ancestor's offset, up to
        // nbrGroupParent levels. Example: view at (100, 200), size 80x40, gives (120, 210) before
        // the parents are added.
        int posX = (int) view.getX(), posY = (int) view.getY();
        //Use deltaPos relative to view to position it onto the center of the view
        posX += (view.getWidth() / 4);
        posY += (view.getHeight() / 4);
        if (nbrGroupParent > 0)
        {
            View parent = null;
            // nbrGroupParent must not exceed the number of View ancestors, since each parent is
            // cast to View.
            for (int i = 0; i < nbrGroupParent; i++)
            {
                if (parent == null)
                    parent = (View) view.getParent();
                else
                    parent = (View) parent.getParent();
                posX += parent.getX();
                posY += parent.getY();
            }
        }
        animPointer(posX, posY, new AnimationFinishedListener()
        {
            @Override
            public void animationFinished()
            {
                ViewUtils.highLight(context, view, new AnimationFinishedListener()
                {
                    @Override
                    public void animationFinished()
                    {
                    
                    }
                });
            }
        });
    }
    
    /**
     * Display a tip message
     * @param helpItem tip to display
     */
    private void showMessage(final HelpItem helpItem)
    {
        // Runs on the UI thread because it touches the dialog's views.
        MainActivity.mainActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                helpIcon.setBackground(helpItem.getIcon());
                helpTextView.setText(helpItem.getDescription());
            }
        });
    }
    
    /**
     * Play an animation to move the pointer to a destination
     * @param destX the destination X position of the pointer
     * @param destY the destination Y position of the pointer
     * @param animationFinishedListener the listener to call when end of animation
     */
    private void animPointer(int destX, int destY, final AnimationFinishedListener animationFinishedListener)
    {
        // Only the end of the move triggers the caller's callback.
        moveToPos(destX, destY, new Animator.AnimatorListener()
        {
            @Override
            public void onAnimationStart(Animator animation)
            {
            
            }
        
            @Override
            public void onAnimationEnd(Animator animation)
            {
                animationFinishedListener.animationFinished();
            }
        
            @Override
            public void onAnimationCancel(Animator animation)
            {
            
            }
    
            @Override
            public void onAnimationRepeat(Animator animation)
            {
        
            }
        });
    }
    
    /**
     * Move the pointer to a destination
     * @param posX the destination X position of the pointer
     * @param posY the destination Y position of the pointer
     * @param listener the listener to call when end of animation
     */
    public void moveToPos(float posX, float posY, Animator.AnimatorListener listener)
    {
        PropertyValuesHolder pvhX, pvhY;
        // "X" and "Y" drive View.setX/setY, the same coordinates setPointerPos uses. The animator
        // is built on the calling thread and started on the UI thread.
        pvhX = PropertyValuesHolder.ofFloat("X", posX);
        pvhY = PropertyValuesHolder.ofFloat("Y", posY);
        final ObjectAnimator objectAnim = ObjectAnimator.ofPropertyValuesHolder(pointerLayout, pvhX, pvhY);
        objectAnim.setDuration(750);
        objectAnim.addListener(listener);
        
        MainActivity.mainActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                objectAnim.start();
            }
        });
    }
    
    /**
     * Custom dialog to know when it is dismissed
     */
    class MyDialog extends Dialog
    {
        public MyDialog(@NonNull Context context)
        {
            super(context);
        }
        
        public MyDialog(@NonNull Context context, int themeResId)
        {
            super(context, themeResId);
        }
        
        public MyDialog(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener)
        {
            super(context, cancelable, cancelListener);
        }
        
        @Override
        public void dismiss()
        {
            if (equals(helpDialog))
            {
                helpDialogOnScreen = false;
                setPointerVisibility(false);
                itemIndexSelected = -1;
            }
            super.dismiss();
        }
    }
}
