package net.zetetic.strip.controllers.fragments;

import com.nulabinc.zxcvbn.Strength;
import com.nulabinc.zxcvbn.Zxcvbn;

import java.util.ArrayList;

import net.zetetic.strip.R;
import net.zetetic.strip.helpers.CodebookApplication;

/**
 * Wraps a Zxcvbn measurement and adds its own length and character-type warnings. All work happens
 * in the constructor.
 */
public class PasswordStrength 
{

	/*
	 * Fields
	 */
	
	private final String password;
	private final Strength passwordStrength;
	public final boolean lowStrength;
	final ArrayList<String> warnings;
	
	/*
	 * Constructor
	 */
	
	public PasswordStrength (String password)
	{
		this.password = password;
		warnings = new ArrayList<String>();
		passwordStrength = new Zxcvbn().measure(password);
		// Computed before passwordEval may raise the score, so it reflects the unboosted score.
		lowStrength = isPasswordWeak();
		warnings.add(passwordStrength.getFeedback().getWarning() + "\n");
		passwordEval();
	}

	/*
	 *  Returns whether the password is weak or not
	 */
	
	private boolean isPasswordWeak()
	{
		// An empty password is never reported as weak. 4 is the highest zxcvbn score.
		return passwordStrength.getScore() < 4 && password.length() > 0;
	}
	
	/*
	 * Returns how many character types are in the password
	 */
	
	private int mixedChars()
	{
		// Counts the character classes present, at most four, each class counted once. Example:
		// "Abc1" gives 3 (upper, lower, digit).
		int charTypes = 0;
		boolean lowerCaseCounted = false,
				numberCounted = false,
				upperCaseCounted = false,
				specialCounted = false;
		
		for(int i = 0; i < password.length(); i++)
		{
			if(Character.isUpperCase(password.charAt(i)) && !upperCaseCounted)
			{
				charTypes++;
				upperCaseCounted = true;
			}
			else if(Character.isLowerCase(password.charAt(i)) && !lowerCaseCounted)
			{
				charTypes++;
				lowerCaseCounted = true;
			}
			else if(Character.isDigit(password.charAt(i)) && !numberCounted)
			{
				charTypes++;
				numberCounted = true;
			}
			else if(!Character.isLetter(password.charAt(i)) && !Character.isDigit(password.charAt(i)) && !specialCounted)
			{
				charTypes++;
				specialCounted = true;
			}
		}
		return charTypes;
	}
	
	/*
	 * Checks for diverse characters in the password and depending on how few are in
	 * the password, returned warnings will advise on the usage of more diverse character
	 * types.
	 */
	
	private void passwordEval()
	{
		int charTypes = mixedChars();
		
		// Checking for password length and entry warning
		if(password.length() < 5)
		{
			// Length bands are under 5, 5–6, 7–10 and 11–13. A password of 14 or more characters
			// adds no length warning.
			warnings.add(String.format("%s\n", CodebookApplication.getInstance().getString(R.string.very_short_password)));
		}
		else if(password.length() < 7)
		{
			warnings.add(String.format("%s\n", CodebookApplication.getInstance().getString(R.string.short_password)));
		}
		else if(password.length() < 11)
		{
			warnings.add(String.format("%s\n", CodebookApplication.getInstance().getString(R.string.password_11_characters)));
		}
		else if (password.length() < 14)
		{
			warnings.add(CodebookApplication.getInstance().getString(R.string.password_14_characters));
		}
		
		// Checking for character types and entry warning
		if(charTypes < 3)
		{
			String pwdEvalMessage = charTypes > 1 ? CodebookApplication.getInstance().getString(R.string.more_chars_needed) :
					CodebookApplication.getInstance().getString(R.string.much_more_chars_needed);
			// The chosen message is formatted with the number of classes found.
			warnings.add(String.format(pwdEvalMessage, + charTypes));
		}
		
		// Boosting the strength bar of medium length mixed-chars passwords / long mixed-chars password
		if (charTypes > 2 && passwordStrength.getScore() <= 1 && password.length() > 8 || 
				password.length() > 11 && charTypes > 2)
		{
			// Raises the score by one when there are 3 or more classes and either the score is at
			// most 1 with length 9+, or the length is 12+. Example: "Abc12345x" (9 chars, 3
			// classes) with score 1 becomes 2.
			passwordStrength.setScore(passwordStrength.getScore() + 1);
		}
	}
	
	/*
	 * Returns the list of warnings
	 */
	
	public ArrayList<String> getWarnings() 
	{
		// Returns the internal list itself, so changes made by a caller show up here.
		return warnings;
	}
}
