package net.zetetic.strip.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * ListView for lists placed inside a scrolling screen: setListViewHeight makes it as tall as all
 * of its rows. With a DropListener set, a row can be dragged by its grab area (the right-hand
 * 48 dp of the row) and dropped over another row; the listener then gets both positions.
 */
public class TouchListView extends ListView {

    /**
     * Receives the adapter position of the dragged row and the position it was dropped on. The
     * drop position can be that of a footer row, so a listener must check it against its data.
     */
    public interface DropListener {
        void drop(int from, int to);
    }

    private static final int GRAB_AREA_WIDTH_DP = 48;

    private DropListener dropListener;
    private View dragView;
    private int dragFrom = INVALID_POSITION;
    private float dragStartY;

    public TouchListView(Context context) {
        super(context);
    }

    public TouchListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TouchListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setDropListener(DropListener dropListener) {
        this.dropListener = dropListener;
    }

    /**
     * Sets the layout height to the sum of all rows (headers and footers included), the dividers
     * and the padding, so the list shows every row without scrolling. Call it after setAdapter.
     * Before the first layout the rows are measured at the screen width.
     */
    public void setListViewHeight() {
        ListAdapter adapter = getAdapter();
        if (adapter == null) {
            return;
        }
        int width = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
        int widthMeasureSpec = MeasureSpec.makeMeasureSpec(
                Math.max(width - getPaddingLeft() - getPaddingRight(), 0), MeasureSpec.EXACTLY);
        int heightMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int count = adapter.getCount();
        int totalHeight = getPaddingTop() + getPaddingBottom();
        for (int i = 0; i < count; i++) {
            View item = adapter.getView(i, null, this);
            item.measure(widthMeasureSpec, heightMeasureSpec);
            totalHeight += item.getMeasuredHeight();
        }
        if (count > 1) {
            totalHeight += getDividerHeight() * (count - 1);
        }
        ViewGroup.LayoutParams params = getLayoutParams();
        params.height = totalHeight;
        setLayoutParams(params);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // A touch going down in a row's grab area starts a drag; the rest of the gesture then comes
        // to onTouchEvent.
        if (dropListener != null && ev.getActionMasked() == MotionEvent.ACTION_DOWN
                && ev.getX() >= getWidth() - GRAB_AREA_WIDTH_DP * getResources().getDisplayMetrics().density) {
            int position = pointToPosition((int) ev.getX(), (int) ev.getY());
            if (position != INVALID_POSITION && position >= getHeaderViewsCount()
                    && position < getCount() - getFooterViewsCount()) {
                dragView = getChildAt(position - getFirstVisiblePosition());
                dragFrom = position - getHeaderViewsCount();
                dragStartY = ev.getY();
                // Keeps an enclosing scroll view from taking the vertical moves of the drag.
                ViewParent parent = getParent();
                if (parent != null) {
                    parent.requestDisallowInterceptTouchEvent(true);
                }
                return true;
            }
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (dragView == null) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // The row follows the finger; the other rows stay until the drop.
                dragView.setTranslationY(ev.getY() - dragStartY);
                break;
            case MotionEvent.ACTION_UP:
                int from = dragFrom;
                int to = dropPosition(ev.getY());
                stopDrag();
                if (to != INVALID_POSITION && to != from) {
                    dropListener.drop(from, to);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                stopDrag();
                break;
        }
        return true;
    }

    /**
     * The adapter position of the row under y. Above the first row gives the first, below the last
     * row gives the last, and a divider counts with the row below it.
     */
    private int dropPosition(float y) {
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            if (y < getChildAt(i).getBottom() || i == childCount - 1) {
                return Math.max(getFirstVisiblePosition() + i - getHeaderViewsCount(), 0);
            }
        }
        return INVALID_POSITION;
    }

    private void stopDrag() {
        dragView.setTranslationY(0);
        dragView = null;
        dragFrom = INVALID_POSITION;
    }
}
