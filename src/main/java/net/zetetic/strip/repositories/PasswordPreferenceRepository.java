package net.zetetic.strip.repositories;

import net.zetetic.strip.models.PasswordFormatType;
import net.zetetic.strip.models.Preference;

/**
 * Strip preferences ({@link Preference}) repository for password generation.
 *
 */
public class PasswordPreferenceRepository
{

    /**
     * Used when no "PasswordLength" value is stored, or the stored value is empty.
     */
    public static final int PASSWORD_DEFAULT_LENGTH = 4;

    public static final int PASSWORD_LENGTH_OFFSET = 4;


    private final PreferenceRepository preferenceRepository;

    public PasswordPreferenceRepository()
    {
        preferenceRepository = new PreferenceRepository();
    }

    /**
     * Gets indistinguishable characters preference being omitted.
     *
     * @return whether or not indistinguishable characters to be omitted.
     */
    public boolean getOmitIndistinguishableCharacters()
    {
        Preference preference = preferenceRepository.getPreference("PasswordOmitCharacters");

        if (preference != null) {
            // If this is set, try to return it.
            if ((preference.value != null) && (preference.value.length() > 0)) {
                // Boolean.valueOf is true only for "true" in any letter case, so any other
                // non-empty text reads as false.
                return Boolean.valueOf(preference.value);
            }
        }

        // Return the default if nothing else
        return false;
    }

    /**
     * Gets password format type name.
     *
     * @return the password format type name
     */
    public String getPasswordFormatTypeName() {
        return getPreferredPasswordFormatType().getTitle();
    }

    /**
     * Gets preferred password format type.
     *
     * @return the preferred password format type
     */
    public PasswordFormatType getPreferredPasswordFormatType()
    {
        Preference preference = preferenceRepository.getPreference("PasswordType");

        // A missing or empty value falls back to numbersLettersMeta. A non-numeric value makes
        // Integer.valueOf throw NumberFormatException.
        if ((preference.value != null) && (preference.value.length() > 0)) {
            return PasswordFormatType.getByValue(Integer.valueOf(preference.value));
        }

        return PasswordFormatType.numbersLettersMeta;
    }

    /**
     * Gets preferred password length.
     *
     * @return the preferred password length
     */
    public int getPreferredPasswordLength()
    {
        Preference preference = preferenceRepository.getPreference("PasswordLength");

        if (preference != null) {
            // If this is set, try to return it.
            if ((preference.value != null) && (preference.value.length() > 0)) {
                // A stored value that is not an integer throws NumberFormatException here instead
                // of falling back to the default.
                return Integer.valueOf(preference.value);
            }
        }

        // Return the default if nothing else
        return PASSWORD_DEFAULT_LENGTH;
    }

    /**
     * Sets omit indistinguishable characters.
     *
     * @param omit the omit
     */
    public void setOmitIndistinguishableCharacters(boolean omit)
    {
        // The stored row is loaded first so that save sees its id. When no row exists,
        // getPreference hands back a new Preference.
        Preference preference = preferenceRepository.getPreference("PasswordOmitCharacters");

        preference.name = "PasswordOmitCharacters";
        preference.scope = "Strip.PasswordGenerator";
        preference.value = String.valueOf(omit);

        preferenceRepository.save(preference);
    }

    /**
     * Sets preferred password format type.
     *
     * @param typeName the type name
     */
    public void setPreferredPasswordFormatType(String typeName)
    {
        PasswordFormatType formatType = PasswordFormatType.getByTitle(typeName);
        Preference preference = preferenceRepository.getPreference("PasswordType");

        preference.name = "PasswordType";
        preference.scope = "Strip.PasswordGenerator";
        // The numeric value of the format type is stored, not its title.
        // getPreferredPasswordFormatType maps it back with getByValue.
        preference.value = String.valueOf(formatType.getValue());

        preferenceRepository.save(preference);
    }

    /**
     * Sets preferred password length.
     *
     * @param length the length
     */
    public void setPreferredPasswordLength(int length)
    {
        Preference preference = preferenceRepository.getPreference("PasswordLength");

        preference.name = "PasswordLength";
        preference.scope = "Strip.PasswordGenerator";
        preference.value = String.valueOf(length);

        preferenceRepository.save(preference);
    }

}
