/*
 * Shows generated password suggestions and the generator options, and hands a chosen password to
 * an optional listener. Both adapters receive this screen, which acts as GeneratePasswordCallback
 * and PasswordOptionsChangedListener. generatePassword rereads the stored preferences, remembers
 * the last successful password and updates the strength warning box. Tapping the first options row
 * opens a SelectList of formats; the pick is saved on a task and the interface is rebuilt. The
 * select menu item passes the remembered password to the listener and pops the screen.
 */
package net.zetetic.strip.controllers.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.zetetic.strip.R;
import net.zetetic.strip.core.Either;
import net.zetetic.strip.core.generic.Action;
import net.zetetic.strip.helpers.ArgumentsRunnable;
import net.zetetic.strip.helpers.CodebookApplication;
import net.zetetic.strip.helpers.FilterEvents;
import net.zetetic.strip.models.PasswordFormatType;
import net.zetetic.strip.models.SelectItem;
import net.zetetic.strip.repositories.PasswordPreferenceRepository;
import net.zetetic.strip.services.EventService;
import net.zetetic.strip.services.FilteredAction;
import net.zetetic.strip.services.PasswordService;
import net.zetetic.strip.tasks.RunnableTask;
import net.zetetic.strip.views.TouchListView;
import net.zetetic.strip.views.adapters.PasswordOptionsAdapter;
import net.zetetic.strip.views.adapters.PasswordSuggestionAdapter;
import net.zetetic.strip.views.listeners.PasswordOptionsChangedListener;

public class GeneratePasswordScreen extends ZeteticFragment implements GeneratePasswordCallback, PasswordOptionsChangedListener {
	/**
	 * Null when the no-argument constructor is used, in which case completePasswordSelection only
	 * pops.
	 */
	private final Action<String> passwordSelectedListener;
	/**
	 * The last password generated successfully. A failed generation leaves the previous value in
	 * place.
	 */
	private String generatedPassword;
	private PasswordService passwordService;

	private LinearLayout warningDisplayContainer;
	private TextView warningDisplay;
	private TextView warningTitle;
	private final PasswordPreferenceRepository passwordPreferenceRepository;
	private final int ROW_HEIGHT = 40;
	/**
	 * The order of the choices shown in the format picker.
	 */
	final PasswordFormatType[] allFormats = new PasswordFormatType[]{ PasswordFormatType.numbersLettersMeta, PasswordFormatType.numbersLetters, PasswordFormatType.numbers, PasswordFormatType.diceWare, PasswordFormatType.websiteRules };
	private PasswordSuggestionAdapter suggestionAdapter;
	PasswordOptionsAdapter optionsAdapter;

	public GeneratePasswordScreen() {
		this(null);
	}

	public GeneratePasswordScreen(final Action<String> passwordSelectedListener) {
		this.passwordSelectedListener = passwordSelectedListener;
		this.passwordPreferenceRepository = new PasswordPreferenceRepository();
	}

	private void completePasswordSelection() {
		// Gets the last successful password, which may be null. When present, the listener runs
		// before this screen is popped.
		if (this.passwordSelectedListener != null) {
			this.passwordSelectedListener.invoke(generatedPassword);
		}
		this.popFragment();
	}

	private void passwordStrengthWarnings(){

		final PasswordStrength passwordStrength = new PasswordStrength(generatedPassword);

		// The box and title show only for low strength. INVISIBLE rather than GONE keeps their
		// space in the layout.
		if (passwordStrength.lowStrength) {
			warningDisplayContainer.setVisibility(View.VISIBLE);
			warningTitle.setVisibility(View.VISIBLE);
		}
		else{
			warningDisplayContainer.setVisibility(View.INVISIBLE);
			warningTitle.setVisibility(View.INVISIBLE);
		}
		// Warnings are joined with no separator, so "A." and "B." become "A.B.".
		String warnings = "";
		for (int i = 0; i < passwordStrength.getWarnings().size(); i++) {
			warnings += passwordStrength.getWarnings().get(i);
		}
		warningDisplay.setText(warnings);

	}

	private void setPreferredPasswordFormatType(final String formatType) {
		// The preference write runs in the task body, and onPostExecute rebuilds the interface
		// only after it finishes, so the rebuilt lists read the new format.
		final RunnableTask<Object> loadTask = new RunnableTask<Object>(
				() -> {
					passwordPreferenceRepository.setPreferredPasswordFormatType(formatType);
					return null;
				}
		) {
			@Override
			protected void onPostExecute(Object result) {
				configureInterface();
			}
		};
		loadTask.execute();
	}

	@Override
	public void configureInterface() {
		this.setTitle(R.string.heading_password_generator);

		TouchListView suggestionList = (TouchListView) this.findViewById(R.id.passwordSuggestionList);
		TouchListView optionsList = (TouchListView) this.findViewById(R.id.passwordOptionsList);


		// Each call builds new adapters, so a rebuild replaces the previous ones.
		this.suggestionAdapter = new PasswordSuggestionAdapter(CodebookApplication.getInstance(), this);
		suggestionList.setAdapter(suggestionAdapter);
		suggestionList.setListViewHeight();

		this.optionsAdapter = new PasswordOptionsAdapter(CodebookApplication.getInstance(), this);
		optionsList.setAdapter(optionsAdapter);
		optionsList.setListViewHeight();

		optionsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView adapter, View view, int position, long id) {
				// Only row 0 reacts to taps.
				if (position == 0) {     //Default Format Type
					// Handles "SelectListItemSelected" events only when they come from SelectList.
					// It takes args[0] as the chosen format string and saves it.
					FilteredAction onPasswordFormatSelected = FilterEvents.from(SelectList.class).thenInvoke(new ArgumentsRunnable() {
						@Override
						public void invoke(final Object... args) {
							String defaultPasswordFormatType = (String) args[0];
							setPreferredPasswordFormatType(defaultPasswordFormatType);
						}
					});
					EventService.getInstance().registerForEvent("SelectListItemSelected", onPasswordFormatSelected);

					List<SelectItem> choices = new ArrayList<>();
					PasswordFormatType selected = passwordPreferenceRepository.getPreferredPasswordFormatType();
					// Each entry of allFormats becomes a row, and the one equal to the stored
					// preference is marked selected.
					for (PasswordFormatType type : allFormats) {
						SelectItem item = new SelectItem(type.getTitle(), type.getSubtitle());

						if (type.equals(selected)) {
							item.Selected = true;
						}
						choices.add(item);
					}

					SelectList selectList = new SelectList(choices);
					pushFragment(selectList);
				}
			}
		});
	}

	@Override
	public Either<Error, String> generatePassword() {
		// The preferences are reread on every call. The length passed is the stored value plus 4,
		// so a stored 8 requests 12.
		Either<Error, String> result = this.passwordService.generatePassword(passwordPreferenceRepository.getPreferredPasswordFormatType(),
				passwordPreferenceRepository.getPreferredPasswordLength() + 4,
				passwordPreferenceRepository.getOmitIndistinguishableCharacters()
		);
		// Queued on every call, whether or not generation succeeded.
		this.queueEvent("PasswordGeneratorGenerate");

		// The warning views are looked up here because passwordStrengthWarnings reads these
		// fields, and they have no other assignment.
		this.warningDisplay = (TextView) findViewById(R.id.strengthMessage);
		this.warningDisplayContainer = (LinearLayout) findViewById(R.id.passwordStrengthMessageBox);
		this.warningTitle = (TextView) findViewById(R.id.strengthWarningMessageLabel);

		// Only a success updates the stored password and the warnings. The result is returned
		// unchanged either way.
		if (result.hasValue()) {
			this.generatedPassword = result.getValue();
			passwordStrengthWarnings();
		}

		return result;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.queueEvent("PasswordGeneratorAccessed");
		// passwordService is created here, so generatePassword must not run before onCreate.
		this.passwordService = new PasswordService(this.getActivity().getApplicationContext());
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.generate_password_menu, menu);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_generate_password, container, false);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		final int id = item.getItemId();

		if (id == R.id.action_select_generated_password) {
			this.completePasswordSelection();

			return true;
		}

		// Other items return false so other handlers can process them.
		return false;
	}

	@Override
	public void passwordOptionsChanged() {
		// Asks the suggestion list to redraw after an options change.
		this.suggestionAdapter.notifyDataSetChanged();
	}
}
