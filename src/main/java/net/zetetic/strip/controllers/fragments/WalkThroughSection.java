/*
 * Holds one walkthrough page: an image resource, a title and a description fixed at construction.
 * configureInterface copies these into the page's views. The title also serves as the image's
 * content description for accessibility.
 */
package net.zetetic.strip.controllers.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import net.zetetic.strip.R;

public class WalkThroughSection extends ZeteticFragment {

    private final int sectionImageResourceId;
    private final String sectionTitle;
    private final String sectionDescription;

    /**
     * For the fragment manager, which re-creates a page of a shown walkthrough with no content.
     */
    public WalkThroughSection() {
        // Passes image resource 0 and null texts, so a re-created page shows no image and empty
        // text.
        this(0, null, null);
    }

    public WalkThroughSection(final int sectionImageResourceId, final String sectionTitle, final String sectionDescription){
        this.sectionImageResourceId = sectionImageResourceId;
        this.sectionTitle = sectionTitle;
        this.sectionDescription = sectionDescription;
    }

    @Override
    public void configureInterface() {
        // These lookups go through the host activity's views; any that is missing is skipped
        // below.
        ImageView section = (ImageView)findViewById(R.id.walkthroughImage);
        TextView title = (TextView)findViewById(R.id.walkthroughTitle);
        TextView description = (TextView)findViewById(R.id.walkthroughDescription);

        if(section != null) {
            section.setImageResource(sectionImageResourceId);
            // Screen readers announce the image by the page title.
            section.setContentDescription(sectionTitle);
        }

        if(title != null) {
            title.setText(sectionTitle);
        }

        if(description != null){
            description.setText(sectionDescription);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        return inflater.inflate(R.layout.walk_through_section, container, false);
    }
}
