/*
 * Lists frequently used values for one field type and reports the tapped value. The field type id,
 * a transient id and a pop depth come from the fragment arguments. A tap sends the row's label
 * with both ids as a "fieldLabelSelected" event, then pops popDepth back stack entries.
 */
package net.zetetic.strip.controllers.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import net.zetetic.strip.R;
import net.zetetic.strip.helpers.CodebookApplication;
import net.zetetic.strip.models.Field;
import net.zetetic.strip.repositories.FieldRepository;
import net.zetetic.strip.services.EventService;
import net.zetetic.strip.views.TouchListView;
import net.zetetic.strip.views.adapters.FrequentlyUsedAdapter;

public class FrequentlyUsedSelector extends ZeteticFragment {
	private final FieldRepository fieldRepository;
	
	public FrequentlyUsedSelector() {
		super();
		this.fieldRepository = new FieldRepository();
	}
	
	@Override
	public void configureInterface() {
		this.setTitle(R.string.heading_frequently_used);
		
		TouchListView list = (TouchListView) this.findViewById(R.id.frequentlyUsedList);
		
		// The click listener captures both ids and passes them through unchanged in the event.
		final String fieldTypeId = this.getArgument("fieldTypeId");
		final String transientId = this.getArgument("transientId");
		final int popDepth = this.getArgumentInteger("popDepth");
		
		List<Field> fields = this.fieldRepository.findFrequentlyUsed(fieldTypeId);
		list.setAdapter(new FrequentlyUsedAdapter(CodebookApplication.getInstance(), fields));
		list.setListViewHeight();
		
		list.setOnItemClickListener((parent, view, position, id) -> {
            // The label is read from the tapped row's TextView, not from the fields list.
            final TextView selected = view.findViewById(R.id.frequently_used_field_value);
            final String label = selected.getText().toString();

            EventService.getInstance().fireEvent(FrequentlyUsedSelector.this, "fieldLabelSelected", transientId, fieldTypeId, label);
            // The event fires before the pops are requested.
            popFragmentTimes(popDepth);
        });
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.empty, menu);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_frequently_used_selector, container, false);
	}
}
