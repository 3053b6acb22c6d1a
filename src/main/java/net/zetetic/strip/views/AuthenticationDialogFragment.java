/*
 * Asks the user to re-enter the password and compares it with the application's cached password.
 * onCreateView wires the Go key and the submit button to handlePasswordValidation. That method
 * reports the result to the listener and then either closes the dialog or clears the field and
 * shows an error. Typing anything clears the error, and cancel closes without notifying the
 * listener. show() uses the fragment given to newInstance.
 */
package net.zetetic.strip.views;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.Fragment;

import com.google.android.material.button.MaterialButton;

import net.zetetic.strip.R;
import net.zetetic.strip.helpers.CodebookApplication;
import net.zetetic.strip.models.AuthenticationResult;
import net.zetetic.strip.views.listeners.AuthenticationListener;

public class AuthenticationDialogFragment extends AppCompatDialogFragment
{
	private final Fragment fragment;
	private final AuthenticationListener authenticationListener;
	private ZeteticEditText passwordField;
	
	/**
	 * The fragment framework re-creates fragments through this constructor; such an instance has
	 * no listener or parent fragment, so results go unreported and show() cannot be used.
	 */
	public AuthenticationDialogFragment()
	{
		this(null, null);
	}

	private AuthenticationDialogFragment(Fragment fragment, AuthenticationListener authenticationListener)
	{
		this.fragment = fragment;
		this.authenticationListener = authenticationListener;
	}

	private void close()
	{
		// passwordField is set only once the view is created, so closing earlier skips dismissing
		// the keyboard.
		if(passwordField != null)
		{
			CodebookApplication.getInstance().dismissKeyboard(passwordField);
		}
		
		this.dismiss();
	}

	private void handlePasswordValidation(final EditText passwordField, final TextView errorLinkTextView)
	{
		AuthenticationResult result = validatePassword(passwordField.getText());

		// The listener hears every outcome, valid or not, before the dialog closes or resets.
		if(authenticationListener != null)
		{
			authenticationListener.authenticationCompleted(result);
		}

		if(result.equals(AuthenticationResult.ValidPassword))
		{
			close();
		}
		else
		{
			// Clearing the field fires afterTextChanged, which blanks the error text, so the
			// message must be set after this line or it would be wiped at once.
			passwordField.setText("");
			errorLinkTextView.setText(getString(R.string.invalid_password_message));
			CodebookApplication.getInstance().setKeyboardFocus(passwordField);
		}
	}

	public static AuthenticationDialogFragment newInstance(Fragment fragment, final AuthenticationListener authenticationListener) {
		return new AuthenticationDialogFragment(fragment, authenticationListener);
	}

	private AuthenticationResult validatePassword(Editable passwordText)
	{
		AuthenticationResult result = AuthenticationResult.ValidPassword;
		
		// Exact string match: an empty field passes only when the cached password is also empty.
		if(!CodebookApplication.getInstance().getCachedPassword().equals(passwordText.toString()))
		{
			result = AuthenticationResult.InvalidPassword;
		}
		
		return result;
	}

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState)
    {
    	 View view = inflater.inflate(R.layout.authentication_dialog_fragment, container, false);
    	 passwordField = (ZeteticEditText)view.findViewById(R.id.authenticationPasswordTextField);
		 MaterialButton submitButton = (MaterialButton)view.findViewById(R.id.authenticationSubmit);
		 MaterialButton cancelButton = (MaterialButton)view.findViewById(R.id.authenticationCancel);
    	 TextView errorLinkTextView = (TextView)view.findViewById(R.id.authenticationDialogError);

		 passwordField.setOnEditorActionListener((v, actionId, event) -> {
			 if(actionId == EditorInfo.IME_ACTION_GO)
			 {
				 handlePasswordValidation(passwordField, errorLinkTextView);
			 }
			 // Returning false leaves the editor action unconsumed, for Go and for every other
			 // action.
			 return false;
		 });
    	 
    	 passwordField.addTextChangedListener(new TextWatcher() {
    		
		    @Override
		    public void afterTextChanged(Editable arg0) {
		    	// Any edit, including the clear after a failed attempt, removes the error message.
		    	errorLinkTextView.setText("");
		    }

		    @Override
		    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		    	
		    }

		    @Override
		    public void onTextChanged(CharSequence s, int start, int before, int count) {
		    	
		    }
       	 });

		cancelButton.setOnClickListener(v -> close());
		submitButton.setOnClickListener(v -> handlePasswordValidation(passwordField, errorLinkTextView));

    	 CodebookApplication.getInstance().setKeyboardFocus(passwordField);
    	 
    	 return view;
    }

    public void show()
    {
		// Needs the fragment from newInstance and uses that fragment's own fragment manager.
		show(fragment.getFragmentManager(), "authentication");
    }
}
