/*
 * Edits the stored Wi-Fi service name. configureInterface focuses the field and fills it with the
 * saved value. The save menu item trims the text, stores it, dismisses the keyboard and pops two
 * back stack entries.
 */
package net.zetetic.strip.controllers.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import net.zetetic.strip.R;
import net.zetetic.strip.helpers.CodebookApplication;
import net.zetetic.strip.repositories.LocalSettingsRepository;

public class HostEntryScreen extends ZeteticFragment {
	private final LocalSettingsRepository settingsRepository;
	
	public HostEntryScreen() {
		super();
		
		this.settingsRepository = new LocalSettingsRepository();
	}

	private void saveHost() {
		final EditText host = (EditText) this.findViewById(R.id.hostAddress);
		// Surrounding whitespace is dropped, so "  nas.local " is stored as "nas.local". Empty
		// input stores an empty string.
		this.settingsRepository.setWifiServiceName(host.getText().toString().trim());

		CodebookApplication.getInstance().dismissKeyboard(host.getWindowToken());
		// Pops this screen and the entry beneath it.
		this.popFragmentTimes(2);
	}
	
	@Override
	public void configureInterface() {
		this.setTitle(R.string.label_sync_using_host);
		
		EditText host = (EditText) this.findViewById(R.id.hostAddress);
		CodebookApplication.getInstance().setKeyboardFocus(host);
		
		// The field shows the currently saved value each time the interface is configured.
		host.setText(this.settingsRepository.getWifiServiceName());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Queued once each time the fragment is created.
		this.queueEvent("SyncManualAddressEntry");
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.save_menu, menu);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		return inflater.inflate(R.layout.fragment_host_entry, container, false);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		final int id = item.getItemId();
		
		if (id == R.id.menuSave) {
			this.saveHost();
			
			return true;
		}
		
		// Items other than save are not consumed.
		return false;
	}
}
