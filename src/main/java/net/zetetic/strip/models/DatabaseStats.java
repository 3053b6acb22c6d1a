package net.zetetic.strip.models;

public class DatabaseStats {
    private final int freeListPages;
    private final int totalPages;
    // A vacuum is needed when at least 50% of the database pages
    // are free list pages.
    private static final float minimumFragmentation = 0.50f;

    public DatabaseStats(int freeListPages, int totalPages) {
        this.freeListPages = freeListPages;
        this.totalPages = totalPages;
    }

    public int getFreeListPages() {
        return freeListPages;
    }

    public int getTotalPages() {
        return totalPages;
    }

    /**
     * The ratio is rounded to two decimals first, so 499 free out of 1000 becomes 0.50 and
     * triggers a vacuum. With zero free and zero total pages, the result is 0.
     */
    public boolean vacuumNeeded() {
        float fragmentedSpace = Math.round(((float)freeListPages/(float)totalPages) * 100.0) / 100.0f;
        return fragmentedSpace >= minimumFragmentation;
    }
}
