/*
 * An immutable title and subtitle pair for a sync settings row, plus four shared label strings.
 */
package net.zetetic.strip.views;

import net.zetetic.strip.R;
import net.zetetic.strip.helpers.CodebookApplication;

public class SyncOption {

    /**
     * The labels are loaded from the application's string resources when the class is first
     * initialized, so the application instance must exist by then. Because the fields are final,
     * the labels keep their first values even if the locale later changes.
     */
    public static final String SERVICE = CodebookApplication.getInstance().getString(R.string.dropbox), ACCOUNT = CodebookApplication.getInstance().getString(R.string.account),
            COMPUTER = CodebookApplication.getInstance().getString(R.string.computer), AUTO_SYNC = CodebookApplication.getInstance().getString(R.string.auto_sync);
    private final String title, subtitle;

    public SyncOption(String title, String subtitle){
        this.title = title;
        this.subtitle = subtitle;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getTitle() {
        return title;
    }
}
