/*
 * Shows a list of SelectItems and reports the user's choice. A tap reads the title and subtitle
 * text from the row, fires a "SelectListItemSelected" event through EventService with them as name
 * and value, then closes the screen.
 */
package net.zetetic.strip.controllers.fragments;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import java.util.ArrayList;
import java.util.List;

import net.zetetic.strip.R;
import net.zetetic.strip.helpers.CodebookApplication;
import net.zetetic.strip.models.SelectItem;
import net.zetetic.strip.services.EventService;
import net.zetetic.strip.views.adapters.SelectListAdapter;

public class SelectList extends ZeteticListFragment {

	/**
	 * The given list goes straight to the adapter; the no-argument constructor gives an empty
	 * list.
	 */
	private final List<SelectItem> datasource;

	public SelectList() {
		this.datasource = new ArrayList<>();
	}

	public SelectList(List<SelectItem> datasource) {
		this.datasource = datasource;
	}

	public void configureInterface() {
		SelectListAdapter adapter = new SelectListAdapter(CodebookApplication.getInstance(), datasource);
		setListAdapter(adapter);

		Drawable background = ResourcesCompat.getDrawable(CodebookApplication.getInstance().getResources(), R.color.translucent_white, CodebookApplication.getInstance().getTheme());
		Drawable divider = ResourcesCompat.getDrawable(this.getResources(), R.color.list_background, CodebookApplication.getInstance().getTheme());
		// getDimension returns a float and the cast below truncates it, e.g. 2.75 becomes 2.
		float dividerHeight = CodebookApplication.getInstance().getResources().getDimension(R.dimen.default_list_divider_height);
		getListView().setDivider(divider);
		getListView().setDividerHeight((int) dividerHeight);
		getListView().setBackground(background);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		// Name and value come from the row's displayed text, so they are whatever the adapter
		// wrote there.
		TextView nameView = (TextView)v.findViewById(R.id.select_item_title);
		TextView valueView = (TextView)v.findViewById(R.id.select_item_subtitle);

		String name = nameView.getText().toString();
		String value = valueView.getText().toString();

		// Fired before popping, with this fragment as the sender.
		EventService.getInstance().fireEvent(this, "SelectListItemSelected", name, value);
		this.popFragment();
	}
}
