/*
 * Grid of selectable icons. configureInterface loads the image resource ids, binds them to the
 * grid and makes this fragment the click handler. A tap converts the tapped id to its image name,
 * fires it as an "imageSelected" event and pops the screen.
 */
package net.zetetic.strip.controllers.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import androidx.annotation.NonNull;

import java.util.List;

import net.zetetic.strip.R;
import net.zetetic.strip.helpers.CodebookApplication;
import net.zetetic.strip.helpers.ImageResource;
import net.zetetic.strip.repositories.ImageRepository;
import net.zetetic.strip.services.EventService;
import net.zetetic.strip.views.adapters.ImageAdapter;

public class ImageSelector extends ZeteticFragment implements AdapterView.OnItemClickListener {
	/**
	 * Filled by configureInterface and indexed by grid position in onItemClick, so clicks depend
	 * on configureInterface having run.
	 */
	List<Integer> images;
	
	@Override
	public void configureInterface() {
		GridView grid = (GridView)this.findViewById(R.id.imageGrid);
		ImageRepository imageRepository = new ImageRepository();
		images = imageRepository.getImageResources(); 
		grid.setAdapter(new ImageAdapter(CodebookApplication.getInstance(), images));

		grid.setOnItemClickListener(ImageSelector.this);
		
		this.setTitle(R.string.select_icon);
	}

	@Override
	public void onAttach(@NonNull Activity activity) {
		// Only delegates to the superclass.
		super.onAttach(activity);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.empty, menu);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_image_selector, container, false);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {	
		// position indexes the same list the adapter was built from.
		String resource = ImageResource.getImageNameByResource(images.get(position));
		EventService.getInstance().fireEvent(this, "imageSelected", resource);
		// The event fires before the pop.
		this.popFragment();
	}
}
