/*
 * Decides, from the accessibility events of other apps, when to show, remove or fill an autofill
 * overlay. onAccessibilityEvent runs a chain of early-return checks on the foreground window root
 * and the event source: the app's own package, unsupported system packages, the HostApplication
 * allow-list, the event type and whether the node is an edit field. Only an event that passes all
 * of them builds an AccessibilityViewContext, runs URL and edit-field matchers over the window,
 * and hands the context to AutofillOverlayService for authentication or search. The overlay
 * service is created in onServiceConnected. The service also implements AutofillBindingObserver:
 * bindingStarting pauses event handling, and bindingComplete resumes it and arms a filter that
 * drops the first focus event and the first text-selection event that follow.
 */
package net.zetetic.strip.services.autofill;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.zetetic.strip.helpers.CodebookApplication;
import net.zetetic.strip.helpers.Collections;
import net.zetetic.strip.helpers.StringHelper;
import net.zetetic.strip.services.autofill.matchers.EditFieldMatcher;
import net.zetetic.strip.services.autofill.matchers.URLMatcher;
import timber.log.Timber;

public class AutofillAccessibilityService extends AccessibilityService implements AutofillBindingObserver {
    /**
     * Used only to test whether the event source is an edit-text control before any view search
     * runs.
     */
    private final AccessibilityInspector inspector = new AccessibilityInspector();
    /**
     * Packages in which an open overlay is torn down: when the foreground window belongs to one of
     * them, or when one of them reports a window change with no content-change type or with a
     * disappeared pane.
     */
    private final List<String> unsupportedApplicationPackages = Arrays.asList(
            "com.android.settings",
            "com.android.systemui",
            "com.google.android.apps.nexuslauncher");
    /**
     * Created once in onServiceConnected and reused for every later accessibility event and start
     * command.
     */
    private AutofillOverlayService overlayService = null;
    /**
     * True from bindingStarting until bindingComplete; while it is set, every accessibility event
     * returns at the first check in onAccessibilityEvent.
     */
    private boolean pauseEventProcessing = false;
    // a flag filter that is only triggered after binding completes
    private boolean postBindingCompleteFlagFilter = false;
    // a set of accessibility event types to selectively filter after attaching the view from the overlay service
    private int postBindingCompleteIgnoreEvents = 0;

    /**
     * Allow-list of host apps: each entry pairs a package name with a list of view id strings.
     * isSupportedApplication and getSupportedApplication pick an entry by package, and that
     * entry's supportsFocusingOn decides whether the focused source node qualifies.
     */
    private final List<HostApplication> supportedApplications = Arrays.asList(
            // Brave Browser
            HostApplication.create("com.brave.browser",
                    "id/url_bar",
                    "id/search_text",
                    "id/credit_card_name_edit",
                    "id/credit_card_number_edit",
                    "id/text_view",
                    "id/edit_text",
                    "id/search_src_text",
                    "id/text"),
            // Google Chrome
            HostApplication.create("com.android.chrome",
                    "id/url_bar",
                    "id/search_text",
                    "id/find_query",
                    "id/text",
                    "id/search_src_text",
                    "id/text_view",
                    "id/credit_card_number_edit",
                    "id/credit_card_name_edit",
                    "id/edit_text",
                    "id/site"),
            // TunnyBrowser
            HostApplication.create("mobi.mgeek.TunnyBrowser",
                    "id/search_input",
                    "id/title",
                    "id/url",
                    "id/edit_description",
                    "id/edit_email",
                    "id/edit",
                    "id/et_input_name"),
            // DuckDuckGo
            HostApplication.create("com.duckduckgo.mobile.android",
                    "id/omnibarTextInput",
                    "id/findInPageInput",
                    "id/titleInput",
                    "id/urlInput",
                    "id/textInput"),
            // Firefox Browser
            HostApplication.create("org.mozilla.firefox",
                    "id/url_edit_text",
                    "id/mozac_browser_toolbar_edit_url_view",
                    "id/bookmarkUrlEdit",
                    "id/bookmarkNameEdit",
                    "id/edit_engine_name",
                    "id/edit_search_string",
                    "id/search_src_text",
                    "id/find_in_page_query_text",
                    "id/shortcut_text",
                    "id/name_collection_edittext"),
            // Firefox Beta Browser
            HostApplication.create("org.mozilla.firefox_beta",
                    "id/mozac_browser_toolbar_edit_url_view",
                    "id/bookmarkNameEdit",
                    "id/bookmarkUrlEdit",
                    "id/find_in_page_query_text",
                    "id/shortcut_text",
                    "id/edit_engine_name",
                    "id/edit_search_string"),
            // Firefox Focus
            HostApplication.create("org.mozilla.focus",
                    "id/urlView",
                    "id/queryText",
                    "id/edit_title",
                    "id/domainView"
            ),
            // Firefox Preview Browser
            HostApplication.create("org.mozilla.fenix",
                    "id/mozac_browser_toolbar_edit_url_view",
                    "id/edit_engine_name",
                    "id/edit_search_string",
                    "id/bookmarkNameEdit",
                    "id/bookmarkUrlEdit",
                    "id/find_in_page_query_text",
                    "id/shortcut_text",
                    "id/name_collection_edittext"),
            // Microsoft Edge
            HostApplication.create("com.microsoft.emmx",
                    "id/url_bar",
                    "id/search_box_text",
                    "id/search_text",
                    // Reading List search box
                    "id/readinglist_search_text",
                    // Bookmark search box
                    "id/bookmark_search_text",
                    "id/title_text",
                    "id/url_text",
                    "id/input_url",
                    "id/text_view",
                    "id/credit_card_name_edit",
                    "id/credit_card_number_edit",
                    "id/collection_title",
                    "id/find_query",
                    "id/content_text",
                    "id/url_text",
                    "id/email_text_input"),
            // Opera Browser
            HostApplication.create("com.opera.browser",
                    "id/url_field",
                    "id/find_field",
                    "id/title",
                    "id/url",
                    "id/edit_text",
                    "id/name",
                    "id/number"),
            // Opera Mini Browser
            HostApplication.create("com.opera.mini.native",
                    "id/url_field",
                    "id/bookmark_title",
                    "id/bookmark_url",
                    "id/favorite_title",
                    "id/favorite_url",
                    "id/title"),
            // Opera Touch Browser
            HostApplication.create("com.opera.touch",
                    "id/addressbarEdit"),
            // Tor Browser
            HostApplication.create("org.torproject.torbrowser",
                    "id/url_edit_text",
                    "id/find_text",
                    "id/edittext_user_address",
                    "id/edit_bookmark_name",
                    "id/edit_bookmark_location",
                    "id/edit_parent_folder",
                    "id/edit_bookmark_keyword"),
            // Vivaldi Browser
            HostApplication.create("com.vivaldi.browser",
                    "id/url_bar",
                    "id/search_text",
                    "id/content_text",
                    "id/credit_card_number_edit",
                    "id/credit_card_name_edit",
                    "id/text_view",
                    "id/import_url_edit",
                    "id/site",
                    "id/edit_text",
                    "id/find_query")
    );

    @Override
    public void bindingComplete() {
        Timber.d("Autofill binding complete");
        // Lifting the pause in the same call as arming the filter means the very next event
        // already goes through the one-shot checks near the end of onAccessibilityEvent.
        this.postBindingCompleteFlagFilter = true;
        this.pauseEventProcessing = false;

        // Bitmask of event types to ignore once each after the view has been bound
        this.postBindingCompleteIgnoreEvents = AccessibilityEvent.TYPE_VIEW_FOCUSED | AccessibilityEvent.TYPE_VIEW_TEXT_SELECTION_CHANGED;
    }

    @Override
    public void bindingStarting() {
        // While binding runs, onAccessibilityEvent returns before looking at the event at all.
        this.pauseEventProcessing = true;
        Timber.d("Autofill binding started");
    }

    /**
     * Each check either leaves the overlay alone or removes it, and only an event that passes all
     * of them causes a view search and an overlay. Only TYPE_VIEW_CLICKED, TYPE_VIEW_FOCUSED and
     * TYPE_VIEW_TEXT_SELECTION_CHANGED can reach the search; window state changes, window content
     * changes and accessibility-focus-cleared events are used only to remove the overlay.
     */
    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        try {
            if (this.pauseEventProcessing) {
                Timber.v("Event processing paused, exiting");
                return;
            }

            int eventType = event.getEventType();
            // Root of the foreground window, which may belong to a different package than the
            // event. The package checks below use the root, while the post-binding filter and the
            // literal-package check use the event's own package.
            AccessibilityNodeInfo root = this.getRootInActiveWindow();

            // Events arriving while the application's own package is in front are ignored without
            // touching the overlay.
            if (root != null && CodebookApplication.getInstance().getPackageName().contentEquals(root.getPackageName())) {
                Timber.d("Host application is Codebook, exiting");
                return;
            }

            AccessibilityNodeInfo source = event.getSource();

            // A content change with a missing root or source, a subtree or undefined change type,
            // and action 0 removes a rendered overlay unless text input is in progress. If that
            // inner test fails, the null checks just below end the event.
            if ((root == null || source == null) &&
                    eventType == AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED &&
                    (event.getContentChangeTypes() == AccessibilityEvent.CONTENT_CHANGE_TYPE_SUBTREE || event.getContentChangeTypes() == AccessibilityEvent.CONTENT_CHANGE_TYPE_UNDEFINED) &&
                    event.getAction() == 0) {
                if (this.overlayService.containerViewRendered && !this.overlayService.getTextInputOccurring()) {
                    Timber.d("Screen powering off, removing overlay");
                    this.overlayService.removeOverlayIfPresent();
                    return;
                }
            }

            if (root == null) {
                Timber.d("root is null, exiting");
                return;
            }

            if (source == null) {
                Timber.d("source is null, exiting");
                return;
            }

            // Checked only while the overlay is displaying, so an unsupported package in front
            // changes nothing when no overlay is shown.
            if (this.overlayService.displaying() && Collections.any(this.unsupportedApplicationPackages,
                    unsupportedPackage -> matchesPackageName(root, unsupportedPackage))) {
                Timber.d("Unsupported application package presenting, removing overlay");
                this.overlayService.removeOverlayIfPresent();
                return;
            }

            // An unsupported package normally removes the overlay. While the search overlay is
            // showing, the event instead falls through to the next check, which returns without
            // removing it.
            if (!this.isSupportedApplication(root.getPackageName()) && !this.overlayService.displayingSearchOverlay) {
                Timber.d("Application package:'%s' not currently supported", root.getPackageName());
                this.overlayService.removeOverlayIfPresent();
                return;
            }

            // For an unsupported package this may find no entry, but that case always returns at
            // the next check, so past it the package has passed isSupportedApplication.
            HostApplication application = this.getSupportedApplication(root.getPackageName());
            if (this.overlayService.displayingSearchOverlay) {
                Timber.d("Already displaying search, exiting");
                return;
            }

            // Click and focus events skip this block, and text-selection changes pass through its
            // inner else-if; every other event type returns inside it.
            if (eventType != AccessibilityEvent.TYPE_VIEW_CLICKED &&
                    eventType != AccessibilityEvent.TYPE_VIEW_FOCUSED) {

                if (eventType == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED || eventType == AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED) {
                    // A null or empty event package becomes an empty string, so
                    // isContentChangeInPackage compares against a non-null value.
                    String packageName = StringHelper.isNullOrEmpty(event.getPackageName()) ? "" : event.getPackageName().toString();
                    // Tested as a bit because content change types form a bitmask; for example,
                    // CONTENT_CHANGE_TYPE_TEXT | CONTENT_CHANGE_TYPE_PANE_DISAPPEARED still counts
                    // as a disappeared pane.
                    boolean paneDisappeared = (event.getContentChangeTypes() & AccessibilityEvent.CONTENT_CHANGE_TYPE_PANE_DISAPPEARED) != 0;

                    if (Collections.any(this.unsupportedApplicationPackages,
                            unsupportedPackage -> isContentChangeInPackage(packageName, event, paneDisappeared, unsupportedPackage))) {
                        this.overlayService.removeOverlayIfPresent();
                    }
                    // Window changes never lead to a search, whether or not the overlay was
                    // removed.
                    return;
                } else if (eventType != AccessibilityEvent.TYPE_VIEW_TEXT_SELECTION_CHANGED) {
                    // Losing accessibility focus removes the overlay only once its container view
                    // has rendered; other event types return untouched.
                    if (eventType == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUS_CLEARED && this.overlayService.containerViewRendered) {
                        this.overlayService.removeOverlayIfPresent();
                    }
                    return;
                }
            }

            // From here the event is a click, focus or selection change in a supported package,
            // and the host entry decides whether this particular node may get the overlay.
            if (!application.supportsFocusingOn(source)) {
                Timber.d("Unable to present overlay for focused view element:'%s'", source.getViewIdResourceName());
                this.overlayService.removeOverlayIfPresent();
                return;
            }

            if (this.overlayService.displayingSearchOverlay) {
                return;
            }

            // Compares the event's package with a fixed package literal, separately from the
            // root-package check near the top, and removes the overlay when they match.
            if (event.getPackageName() != null && "net.zetetic.strip".contentEquals(event.getPackageName())) {
                this.overlayService.removeOverlayIfPresent();
                return;
            }

            // The inspector's test is applied after the host entry's view id test, so a node must
            // pass both.
            if (!inspector.isEditText(source)) {
                Timber.d("focused node is not an edit text control");
                this.overlayService.removeOverlayIfPresent();
                return;
            }

            // One-shot filter armed by bindingComplete: the first action-0 focus event from a
            // supported package after binding is dropped and its bit cleared. Example: the mask
            // starts as FOCUSED | TEXT_SELECTION_CHANGED; this event leaves only
            // TEXT_SELECTION_CHANGED, so the flag stays set until the matching selection event
            // below clears the last bit.
            if (this.isSupportedApplication(event.getPackageName()) &&
                    this.postBindingCompleteFlagFilter &&
                    eventType == AccessibilityEvent.TYPE_VIEW_FOCUSED &&
                    event.getAction() == 0) {
                if ((this.postBindingCompleteIgnoreEvents & AccessibilityEvent.TYPE_VIEW_FOCUSED) == AccessibilityEvent.TYPE_VIEW_FOCUSED) {
                    this.postBindingCompleteIgnoreEvents &= ~AccessibilityEvent.TYPE_VIEW_FOCUSED;
                    if (this.postBindingCompleteIgnoreEvents == 0) {
                        this.postBindingCompleteFlagFilter = false;
                    }
                    Timber.v("Supported application triggered TYPE_VIEW_FOCUSED event after insertion, ignoring");
                    return;
                }
            }

            // The same one-shot rule applies to the first selection change; whichever of the two
            // events arrives second empties the mask and turns the filter off. While the flag is
            // set but this bit is already clear, the event goes on to the search.
            if (this.isSupportedApplication(event.getPackageName()) &&
                    this.postBindingCompleteFlagFilter &&
                    eventType == AccessibilityEvent.TYPE_VIEW_TEXT_SELECTION_CHANGED &&
                    event.getAction() == 0) {
                if ((this.postBindingCompleteIgnoreEvents & AccessibilityEvent.TYPE_VIEW_TEXT_SELECTION_CHANGED) == AccessibilityEvent.TYPE_VIEW_TEXT_SELECTION_CHANGED) {
                    this.postBindingCompleteIgnoreEvents &= ~AccessibilityEvent.TYPE_VIEW_TEXT_SELECTION_CHANGED;
                    if (this.postBindingCompleteIgnoreEvents == 0) {
                        this.postBindingCompleteFlagFilter = false;
                    }
                    Timber.v("Supported application triggered TYPE_VIEW_TEXT_SELECTION_CHANGED event after insertion, ignoring");
                    return;
                }
            }

            // Built from the root's package rather than the event's, together with the focused
            // source node and the matching host entry.
            AccessibilityViewContext viewContext = new AccessibilityViewContext(root.getPackageName(), source, application);

            // register search tasks
            NodeMatcher[] taskList = { new URLMatcher(), new EditFieldMatcher(viewContext) };

            // Check for qualifying autofill text fields
            Timber.d("Start view search");
            // Walks the window from the root with the URL matcher and the edit-field matcher; the
            // view context collects what they find, and its answer decides whether any overlay is
            // shown.
            viewContext.searchView(root, taskList);
            boolean containsQualifiedAutofillView = viewContext.containsQualifiedAutofillView();
            Timber.d("End view search, %s", containsQualifiedAutofillView ? String.format(Locale.getDefault(), "found %d edit fields", viewContext
                    .getEditFieldCount()) : "does not contain qualified autofill view, exiting");

            if (!containsQualifiedAutofillView)
                return;

            // Display overlay if authenticated otherwise display authentication overlay
            if (!CodebookApplication.getInstance().isAuthenticated()) {
                Timber.i("Not authenticated, displaying authentication overlay");
                this.overlayService.displayAuthenticationOverlay(event, viewContext);
            } else{
                Timber.i("Authenticated, performing search by view context");
                this.overlayService.performSearchByViewContext(viewContext);
            }
        }
        catch (Exception e) {
            // Any exception from the checks, the search or the overlay service is logged, and the
            // event is dropped.
            Timber.e(e, "An exception occurred in onAccessibilityEvent");
        }
    }

    @Override
    public void onInterrupt() {
        Timber.d("Entered onInterrupt");
    }

    @Override
    protected void onServiceConnected() {
        try {
            Timber.d("Entered onServiceConnected");
            // The overlay service is created only once and is given this service for both
            // arguments.
            if (this.overlayService == null) {
                this.overlayService = new AutofillOverlayService(this, this);
            }
            super.onServiceConnected();
        }
        catch (Exception e) {
            Timber.e(e, "An exception occurred in onServiceConnected");
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            Timber.d("Entered onStartCommand with intent:%s flags:%s startId:%s", intent, flags, startId);
            // Runs a search only when the intent carries the autofill-login-key flag and the
            // database is unlocked; the view context arrives as a parcelable extra under
            // autofill-parse-context-key.
            if (intent != null && intent.getBooleanExtra("autofill-login-key", false) && CodebookApplication.getInstance().isDatabaseUnlocked()) {
                AccessibilityViewContext viewContext = intent.getParcelableExtra("autofill-parse-context-key");
                this.overlayService.performSearchByViewContext(viewContext);
            }
        } catch (Exception e) {
            Timber.e(e, "An exception occurred in onStartCommand");
        } finally {
            // Returning from finally means the superclass result is always returned, and any
            // exception not caught in the try would be discarded.
            return super.onStartCommand(intent, flags, startId);
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Timber.d("Entered onUnbind with intent:%s", intent);
        return super.onUnbind(intent);
    }

    /**
     * Any exception raised while matching counts as not supported.
     */
    private boolean isSupportedApplication(CharSequence sequence) {
        try {
            return Collections.any(this.supportedApplications, application -> matchesSupportedApplication(sequence, application));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Picks the host entry with the same HostApplication.matches test that isSupportedApplication
     * uses.
     */
    private HostApplication getSupportedApplication(CharSequence sequence) {
        return Collections.singleOrDefault(this.supportedApplications, application -> matchesApplicationPackage(sequence, application));
    }

    /**
     * Predicate for Collections.any over the unsupported package list, applied to the window root.
     */
    public static boolean matchesPackageName(AccessibilityNodeInfo source, String packageName) {
        // A null node package compares false; any other character sequence is compared by its
        // characters.
        return source.getPackageName() != null && packageName.contentEquals(source.getPackageName());
    }

    /**
     * This method and matchesApplicationPackage both delegate to HostApplication.matches; they
     * serve as the predicates for isSupportedApplication and getSupportedApplication.
     */
    public static boolean matchesSupportedApplication(CharSequence sequence, HostApplication h) {
        return h.matches(sequence);
    }

    public static boolean matchesApplicationPackage(CharSequence sequence, HostApplication a) {
        return a.matches(sequence);
    }

    /**
     * True when the event package equals packageName and the event either reports no
     * content-change type or includes a disappeared pane. Example: an event from
     * com.android.systemui with change types 0 matches the com.android.systemui entry, but the
     * same event with only CONTENT_CHANGE_TYPE_TEXT does not.
     */
    public static boolean isContentChangeInPackage(String matchPackageName, AccessibilityEvent e, boolean paneDisappeared, String packageName) {
        return packageName.equals(matchPackageName) && (e.getContentChangeTypes() == 0 || paneDisappeared);
    }
}
