/*
 * Sizes the children of a ZeteticHorizontalScrollView. Each child keeps the given width and
 * height, except child 0, whose width is a third of the given width but never less than 180 dip in
 * pixels.
 */
package net.zetetic.strip.views;

import net.zetetic.strip.helpers.CodebookApplication;

public class SizeCallbackForMenu implements ZeteticHorizontalScrollView.SizeCallback {

    final int minimumMenuViewWidth;

    public SizeCallbackForMenu() {
        this.minimumMenuViewWidth = CodebookApplication.getInstance().convertDipToPixel(180);
    }

    @Override
    public void getViewSize(int idx, int w, int h, int[] dims) {
        dims[0] = w;
        dims[1] = h;
        // For example, w 900 gives 300; w 360 gives 120, which is raised to the minimum (180 px at
        // density 1).
        if (idx == 0) {
            int avaliableWidth = (w / 3);
            int menuWidth = this.minimumMenuViewWidth;
            dims[0] = avaliableWidth <= menuWidth ? menuWidth : avaliableWidth;
        }
    }
}
