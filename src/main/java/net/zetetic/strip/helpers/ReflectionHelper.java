/*
 * Switches a View to a software rendering layer by calling View.setLayerType through reflection,
 * logging and swallowing any exception from the lookup or the call.
 */
package net.zetetic.strip.helpers;

import android.graphics.Paint;
import android.view.View;

import java.lang.reflect.Method;

import timber.log.Timber;

public class ReflectionHelper {
    /**
     * Same value as View.LAYER_TYPE_SOFTWARE.
     */
    private final static int LAYER_TYPE_SOFTWARE = 1;

    public static void setLayerType(View view) {
        Method mSetLayerType = null;
        try {
            mSetLayerType = View.class.getMethod("setLayerType", int.class, Paint.class);
        }
        catch (NoSuchMethodException e) {
            Timber.tag(ReflectionHelper.class.getSimpleName()).e(e);
            return;
        }
        try {
            mSetLayerType.invoke(view, LAYER_TYPE_SOFTWARE, null);

        } catch (Exception e) {
            Timber.tag(ReflectionHelper.class.getSimpleName()).e(e);
        }
    }
}
