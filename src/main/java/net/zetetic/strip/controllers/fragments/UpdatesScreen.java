/*
 * Shows the release notes, bundled as an asset page, in a WebView that follows the app's dark mode
 * on devices that support forced dark. Leaving through the back press or the done menu item
 * records in local settings that the notes were displayed. Links tapped inside the page are not
 * loaded in place; each is pushed as a separate in-app web screen.
 */
package net.zetetic.strip.controllers.fragments;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import net.zetetic.strip.R;
import net.zetetic.strip.helpers.CodebookApplication;
import net.zetetic.strip.repositories.LocalSettingsRepository;
import net.zetetic.strip.views.listeners.BackPressListener;

public class UpdatesScreen extends ZeteticFragment implements BackPressListener {

    /**
     * The page is read from the app's assets folder, so it ships with the app and loads without a
     * network.
     */
    private final String updates_html_page = "file:///android_asset/updates.html";
    private final LocalSettingsRepository settingsRepository;

    public UpdatesScreen() {
        this.settingsRepository = new LocalSettingsRepository();
    }

    private void markReleaseNotesDisplayed() {
        settingsRepository.setDisplayReleaseNotes();
    }

    /**
     * Records the notes as seen when the user leaves with the back key too, not only through the
     * done item.
     */
    @Override
    public void backPressed() {
        markReleaseNotesDisplayed();
    }

    @Override
    public void configureInterface() {
        setTitle(R.string.release_notes);
        WebView webView = (WebView)this.findViewById(R.id.webView);

        // findViewById searches the host activity's views, so the WebView may be absent; in that
        // case nothing is loaded.
        if (webView != null) {
            // setForceDark exists only from Android 10 (API 29); older devices show the page in
            // its own colours.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                int forceDarkMode = CodebookApplication.getInstance().isDarkMode() ? WebSettings.FORCE_DARK_ON : WebSettings.FORCE_DARK_OFF;
                webView.getSettings().setForceDark(forceDarkMode);
            }
            webView.setWebViewClient(new InAppLinkWebViewClient());
            webView.loadUrl(updates_html_page);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.updates_options, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.screen_updates, container, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items other than done return false so they are left to other handlers.
        boolean retVal = false;

        if (item.getItemId() == R.id.done) {
            markReleaseNotesDisplayed();
            // The notes are marked as seen before the screen is popped.
            popFragment();
            retVal = true;
        }

        return retVal;
    }

    // Intercepts link clicks in the release notes
    private class InAppLinkWebViewClient extends WebViewClient {

        // Open the URL of the clicked link in an in-app web screen
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Returning true stops the WebView from navigating, so the release notes stay loaded
            // underneath the pushed screen.
            InAppWebScreen webPage = InAppWebScreen.newInstance(request.getUrl().toString());
            pushFragment(webPage);
            return(true);
        }
    }
}
