/*
 * Span that replaces the paint's typeface with a given Typeface and sets a fixed text size, for
 * both drawing and measuring, so that layout and rendering agree.
 */
package net.zetetic.strip.views;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

public class CustomFontSpan extends TypefaceSpan {

    private final Typeface newType;
    private final float fontSize;

    public CustomFontSpan(Typeface type, float fontSize) {
        // The "serif" family is never applied, because both overrides replace the typeface
        // outright.
        super("serif");
        newType = type;
        this.fontSize = fontSize;
    }

    private void applyCustomTypeface(Paint paint, Typeface type) {
        paint.setTypeface(type);
        paint.setTextSize(this.fontSize);
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        applyCustomTypeface(ds, newType);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        applyCustomTypeface(paint, newType);
    }
}
