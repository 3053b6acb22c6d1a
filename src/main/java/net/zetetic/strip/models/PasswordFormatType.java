/*
 * Password format choices, each with a display title and an example subtitle, plus mapping to and
 * from stored integers and titles. Four titles are fixed strings. websiteRules reads both of its
 * strings from resources when the enum first loads, so the application instance must exist by
 * then. Stored values skip 3 and 4, and any unknown title or value falls back to
 * numbersLettersMeta.
 */
package net.zetetic.strip.models;

import androidx.annotation.NonNull;

import net.zetetic.strip.R;
import net.zetetic.strip.helpers.CodebookApplication;

public enum PasswordFormatType {

    numbers("Numbers-only", "12345678"),
    numbersLetters ("Alpha-numeric", "a1B2c3D4"),
    numbersLettersMeta ("Random", "aB123$&"),
    diceWare("Dice Ware", "Sequence of randomly generated words"),
    websiteRules (CodebookApplication.getInstance().getString(R.string.password_format_website_rules),
                CodebookApplication.getInstance().getString(R.string.password_format_website_rules_example));

    private final String Title;
    private final String Subtitle;

    PasswordFormatType(@NonNull String title, @NonNull String subtitle) {
        this.Title = title;
        this.Subtitle = subtitle;
    }

    /**
     * Matching is exact and case-sensitive. For example, "random" does not equal "Random", so it
     * reaches the fallback and still returns numbersLettersMeta.
     */
    public static PasswordFormatType getByTitle(@NonNull String title) {
        if (title.equals(numbers.getTitle())) {
            return numbers;
        } else if (title.equals(numbersLetters.getTitle())) {
            return numbersLetters;
        } else if (title.equals(numbersLettersMeta.getTitle())) {
            return numbersLettersMeta;
        }  else if (title.equals(diceWare.getTitle())) {
            return diceWare;
        } else if (title.equals(websiteRules.getTitle())) {
            return websiteRules;
        }
        return numbersLettersMeta;
    }

    @NonNull
    public static PasswordFormatType getByValue(@NonNull Integer value) {
        // Unboxing a null Integer here throws NullPointerException. Any value other than 0, 1, 2,
        // 5 or 6 maps to numbersLettersMeta.
        switch (value) {
            case 0:
                return numbers;
            case 1:
                return numbersLetters;
            case 2:
                return numbersLettersMeta;
            case 5:
                return diceWare;
            case 6:
                return websiteRules;
            default:
                return numbersLettersMeta;
        }
    }

    public String getSubtitle() {
        return Subtitle;
    }

    public String getTitle() { return Title; }

    /**
     * Compares titles rather than constants, which keeps the result the inverse of getByValue:
     * numbers gives 0, diceWare 5 and websiteRules 6. The final 2 matches the fallback used in
     * both lookups.
     */
    public int getValue () {

        if (getTitle().equals(numbers.getTitle())) {
            return 0;
        } else if (getTitle().equals(numbersLetters.getTitle())) {
            return 1;
        } else if (getTitle().equals(numbersLettersMeta.getTitle())) {
            return 2;
        } else if (getTitle().equals(diceWare.getTitle())) {
            return 5;
        } else if (getTitle().equals(websiteRules.getTitle())) {
            return 6;
        }

        return 2;
    }
}
