/*
 * Opens the sample login from the first-run state and works its field rows through their context
 * menus. Each check reads the row's value TextView, or the Intent that the Robolectric shadow
 * recorded. The clipboard clearing is triggered by reaching into the application's private
 * clearClipboardService through reflection and running its timer task at once. The second test
 * counts the JVM's "Timer-" threads to see the TOTP refresh thread come and go.
 */
package net.zetetic.strip.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Typeface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import net.zetetic.strip.R;
import net.zetetic.strip.helpers.CodebookApplication;
import net.zetetic.strip.models.Totp;
import net.zetetic.strip.models.TotpClock;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.TimerTask;

/**
 * Entry display (EntryDisplay) of the sample login: a masked field revealed and masked again, the
 * TOTP field's current code and wheel, a value copied (and cleared from the clipboard when the
 * clipboard timer fires after the app went to the background), the URL opened, the number dialled,
 * the e-mail composed, the fixed-width font toggled, and the Fields / Attachments tabs.
 */
@RunWith(RobolectricTestRunner.class)
public class EntryDisplayTest {

    /**
     * The sample login's Website value, expected both in the VIEW intent and on the clipboard.
     */
    private static final String WEBSITE = "https://community.example/c/support";

    private final CodebookApplication application = CodebookApplication.getInstance();

    @After
    public void close() {
        Launcher.closeAll();
    }

    @Test
    public void fieldsRevealCopyOpenAndShowTheirTotpCode() throws Exception {
        CategoriesActivity screen = Launcher.firstRun();
        Launcher.tap(Launcher.list(screen), 0);
        Launcher.tap(Launcher.list(screen), 0);
        ListView fields = screen.findViewById(R.id.entry_display_fields_list);
        // A masked value shows one mask character per character, so the four-digit PIN "1234"
        // shows four.
        String mask = application.getString(R.string.mask_character);

        // Fields in order: Text, Password, Website, TOTP, Note, Phone, E-mail, PIN.
        assertEquals(mask + mask + mask + mask, value(fields, 7));
        Launcher.contextMenu(fields, 7, "Show PIN");
        assertEquals("1234", value(fields, 7));
        Launcher.contextMenu(fields, 7, "Hide PIN");
        assertEquals(mask + mask + mask + mask, value(fields, 7));

        // The code is computed before and after settle(), because the time step may roll over in
        // between. The row passes if it shows either code.
        String code = new Totp("ofmq jnnw nfso h3z5 bpfh b7jz 6e", new TotpClock()).generate().get();
        Launcher.settle();
        String next = new Totp("ofmq jnnw nfso h3z5 bpfh b7jz 6e", new TotpClock()).generate().get();
        assertTrue(Arrays.asList(code, next).contains(value(fields, 3)));
        assertEquals(View.VISIBLE, fields.getChildAt(3).findViewById(R.id.totpProgressWheel).getVisibility());

        Launcher.contextMenu(fields, 2, "Open Website");
        // getNextStartedActivity takes the recorded intent, so each check sees the intent from the
        // action just taken.
        Intent browse = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        assertEquals(WEBSITE, browse.getDataString());
        Launcher.contextMenu(fields, 5, "Call Phone");
        assertEquals(Intent.ACTION_DIAL, shadowOf(screen).getNextStartedActivity().getAction());
        Launcher.contextMenu(fields, 6, "E-mail E-mail");
        // The e-mail intent is looked for on the application's shadow, not the activity's.
        assertEquals(Intent.ACTION_SEND, shadowOf(application).getNextStartedActivity().getAction());
        Launcher.contextMenu(fields, 1, "Toggle Font");
        // After the toggle, the Password row shows its value in the monospace typeface.
        assertEquals(Typeface.MONOSPACE, ((TextView) fields.getChildAt(1).findViewById(R.id.fieldDisplayValue)).getTypeface());

        TabLayout tabs = screen.findViewById(R.id.entry_display_tabs_header);
        tabs.getTabAt(1).select();
        // Tab 1 hides the fields container and shows the attachments container. Tab 0 brings the
        // fields back.
        assertEquals(View.GONE, screen.findViewById(R.id.entry_display_fields_container).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.entry_display_attachments_container).getVisibility());
        tabs.getTabAt(0).select();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.entry_display_fields_container).getVisibility());

        Launcher.contextMenu(fields, 2, "Copy Website");
        assertEquals(WEBSITE, application.getClipboardText());
        // The app is sent to the background before the task runs, since clearing is expected only
        // then.
        Launcher.background(screen);
        // The clipboard timer's task, as it runs once the timer's span has passed.
        ((TimerTask) field(field(application, "clearClipboardService"), "timerTask")).run();
        // The clipboard is left holding an empty string.
        assertEquals("", application.getClipboardText());
    }

    /** The TOTP code's refresh (a timer thread) stops once the entry is left. */
    @Test
    public void leavingTheEntryStopsItsTotpRefresh() throws Exception {
        CategoriesActivity screen = Launcher.firstRun();
        // Counted before the entry is opened, so timer threads that already exist are not
        // attributed to it.
        long before = timerThreads();
        Launcher.tap(Launcher.list(screen), 0);
        Launcher.tap(Launcher.list(screen), 0);
        assertTrue(timerThreads() > before);

        screen.onBackPressed();
        // Awaited and not asserted at once: the thread may end some time after the back press.
        Launcher.await(() -> timerThreads() == before);
    }

    private static String value(ListView fields, int position) {
        return ((TextView) fields.getChildAt(position).findViewById(R.id.fieldDisplayValue)).getText().toString();
    }

    private static long timerThreads() {
        // java.util.Timer names its threads "Timer-" plus a number by default. Every such thread
        // in the JVM is counted.
        return Thread.getAllStackTraces().keySet().stream().filter(thread -> thread.getName().startsWith("Timer-")).count();
    }

    /**
     * getDeclaredField looks only at the owner's own class, not its superclasses. An inherited
     * field would throw NoSuchFieldException.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
