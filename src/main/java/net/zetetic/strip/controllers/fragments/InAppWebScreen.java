/*
 * Displays a web page inside the app with JavaScript enabled and uses the loaded page's title as
 * the screen title. The address is set through newInstance or setUrl before configureInterface
 * loads it. A menu item reopens the same address in the external browser.
 */
package net.zetetic.strip.controllers.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import net.zetetic.strip.R;
import net.zetetic.strip.helpers.CodebookApplication;

public class InAppWebScreen extends ZeteticFragment {
	private String url;
	WebView webView;

	public static InAppWebScreen newInstance(final String url) {
		InAppWebScreen fragment = new InAppWebScreen();
		// The url is stored in a field, not in fragment arguments.
		fragment.setUrl(url);
		return fragment;
	}

	@Override
	public void configureInterface() {
		this.webView = (WebView)this.findViewById(R.id.webView);
		this.webView.getSettings().setJavaScriptEnabled(true);
		// Updates the title after every page finishes loading, including pages reached by
		// following links.
		this.webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				setTitle(view.getTitle());
			}
		});
		
		this.webView.loadUrl(url);
	}

	public String getUrl() { return this.url; }

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.in_app_web_screen_menu, menu);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_in_app_web_screen, container, false);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		final int id = item.getItemId();
		
		if (id == R.id.menuOpenExternally) {
			// Opens the stored url, not the page currently shown.
			CodebookApplication.getInstance().launchUrlInExternalBrowser(this.url);
		}
		
		// Returns true for every item, including ones not handled here.
		return true;
	}

	public void setUrl(String url) { this.url = url; }
}
