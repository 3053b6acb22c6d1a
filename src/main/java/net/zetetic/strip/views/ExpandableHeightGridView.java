/*
 * A GridView that measures itself tall enough to show every row rather than scrolling them. It
 * also reads two boolean flags from the ExpandableHeightGridView styled attributes, which callers
 * can query. When the view is built with the context-only constructor, init is not called and both
 * flags stay false.
 */
package net.zetetic.strip.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.GridView;

import net.zetetic.strip.R;

public class ExpandableHeightGridView extends GridView {

    private boolean editMode;
    private boolean enablePreviewSelection;

    public boolean getEditMode() {
        return editMode;
    }

    public boolean supportsPreviewSelection() {
        return enablePreviewSelection;
    }

    public ExpandableHeightGridView(Context context) {
        super(context);
    }

    public ExpandableHeightGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public ExpandableHeightGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    /**
     * Attributes are read by index, 0 for edit mode and 1 for preview selection. Any exception is
     * swallowed, leaving each flag not yet read at false, and the finally block recycles the typed
     * array if it was obtained.
     */
    private void init(Context context, AttributeSet attrs) {
        TypedArray typedArray = null;
        try {
            typedArray = context.obtainStyledAttributes(
                    attrs, R.styleable.ExpandableHeightGridView, 0, 0);
            enablePreviewSelection = typedArray.getBoolean(1, false);
            editMode = typedArray.getBoolean(0, false);
        } catch (Exception e) {
        } finally {
            if (typedArray != null) {
                typedArray.recycle();
            }
        }
    }

    /**
     * Integer.MAX_VALUE >> 7 is 16,777,215, which fits in the size bits a MeasureSpec keeps beside
     * its mode bits. With AT_MOST, the grid can take the full height of its rows.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measure with a very large height so the grid shows all of its rows
        int heightMeasureSpecCustom = MeasureSpec.makeMeasureSpec(
                Integer.MAX_VALUE >> 7, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, heightMeasureSpecCustom);
        // The measured height is written into the layout params so the parent lays out the full
        // grid; this requires the view to already have layout params.
        ViewGroup.LayoutParams params = getLayoutParams();
        params.height = getMeasuredHeight();
    }
}
