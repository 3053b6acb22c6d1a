/*
 * Remembers one entry together with the package and host it was used for. The entry counts as
 * reusable only for the same package and host within a time window, which is 60 seconds by
 * default. Each cacheEntry call replaces all of the previously cached data.
 */
package net.zetetic.strip.services.autofill;

import net.zetetic.strip.core.Clock;
import net.zetetic.strip.core.DefaultSystemClock;
import net.zetetic.strip.models.Entry;
import net.zetetic.strip.models.URLExtractor;

public class AutofillEntryCache {
    private final long cachePeriodInMilliseconds;
    private final Clock clock;
    private final URLExtractor urlExtractor = new URLExtractor();
    private String packageName;
    private String host;
    private Entry entry;
    private long cachedTime;
    public static final long DEFAULT_CACHE_PERIOD_IN_MILLISECONDS = 60000L;

    public AutofillEntryCache() {
        this(new DefaultSystemClock(), DEFAULT_CACHE_PERIOD_IN_MILLISECONDS);
    }

    public AutofillEntryCache(Clock clock, long cachePeriodInMilliseconds) {
        this.clock = clock;
        this.cachePeriodInMilliseconds = cachePeriodInMilliseconds;
    }

    public void cacheEntry(Entry entry, String packageName, String webDomain) {
        this.entry = entry;
        this.packageName = packageName;
        // Both the stored host and the queried host go through extractHostDomain, so they are
        // compared in the same form.
        this.host = this.urlExtractor.extractHostDomain(webDomain);
        this.cachedTime = clock.getCurrentDate().getTime();
    }

    public Entry getEntry() {
        return entry;
    }

    /**
     * Example: an entry cached at t=1000 ms with the default period still matches at t=61000,
     * because the difference is 60000 and that is not more than 60000, but it no longer matches at
     * t=61001. Any exception raised while comparing yields false.
     */
    public boolean isEntryAvailable(String packageName, String webDomain) {
        try {
            if (entry == null) {
                return false;
            }
            String host = this.urlExtractor.extractHostDomain(webDomain);
            return this.packageName.equals(packageName) &&
                    this.host.equals(host) &&
                    clock.getCurrentDate().getTime() - cachedTime <= cachePeriodInMilliseconds;
        } catch (Exception e) {
            return false;
        }
    }
}
