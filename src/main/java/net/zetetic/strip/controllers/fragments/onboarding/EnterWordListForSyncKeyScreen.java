/*
 * Collects a sync key as a list of Diceware words typed into four group editors and saves the key
 * built from them. configureInterface gives every editor a shared prefix-matching dropdown, a
 * space tokenizer, a WordEntryInputFilter and a WordEntryTextWatcher. The filter lets characters
 * through only while the current word is still the start of some list word, and the watcher hands
 * exact matches to insertWordEntry and reports deletions. The editor's entry listener validates a
 * full group and then moves to the next group, opens the review layout when all four groups are
 * full and valid, or shows an error. currentWordGroup and currentViewState are shared by the focus
 * listeners, the expand buttons and displayCurrentWordGroup, and the submit button derives the key
 * from all words and saves it.
 */
package net.zetetic.strip.controllers.fragments.onboarding;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;

import androidx.annotation.IdRes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import net.zetetic.strip.R;
import net.zetetic.strip.core.Either;
import net.zetetic.strip.helpers.CodebookApplication;
import net.zetetic.strip.helpers.Collections;
import net.zetetic.strip.helpers.StringHelper;
import net.zetetic.strip.models.Diceware;
import net.zetetic.strip.models.SyncKey;
import net.zetetic.strip.models.WordList;
import net.zetetic.strip.models.WordListError;
import net.zetetic.strip.repositories.ZeteticSyncRepository;
import net.zetetic.strip.views.EntryWordListEditText;
import net.zetetic.strip.views.adapters.FilterableAdapter;

import timber.log.Timber;

public class EnterWordListForSyncKeyScreen extends OnboardingScreen {
    /**
     * Splits the editor text into tokens at single spaces, so the dropdown completes only the word
     * under the cursor.
     */
    public static class SpaceTokenizer implements MultiAutoCompleteTextView.Tokenizer {
        @Override
        public int findTokenEnd(CharSequence charSequence, int cursor) {
            // Scans forward from the cursor and returns the index of the first space, or the text
            // length when no space follows; in "ab cd" with cursor 0 the end is 2.
            int length = charSequence.length();

            while (cursor < length) {
                if (charSequence.charAt(cursor) == ' ')
                    return cursor;
                else
                    cursor++;
            }

            return length;
        }

        @Override
        public int findTokenStart(CharSequence charSequence, int cursor) {
            // Walks back until the character before the cursor is a space or the start is reached;
            // in "ab cd" with cursor 4 the start is 3.
            while (cursor > 0 && charSequence.charAt(cursor - 1) != ' ') {
                cursor--;
            }

            return cursor;
        }

        @Override
        public CharSequence terminateToken(CharSequence charSequence) {
            int i = charSequence.length();

            // Steps back over trailing spaces to find the last non-space character.
            while (i > 0 && charSequence.charAt(i - 1) == ' ') {
                i--;
            }

            if (i > 0 && charSequence.charAt(i - 1) == ' ') {
                return charSequence;
            } else {
                // Returns the chosen word followed by one space so the next word starts a new
                // token; for styled text, the spans of the completion text are copied onto the
                // longer string.
                if (charSequence instanceof Spanned) {
                    SpannableString sp = new SpannableString(charSequence + " ");
                    TextUtils.copySpansFrom((Spanned) charSequence, 0, charSequence.length(), Object.class, sp, 0);
                    return sp;
                } else {
                    return charSequence + " ";
                }
            }
        }
    }

    /**
     * Decides for each edit whether the new text may enter the editor, accepting it only while the
     * word being typed is still the start of some Diceware word.
     */
    public class WordEntryInputFilter implements InputFilter {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            boolean dontInsert = false;
            boolean finalWord = false;
            String inputText;

            // With an empty editor, the whole inserted text, trimmed, is the word to check.
            if(dest.length() == 0) {
                inputText = source.toString().trim();
            } else if (dstart == dend && source.length() == 1) {
                if(source.equals(" ")) {
                    dontInsert = true;
                    // A space ends the word typed so far.
                    finalWord = true;
                }
                // Only the last word typed so far is matched against the word list
                CharSequence lastWord = dest.toString().contains(" ") ? dest.subSequence(dest.toString().lastIndexOf(' '), dest.length()) : dest.toString();
                inputText = String.format("%s%s", lastWord, source).toLowerCase().trim();
            } else {
                inputText = source.toString().trim();
            }

            // The search stops at the first word that equals or starts with the input. A word only
            // becomes an entry when it is typed in full, one character at a time, and a space
            // follows it.
            boolean foundPartialMatch = false;
            for(String word : Diceware.WORDS) {
                // List words are lowercased for the comparison; the input is lowercased only in
                // the single-character branch.
                String entry = word.toLowerCase();
                if(entry.contentEquals(inputText)) {
                    foundPartialMatch = true;
                    if(finalWord) {
                        // The word is inserted as it appears in the list, and the space is not.
                        editor.insertWordEntry(word);
                    }
                    break;
                } else if(entry.startsWith(inputText)) {
                    foundPartialMatch = true;
                    break;
                }
            }

            // A group that already holds WordsPerGroup image spans takes no new text. Returning ""
            // drops the inserted text, but a deleted range is still removed, so entries can be
            // erased. A typed space is swallowed, and text that matches no word is dropped.
            return dest.getSpans(0, dest.length(), ImageSpan.class).length == WordList.WordsPerGroup
                    ? ""
                    : dontInsert
                    ? ""
                    : foundPartialMatch
                    ? source
                    : "";
        }

        private String TAG = this.getClass().getSimpleName();
        /**
         * Editor that receives each completed word through insertWordEntry.
         */
        private final EntryWordListEditText editor;

        public WordEntryInputFilter(EntryWordListEditText editor) { this.editor = editor; }
    }

    /**
     * Reacts after an edit: it hands text equal to a list word to insertWordEntry, removes image
     * spans left inside shrinking edits and tells the editor's listener about deletions.
     */
    public static class WordEntryTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {

        }

        /**
         * isSameContent and isSameText compare in the same way: the whole list word against the
         * sequence, case-sensitively, with contentEquals.
         */
        public static boolean isSameContent(CharSequence sequence, String entry) {
            return matchesContent(sequence, entry);
        }

        private static boolean matchesContent(CharSequence sequence, String entry) {
            return entry.contentEquals(sequence);
        }

        public static boolean isSameText(CharSequence sequence, String entry) {
            return matchesText(sequence, entry);
        }

        private static boolean matchesText(CharSequence sequence, String entry) {
            return entry.contentEquals(sequence);
        }

        @Override
        public void onTextChanged(CharSequence sequence, int start, int before, int count) {
            // before != 0 means existing characters were replaced or removed. The text from start
            // to the end is then looked up as an exact list word and, if one is found, passed to
            // insertWordEntry.
            if(before != 0) {
                CharSequence entryText = sequence.subSequence(start, sequence.length());
                CharSequence match = Collections.singleOrDefault(Diceware.WORDS, entry -> isSameContent(entryText, entry));
                if(!StringHelper.isNullOrEmpty(match)) {
                    editText.insertWordEntry(match);
                }
            }

            // When a replacement is shorter than the text it removed and the whole editor content
            // equals no list word, image spans inside the new range start to start + count are
            // deleted along with that text. For example, start 4, before 3, count 1 checks the
            // range from 4 to 5.
            if(before > count && count > 0) {
                boolean invalidMatch = !Collections.any(Diceware.WORDS, entry -> isSameText(sequence, entry));
                if(invalidMatch) {
                    Editable buffer = editText.getEditableText();
                    int replaceIndex = start + count;
                    ImageSpan[] spans = buffer.getSpans(start, replaceIndex ,ImageSpan.class);
                    if(spans != null && spans.length > 0) {
                        editText.getEditableText().replace(start, replaceIndex, "");
                    }
                }
            }

            // count == 0 means nothing was inserted, only removed; the entry listener set in
            // configureInterface then re-checks the group.
            if(count == 0) {
                editText.getEntryWordListListener().entryWordChanged(editText);
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }

        private final EntryWordListEditText editText;

        public WordEntryTextWatcher(EntryWordListEditText editText) { this.editText = editText; }
    }

    /**
     * Group that displayCurrentWordGroup shows and focuses; focus changes, the expand buttons and
     * moveToNextWordGroup update it.
     */
    private WordGroup currentWordGroup = WordGroup.WordGroup1;
    /**
     * Collapsed shows only the current group; Expanded shows all four.
     */
    private ViewState currentViewState = ViewState.Collapsed;

    public enum ViewState {
        Collapsed,
        Expanded
    }

    public enum WordGroup {
        WordGroup1,
        WordGroup2,
        WordGroup3,
        WordGroup4
    }

    /**
     * Validates single groups and derives the key bytes from the full word list.
     */
    private final WordList wordList = new WordList();

    private void displayCurrentWordGroup() {
        @IdRes int displayWordGroupId = this.currentWordGroup == WordGroup.WordGroup1
                ? R.id.word_group_one
                : this.currentWordGroup == WordGroup.WordGroup2
                ? R.id.word_group_two
                : this.currentWordGroup == WordGroup.WordGroup3
                ? R.id.word_group_three
                : this.currentWordGroup == WordGroup.WordGroup4
                ? R.id.word_group_four
                : 0;

        @IdRes int[] groups = new int[] {
                R.id.word_group_one,
                R.id.word_group_two,
                R.id.word_group_three,
                R.id.word_group_four
        };

        // First applies the view state to all four groups: visible when expanded, gone when
        // collapsed.
        for(int group : groups) {
            View layout = findViewById(group);
            if(layout != null) {
                layout.setVisibility(this.currentViewState == ViewState.Expanded ? View.VISIBLE : View.GONE);
            }
        }

        // Then the current group is shown in either state, and its editor, found by the "editor"
        // tag, gets keyboard focus, so the collapsed view shows exactly one group.
        View wordGroup = findViewById(displayWordGroupId);
        if(wordGroup != null) {
            wordGroup.setVisibility(View.VISIBLE);
            EditText editText = (EditText) wordGroup.findViewWithTag("editor");
            if(editText != null) {
                CodebookApplication.getInstance().setKeyboardFocus(editText);
            }
        }
    }

    /**
     * Used when a full group fails validation: hides the review list and shows the
     * invalid-word-list text in red.
     */
    private void displayErrorMessage() {
        LinearLayout reviewLayout = (LinearLayout) findViewById(R.id.review_list_layout);
        LinearLayout instructionsLayout = (LinearLayout) findViewById(R.id.entry_instructions_layout);

        reviewLayout.setVisibility(View.GONE);
        instructionsLayout.setVisibility(View.VISIBLE);

        TextView instructionText = (TextView) findViewById(R.id.entry_instructions_text);
        if (instructionText != null) {
            instructionText.setText(getString(R.string.link_invalid_word_list));
            instructionText.setTextColor(getResources().getColor(R.color.colorErrorRed));
        }
    }

    /**
     * Used once all four groups are full and valid: dismisses the keyboard, shows every group and
     * the review list, and hides the instructions.
     */
    private void displayReviewAllWords(EntryWordListEditText editText) {
        LinearLayout reviewLayout = (LinearLayout) findViewById(R.id.review_list_layout);
        LinearLayout instructionsLayout = (LinearLayout) findViewById(R.id.entry_instructions_layout);

        CodebookApplication instance = CodebookApplication.getInstance();
        instance.dismissKeyboard(editText.getWindowToken());

        @IdRes int[] groups = new int[] {
                R.id.word_group_one,
                R.id.word_group_two,
                R.id.word_group_three,
                R.id.word_group_four
        };

        for(int group : groups) {
            View layout = findViewById(group);
            if(layout != null) {
                layout.setVisibility(View.VISIBLE);
            }
        }

        // Recording Expanded stops a later displayCurrentWordGroup from hiding the other groups.
        currentViewState = ViewState.Expanded;

        reviewLayout.requestFocus();
        reviewLayout.setVisibility(View.VISIBLE);
        instructionsLayout.setVisibility(View.GONE);
    }

    /**
     * Restores the default instructions in black, undoing the red error state left by
     * displayErrorMessage.
     */
    private void displayWordListInstructions() {
        LinearLayout reviewLayout = (LinearLayout) findViewById(R.id.review_list_layout);
        LinearLayout instructionsLayout = (LinearLayout) findViewById(R.id.entry_instructions_layout);

        reviewLayout.setVisibility(View.GONE);
        instructionsLayout.setVisibility(View.VISIBLE);

        TextView instructionText = (TextView) findViewById(R.id.entry_instructions_text);
        if (instructionText != null) {
            instructionText.setText(getString(R.string.instructions_link_car));
            instructionText.setTextColor(getResources().getColor(R.color.colorBlack));
        }
    }

    /**
     * Returns the group editors other than the given one, for the all-groups check in the entry
     * listener.
     */
    private EntryWordListEditText[] getOtherEditTextExcept(EntryWordListEditText entryText) {
        EntryWordListEditText[] groupEditTexts = new EntryWordListEditText[] {
                (EntryWordListEditText) findViewById(R.id.group_1_editor),
                (EntryWordListEditText) findViewById(R.id.group_2_editor),
                (EntryWordListEditText) findViewById(R.id.group_3_editor),
                (EntryWordListEditText) findViewById(R.id.group_4_editor)
        };

        List<EntryWordListEditText> otherEditTexts = Collections.except(
                Arrays.asList(groupEditTexts),
                java.util.Collections.singletonList(entryText));

        return otherEditTexts.toArray(new EntryWordListEditText[otherEditTexts.size()]);
    }

    /**
     * Advances 1 to 2 to 3 to 4 and wraps 4 back to 1, then shows and focuses the new group.
     */
    private void moveToNextWordGroup() {
        if(this.currentWordGroup == WordGroup.WordGroup1) {
            this.currentWordGroup = WordGroup.WordGroup2;
        } else if(this.currentWordGroup == WordGroup.WordGroup2) {
            this.currentWordGroup = WordGroup.WordGroup3;
        } else if(this.currentWordGroup == WordGroup.WordGroup3) {
            this.currentWordGroup = WordGroup.WordGroup4;
        } else if(this.currentWordGroup == WordGroup.WordGroup4) {
            this.currentWordGroup = WordGroup.WordGroup1;
        }

        displayCurrentWordGroup();
    }

    /**
     * Returns true only when each given editor holds exactly WordsPerGroup words and
     * wordList.validateGroup accepts them.
     */
    private boolean validateWordGroups(EntryWordListEditText... entryTexts) {
        boolean valid = true;

        for(EntryWordListEditText editText : entryTexts) {
            String[] entryWords = editText.getEntryWords();
            // A group with the wrong word count stops the check at once, leaving the backgrounds
            // of that editor and any later ones unchanged.
            if(entryWords.length != WordList.WordsPerGroup) {
                return false;
            }

            LinearLayout wordGroup = ((LinearLayout) editText.getParent());
            Either<WordListError, Boolean> validation = wordList.validateGroup(entryWords);

            // A group fails on an error or on a false result. Only an error paints its parent
            // layout red; a false result without an error leaves the colour as it was. Checking
            // goes on so each remaining group's background is updated.
            if(validation.errorExists() || !validation.getValue()) {
                if (validation.errorExists() && wordGroup != null) {
                    wordGroup.setBackgroundColor(getResources().getColor(R.color.colorErrorRed));
                }

                valid = false;
            } else if(wordGroup != null) {
                // A passing group is reset to white, which clears an earlier red mark.
                wordGroup.setBackgroundColor(getResources().getColor(R.color.colorWhite));
            }
        }

        return valid;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_onboarding_enter_word_list, container, false);
    }

    @Override
    public void configureInterface() {
        setTitle("Enter Word List");

        // One adapter serves all four editors and suggests list words that start with the current
        // token.
        FilterableAdapter adapter = new FilterableAdapter<>(CodebookApplication.getInstance(), R.layout.dropdown_item_simple, R.id.text_item, Diceware.WORDS, String::startsWith);

        EntryWordListEditText editor1 = (EntryWordListEditText) findViewById(R.id.group_1_editor);
        EntryWordListEditText editor2 = (EntryWordListEditText) findViewById(R.id.group_2_editor);
        EntryWordListEditText editor3 = (EntryWordListEditText) findViewById(R.id.group_3_editor);
        EntryWordListEditText editor4 = (EntryWordListEditText) findViewById(R.id.group_4_editor);

        EntryWordListEditText[] groupEditTexts = new EntryWordListEditText[] {
                editor1,
                editor2,
                editor3,
                editor4
        };

        TextView expandWordGroupButton1 = (TextView) findViewById(R.id.word_group_expand_button_1);
        TextView expandWordGroupButton2 = (TextView) findViewById(R.id.word_group_expand_button_2);
        TextView expandWordGroupButton3 = (TextView) findViewById(R.id.word_group_expand_button_3);
        TextView expandWordGroupButton4 = (TextView) findViewById(R.id.word_group_expand_button_4);

        TextView expandWordGroupButtons[] = new TextView[] {
            expandWordGroupButton1,
            expandWordGroupButton2,
            expandWordGroupButton3,
            expandWordGroupButton4
        };

        for(EntryWordListEditText entryText : groupEditTexts) {
            // & binds tighter than |, so the auto-complete flag is cleared first and then the
            // no-suggestions flag and the visible-password variation are added, asking the
            // keyboard not to offer its own suggestions.
            entryText.setRawInputType(entryText.getInputType() & ~EditorInfo.TYPE_TEXT_FLAG_AUTO_COMPLETE
                    | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);

            // Dropdown suggestions appear after one typed character.
            entryText.setThreshold(1);
            entryText.setAdapter(adapter);
            entryText.setTokenizer(new SpaceTokenizer());
            // setFilters replaces any filters the editor already had. The filter acts before text
            // enters the editor and the watcher after, so the watcher sees only text the filter
            // let through.
            entryText.setFilters(new InputFilter[] { new WordEntryInputFilter(entryText)});
            entryText.addTextChangedListener(new WordEntryTextWatcher(entryText));
            // Focus decides which group moveToNextWordGroup advances from; tapping into group 3
            // and completing it moves on to group 4.
            entryText.setOnFocusChangeListener((View view, boolean hasFocus) -> {
                if(hasFocus) {
                    if(view.getId() == R.id.group_1_editor) {
                        currentWordGroup = WordGroup.WordGroup1;
                    } else if(view.getId() == R.id.group_2_editor) {
                        currentWordGroup = WordGroup.WordGroup2;
                    } else if(view.getId() == R.id.group_3_editor) {
                        currentWordGroup = WordGroup.WordGroup3;
                    } else if(view.getId() == R.id.group_4_editor) {
                        currentWordGroup = WordGroup.WordGroup4;
                    }
                }
            });
            // Runs when the editor reports a change to its entries; an incomplete group keeps the
            // standard instructions.
            entryText.setEntryWordListListener(editText -> {
                String[] entryWords = editText.getEntryWords();
                if (entryWords == null || entryWords.length != WordList.WordsPerGroup) {
                    this.displayWordListInstructions();
                    return;
                }

                // For a valid group, the review is shown if the other three editors are also full
                // and valid; otherwise focus moves to the next group. For example, completing
                // group 2 while groups 1 and 3 are full and group 4 is empty leaves two others, so
                // group 3 is focused next.
                if(this.validateWordGroups(editText)) {
                    this.displayWordListInstructions();

                    Collection<EntryWordListEditText> others = Collections.filter(
                            Arrays.asList(getOtherEditTextExcept(editText)),
                            editText1 -> editText1.getEntryWords().length == WordList.WordsPerGroup);

                    EntryWordListEditText[] otherEditTexts = others.toArray(new EntryWordListEditText[others.size()]);

                    // Validating the others also repaints their backgrounds.
                    if(otherEditTexts.length == 3 && this.validateWordGroups(otherEditTexts)) {
                        this.displayReviewAllWords(editText);
                    } else {
                        this.moveToNextWordGroup();
                    }
                } else {
                    this.displayErrorMessage();
                }
            });
        }

        for(TextView button : expandWordGroupButtons) {
            // Each tap toggles between collapsed and expanded and selects the button's group. From
            // collapsed, tapping button 3 shows all four groups with group 3 focused, and tapping
            // it again collapses to group 3 alone.
            button.setOnClickListener(view -> {
                this.currentViewState = this.currentViewState == ViewState.Expanded
                        ? ViewState.Collapsed
                        : ViewState.Expanded;

                if(button.getId() == R.id.word_group_expand_button_1) {
                    this.currentWordGroup = WordGroup.WordGroup1;
                } else if(button.getId() == R.id.word_group_expand_button_2) {
                    this.currentWordGroup = WordGroup.WordGroup2;
                } else if(button.getId() == R.id.word_group_expand_button_3) {
                    this.currentWordGroup = WordGroup.WordGroup3;
                } else if(button.getId() == R.id.word_group_expand_button_4) {
                    this.currentWordGroup = WordGroup.WordGroup4;
                }

                Timber.tag(TAG).i("Set current word group to:%s", currentWordGroup);

                displayCurrentWordGroup();
            });
        }

        Button submitWordList = (Button) findViewById(R.id.enter_word_list_submit);
        if(submitWordList != null) {
            submitWordList.setOnClickListener(view -> {
                List<String> allEntryWords = new ArrayList<>();
                // Words are joined in group order, 1 to 4, so getKey receives them in that order.
                for(EntryWordListEditText entryText : groupEditTexts) {
                    allEntryWords.addAll(Arrays.asList(entryText.getEntryWords()));
                }

                Either<WordListError, byte[]> x = wordList.getKey(allEntryWords.toArray(new String[allEntryWords.size()]));

                // An error from getKey is shown in place of the instructions text.
                if(x.errorExists()) {
                    TextView instructionText = (TextView) findViewById(R.id.entry_instructions_text);
                    if(instructionText != null) {
                        instructionText.setText(x.getError().toLocalizedString());
                    }
                } else {
                    queueEvent("SyncKeyWordListEntered");
                    SyncKey syncKey = new SyncKey(x.getValue());
                    // An invalid SyncKey is neither saved nor followed by navigation, and no
                    // message is shown.
                    if(syncKey.isValid()) {
                        ZeteticSyncRepository repository = new ZeteticSyncRepository();
                        repository.save(syncKey);
                        this.pushFragment(new SyncKeyAvailableScreen(true));
                    }
                }
            });
        }

        // Initial display: collapsed, with group 1 visible and focused.
        displayCurrentWordGroup();
    }
}
