/*
 * Checks under Robolectric that the Autofill toggle in Preferences follows whether the
 * accessibility manager lists the app's own accessibility service as enabled. The test reads the
 * toggle while nothing is enabled and leaves the Preferences page. It then checks what the
 * manifest declares for that service: the bind permission, the event types, the window-content
 * capability and the view-id flag. Finally it marks the parsed service as enabled through the
 * manager's shadow and reads a freshly built toggle.
 */
package net.zetetic.strip.controllers;

import static android.view.accessibility.AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUS_CLEARED;
import static android.view.accessibility.AccessibilityEvent.TYPE_VIEW_CLICKED;
import static android.view.accessibility.AccessibilityEvent.TYPE_VIEW_FOCUSED;
import static android.view.accessibility.AccessibilityEvent.TYPE_VIEW_TEXT_SELECTION_CHANGED;
import static android.view.accessibility.AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED;
import static android.view.accessibility.AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.accessibility.AccessibilityManager;
import android.widget.CompoundButton;
import android.widget.ListView;

import net.zetetic.strip.R;
import net.zetetic.strip.helpers.CodebookApplication;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

/**
 * The Autofill switch of the preferences shows whether the user has turned the app's accessibility
 * service on, which the host allows for the service as the manifest declares it.
 */
@RunWith(RobolectricTestRunner.class)
public class AutofillSettingTest {

    /**
     * Application object used for both the package manager query and the accessibility system
     * service.
     */
    private final CodebookApplication application = CodebookApplication.getInstance();

    /**
     * Runs after each test, whatever its outcome, so screens opened through Launcher do not carry
     * over into the next test.
     */
    @After
    public void close() {
        Launcher.closeAll();
    }

    @Test
    public void theAutofillSwitchShowsWhetherTheServiceIsTurnedOn() throws Exception {
        SettingsActivity settings = SettingsScreens.open();
        assertFalse(autofillSwitch(settings).isChecked());
        // Going back to the settings list lets the second autofillSwitch call tap the Preferences
        // row again.
        settings.onBackPressed();
        Launcher.settle();

        // What the host reads of the service to bind it, and what the service relies on.
        ResolveInfo declared = application.getPackageManager().queryIntentServices(
                new Intent(AccessibilityService.SERVICE_INTERFACE), PackageManager.GET_META_DATA).get(0);
        // The host binds an accessibility service only when it is protected by this permission.
        assertEquals(Manifest.permission.BIND_ACCESSIBILITY_SERVICE, declared.serviceInfo.permission);
        // The constructor parses the configuration the service points to in its meta-data, which
        // is why the query asked for GET_META_DATA.
        AccessibilityServiceInfo service = new AccessibilityServiceInfo(declared, application);
        // eventTypes is a bit mask compared whole, so an event type added to or dropped from the
        // configuration fails here.
        assertEquals(TYPE_VIEW_CLICKED | TYPE_VIEW_FOCUSED | TYPE_VIEW_TEXT_SELECTION_CHANGED | TYPE_WINDOW_STATE_CHANGED
                | TYPE_WINDOW_CONTENT_CHANGED | TYPE_VIEW_ACCESSIBILITY_FOCUS_CLEARED, service.eventTypes);
        // Masking tests only this one capability bit; other capabilities the service declares do
        // not affect the check.
        assertTrue((service.getCapabilities() & AccessibilityServiceInfo.CAPABILITY_CAN_RETRIEVE_WINDOW_CONTENT) != 0);
        assertTrue((service.flags & AccessibilityServiceInfo.FLAG_REPORT_VIEW_IDS) != 0);

        AccessibilityManager accessibility = (AccessibilityManager) application.getSystemService(Context.ACCESSIBILITY_SERVICE);
        // The shadow makes getEnabledAccessibilityServiceList return exactly this one parsed
        // service from now on.
        shadowOf(accessibility).setEnabledAccessibilityServiceList(Collections.singletonList(service));
        // The row is built again here, so it reads the new enabled list rather than the state
        // shown at the start.
        assertTrue(autofillSwitch(settings).isChecked());
    }

    /**
     * Requires the settings list to be showing; it taps Preferences and builds row 0 of the
     * autofill list through its adapter with no recycled view, then returns that row's toggle.
     */
    private static CompoundButton autofillSwitch(SettingsActivity settings) {
        SettingsScreens.tap(settings, R.id.preferenceList, R.string.preference_preferences);
        ListView list = settings.findViewById(R.id.autofillOptionsList);
        return list.getAdapter().getView(0, null, list).findViewById(R.id.boolean_preference_toggle);
    }
}
