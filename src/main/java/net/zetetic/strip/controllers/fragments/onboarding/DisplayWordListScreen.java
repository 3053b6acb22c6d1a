/*
 * Shows the sync key as a list of words for the user to write down. WordList.getWords turns the
 * raw key into the words. On error its localized message replaces the intro text, and otherwise
 * the words are set five to a line across four lines. The constructor flag decides whether the
 * button goes back to the root or on to the completion screen.
 */
package net.zetetic.strip.controllers.fragments.onboarding;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.Arrays;

import net.zetetic.strip.R;
import net.zetetic.strip.core.Either;
import net.zetetic.strip.helpers.CodebookApplication;
import net.zetetic.strip.models.SyncKey;
import net.zetetic.strip.models.WordList;
import net.zetetic.strip.models.WordListError;

public class DisplayWordListScreen extends OnboardingScreen
{
    /**
     * False from the no-argument constructor, the path that continues to OnboardingCompleteScreen;
     * true makes the same button close back to the root.
     */
    private final boolean dismissAfterCompleted;

    private TextView message;
    private Button submit;

    public DisplayWordListScreen() {
        this(false);
    }

    public DisplayWordListScreen(boolean dismissAfterCompleted) {
        this.dismissAfterCompleted = dismissAfterCompleted;
    }

    @Override
    public void configureInterface() {

        setTitle(R.string.word_list_title);
        message = (TextView)findViewById(R.id.wordListMessage);
        submit = (Button)findViewById(R.id.wordListSubmitButton);
        // The label follows the same flag as the click action, Close when dismissing and Next
        // otherwise.
        submit.setText(getString(dismissAfterCompleted ? R.string.close : R.string.next));
        submit.setOnClickListener(l -> {

            if(dismissAfterCompleted) {
                popToRoot();
            } else {
                pushFragment(new OnboardingCompleteScreen());
            }
        });

        SyncKey syncKey = CodebookApplication.getInstance().getSyncKey();
        Either<WordListError, String[]> wordListResult = new WordList().getWords(syncKey.getRawKey());
        // On error the four word lines are left untouched and only the message shows the reason.
        if(wordListResult.errorExists()) {
            message.setText(wordListResult.getError().toLocalizedString());
        } else {
            TextView wordLine1 = (TextView) findViewById(R.id.worldLine1);
            TextView wordLine2 = (TextView) findViewById(R.id.worldLine2);
            TextView wordLine3 = (TextView) findViewById(R.id.worldLine3);
            TextView wordLine4 = (TextView) findViewById(R.id.worldLine4);
            String[] words = wordListResult.getValue();
            // Index ranges 0 to 4, 5 to 9, 10 to 14 and 15 to 19 fill the four lines, so the
            // layout expects twenty words.
            String[] wordsLine1 = Arrays.copyOfRange(words, 0, 5);
            String[] wordsLine2 = Arrays.copyOfRange(words, 5, 10);
            String[] wordsLine3 = Arrays.copyOfRange(words, 10, 15);
            String[] wordsLine4 = Arrays.copyOfRange(words, 15, 20);
            // Words on each line are joined with single spaces, as in "a b c d e".
            wordLine1.setText(TextUtils.join(" ", wordsLine1));
            wordLine2.setText(TextUtils.join(" ", wordsLine2));
            wordLine3.setText(TextUtils.join(" ", wordsLine3));
            wordLine4.setText(TextUtils.join(" ", wordsLine4));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_wordlist, container, false);
        return v;
    }
}
