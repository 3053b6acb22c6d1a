/*
 * A timer task that empties the clipboard through the application object, but only if the
 * clipboard still holds the text it was created with.
 */
package net.zetetic.strip.tasks;

import java.util.TimerTask;

import net.zetetic.strip.helpers.CodebookApplication;

import timber.log.Timber;

public class ClearClipboardTimerTask extends TimerTask {

    private final String TAG = getClass().getSimpleName();
    private final String initialClipboardContent;

    public ClearClipboardTimerTask(String initialClipboardContent) {
        this.initialClipboardContent = initialClipboardContent;
    }

    @Override
    public void run() {
        String currentClipboardContent = CodebookApplication.getInstance().getClipboardText();
        // Text copied after scheduling will not match the captured text, so it is left alone. For
        // example, if "abc" was captured and the user later copied "xyz", nothing is cleared.
        if (currentClipboardContent.equals(initialClipboardContent)) {
            CodebookApplication.getInstance().setClipboardText("");
            Timber.tag(TAG).i("Clipboard cleared");
        }
    }
}
