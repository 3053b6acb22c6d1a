package net.zetetic.strip.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;

/**
 * Horizontal scroll view whose content row holds the menu first and the application view last.
 * Scrolled to getApplicationViewWidth, the application view fills it and the menu is hidden.
 */
public class ZeteticHorizontalScrollView extends HorizontalScrollView {

    /**
     * Gives the size of child idx of the content row, for a scroll view w by h pixels: the width
     * goes in dims[0] and the height in dims[1].
     */
    public interface SizeCallback {
        void getViewSize(int idx, int w, int h, int[] dims);
    }

    public ZeteticHorizontalScrollView(Context context) {
        super(context);
    }

    public ZeteticHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ZeteticHorizontalScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The scroll offset at which the application view, the last child of the content row, starts:
     * the width of the views before it. 0 before layout or without such a row.
     */
    public int getApplicationViewWidth() {
        if (getChildCount() == 0 || !(getChildAt(0) instanceof ViewGroup)) {
            return 0;
        }
        ViewGroup content = (ViewGroup) getChildAt(0);
        int count = content.getChildCount();
        if (count == 0) {
            return 0;
        }
        View applicationView = content.getChildAt(count - 1);
        return applicationView.getLeft();
    }
}
