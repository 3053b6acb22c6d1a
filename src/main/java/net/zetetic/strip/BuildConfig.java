package net.zetetic.strip;

import java.util.Date;

/**
 * Build constants as the Android build writes them, for the store release build. The version
 * values match src/main/AndroidManifest.xml.
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "net.zetetic.strip";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.0";

    /**
     * End of the trial period, read through CodebookApplication.getTrialEndDate. Only a trial build
     * has one; this build has no trial period (CodebookApplication.isTrialPeriodSupported is false).
     */
    public static final Date getTrialEndDate = null;
}
