/*
 * Describes a kind of field: display name, mode string, masking flag and position, plus localized
 * lookups from mode to name and to default label. matchesHint decides whether this type fits an
 * autofill request. It lowercases the hint and dispatches on the identifier type to the username,
 * password or TOTP check. An Unknown identifier tries all three in turn, then falls back to loose
 * substring matching against the name and mode. The static token matchers expect an
 * already-lowercased hint.
 */
package net.zetetic.strip.models;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import net.zetetic.strip.R;
import net.zetetic.strip.core.generic.Equal;
import net.zetetic.strip.helpers.CodebookApplication;
import net.zetetic.strip.helpers.StringHelper;

public class FieldType extends BaseModel implements DuplicateCheck<FieldType>, Equal<FieldType> {
	public static class Modes {
		public static final String FIELD = "field";
		public static final String PASSWORD = "password";
		public static final String PIN = "pin";
		public static final String NOTE = "note";
		public static final String URL = "url";
		public static final String NUMBER = "number";
		public static final String EMAIL = "email";
		public static final String PHONE = "phone";
		public static final String DATE = "date";
		public static final String TOTP = "totp";
		public static final String SAACTION = "saaction";
	}
	public static class Columns {
		public static final String ID = "id";
		public static final String CREATED_AT = "created_at";
		public static final String UPDATED_AT = "updated_at";
		public static final String NAME = "name";
		public static final String IS_MASKED = "is_masked";
		public static final String MODE = "mode";
		public static final String IDX = "idx";
	}
	/**
	 * Built once at class initialization from the application singleton. Loading this class
	 * therefore needs CodebookApplication.getInstance() to be ready, and the strings keep the
	 * language in effect at that moment.
	 */
	public static final Map<String, String> ModeToName = Collections.unmodifiableMap(new HashMap<String, String>() {{
		put(Modes.FIELD, CodebookApplication.getInstance().getString(R.string.field_mode_string));
		put(Modes.PASSWORD, CodebookApplication.getInstance().getString(R.string.field_mode_password_string));
		put(Modes.PIN, CodebookApplication.getInstance().getString(R.string.field_mode_pin_string));
		put(Modes.NOTE, CodebookApplication.getInstance().getString(R.string.field_mode_note_string));
		put(Modes.URL, CodebookApplication.getInstance().getString(R.string.field_mode_url_string));
		put(Modes.NUMBER, CodebookApplication.getInstance().getString(R.string.field_mode_number_string));
		put(Modes.EMAIL, CodebookApplication.getInstance().getString(R.string.field_mode_email_string));
		put(Modes.PHONE, CodebookApplication.getInstance().getString(R.string.field_mode_phone_string));
		put(Modes.DATE, CodebookApplication.getInstance().getString(R.string.field_mode_date_string));
		put(Modes.TOTP, CodebookApplication.getInstance().getString(R.string.field_mode_totp_string));
		put(Modes.SAACTION, CodebookApplication.getInstance().getString(R.string.field_mode_saaction_string));
	}});
	/**
	 * Same keys as ModeToName; FIELD and NUMBER reuse the mode names, while the rest use label
	 * strings.
	 */
	public static final Map<String, String> ModeToDefaultLabelName = Collections.unmodifiableMap(new HashMap<String, String>(){{
		put(FieldType.Modes.FIELD, CodebookApplication.getInstance().getString(R.string.field_mode_string));
		put(FieldType.Modes.PASSWORD, CodebookApplication.getInstance().getString(R.string.field_label_password_string));
		put(FieldType.Modes.PIN, CodebookApplication.getInstance().getString(R.string.field_label_pin_string));
		put(FieldType.Modes.NOTE, CodebookApplication.getInstance().getString(R.string.field_label_note_string));
		put(FieldType.Modes.URL, CodebookApplication.getInstance().getString(R.string.field_label_url_string));
		put(FieldType.Modes.NUMBER, CodebookApplication.getInstance().getString(R.string.field_mode_number_string));
		put(FieldType.Modes.EMAIL, CodebookApplication.getInstance().getString(R.string.field_label_email_string));
		put(FieldType.Modes.PHONE, CodebookApplication.getInstance().getString(R.string.field_label_phone_string));
		put(FieldType.Modes.DATE, CodebookApplication.getInstance().getString(R.string.field_label_date_string));
		put(FieldType.Modes.TOTP, CodebookApplication.getInstance().getString(R.string.field_label_totp_string));
		put(FieldType.Modes.SAACTION, CodebookApplication.getInstance().getString(R.string.field_label_saaction_string));
	}});

	/**
	 * Only the token is lowercased here, so the hint must arrive lowercased; hint user_password
	 * with token Password matches.
	 */
	static boolean matchesPasswordToken(String hint, String token) {
		return hint.contains(token.toLowerCase());
	}

	static boolean matchesUsernameToken(String hint, String token) {
		return hint.contains(token.toLowerCase());
	}

	static boolean matchesPasswordTokenForUsername(String hint, String token) {
		return hint.contains(token.toLowerCase());
	}

	private boolean checkPasswordHint(final String lowercasedHint, AutofillIdentifierType identifier) {
		// Effectively only PASSWORD mode can return true: masked types of other modes pass this
		// guard but reach the final false.
		if(!this.mode.equals(FieldType.Modes.PASSWORD) && !is_masked)
			return false;

		if(this.mode.equals(FieldType.Modes.PASSWORD)) {
			if(identifier.equals(AutofillIdentifierType.Password)) {
				return true;
			}
			// Reached only when the identifier is not Password, so a match then depends on a known
			// password token appearing in the hint.
			String[] trimmedPasswordHints = KnownAutofillIdentifiers.getPasswordTokens();
			return net.zetetic.strip.helpers.Collections.any(trimmedPasswordHints,
					s -> FieldType.matchesPasswordToken(lowercasedHint, s));
		}
		return false;
	}

	private boolean checkTotpHint(final String lowercasedHint, AutofillIdentifierType identifier) {
		if(this.mode.equals(FieldType.Modes.TOTP)) {
			if(identifier.equals(AutofillIdentifierType.Totp)) {
				return true;
			}
			String[] trimmedTotpHints = KnownAutofillIdentifiers.getTotpTokens();
			return net.zetetic.strip.helpers.Collections.any(trimmedTotpHints,
					s -> FieldType.matchesTotpToken(lowercasedHint, s));
		}
		return false;
	}

	/**
	 * Called only with an Unknown identifier, so none of the identifier shortcuts in the three
	 * checks fire, and each relies on tokens alone.
	 */
	private boolean checkUnknownHint(final String lowercasedHint, AutofillIdentifierType identifier) {
		if(checkUsernameHint(lowercasedHint, identifier)) {
			return true;
		}

		if(checkPasswordHint(lowercasedHint, identifier)) {
			return true;
		}

		if(checkTotpHint(lowercasedHint, identifier)) {
			return true;
		}

		// Last resort: hint and name or mode match if either contains the other, so hint pin
		// matches mode pin.
		String[] sourceValues = new String[] {this.name, this.mode};
		return net.zetetic.strip.helpers.Collections.any(sourceValues,
				s -> FieldType.matchesAnyHintToken(lowercasedHint, s));
	}

	private boolean checkUsernameHint(final String lowercasedHint, AutofillIdentifierType identifier) {
		// Checks whether the current value matches the type of
		// field passed in.
		if(!this.mode.equals(FieldType.Modes.EMAIL) && !this.mode.equals(FieldType.Modes.FIELD)) {
			return false;
		}

		// An explicit Username identifier accepts any EMAIL or FIELD type without looking at the
		// hint, which is how an empty hint can still match.
		if(identifier.equals(AutofillIdentifierType.Username)) {
			return true;
		}

		String[] trimmedUsernameHints = KnownAutofillIdentifiers.getUsernameTokens();
		boolean username = net.zetetic.strip.helpers.Collections.any(trimmedUsernameHints,
				s -> FieldType.matchesUsernameToken(lowercasedHint, s));

		// Checked only when no username token matched; null names are skipped by
		// matchesUsernameHintEither.
		String[] sourceValues = new String[] {this.name, this.mode};
		if(!username) {
			username = net.zetetic.strip.helpers.Collections.any(sourceValues,
					s -> FieldType.matchesUsernameHintEither(lowercasedHint, s));
		}

		String[] passwordHints = KnownAutofillIdentifiers.getPasswordTokens();
		boolean maybePassword = net.zetetic.strip.helpers.Collections.any(passwordHints,
				s -> FieldType.matchesPasswordTokenForUsername(lowercasedHint, s));

		// A masked type counts as a username only if the hint also looks like a password, while an
		// unmasked one is rejected when it does. An unmasked EMAIL type and hint email_address
		// match through the mode, as long as no password token occurs in the hint.
		if(this.is_masked) {
			return username && maybePassword;
		}

		return username && !maybePassword;
	}

	static boolean matchesTotpToken(String hint, String token) {
		return hint.contains(token.toLowerCase());
	}

	static boolean matchesAnyHintToken(String hint, String token) {
		// Two-way containment: hint web and token Website match because the lowercased token
		// contains the hint.
		return hint.contains(token.toLowerCase()) || token.toLowerCase().contains(hint);
	}

	static boolean matchesUsernameHintEither(String hint, String token) {
		return (token != null && hint.contains(token.toLowerCase())) ||
				(token != null && token.toLowerCase().contains(hint));
	}

	public long idx;
	public String name;
	public boolean is_masked;
	public String mode = FieldType.Modes.FIELD;

	/**
	 * Chooses a copy-button drawable per mode. NUMBER and PIN share one icon, and FIELD plus any
	 * unrecognized mode fall to the default.
	 */
	public int getImageResource() {
		switch (mode) {
			case Modes.PASSWORD:
				return R.drawable.btn_copy_password;
			case Modes.URL:
				return R.drawable.btn_copy_link;
			case Modes.NUMBER:
			case Modes.PIN:
				return R.drawable.btn_copy_lock;
			case Modes.EMAIL:
				return R.drawable.btn_copy_mail;
			case Modes.PHONE:
				return R.drawable.btn_copy_smartphone;
			case Modes.DATE:
				return R.drawable.btn_copy_calendar;
			case Modes.TOTP:
				return R.drawable.btn_top_timer;
			case Modes.SAACTION:
				return R.drawable.btn_copy_app;
			case Modes.NOTE:
				return R.drawable.btn_detail;
			case Modes.FIELD:
			default:
				return R.drawable.btn_copy;
		}
	}

	/**
	 * Returns null for a mode missing from ModeToName.
	 */
	public String getModeDescription() {
		return FieldType.ModeToName.get(this.mode);
	}

	public boolean matchesHint(String hint) {
		return this.matchesHint(hint, AutofillIdentifierType.Unknown);
	}

	@Override
	public boolean isDuplicateOf(FieldType value) {
		if(value == null) {
			return false;
		}

		// Compares content only and ignores id and idx, so two stored rows with different ids can
		// be duplicates. Names and modes count as equal when both are null.
		boolean sameName = ((this.name == null && value.name == null) || (this.name != null && this.name.equals(value.name)));
		boolean sameMode = ((this.mode == null && value.mode == null) || (this.mode != null && this.mode.equals(value.mode)));
		boolean sameMasking = this.is_masked == value.is_masked;
		return sameName && sameMode && sameMasking;
	}

	@Override
	public boolean isEqual(FieldType value) {
		// Unlike isDuplicateOf, a null id, name or mode on this side makes the result false, even
		// when comparing with itself.
		boolean isEqual = this.id != null && this.id.equals(value.id);
		isEqual = isEqual && (this.name != null && this.name.equals(value.name));
		isEqual = isEqual && (this.is_masked == value.is_masked);
		isEqual = isEqual && (this.mode != null && this.mode.equals(value.mode));
		isEqual = isEqual && (this.idx == value.idx);
		return isEqual;
	}

	public boolean matchesHint(String hint, AutofillIdentifierType type) {
		// An empty hint is rejected only for Unknown, because every token contains the empty
		// string and every type would match. The explicit identifiers may still match by type
		// alone.
		if(StringHelper.isNullOrEmpty(hint) && type.equals(AutofillIdentifierType.Unknown))
			return false;
		String lowercasedHint = StringHelper.isNullOrEmpty(hint) ? "" : hint.toLowerCase();
		switch (type) {
			case Username:
				return this.checkUsernameHint(lowercasedHint, type);
			case Password:
				return this.checkPasswordHint(lowercasedHint, type);
			case Totp:
				return this.checkTotpHint(lowercasedHint, type);
			case Unknown:
				return this.checkUnknownHint(lowercasedHint, type);
			// Identifier values other than the four handled return false.
			default:
				break;
		}

		return false;
	}
}
