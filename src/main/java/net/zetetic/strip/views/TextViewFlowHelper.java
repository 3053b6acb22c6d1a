/*
 * Makes a TextView's text flow around another view. The helper measures the view, converts its
 * height into a count of text lines, and indents that many leading lines by the view's width plus
 * 40 px with a LeadingMarginSpan2. It then sets the spanned text and clears the text view's
 * RIGHT_OF rule, so the indent, not the layout rule, leaves room for the view.
 */
package net.zetetic.strip.views;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.LeadingMarginSpan;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class TextViewFlowHelper {

    // Indents the first lineCount lines of text by indentWidth so the text flows around a view
    private static class FlowIndentSpan implements LeadingMarginSpan.LeadingMarginSpan2 {

        /**
         * Set whenever a line's margin is drawn, so the next margin query knows a new line has
         * started.
         */
        private boolean pendingDraw = false;
        private int lineIndex = 0;
        private final int indentWidth;
        private final int lineCount;

        @Override
        public void drawLeadingMargin(Canvas c, Paint p, int x, int dir,
                                      int top, int baseline, int bottom, CharSequence text,
                                      int start, int end, boolean first, Layout layout) {
            pendingDraw = true;
        }

        private FlowIndentSpan(int lineCount, int indentWidth){
            this.indentWidth = indentWidth;
            this.lineCount = lineCount;
        }

        @Override
        public int getLeadingMargin(boolean first) {
            // Each query that follows a draw advances lineIndex, and a query with no draw in
            // between restarts it at 0. With lineCount 3, indexes 0 through 3 get the indent and
            // later lines get none.
            lineIndex = (pendingDraw) ? ++lineIndex : 0;
            pendingDraw = false;
            return (lineIndex) <= lineCount ? this.indentWidth : 0;
        }

        @Override
        public int getLeadingMarginLineCount() {
            return lineCount;
        }
    }

    public static void tryFlowText(SpannableString text,  View view, TextView textView) {
        // The view is measured here so its width and height are known even if it has not been laid
        // out.
        view.measure(
                View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED));
        int height = view.getMeasuredHeight();
        int width = view.getMeasuredWidth();
        float textSize = textView.getPaint().getTextSize();
        // The line count is the view's height divided by the text size, rounded up. For example, a
        // 100 px view with 36 px text gives ceil(2.78), which is 3.
        int numLines = (int)Math.ceil((float)height / textSize);
        FlowIndentSpan span = new FlowIndentSpan(numLines, width + 40);
        text.setSpan(span,0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(text);
        // The cast requires the text view to sit in a RelativeLayout. Setting its RIGHT_OF rule to
        // 0 removes its anchor to the right of another view.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)textView.getLayoutParams();
        int[] rules = params.getRules();
        rules[RelativeLayout.RIGHT_OF] = 0;
    }
}
