/*
 * Says whether the local or the remote side has authority in a conflict; each constant carries a
 * numeric value and a string resource that toString shows.
 */
package net.zetetic.strip.models;

import net.zetetic.strip.R;
import net.zetetic.strip.helpers.CodebookApplication;

public enum ConflictAuthority {
    Local(1, R.string.p2p_update_local),
    Remote(2, R.string.p2p_update_remote);

    private final int value;
    private final int stringResource;

    private static final int AuthorityDatabase = 1;
    private static final int AuthorityChangeset = 0;

    private ConflictAuthority(int value, int stringResource) {
        this.value = value;
        this.stringResource = stringResource;
    }

    public int getValue() {
        return this.value;
    }

    /**
     * Local has value 1, equal to AuthorityDatabase, so it maps to 0; Remote maps to 1.
     */
    public int getSessionExtensionValue() {
        return this.getValue() == AuthorityDatabase ? 0 : 1;
    }

    @Override
    public String toString() {
        return CodebookApplication.getInstance().getString(stringResource);
    }
}
