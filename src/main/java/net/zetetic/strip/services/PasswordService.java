/*
 * Generates passwords either from character sets or as Diceware phrases. The constructor loads a
 * tab-separated word list asset into a map from five-digit dice keys to words. generatePassword
 * picks the character pool for the format and draws characters with RandomGenerator; for Diceware
 * it turns each five-digit group into a word. The websiteRules format redraws until a password of
 * exactly the requested length holds uppercase, lowercase, digit and punctuation characters, and
 * returns an error after a fixed number of attempts.
 */
package net.zetetic.strip.services;

import android.content.Context;

import com.google.common.base.CharMatcher;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.StringTokenizer;

import net.zetetic.strip.R;
import net.zetetic.strip.core.Either;
import net.zetetic.strip.helpers.CodebookApplication;
import net.zetetic.strip.helpers.DefaultRandomSource;
import net.zetetic.strip.helpers.RandomGenerator;
import net.zetetic.strip.models.PasswordFormatType;

public class PasswordService {
  private int INT_SIZE = 32;

  public PasswordService(Context context) {
    this.context = context;
    try {
      populateDictionary();
    } catch (IOException e) {
    }
  }

  private final Context context;
  private final int MAX_REQUEST_ATTEMPTS = 1024;
  private final Hashtable<String, String> dictionary = new Hashtable<>();

  /**
   * filter is placed inside a regex character class. Example: filtering 0123456789 with the
   * ambiguous set gives 23456789.
   */
  private String filterFromSet(String set, String filter) {
    String matcher = String.format("[%s]", filter);
    return set.replaceAll(matcher, "");
  }

  private char generateRandomElementFromSet(RandomGenerator generator, String set) {
    int setLength = set.length();
    // The modulo keeps the index inside the set even if randomInt returns setLength or more.
    return set.charAt(generator.randomInt(setLength) % setLength);
  }

  private String getDiceWare(String diceRoll) {
    String result = "";
    // Example: the roll 1234565432 gives the words for keys 12345 and 65432, joined by one space
    // with none at the end.
    for (int i = 0; i <= diceRoll.length() - 5; i += 5) {
      String key = diceRoll.substring(i, i + 5);
      String word = dictionary.get(key);
      if (i < diceRoll.length() - 5) {
        result += word + " ";
      } else {
        result += word;
      }
    }

    return result;
  }

  private void populateDictionary() throws IOException {
    InputStream is = context.getAssets().open("Diceware.txt");
    int size = is.available();

    byte[] buffer = new byte[size];

    is.read(buffer);

    is.close();

    String entries = new String(buffer);
    StringTokenizer st1 = new StringTokenizer(entries, "\n");

    // Each line holds a key and a word separated by a tab; a later line with the same key replaces
    // the earlier word.
    while (st1.hasMoreElements()) {
      StringTokenizer st2 = new StringTokenizer(st1.nextToken(), "\t");

      dictionary.put(st2.nextToken(), st2.nextToken());
    }
  }

  /**
   * Returns a value in every case except when websiteRules exhausts its attempts. For diceWare,
   * passwordLength counts words, not characters.
   */
  public Either<Error, String> generatePassword(
      PasswordFormatType passwordType, int passwordLength, boolean removeSimilar) {
    StringBuilder password = new StringBuilder(passwordLength);
    final String numbers = "0123456789";
    final String lower = "abcdefghijklmnopqrstuvwxyz";
    final String upper = lower.toUpperCase();
    final String punctuation = "!@#$%^&*()_+-='<>,./?';:][{}/\\|~`\"";
    final String ambiguousCharacters = "iIl1|oO0";

    String availableCharacters = "";

    switch (passwordType) {
      case numbers:
        availableCharacters = String.format("%s", numbers);
        break;
      case numbersLetters:
        availableCharacters = String.format("%s%s", numbers, lower + upper);
        break;
      case diceWare:
        // Diceware draws only the digits 1 to 6, one digit per die.
        availableCharacters = String.format("%s", "123456");
        break;
      case websiteRules:
      case numbersLettersMeta:
        availableCharacters = String.format("%s%s%s", numbers, lower + upper, punctuation);
        break;
      default:
        availableCharacters = "";
    }

    if (removeSimilar) {
      // Removes i, I, l, 1, |, o, O and 0 from the pool; for diceWare none of the digits are
      // affected.
      availableCharacters = availableCharacters.replaceAll(String.format("[%s]", ambiguousCharacters), "");
    }

    int availableCharacterCount = availableCharacters.length();
    int passwordCounter = 0;
    RandomGenerator randomGen = new RandomGenerator(new DefaultRandomSource());

    // Generate a new rand until one char is from set

    if (passwordType.equals(PasswordFormatType.diceWare)) {
      // Example: 4 words need 20 dice digits.
      passwordLength = passwordLength * 5;
    }

    if (passwordType.equals(PasswordFormatType.websiteRules)) {
      // Each character is drawn from the whole pool, so the four categories are met only by
      // chance. The matchers use the same filtered sets, so removed characters are never counted.
      CharMatcher upperSet = CharMatcher.anyOf(removeSimilar ? filterFromSet(upper, ambiguousCharacters) : upper);
      CharMatcher lowerSet = CharMatcher.anyOf(removeSimilar ? filterFromSet(lower, ambiguousCharacters) : lower);
      CharMatcher numbersSet =
          CharMatcher.anyOf(removeSimilar ? filterFromSet(numbers, ambiguousCharacters) : numbers);
      CharMatcher punctuationSet =
          CharMatcher.anyOf(removeSimilar ? filterFromSet(punctuation, ambiguousCharacters) : punctuation);

      boolean uppercase = false;
      boolean lowercase = false;
      boolean number = false;
      boolean punctuations = false;
      int requestAttemptCounter = 0;
      boolean generationComplete = false;

      do {
        char generatedCharacter = generateRandomElementFromSet(randomGen, availableCharacters);
        password.append(generatedCharacter);

        if (uppercase == false) {
          uppercase = upperSet.matches(generatedCharacter);
        }
        if (lowercase == false) {
          lowercase = lowerSet.matches(generatedCharacter);
        }
        if (number == false) {
          number = numbersSet.matches(generatedCharacter);
        }
        if (punctuations == false) {
          punctuations = punctuationSet.matches(generatedCharacter);
        }

        int passwordContentLength = password.length();

        // Complete only when the length is exactly reached and all four categories have been seen.
        generationComplete =
            passwordContentLength == passwordLength && uppercase && lowercase && number && punctuations;

        // If the requested length is reached without all categories, the next character makes the
        // password too long and the attempt restarts from empty. A length under 4 can never hold
        // all four categories, so it always ends in the error.
        if (passwordContentLength > passwordLength) {
          password.setLength(0);
          uppercase = false;
          lowercase = false;
          number = false;
          punctuations = false;
          ++requestAttemptCounter;
          // After 1024 discarded attempts, an error message formatted with that count is returned
          // instead of a password.
          if (requestAttemptCounter == MAX_REQUEST_ATTEMPTS) {
            String messageTemplate =
                CodebookApplication.getInstance().getString(R.string.length_random_req_error);
            String errorMessage = String.format(messageTemplate, MAX_REQUEST_ATTEMPTS);
            return Either.error(new Error(errorMessage));
          }
        }
      } while (!generationComplete);

    } else {
      // Other formats take exactly passwordLength draws with no category rules.
      while (passwordCounter < passwordLength) {
        char randomCharacter = generateRandomElementFromSet(randomGen, availableCharacters);

        password.append(randomCharacter);
        passwordCounter++;
      }
    }

    String passwordValue = password.toString();

    if (passwordType.equals(PasswordFormatType.diceWare)) {
      passwordValue = getDiceWare(passwordValue);
    }

    return Either.value(passwordValue);
  }
}
