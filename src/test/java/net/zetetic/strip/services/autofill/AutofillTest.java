/*
 * Plays the host app around the accessibility autofill service. Each test builds a fake active
 * window of a listed browser, with an address bar and email, password and one-time code fields. It
 * sends the service the events a tap into a field would raise, then reads the overlay window the
 * service adds and the ACTION_SET_TEXT calls it makes on the nodes. Call show before focus, since
 * show replaces the node fields and sets the root the service reads. Locked and unlocked states
 * come from the launcher helpers, and two tests call the field-kind and URL helpers directly.
 */
package net.zetetic.strip.services.autofill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import net.zetetic.strip.R;
import net.zetetic.strip.controllers.CategoriesActivity;
import net.zetetic.strip.controllers.Launcher;
import net.zetetic.strip.controllers.LoginActivity;
import net.zetetic.strip.core.ApplicationExecutors;
import net.zetetic.strip.core.DefaultApplicationExecutors;
import net.zetetic.strip.helpers.CodebookApplication;
import net.zetetic.strip.models.AutofillIdentifierType;
import net.zetetic.strip.models.Entry;
import net.zetetic.strip.models.Field;
import net.zetetic.strip.models.Totp;
import net.zetetic.strip.models.TotpClock;
import net.zetetic.strip.models.URLExtractor;
import net.zetetic.strip.repositories.CategoryRepository;
import net.zetetic.strip.repositories.EntryRepository;
import net.zetetic.strip.repositories.FieldRepository;
import net.zetetic.strip.repositories.LocalSettingsRepository;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * Autofill through the accessibility service. The test plays the host: it builds the window of
 * another app (a listed browser showing a sign-in form under its address bar), hands the service
 * the events of the user's taps, and reads the overlay the service shows and the text it sets into
 * the form's fields.
 */
@RunWith(RobolectricTestRunner.class)
public class AutofillTest {

    private static final String CHROME = "com.android.chrome";
    private static final String BANK = "https://login.mybank.com/signin";
    /**
     * The one-time code secret saved with the entry; the tests compute the expected codes from it
     * with the same Totp class.
     */
    private static final String SECRET = "JBFHX9CSUMMI2IFV";

    private final CodebookApplication application = CodebookApplication.getInstance();
    private ServiceController<AutofillAccessibilityService> controller;
    private AutofillAccessibilityService service;
    /**
     * These four nodes are rebuilt by every call to show, so a test calls show again to start over
     * from fresh nodes.
     */
    private AccessibilityNodeInfo urlBar;
    private AccessibilityNodeInfo email;
    private AccessibilityNodeInfo password;
    private AccessibilityNodeInfo code;

    @Before
    public void connect() {
        controller = Robolectric.buildService(AutofillAccessibilityService.class).create();
        service = controller.get();
        // The service is connected by hand after creation, as the system would do on binding.
        service.onServiceConnected();
    }

    @After
    public void close() {
        controller.destroy();
        Launcher.closeAll();
    }

    @Test
    public void lockedTheOverlayOpensTheLoginAfterWhichTheResultsShow() throws Exception {
        Launcher.firstRun();
        saveLogin();
        // Closing every database after the first run leaves the app locked, so the focus below
        // gets the sign-in prompt instead of results.
        Launcher.closeAll();

        show(CHROME, BANK);
        focus(email);
        assertEquals(application.getString(R.string.autofill_service_notification_authentication), text(R.id.autofill_overlay_authenticate_textview));
        // Clicking the prompt removes the overlay and starts the login activity, which the shadow
        // application records instead of launching.
        overlay().performClick();
        assertNull(overlay());

        LoginActivity login = Launcher.start(shadowOf(application).getNextStartedActivity());
        Launcher.submit(login, Launcher.PASSWORD);
        // Once the password is accepted, the login hands an intent to the service and finishes;
        // the intent is delivered to onStartCommand by hand because the shadow application only
        // records started services.
        Intent search = startedService();
        assertTrue(login.isFinishing());
        service.onStartCommand(search, 0, 1);
        Launcher.settle();
        assertEquals("MyBank", result(0, R.id.result_title));
    }

    @Test
    public void unlockedTappingAMatchFillsTheLoginAndTheCurrentCode() throws Exception {
        unlocked();

        show(CHROME, BANK);
        focus(email);
        assertEquals("MyBank", result(0, R.id.result_title));
        assertEquals("alice@mybank.com", result(0, R.id.result_subtitle));
        // The code is computed both before and after the tap because it may roll over to the next
        // period in between, so either value is accepted.
        String before = new Totp(SECRET, new TotpClock()).generate().get();
        Launcher.tap(results(), 0);
        String after = new Totp(SECRET, new TotpClock()).generate().get();

        // One tap fills each field by its kind and closes the overlay, and the address bar gets no
        // text.
        assertNull(overlay());
        assertEquals("alice@mybank.com", setText(email));
        assertEquals("s3cret", setText(password));
        assertTrue(setText(code).equals(before) || setText(code).equals(after));
        assertNull(setText(urlBar));
    }

    @Test
    public void noMatchShowsItsMessageTheSearchRequeriesAndALongPressFillsOneField() throws Exception {
        unlocked();

        show(CHROME, "https://shop.nowhere.org/login");
        focus(email);
        // No entry matches shop.nowhere.org, so the list is empty and shows the no-match message.
        assertEquals(0, results().getCount());
        assertEquals(application.getString(R.string.autofill_result_empty), text(R.id.autofill_overlay_list_empty));
        // Opening the search swaps in the search-specific empty message; typing bank then
        // requeries and finds MyBank by name.
        overlay().findViewById(R.id.autofill_overlay_list_search_button).performClick();
        assertEquals(application.getString(R.string.autofill_result_empty_search), text(R.id.autofill_overlay_list_empty));
        ((TextView) overlay().findViewById(R.id.autofill_overlay_list_search)).setText("bank");
        Launcher.settle();
        assertEquals("MyBank", result(0, R.id.result_title));

        // A long press on the match opens the all-fields list of its four saved fields, with
        // Website the third one at position 2.
        results().showContextMenuForChild(results().getChildAt(0));
        Launcher.settle();
        ListView fields = overlay().findViewById(R.id.all_fields_list_select_listview);
        assertEquals(4, fields.getCount());
        View website = row(fields, 2);
        assertEquals("Website", ((TextView) website.findViewById(R.id.field_name)).getText().toString());
        // Picking one field fills only the focused email field with that value, leaves the
        // password untouched and removes the overlay.
        fields.performItemClick(website, 2, 2);
        Launcher.settle();
        assertEquals("https://mybank.com", setText(email));
        assertNull(setText(password));
        assertNull(overlay());
    }

    @Test
    public void aLongPressByTouchShowsAllFieldsAndFillsNothingOnLiftingTheFinger() throws Exception {
        unlocked();
        show(CHROME, BANK);
        focus(email);
        // The entry's fields load on the disk thread; hold that work until the finger is up.
        ApplicationExecutors executors = application.getApplicationExecutors();
        List<Runnable> diskWork = new ArrayList<>();
        application.setApplicationExecutors(new DefaultApplicationExecutors(diskWork::add, executors.networkIO(), executors.mainThread()));
        ListView results = results();
        View row = results.getChildAt(0);
        float x = results.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        results.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Idling the main looper past the tap and long-press timeouts lets the long press fire
        // while the finger is still down.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout()));
        long up = SystemClock.uptimeMillis();
        results.dispatchTouchEvent(MotionEvent.obtain(down, up, MotionEvent.ACTION_UP, x, y, 0));
        // The real executors are restored before the held work runs on their disk thread.
        application.setApplicationExecutors(executors);
        diskWork.forEach(executors.diskIO()::execute);
        Launcher.settle();

        ListView fields = overlay().findViewById(R.id.all_fields_list_select_listview);
        assertNotNull("the all-fields list shows", fields);
        assertEquals(4, fields.getCount());
        // Lifting the finger after a long press must not count as a tap, so no field receives any
        // text.
        assertNull(setText(email));
        assertNull(setText(password));
        assertNull(setText(code));
    }

    @Test
    public void screenOffAnotherAppAndFocusClearedRemoveTheOverlay() {
        show(CHROME, BANK);
        focus(email);
        // A cleared focus on the field removes the overlay.
        service.onAccessibilityEvent(event(AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUS_CLEARED, email));
        assertNull(overlay());

        focus(email);
        // A window change to the system UI package removes the overlay.
        show("com.android.systemui", null);
        service.onAccessibilityEvent(event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, urlBar));
        assertNull(overlay());

        show(CHROME, BANK);
        focus(email);
        // The same form inside an app that is not listed gets no overlay.
        show("com.example.notes", BANK);
        focus(email);
        assertNull(overlay());

        show(CHROME, BANK);
        focus(email);
        // With no root in the active window, a subtree content change that has no source also
        // removes the overlay.
        shadowOf(service).setRootInActiveWindow(null);
        AccessibilityEvent screenOff = event(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED, null);
        screenOff.setContentChangeTypes(AccessibilityEvent.CONTENT_CHANGE_TYPE_SUBTREE);
        service.onAccessibilityEvent(screenOff);
        assertNull(overlay());
    }

    @Test
    public void onlyALoginFieldOfAListedAppOutsideTheAddressBarGetsTheOverlay() {
        show(CHROME, BANK);
        // Focus in the address bar, or in a field whose id marks it as a search box, gives no
        // overlay.
        focus(urlBar);
        assertNull(overlay());
        email.setViewIdResourceName(CHROME + ":id/search_box");
        focus(email);
        assertNull(overlay());

        show(CHROME, BANK);
        // A field with no hint and no id gets no overlay, and giving it a username id is enough to
        // get one.
        email.setHintText(null);
        focus(email);
        assertNull("a field with neither an id nor a known hint", overlay());
        email.setViewIdResourceName(CHROME + ":id/username");
        focus(email);
        assertNotNull(overlay());

        // Focusing a field in this app's own package keeps the overlay that the earlier focus
        // showed.
        show(application.getPackageName(), BANK);
        focus(password);
        assertNotNull("this app's own windows leave the overlay alone", overlay());
    }

    @Test
    public void afterFillingTheFieldsTheHostsOwnEventsAreIgnoredOnce() throws Exception {
        unlocked();
        show(CHROME, BANK);
        focus(email);
        // Filling the fields makes the host raise its own focus and selection events on them; the
        // first such focus must not reopen the overlay, while the next real focus does.
        Launcher.tap(results(), 0);

        focus(password);
        service.onAccessibilityEvent(event(AccessibilityEvent.TYPE_VIEW_TEXT_SELECTION_CHANGED, password));
        Launcher.settle();
        assertNull(overlay());
        focus(password);
        Launcher.settle();
        assertNotNull(overlay());
    }

    @Test
    public void theFieldKindComesFromThePasswordFlagThenTheKnownHintWords() {
        // The password flag wins over the hint, so a password field with an Email hint is still a
        // password.
        assertEquals(AutofillIdentifierType.Password, kind("Email", true));
        // Hints are matched without regard to case: passcode and one-time code mean a code, e-mail
        // means a username, and any other hint or no hint is unknown.
        assertEquals(AutofillIdentifierType.Totp, kind("Passcode", false));
        assertEquals(AutofillIdentifierType.Totp, kind("One-time code", false));
        assertEquals(AutofillIdentifierType.Username, kind("E-mail address", false));
        assertEquals(AutofillIdentifierType.Password, kind("Your PASSWORD", false));
        assertEquals(AutofillIdentifierType.Unknown, kind("Comment", false));
        assertEquals(AutofillIdentifierType.Unknown, kind(null, false));
    }

    @Test
    public void theSearchUsesTheSitesRegisteredDomain() {
        URLExtractor extractor = new URLExtractor();
        // The registered domain keeps a two-part suffix such as co.uk and drops the scheme,
        // subdomains, path and query; input without a scheme is accepted too.
        assertEquals("mybank.co.uk", extractor.extractHostDomain("https://login.mybank.co.uk/signin?next=/"));
        assertEquals("mybank.com", extractor.extractHostDomain("www.mybank.com/signin"));
        // The fragment is the name label just before the suffix, and a bare host comes back whole,
        // as a non-URL string does from extractHostDomain.
        assertEquals("mybank", extractor.extractHostFragment("https://login.mybank.co.uk/"));
        assertEquals("localhost", extractor.extractHostFragment("localhost"));
        assertEquals("not a url", extractor.extractHostDomain("not a url"));
    }

    /**
     * Builds a bare field of the listed browser and asks the overlay service to classify it.
     */
    private static AutofillIdentifierType kind(String hint, boolean isPassword) {
        AccessibilityNodeInfo node = node(CHROME, hint);
        node.setPassword(isPassword);
        return AutofillOverlayService.guessIdentifierType(node);
    }

    /** After the first run with the lock timer on, the user has switched to the browser. */
    private static void unlocked() throws Exception {
        // The lock timer is turned on with a value of 5 before the app goes to the background, so
        // the switch to the browser finds the app unlocked.
        CategoriesActivity categories = Launcher.firstRun();
        saveLogin();
        LocalSettingsRepository settings = new LocalSettingsRepository();
        settings.setPreferenceBoolean("Locking", "Use timer", true);
        settings.setPreferenceInteger("Locking", "Lock after", 5);
        Launcher.background(categories);
    }

    /** An entry for the bank's site: its e-mail, password, website and one-time code secret. */
    private static void saveLogin() {
        // The entry goes into the category named Logins that the first run creates.
        Entry entry = new Entry(null, new CategoryRepository().findByName("Logins").get().id, "MyBank", Entry.Images.DefaultEntryImage, null);
        new EntryRepository().save(entry);
        // Each row pairs a field type id with its value; the order sets positions 0 to 3, which
        // the all-fields tests read back with the website at 2.
        String[][] fields = {
                {"zt-62cae33cc152990234f5e960eaef6568", "alice@mybank.com"},
                {"zt-d3a4b5521d7faec63d78c8a11bd5f627", "s3cret"},
                {"zt-0199a1bbd808da83f4a9d3d56a824cea", "https://mybank.com"},
                {"zt-1f615877c0129d84764b53b24302b03d", SECRET}};
        for (int i = 0; i < fields.length; i++) {
            new FieldRepository().save(new Field(null, entry.id, i, fields[i][0], fields[i][1]));
        }
    }

    /** The service intent the login screen hands to the service once the login is through. */
    private Intent startedService() {
        // The login gets up to twenty settle rounds to start the service; each round drains every
        // recorded service intent and keeps only the one for this service.
        for (int i = 0; i < 20; i++) {
            Launcher.settle();
            for (Intent intent; (intent = shadowOf(application).getNextStartedService()) != null; ) {
                if (AutofillAccessibilityService.class.getName().equals(intent.getComponent().getClassName())) {
                    return intent;
                }
            }
        }
        throw new AssertionError("the login did not start the service");
    }

    /** The host's active window: the app's address bar showing the URL above a sign-in form. */
    private void show(String packageName, String url) {
        // The root layout holds the address bar and the three form fields in that order, and
        // becomes the service's active window.
        AccessibilityNodeInfo root = node(packageName, null);
        root.setClassName("android.widget.FrameLayout");
        urlBar = node(packageName, null);
        // The address bar is found by its url_bar id under the package, and its text is the
        // address matched against saved entries.
        urlBar.setViewIdResourceName(packageName + ":id/url_bar");
        urlBar.setText(url);
        email = node(packageName, "Email");
        password = node(packageName, "Password");
        // Only the password field carries the password flag; the other two are told apart by their
        // hints.
        password.setPassword(true);
        code = node(packageName, "One-time code");
        for (AccessibilityNodeInfo child : new AccessibilityNodeInfo[]{urlBar, email, password, code}) {
            shadowOf(root).addChild(child);
        }
        shadowOf(service).setRootInActiveWindow(root);
    }

    private static AccessibilityNodeInfo node(String packageName, String hint) {
        AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain();
        node.setPackageName(packageName);
        node.setClassName("android.widget.EditText");
        node.setHintText(hint);
        return node;
    }

    /** The user taps into the field: it takes focus and the host reports it. */
    private void focus(AccessibilityNodeInfo field) {
        // The node is marked focused before the event is sent, and settle then runs any work the
        // event queued.
        field.setFocused(true);
        service.onAccessibilityEvent(event(AccessibilityEvent.TYPE_VIEW_FOCUSED, field));
        Launcher.settle();
    }

    private static AccessibilityEvent event(int type, AccessibilityNodeInfo source) {
        AccessibilityEvent event = AccessibilityEvent.obtain(type);
        // An event without a source carries no package either, which is how the screen-off event
        // is built.
        if (source != null) {
            event.setPackageName(source.getPackageName());
            shadowOf(event).setSourceNode(source);
        }
        return event;
    }

    /** The overlay window the service shows over the host, or null. */
    private View overlay() {
        WindowManager windowManager = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);
        // Returns the first view the window manager holds that has the accessibility overlay type,
        // ignoring any other windows.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews()) {
            if (((WindowManager.LayoutParams) view.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY) {
                return view;
            }
        }
        return null;
    }

    private String text(int id) {
        return ((TextView) overlay().findViewById(id)).getText().toString();
    }

    private ListView results() {
        return overlay().findViewById(R.id.autofill_overlay_results_listview);
    }

    private String result(int row, int id) {
        return ((TextView) row(results(), row).findViewById(id)).getText().toString();
    }

    /** The row of the list at the position; the overlay is short, so it may be scrolled out. */
    private static View row(ListView list, int position) {
        // Asking the adapter builds the row even when the short overlay has it scrolled out of
        // view, where getChildAt would not find it.
        return list.getAdapter().getView(position, null, list);
    }

    /** The text the service set into the field, or null. */
    private static String setText(AccessibilityNodeInfo field) {
        // Returns the text argument of the first ACTION_SET_TEXT performed on the node, so any
        // later set goes unseen.
        for (Pair<Integer, Bundle> action : shadowOf(field).getPerformedActionsWithArgs()) {
            if (action.first == AccessibilityNodeInfo.ACTION_SET_TEXT) {
                return action.second.getString(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE);
            }
        }
        return null;
    }
}
