/*
 * Gives a group of views a shared pressed look. Touching the host view paints every view in the
 * group with the highlight color, and lifting or cancelling the touch restores the default color.
 */
package net.zetetic.strip.views.listeners;

import android.view.MotionEvent;
import android.view.View;

import net.zetetic.strip.helpers.CodebookApplication;

public class GroupControlTouchListener implements View.OnTouchListener {

    /**
     * Both colors are resource ids, not color values, and each is resolved through the application
     * resources on every matching event.
     */
    private final int defaultColor;
    private final int highlightColor;
    final View[] views;
    public GroupControlTouchListener(int defaultColor, int highlightColor, View... views){
        this.defaultColor = defaultColor;
        this.highlightColor = highlightColor;
        this.views = views;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int pressAction = event.getAction();
        int bgColor;
        switch(pressAction){
            case MotionEvent.ACTION_DOWN:
                bgColor = CodebookApplication.getInstance().getResources().getColor(highlightColor);
                for(View view: this.views){
                    view.setBackgroundColor(bgColor);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_BUTTON_RELEASE:
            case MotionEvent.ACTION_UP:
                bgColor = CodebookApplication.getInstance().getResources().getColor(defaultColor);
                for(View view: this.views){
                    view.setBackgroundColor(bgColor);
                }
        }
        // Returning false leaves the event unconsumed, so other handling, such as the view's click
        // listener, can still process it.
        return false;
    }
}
