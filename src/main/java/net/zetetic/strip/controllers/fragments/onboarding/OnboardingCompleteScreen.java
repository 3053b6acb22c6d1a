package net.zetetic.strip.controllers.fragments.onboarding;

import android.os.Bundle;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import net.zetetic.strip.R;
import net.zetetic.strip.helpers.CodebookApplication;

/**
 * Final onboarding screen: shows the HTML setup-complete title and instructions with tappable
 * links, and its button returns to the root of the fragment stack.
 */
public class OnboardingCompleteScreen extends OnboardingScreen {

    @Override
    public void configureInterface() {
        setTitle(getString(R.string.setup_complete_title));
        ListView setupListView = findViewById(R.id.onboarding_setup_item_list_view);
        // The setup item list shares the layout but is not used on this screen.
        setupListView.setVisibility(View.GONE);

        final Button button = findViewById(R.id.onboarding_complete_button);
        final TextView title = findViewById(R.id.onboarding_complete_title);
        final TextView message = findViewById(R.id.onboarding_complete_message);
        final Spanned titleString = CodebookApplication.getInstance().getHtmlByResourceId(R.string.setup_complete_message);
        final Spanned messageString = CodebookApplication.getInstance().getHtmlByResourceId(R.string.setup_complete_instructions);
        message.setText(messageString);
        // LinkMovementMethod makes links in the HTML text respond to taps.
        message.setMovementMethod(LinkMovementMethod.getInstance());
        title.setMovementMethod(LinkMovementMethod.getInstance());
        title.setText(titleString);
        button.setOnClickListener((View v) -> {
            popToRoot();
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_onboarding_complete, container, false);
        return view;
    }
}
