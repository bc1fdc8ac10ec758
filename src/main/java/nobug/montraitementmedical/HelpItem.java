/*
 * Pairs a view with a description and an icon for a help display, and records an approximate
 * screen position for it. The position is computed once, in the constructor, from the view's
 * offset plus its parents' offsets. It can then be shifted with addDeltaPos or replaced through
 * the setters.
 */
package nobug.montraitementmedical;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;

public class HelpItem {
   private View view;
    private Context context;
    private String description;
    private Drawable icon=null;
    private float posX, posY;

    /**
     * Gives useful positions only after layout, since an unmeasured view reports zero size. A null
     * icon falls back to the view's background.
     */
    public HelpItem(Context context,View view, Drawable icon, String description){
        this.context =context;
        this.view = view;
        this.description=description;
        if(icon==null){
            this.icon = view.getBackground();
        }else{
            this.icon = icon;
        }
        setPosView();
    }


    public View getView() {
        return view;
    }

    /**
     * Replacing the view does not recompute posX and posY.
     */
    public void setView(View view) {
        this.view = view;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Drawable getIcon() {
        return icon;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }
    /**
     * Example: a 200 by 100 view at x 10.7, y 20 starts at (60, 45), because getX is truncated to
     * 10 and the quarter sizes use integer division.
     */
    private void setPosView(){
        posX=(int)view.getX()+view.getWidth()/4;
        posY=(int)view.getY()+view.getHeight()/4;
        View temp;
        boolean hasNoParent =false;
        temp =(View) view.getParent();
        // add the offsets of the parents until one sits at the origin
        while(!hasNoParent){
            // A null parent also ends the walk, so a chain with no ancestor at the origin stops at
            // its top.
            if(temp == null || (temp.getX()==0 && temp.getY()==0)){
                hasNoParent = true;
            }else {
                posX += temp.getX();
                posY += temp.getY();
                temp = (View) temp.getParent();
            }
        }
    }
    public void addDeltaPos(int x,int y){
        posX+=x;
        posY+=y;
    }
    private View getParent(View child){

        return (View) child.getParent();
    }

    public float getPosX() {
        return posX;
    }

    public void setPosX(float posX) {
        this.posX = posX;
    }

    public float getPosY() {
        return posY;
    }

    public void setPosY(float posY) {
        this.posY = posY;
    }
}
