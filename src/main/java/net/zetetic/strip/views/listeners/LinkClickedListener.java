/*
 * Routes a tapped list row to its destination by matching the row's title text against string
 * resources and link-title constants. Most matches push an in-app web screen onto the hosting
 * fragment. The rating row instead opens an external browser with a store link, and the support
 * row starts a support email.
 */
package net.zetetic.strip.views.listeners;

import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import net.zetetic.strip.R;
import net.zetetic.strip.controllers.fragments.InAppWebScreen;
import net.zetetic.strip.controllers.fragments.ZeteticFragment;
import net.zetetic.strip.helpers.CodebookApplication;
import net.zetetic.strip.helpers.ExternalLinks;

public class LinkClickedListener implements AdapterView.OnItemClickListener {
    private final ZeteticFragment fragment;

    private static final String googlePlayRate = "market://details?id=net.zetetic.strip";
    private static final String amazonRate = "http://www.amazon.com/gp/mas/dl/android?p=net.zetetic.strip";
    private static final String credits = "https://forum.example/t/credit-and-copyrights-for-third-party-software/74";

    public LinkClickedListener(ZeteticFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Wraps the link in a new InAppWebScreen and pushes it through the hosting fragment.
     */
    private void launch(String link) {
        InAppWebScreen f = InAppWebScreen.newInstance(link);
        this.fragment.pushFragment(f);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Every row must contain a display_option_title TextView, or getText throws.
        TextView textView = (TextView) view.findViewById(R.id.display_option_title);
        String selected = textView.getText().toString();
        // Rows are matched by their exact displayed text, so renaming a title resource or constant
        // without updating its branch leaves the row doing nothing. A title that matches no branch
        // is ignored without any error.
        if(selected.equals(this.fragment.getString(R.string.title_how_strip_works))){
            this.launch(this.fragment.getString(R.string.lbl_about_strip_official_site));
        }else if(selected.equals(ExternalLinks.CREDITS_AND_COPYRIGHTS)){
            this.launch(credits);
        }else if(selected.equals(ExternalLinks.RATE_AND_REVIEW)) {
            // The first store link is used when the application reports Google Play support;
            // otherwise the second one opens.
            if (CodebookApplication.getInstance().isGooglePlaySupported()) {
                CodebookApplication.getInstance().launchUrlInExternalBrowser(googlePlayRate);
            } else {
                CodebookApplication.getInstance().launchUrlInExternalBrowser(amazonRate);
            }
        } else if(selected.equals(ExternalLinks.EMAIL_ZETETIC_SUPPORT)) {
            CodebookApplication.getInstance().launchSupportEmail();
        } else if(selected.equals(this.fragment.getString(R.string.pref_source_code))) {
            this.launch(this.fragment.getString(R.string.pref_source_code_link));
        } else if(selected.equals(this.fragment.getString(R.string.lbl_acknowledgements))) {
            this.launch(this.fragment.getString(R.string.pref_acknowledgement_link));
        }
    }
}
