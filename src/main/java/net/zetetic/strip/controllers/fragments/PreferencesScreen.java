/*
 * Builds the settings screen from one list of stored visual preferences, split by section key into
 * several lists, each with its own adapter. Boolean rows report changes through
 * preferenceSelected, which writes them to the local settings repository. Some rows and sections
 * are hidden depending on other saved values (autolock timer, biometric login), device biometric
 * capability and whether statistics collection is supported. Row clicks open the lock-after,
 * biometric reminder and notification permission screens.
 */
package net.zetetic.strip.controllers.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.biometric.BiometricManager;

import java.util.List;

import net.zetetic.strip.R;
import net.zetetic.strip.controllers.BiometryReminderScreen;
import net.zetetic.strip.controllers.fragments.onboarding.NotificationPermissionScreen;
import net.zetetic.strip.helpers.CodebookApplication;
import net.zetetic.strip.helpers.Collections;
import net.zetetic.strip.models.VisualPreference;
import net.zetetic.strip.models.VisualPreferenceItem;
import net.zetetic.strip.repositories.LocalSettingsRepository;
import net.zetetic.strip.security.BiometricService;
import net.zetetic.strip.security.DefaultBiometricService;
import net.zetetic.strip.views.AlertDialogFragment;
import net.zetetic.strip.views.TouchListView;
import net.zetetic.strip.views.adapters.BooleanPreferencesAdapter;
import net.zetetic.strip.views.adapters.ListViewItemAdapter;
import net.zetetic.strip.views.adapters.LockingOptionsAdapter;
import net.zetetic.strip.views.adapters.TouchIDPreferencesAdapter;
import net.zetetic.strip.views.listeners.PreferenceSelectedAware;

/**
 * Acts as the PreferenceSelectedAware listener for its own boolean lists, so their toggles are
 * stored through one method.
 */
public class PreferencesScreen extends ZeteticFragment implements PreferenceSelectedAware
{
	/**
	 * Kept as a field, unlike the other lists, and filled in configureInterface.
	 */
	private TouchListView touchIDListView;
	/**
	 * Built once per fragment in the constructor and shared by the settings reads, the preference
	 * writes and the biometric service.
	 */
	private final LocalSettingsRepository localSettingsRepository;
	private final BiometricService biometricService;

	private static final int ROW_HEIGHT = 40;

	/**
	 * The biometric service gets the same settings repository the screen writes to.
	 */
	public PreferencesScreen()
	{
		super();
		localSettingsRepository = new LocalSettingsRepository();
		biometricService = new DefaultBiometricService(CodebookApplication.getInstance(), localSettingsRepository);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.fragment_preferences,
				container, false);
		return rootView;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Queued once each time the fragment is created, not on each configureInterface.
		queueEvent("PreferencesAccessed");
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		inflater.inflate(R.menu.preferences, menu);
	}

	/**
	 * Reads the stored "TouchID" boolean and unwraps it from the returned item's VisualPreference
	 * value.
	 */
	private boolean biometricAuthenticationEnabled()
	{
		return (boolean) ((VisualPreference) this.localSettingsRepository.getPreferenceBoolean(
				"TouchID", "TouchID", VisualPreference.Titles.EnableBiometricAuthentication,
				"Enable fingerprint authentication").getValue()).Value;
	}

	/**
	 * Keeps the items whose SectionKey equals the given key; each section list below is built this
	 * way.
	 */
	private List<VisualPreferenceItem> filterBySectionKey(
			List<VisualPreferenceItem> items,
			final String sectionKey)
	{
		final List<VisualPreferenceItem> filteredItems =
				Collections.filter(items, (item) ->
				{
					final VisualPreference value = (VisualPreference) item.getValue();
					return value.SectionKey.equals(sectionKey);
				});
		return filteredItems;
	}

	private List<VisualPreferenceItem> filterLockingPreferences(
			List<VisualPreferenceItem> items)
	{
		return filterBySectionKey(items, "Locking");
	}

	private List<VisualPreferenceItem> filterLoginPreferences(
			List<VisualPreferenceItem> items)
	{
		return filterBySectionKey(items, "Login");
	}

	/**
	 * Removes only the first item whose TitleKey matches, and does nothing if none does.
	 */
	private void removeByTitleKeyIfPresent(
			List<VisualPreferenceItem> items,
			String titleKeyToRemove)
	{
		VisualPreferenceItem itemToRemove = items.stream().filter(item ->
		{
			final VisualPreference value = (VisualPreference) item.getValue();
			return value.TitleKey.equals(titleKeyToRemove);
		}).findFirst().orElse(null);

		if (itemToRemove != null)
		{
			items.remove(itemToRemove);
		}
	}

	/**
	 * Reads the "Use timer" boolean from the Locking section; when it is off, the "Lock after" row
	 * is removed from the locking list.
	 */
	private boolean useAutolockTimerEnabled()
	{
		return (boolean) ((VisualPreference) this.localSettingsRepository.getPreferenceBoolean(
				VisualPreference.Sections.Locking, "Locking", VisualPreference.Titles.UserTimer,
				"Use timer").getValue()).Value;
	}

	@Override
	public void configureInterface()
	{
		setTitle(R.string.settings);

		// Read once here, so every section below reflects the settings as they stood when the
		// interface was configured.
		List<VisualPreferenceItem> items = this.localSettingsRepository.getVisualPreferences();

		final TouchListView lockPreferencesListView = (TouchListView) findViewById(R.id.lockingOptionsList);
		final TouchListView loginPreferencesListView = (TouchListView) findViewById(R.id.loginOptionsList);
		final TouchListView fieldsPreferencesListView = (TouchListView) findViewById(R.id.fieldsOptionsList);
		final TouchListView statsPreferencesListView = (TouchListView) findViewById(R.id.statisticsOptionsList);
		touchIDListView = (TouchListView) findViewById(R.id.touchIDOptionsList);
		final TouchListView autofillPreferencesListView = (TouchListView) findViewById(R.id.autofillOptionsList);
		final TouchListView permissionsListView = (TouchListView) findViewById(R.id.permissionsOptionsList);

		// Set Autofill preferences
		final List<VisualPreferenceItem> autofillPreferences = filterBySectionKey(items, "Autofill");

		// The first callback opens the system accessibility settings. The second shows a dialog
		// that cannot be cancelled, and only OK accepts the toggle change through valueWasChanged
		// with true; Cancel passes false.
		autofillPreferencesListView.setAdapter(new BooleanPreferencesAdapter(
				CodebookApplication.getInstance(),
				autofillPreferences,
				(category, label, value) -> {
					Intent intent = new Intent (Settings.ACTION_ACCESSIBILITY_SETTINGS);
					startActivity(intent);
				},
				(category, label, value, valueWasChanged) -> {
					//Confirm modal
					AlertDialogFragment af = AlertDialogFragment.newInstance(this, (builder)->
					{
						builder.setIcon(R.drawable.ic_report_problem_black_24dp);
						builder.setTitle(R.string.pref_autofill);
						builder.setMessage(R.string.autofill_warning);
						builder.setPositiveButton(R.string.ok, (dialog, imports) ->
						{
							// Accept the change
							valueWasChanged.invoke(true);
						});
						builder.setNegativeButton(R.string.cancel, (dialog, imports) -> {
							// Reject the change
							valueWasChanged.invoke(false);
						});
					});
					af.setCancelable(false);
					af.show();
				}));
		autofillPreferencesListView.setListViewHeight();

		LinearLayout loginPreferencesSection = (LinearLayout)this.findViewById(R.id.loginOptionsListContainer);
		TextView loginPreferencesSectionTitle = (TextView)this.findViewById(R.id.titleLogin);

		// Set Login preferences
		if (filterLoginPreferences(items).size() > 0)
		{
			// Section title, container and list are all hidden together when there are no login
			// items.
			loginPreferencesListView.setAdapter(new BooleanPreferencesAdapter(CodebookApplication.getInstance(),
					filterLoginPreferences(items),
					this));
			loginPreferencesListView.setListViewHeight();
		}
		else
		{
			loginPreferencesSection.setVisibility(View.GONE);
			loginPreferencesSectionTitle.setVisibility(View.GONE);
			loginPreferencesListView.setVisibility(View.GONE);
		}

		LinearLayout touchIDPreferencesSection = (LinearLayout)this.findViewById(R.id.touchIDOptionsListContainer);
		TextView touchIDPreferencesSectionTitle = (TextView)this.findViewById(R.id.titleTouchID);
		final BiometricManager  biometricManager = BiometricManager.from(getActivity());

		// Set Touch ID/Biometric preferences
		if(biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG) ==
				BiometricManager.BIOMETRIC_SUCCESS)
		{
			touchIDPreferencesSection.setVisibility(View.VISIBLE);
			touchIDPreferencesSectionTitle.setVisibility(View.VISIBLE);
		}
		else
		{
			touchIDPreferencesSection.setVisibility(View.GONE);
			touchIDPreferencesSectionTitle.setVisibility(View.GONE);
		}

		// Set Locking/Autolock preferences
		final List<VisualPreferenceItem> lockingPreferences = filterLockingPreferences(items);

		if (!useAutolockTimerEnabled())
		{
			removeByTitleKeyIfPresent(lockingPreferences, "Lock after");
		}

		// Locking rows use their own adapter; any row click opens the lock-after screen.
		lockPreferencesListView.setAdapter(new LockingOptionsAdapter(
				CodebookApplication.getInstance(),
				lockingPreferences,
				this));

		lockPreferencesListView.setListViewHeight();

		lockPreferencesListView.setOnItemClickListener((adapterView, view, i, l) -> {
			pushFragment(new LockAfterScreen());
		});

		// Set Field preferences
		fieldsPreferencesListView.setAdapter(new BooleanPreferencesAdapter(CodebookApplication.getInstance(),
				filterBySectionKey(items, "Fields"),
				this));

		fieldsPreferencesListView.setListViewHeight();

		// Set Touch ID/Biometric preferences
		final List<VisualPreferenceItem> touchIDPreferenceItems = filterBySectionKey(items, "TouchID");

		// With biometric login off, the retrieve-password and reminder rows are dropped, leaving
		// only the rows tied to the main toggle.
		if (!biometricAuthenticationEnabled())
		{
			removeByTitleKeyIfPresent(touchIDPreferenceItems, "Retrieve password");
			removeByTitleKeyIfPresent(touchIDPreferenceItems, "Password reminder");
		}

		// The fragment is passed in twice, as the listener for both kinds of callback this adapter
		// takes, along with the activity and the shared biometric service.
		touchIDListView.setAdapter(new TouchIDPreferencesAdapter(CodebookApplication.getInstance(),
				touchIDPreferenceItems,
				this, this, this.getActivity(), biometricService));

		touchIDListView.setListViewHeight();

		touchIDListView.setOnItemClickListener((adapterView, view, position, id) -> {
			pushFragment(new BiometryReminderScreen());
		});


		// When statistics collection is unsupported, the title (if present) and the list are
		// hidden and no adapter is set.
		if (CodebookApplication.getInstance().isAllowStatisticsCollectionSupported())
		{
			statsPreferencesListView.setAdapter(new BooleanPreferencesAdapter(CodebookApplication.getInstance(),
					filterBySectionKey(items, "Anonymous Usage Statistics"),
					this));

			statsPreferencesListView.setListViewHeight();
		}
		else
		{
			TextView statisticsSectionTitle = (TextView)this.findViewById(R.id.titleStats);
			if(statisticsSectionTitle != null)
				statisticsSectionTitle.setVisibility(View.GONE);
			statsPreferencesListView.setVisibility(View.GONE);
		}

		final List<VisualPreferenceItem> preferences = filterBySectionKey(items, "Permissions");
		// Permission rows use a plain row layout that shows only the preference title; tapping any
		// row opens the notification permission screen.
		permissionsListView.setAdapter(new ListViewItemAdapter<>(CodebookApplication.getInstance(),
				preferences,
				(adapter, position, view, parent) ->
				{
					final LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					final View rowView =  inflater.inflate(R.layout.view_preference_permissions_option_info, null);
					VisualPreferenceItem item = adapter.getItem(position);
					VisualPreference value = (VisualPreference)item.getValue();
					TextView title = (TextView)rowView.findViewById(R.id.permission_title);
					title.setText(value.Title);
					return rowView;
				}));

		permissionsListView.setOnItemClickListener((adapterView, view, i, l) ->
				pushFragment(new NotificationPermissionScreen(getActivity(), true)));
		permissionsListView.setListViewHeight();
	}

	@Override
	public void preferenceSelected(
			String category,
			String label,
			boolean value)
	{
		// Stores each boolean toggle from the lists that use this fragment as listener, keyed by
		// category and label.
		this.localSettingsRepository.setPreferenceBoolean(category, label, value);
	}
}
