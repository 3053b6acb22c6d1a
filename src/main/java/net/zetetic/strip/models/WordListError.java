/*
 * Lists the failure kinds WordList reports. toLocalizedString maps each kind to text, reading only
 * InvalidGroup from the application's string resources and returning fixed English for the others.
 */
package net.zetetic.strip.models;

import net.zetetic.strip.R;
import net.zetetic.strip.helpers.CodebookApplication;

public enum WordListError {
    InvalidSourceMaterial,
    NullByteArray,
    InvalidByteArrayLength,
    InvalidGroup;

    public String toLocalizedString() {

        // valueOf on this constant's own name gives back this same constant.
        WordListError error = WordListError.valueOf(this.name());

        if(error == WordListError.InvalidSourceMaterial)
            return "Invalid source material";
        if(error == NullByteArray)
            return "Null byte array";
        if(error == InvalidByteArrayLength)
            return "Invalid byte array length";
        if(error == InvalidGroup)
            return CodebookApplication.getInstance().getString(R.string.invalidGroup);
        else
            return "Unknown error";
    }
}
