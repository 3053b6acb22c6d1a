package net.zetetic.strip.models;

import com.google.common.io.CharStreams;

import net.zetetic.strip.helpers.CodebookApplication;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The 7776 words of the English Diceware list, in list order (dice digits 11111 to 66666), read
 * from assets/Diceware.txt, where each line is the dice digits, a tab and the word.
 */
public class Diceware {

    public static final List<String> WORDS = readWords();

    private static List<String> readWords() {
        List<String> words = new ArrayList<>();
        try (Reader reader = new InputStreamReader(CodebookApplication.getInstance().getAssets().open("Diceware.txt"), StandardCharsets.UTF_8)) {
            for (String line : CharStreams.readLines(reader)) {
                words.add(line.substring(line.indexOf('\t') + 1));
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return Collections.unmodifiableList(words);
    }
}
