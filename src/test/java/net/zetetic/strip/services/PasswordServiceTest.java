/*
 * Generates passwords through the service in each format and checks their characters and length,
 * and for website rules one character of each of the four kinds. Diceware output is split into
 * words that must all be in the word list. Each random check is repeated twenty times, and a
 * website-rules request too short to hold the four kinds must come back as an error.
 */
package net.zetetic.strip.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import net.zetetic.strip.core.Either;
import net.zetetic.strip.helpers.CodebookApplication;
import net.zetetic.strip.models.Diceware;
import net.zetetic.strip.models.PasswordFormatType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * PasswordService: each format draws from its own characters at the asked length, the website
 * rules format holds every kind of character, Diceware gives words of assets/Diceware.txt, the
 * look-alike characters are left out when asked, and a length the website rules cannot meet is an
 * error.
 */
@RunWith(RobolectricTestRunner.class)
public class PasswordServiceTest {

    /**
     * Matches any string that holds at least one of i, I, l, 1, |, o, O or 0.
     */
    private static final String LOOK_ALIKES = ".*[iIl1|oO0].*";

    private final PasswordService service = new PasswordService(CodebookApplication.getInstance());

    @Test
    public void eachFormatUsesItsCharactersAndLength() {
        for (int i = 0; i < 20; i++) {
            assertTrue(generate(PasswordFormatType.numbers, 12, false).matches("[0-9]{12}"));
            assertTrue(generate(PasswordFormatType.numbersLetters, 12, false).matches("[0-9a-zA-Z]{12}"));
            // Only the length is checked for this format, not its characters.
            assertEquals(12, generate(PasswordFormatType.numbersLettersMeta, 12, false).length());
            String rules = generate(PasswordFormatType.websiteRules, 8, false);
            assertEquals(8, rules.length());
            assertTrue(rules, rules.matches(".*[A-Z].*") && rules.matches(".*[a-z].*")
                    && rules.matches(".*[0-9].*") && rules.matches(".*[^A-Za-z0-9].*"));
        }
        // For Diceware the length is a word count, so 5 gives five space-separated words.
        String[] words = generate(PasswordFormatType.diceWare, 5, false).split(" ");
        assertEquals(5, words.length);
        for (String word : words) {
            assertTrue(word, Diceware.WORDS.contains(word));
        }
    }

    @Test
    public void lookAlikeCharactersAreLeftOutWhenAsked() {
        for (PasswordFormatType format : new PasswordFormatType[] {PasswordFormatType.numbers, PasswordFormatType.numbersLetters,
                PasswordFormatType.numbersLettersMeta, PasswordFormatType.websiteRules}) {
            for (int i = 0; i < 20; i++) {
                // A length of 32 gives each of the twenty rounds many chances to draw a look-alike
                // if any were allowed.
                assertFalse(format.getTitle(), generate(format, 32, true).matches(LOOK_ALIKES));
            }
        }
    }

    @Test
    public void websiteRulesShorterThanTheFourKindsOfCharacterIsAnError() {
        // Three characters cannot hold an upper, a lower, a digit and a symbol, so every attempt
        // fails and the service gives up after 1024 tries with this message.
        Either<Error, String> result = service.generatePassword(PasswordFormatType.websiteRules, 3, false);
        assertFalse(result.hasValue());
        assertEquals("Could not generate a password after 1024 attempts.", result.getError().getMessage());
    }

    private String generate(PasswordFormatType format, int length, boolean omitLookAlikes) {
        Either<Error, String> result = service.generatePassword(format, length, omitLookAlikes);
        // Any generation error fails the calling test here, before the value is read.
        assertTrue(result.hasValue());
        return result.getValue();
    }
}
