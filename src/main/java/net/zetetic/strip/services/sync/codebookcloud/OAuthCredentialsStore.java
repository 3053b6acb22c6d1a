/*
 * Persists credentials as JSON under a fixed key through the base store. Every read, save and
 * delete posts a sticky OAuthCredentialsEvent on the default bus, so late subscribers receive the
 * latest credentials. An empty or missing stored value becomes unauthenticated credentials instead
 * of being parsed.
 */
package net.zetetic.strip.services.sync.codebookcloud;

import org.greenrobot.eventbus.EventBus;

import net.zetetic.strip.helpers.StringHelper;
import net.zetetic.strip.services.sync.codebookcloud.events.OAuthCredentialsEvent;
import net.zetetic.strip.services.sync.codebookcloud.models.OAuthCredentials;

public class OAuthCredentialsStore extends CodebookCloudLocalJsonStore<OAuthCredentials> {
    public static final String CredentialsKey = "codebook-cloud-oauth-credentials";

    public OAuthCredentialsStore() {
        super(CredentialsKey, OAuthCredentials.class, "");
    }

    @Override
    public void delete() {
        super.delete();
        // After deletion the unauthenticated credentials are posted explicitly, since nothing is
        // left to read.
        EventBus.getDefault().postSticky(new OAuthCredentialsEvent(OAuthCredentials.Unauthenticated()));
    }

    @Override
    public OAuthCredentials get() {
        OAuthCredentials credentials = super.get();
        // Even a plain read posts a sticky event, so each call to get refreshes what subscribers
        // see.
        EventBus.getDefault().postSticky(new OAuthCredentialsEvent(credentials));
        return credentials;
    }

    @Override
    public void save(OAuthCredentials credentials) {
        super.save(credentials);
        EventBus.getDefault().postSticky(new OAuthCredentialsEvent(credentials));
    }

    @Override
    protected OAuthCredentials transformValue(String value) {
        // A null or empty value maps to unauthenticated credentials, so the JSON parse in the base
        // class only receives non-empty text.
        if (StringHelper.isNullOrEmpty(value)) {
            return OAuthCredentials.Unauthenticated();
        } else {
            return super.transformValue(value);
        }


    }
}
