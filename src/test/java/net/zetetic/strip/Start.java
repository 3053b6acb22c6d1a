/*
 * Starts the app under Robolectric as a launcher would and prints what its first screen shows. The
 * launcher activity is found by resolving a MAIN/LAUNCHER intent limited to the app's package,
 * then built and taken through setup(). printTexts walks the decor view depth-first and prints the
 * text of each visible TextView, or its hint in brackets when the text is empty. Nothing is
 * asserted, so the test fails only if startup throws.
 */
package net.zetetic.strip;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as Android does (the Application named in the manifest, then the launcher
 * activity), and prints the texts its first screen shows.
 * Run with: mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // get(0) takes the first match; with no launcher activity the list is empty and this
        // throws IndexOutOfBoundsException.
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0).get(0);
        Class<? extends Activity> activityClass = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
        // setClassName makes the launch intent explicit for the resolved activity, so it receives
        // the same action and category it would get from a launcher.
        Activity activity = Robolectric.buildActivity(activityClass, launch.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name)).setup().get();

        View root = activity.getWindow().getDecorView();
        System.out.println("Application: " + RuntimeEnvironment.getApplication().getClass().getName());
        System.out.println("Screen: " + activity.getClass().getName() + " \"" + activity.getTitle() + "\"");
        printTexts(root);

    }

    private static void printTexts(View view) {
        // An invisible or gone view ends the walk for its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view instanceof TextView && ((TextView) view).getHint() != null) {
            System.out.println("  [" + ((TextView) view).getHint() + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
