// Stand-in for TSnackbar (com.androidadvance:topsnackbar, served by no registry), used here: make, LENGTH_LONG, setIconLeft, setIconPadding, setActionTextColor, getView, show.
package com.androidadvance.topsnackbar;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A message bar laid over the top of the screen for a while. Its text view carries the id
 * snackbar_text, by which callers style it.
 */
public final class TSnackbar {

    /** How long the bar stays, in milliseconds. */
    public static final int LENGTH_LONG = 2750;

    private final ViewGroup parent;
    private final LinearLayout view;
    private final TextView messageView;
    private final int duration;
    private int actionTextColor = Color.WHITE;

    private TSnackbar(ViewGroup parent, CharSequence text, int duration) {
        Context context = parent.getContext();
        this.parent = parent;
        this.duration = duration;

        view = new LinearLayout(context);
        view.setOrientation(LinearLayout.HORIZONTAL);
        view.setGravity(Gravity.CENTER_VERTICAL);
        int padding = dp(context, 16);
        view.setPadding(padding, padding, padding, padding);
        view.setBackgroundColor(0xFF323232);

        messageView = new TextView(context);
        messageView.setId(com.google.android.material.R.id.snackbar_text);
        messageView.setText(text);
        messageView.setTextColor(Color.WHITE);
        view.addView(messageView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
    }

    /** The bar goes on the activity's content frame that holds the given view. */
    public static TSnackbar make(View view, CharSequence text, int duration) {
        return new TSnackbar(findParent(view), text, duration);
    }

    private static ViewGroup findParent(View view) {
        ViewGroup fallback = null;
        while (view != null) {
            if (view instanceof FrameLayout && view.getId() == android.R.id.content) {
                return (ViewGroup) view;
            }
            if (view instanceof ViewGroup) {
                fallback = (ViewGroup) view;
            }
            ViewParent viewParent = view.getParent();
            view = viewParent instanceof View ? (View) viewParent : null;
        }
        return fallback;
    }

    /** Puts the drawable left of the message, sized sizeDp by sizeDp. */
    public TSnackbar setIconLeft(int drawableRes, float sizeDp) {
        Drawable drawable = view.getContext().getDrawable(drawableRes);
        int size = dp(view.getContext(), sizeDp);
        drawable.setBounds(0, 0, size, size);
        Drawable[] drawables = messageView.getCompoundDrawables();
        messageView.setCompoundDrawables(drawable, drawables[1], drawables[2], drawables[3]);
        return this;
    }

    /** Space between the icon and the message, in pixels. */
    public TSnackbar setIconPadding(int padding) {
        messageView.setCompoundDrawablePadding(padding);
        return this;
    }

    /** Kept for an action button, which this stand-in does not offer. */
    public TSnackbar setActionTextColor(int color) {
        this.actionTextColor = color;
        return this;
    }

    public View getView() {
        return view;
    }

    public void show() {
        parent.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        view.bringToFront();
        parent.postDelayed(() -> parent.removeView(view), duration);
    }

    private static int dp(Context context, float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, context.getResources().getDisplayMetrics());
    }
}
