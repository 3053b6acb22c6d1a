package intents;

import android.content.Intent;
import android.net.Uri;

import net.zetetic.strip.helpers.CodebookApplication;
import net.zetetic.strip.services.sync.codebookcloud.models.MagicLink;

/**
 * Handles an intent the app is opened with. A sign-in link, codebook://magic-link?token=…, sets
 * the pending magic link, which the sync screen then uses to sign in.
 */
public class NewIntentHandler {
    public static final String MagicLinkHost = "magic-link";
    public static final String TokenParameter = "token";

    public static void handle(Intent intent) {
        Uri data = intent == null ? null : intent.getData();
        if (data == null || !"codebook".equals(data.getScheme()) || !MagicLinkHost.equals(data.getHost())) {
            return;
        }
        String token = data.getQueryParameter(TokenParameter);
        if (token != null && !token.isEmpty()) {
            CodebookApplication.getInstance().getCloudAccountService().setMagicLink(new MagicLink(token));
        }
    }
}
