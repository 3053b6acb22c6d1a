/*
 * Shows a caller-built ListViewItemAdapter under a given title and runs the tapped item's
 * selection handler. Callers create it through newInstance, which sets the title and adapter that
 * configureInterface later applies.
 */
package net.zetetic.strip.controllers.fragments;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import net.zetetic.strip.R;
import net.zetetic.strip.helpers.CodebookApplication;
import net.zetetic.strip.views.ListViewItem;
import net.zetetic.strip.views.adapters.ListViewItemAdapter;

public class SelectionListScreen<T> extends ZeteticListFragment {
	private String title;
	private ListViewItemAdapter<T> adapter;
	
	public static <T> SelectionListScreen<T> newInstance(String title, ListViewItemAdapter<T> adapter) {
		SelectionListScreen<T> screen = new SelectionListScreen<T>();
		screen.title = title;
		screen.setAdapter(adapter);
		
		return screen;
	}
	
	@Override
	public void configureInterface() {
		this.setTitle(title);
		this.setListAdapter(adapter);
		
		TypedValue typedValue = new TypedValue();
		// Resolves the color resource into a TypedValue; its data field holds the color value
		// wrapped in a ColorDrawable below.
		CodebookApplication.getInstance().getResources().getValue(R.color.list_background, typedValue, true);
		int dividerHeight = this.getResources().getDimensionPixelSize(R.dimen.default_list_divider_height);
		
		Drawable divider = new ColorDrawable(typedValue.data);
		this.getListView().setDivider(divider);
		this.getListView().setDividerHeight(dividerHeight);
		
		this.getListView().setOnItemClickListener((parent, view, position, id) -> {
			// The adapter's items are cast to ListViewItem; a null item is skipped.
			ListViewItem selectedItem = (ListViewItem) parent.getAdapter().getItem(position);
			
			if(selectedItem != null) {
				selectedItem.getSelectionHandler().invoke();
			}
		});
	}
	
	public void setAdapter(ListViewItemAdapter<T> adapter) {
		this.adapter = adapter;
	}
}
