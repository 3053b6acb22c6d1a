/*
 * Resolves homepage, credits, review, support-email, help and mailing-list strings from app
 * resources once, when the class is first loaded.
 */
package net.zetetic.strip.helpers;

import net.zetetic.strip.R;

public class ExternalLinks {
    /**
     * Each field calls CodebookApplication.getInstance(), so the application instance must exist
     * before any code touches this class, or class initialization fails.
     */
    public static final String HOMEPAGE = CodebookApplication.getInstance().getString(R.string.codebook_homepage);
    public static final String CREDITS_AND_COPYRIGHTS = CodebookApplication.getInstance().getString(R.string.credits_and_copyrights_page);
    public static final String RATE_AND_REVIEW = CodebookApplication.getInstance().getString(R.string.rate_and_review_page);
    public static final String EMAIL_ZETETIC_SUPPORT = CodebookApplication.getInstance().getString(R.string.support_email);
    public static final String CODEBOOK_HELP_URL = CodebookApplication.getInstance().getString(R.string.codebook_help_url);
    public static final String JOIN_MAILING_LIST_URL = CodebookApplication.getInstance().getString(R.string.email_list_join_url);
}
