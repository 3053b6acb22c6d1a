// Stand-in for SlidingMenu (com.slidingmenu.lib, served by no registry), used here: a left side menu over an activity's content, shown, hidden and toggled, with the setters MainActivity calls.
package com.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Holds the menu behind the activity's content. Showing the menu slides the content right until
 * only the behind offset of it stays on screen; a tap on that part slides it back. This stand-in
 * does not drag, draw a shadow or fade: those setters only keep their values.
 */
public class SlidingMenu extends FrameLayout {

    public static final int SLIDING_CONTENT = 1;
    public static final int TOUCHMODE_FULLSCREEN = 1;

    private static final int ANIMATION_MILLIS = 250;

    public interface OnOpenListener {
        void onOpen();
    }

    private final FrameLayout behind;
    private final FrameLayout above;
    private OnOpenListener onOpenListener;
    private int behindOffset;
    private boolean menuShowing;
    private int touchModeAbove;
    private int shadowWidth;
    private int shadowDrawable;
    private float fadeDegree;

    public SlidingMenu(Context context) {
        super(context);
        behind = new FrameLayout(context);
        behind.setVisibility(View.INVISIBLE);
        above = new FrameLayout(context);
        addView(behind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(above, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** Called each time the menu starts to show. */
    public void setOnOpenListener(OnOpenListener listener) {
        this.onOpenListener = listener;
    }

    public void setTouchModeAbove(int touchMode) {
        this.touchModeAbove = touchMode;
    }

    public void setShadowWidthRes(int resId) {
        this.shadowWidth = getResources().getDimensionPixelSize(resId);
    }

    public void setShadowDrawable(int resId) {
        this.shadowDrawable = resId;
    }

    /** How much of the content stays on screen while the menu shows; the menu takes the rest. */
    public void setBehindOffsetRes(int resId) {
        behindOffset = getResources().getDimensionPixelSize(resId);
        ((LayoutParams) behind.getLayoutParams()).rightMargin = behindOffset;
        behind.requestLayout();
    }

    public void setFadeDegree(float degree) {
        this.fadeDegree = degree;
    }

    /** Moves the activity's content views into this menu and puts the menu in their place. */
    public void attachToActivity(Activity activity, int slideStyle) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        while (content.getChildCount() > 0) {
            View child = content.getChildAt(0);
            content.removeViewAt(0);
            above.addView(child, child.getLayoutParams());
        }
        content.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /** Inflates the layout as the menu view, replacing any earlier one. */
    public void setMenu(int layoutResId) {
        behind.removeAllViews();
        LayoutInflater.from(getContext()).inflate(layoutResId, behind, true);
    }

    public boolean isMenuShowing() {
        return menuShowing;
    }

    public void showMenu() {
        showMenu(true);
    }

    public void showMenu(boolean animate) {
        if (onOpenListener != null) {
            onOpenListener.onOpen();
        }
        menuShowing = true;
        behind.setVisibility(View.VISIBLE);
        slideTo(getWidth() - behindOffset, animate, null);
    }

    public void showContent() {
        showContent(true);
    }

    public void showContent(boolean animate) {
        menuShowing = false;
        slideTo(0, animate, () -> behind.setVisibility(View.INVISIBLE));
    }

    public void toggle() {
        toggle(true);
    }

    public void toggle(boolean animate) {
        if (menuShowing) {
            showContent(animate);
        } else {
            showMenu(animate);
        }
    }

    private void slideTo(float x, boolean animate, Runnable endAction) {
        above.animate().cancel();
        if (!animate) {
            above.setTranslationX(x);
            if (endAction != null) {
                endAction.run();
            }
            return;
        }
        android.view.ViewPropertyAnimator animator = above.animate().translationX(x).setDuration(ANIMATION_MILLIS);
        if (endAction != null) {
            animator.withEndAction(endAction);
        }
        animator.start();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (menuShowing) {
            above.animate().cancel();
            above.setTranslationX(w - behindOffset);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // While the menu shows, a touch on the part of the content left on screen closes it.
        if (menuShowing && event.getActionMasked() == MotionEvent.ACTION_DOWN && event.getX() >= above.getTranslationX()) {
            showContent();
            return true;
        }
        return super.onInterceptTouchEvent(event);
    }
}
