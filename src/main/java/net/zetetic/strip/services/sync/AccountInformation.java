/*
 * Holds one sync account's type, name and icon resource, plus a sync result that can be set later;
 * its display text joins the localized type and the name, and toString returns that same text.
 */
package net.zetetic.strip.services.sync;

import com.google.common.base.Optional;

import net.zetetic.strip.helpers.CodebookApplication;
import net.zetetic.strip.models.SyncModeType;
import net.zetetic.strip.models.SyncResult;

public class AccountInformation
{
    /**
     * Null until setSyncResult is called; getSyncResult wraps it so callers get an absent Optional
     * rather than null.
     */
    private SyncResult syncResult;
    private final SyncModeType accountType;
    private final String accountName;
    private final int iconResourceId;

    public AccountInformation(SyncModeType accountType, String accountName, int iconResourceId)
    {
        this.accountType = accountType;
        this.accountName = accountName;
        this.iconResourceId = iconResourceId;
    }

    /**
     * The account type's toString is used as the localization key, so a type that localizes to
     * "Wi-Fi" with account name "home" gives "Wi-Fi: home".
     */
    public String getAccountDisplay(){
        return String.format("%s: %s",
                CodebookApplication.getInstance().getLocalizedString(getAccountType().toString()),
                getAccountName());
    }

    public String getAccountName()
    {
        return accountName;
    }

    public SyncModeType getAccountType()
    {
        return accountType;
    }

    public int getServiceIconResourceId() { return this.iconResourceId;}

    public Optional<SyncResult> getSyncResult()
    {
        return Optional.fromNullable(syncResult);
    }

    public void setSyncResult(SyncResult syncResult)
    {
        this.syncResult = syncResult;
    }

    @Override
    public String toString()
    {
        return getAccountDisplay();
    }
}
