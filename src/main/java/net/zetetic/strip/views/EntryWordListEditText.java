/*
 * Turns each completed word in a multi-auto-complete field into a chip. replaceText swaps the
 * token before the cursor for the tokenizer-terminated word, covers the word with an ImageSpan
 * holding a ChipDrawable, and then notifies the listener. getEntryWords reads the words back from
 * those chip spans, so the chips, not the raw characters, make up the word list. setTokenizer must
 * run before any replacement, because replaceText uses the stored tokenizer.
 */
package net.zetetic.strip.views;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.method.QwertyKeyListener;
import android.text.style.ImageSpan;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatMultiAutoCompleteTextView;

import com.google.android.material.chip.ChipDrawable;

import net.zetetic.strip.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import timber.log.Timber;

public class EntryWordListEditText extends AppCompatMultiAutoCompleteTextView {

    final String TAG = EntryWordListEditText.class.getSimpleName();

    public interface EntryWordListListener {
        void entryWordChanged(EntryWordListEditText entryWordListEditText);
    }

    private EntryWordListListener entryWordListListener;
    /**
     * A local copy of the tokenizer given to the superclass, used by replaceText to find the token
     * bounds; it is null until setTokenizer is called.
     */
    Tokenizer tokenizer;

    public EntryWordListListener getEntryWordListListener() {
        return entryWordListListener;
    }

    public EntryWordListEditText(Context context) {
        super(context);
    }

    public EntryWordListEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EntryWordListEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public String[] getEntryWords() {
        List<String> words = new ArrayList<>();
        Editable editable = getEditableText();
        ImageSpan[] spans = editable.getSpans(0, editable.length(), ImageSpan.class);
        // Sorting by span start offset makes the returned words follow their order in the text;
        // for example, chips starting at 6 and at 0 come out as the word at 0, then the word at 6.
        Arrays.sort(spans, (span1, span2) -> editable.getSpanStart(span1) - editable.getSpanStart(span2));
        for (ImageSpan span : spans) {
            // The cast expects each ImageSpan in the text to hold a ChipDrawable, as replaceText
            // creates.
            ChipDrawable drawable = (ChipDrawable)span.getDrawable();
            if (drawable != null) {
                CharSequence text = drawable.getText();
                words.add(text.toString());
            }
        }
        return words.toArray((new String[words.size()]));
    }

    public void insertWordEntry(CharSequence word) {
        replaceText(word);
    }

    @Override
    protected void replaceText(CharSequence word) {
        Timber.tag(TAG).i("replaceText with %s", word);
        // Composing text is cleared first so the input method's pending text does not overlap the
        // range being replaced.
        clearComposingText();
        int end = getSelectionEnd();
        int start = tokenizer.findTokenStart(getText(), end);
        Editable editable = getText();
        // Records the replaced range and its old text with QwertyKeyListener, so the key listener
        // can treat the range as a replacement.
        QwertyKeyListener.markAsReplaced(editable, start, end, TextUtils.substring(editable, start, end));
        // terminateToken may add the tokenizer's separator, so the inserted text can be longer
        // than the word; for example, "cat" can become "cat, ".
        CharSequence original = tokenizer.terminateToken(word);
        ChipDrawable drawable = ChipDrawable.createFromResource(getContext(), R.xml.entry_word_chip);
        drawable.setText(word);
        ImageSpan span = new ImageSpan(drawable);
        // ImageSpan draws the drawable within its bounds, so the bounds are set to the chip's
        // intrinsic size.
        drawable.setBounds(0,0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        editable.replace(start, end, original);
        // The chip covers only word.length() characters from start, leaving any separator as plain
        // text. EXCLUSIVE_EXCLUSIVE keeps text typed right before or after the chip out of the
        // span.
        editable.setSpan(span, start, start + word.length(), Editable.SPAN_EXCLUSIVE_EXCLUSIVE);
        if(entryWordListListener != null){
            entryWordListListener.entryWordChanged(this);
        }
    }

    public void setEntryWordListListener(EntryWordListListener entryWordListListener) {
        this.entryWordListListener = entryWordListListener;
    }

    @Override
    public void setTokenizer(Tokenizer t) {
        super.setTokenizer(t);
        tokenizer = t;
    }
}
