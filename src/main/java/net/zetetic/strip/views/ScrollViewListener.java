/*
 * Callback for scroll changes of a ZeteticHorizontalScrollView, given its new and old x and y
 * offsets.
 */
package net.zetetic.strip.views;

public interface ScrollViewListener {
    void onScrollChanged(ZeteticHorizontalScrollView scrollView,
                                int x, int y, int oldx, int oldy);
}
