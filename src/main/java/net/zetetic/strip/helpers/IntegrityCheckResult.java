package net.zetetic.strip.helpers;

import java.util.ArrayList;
import java.util.List;

public class IntegrityCheckResult {
    private int orphanedEntryCount;
    private int orphanedFieldCount;
    private int orphanedBinaries;
    private int orphanedThumbnails;
    private int orphanedAttachments;
    private int missingFieldTypeCount;
    private int badFieldIndexCount;
    private int badAttachmentIndexCount;
    private int nullFavoritesCount;
    private Throwable error;
    private List<String> integrityCheckResult;
    private List<String> cipherIntegrityCheckResult;
    /**
     * A long because it sums changed-row counts that executeNonQuery returns as Long.
     */
    private long auditFieldsCorrectedCount;
    private IntegrityCheckStep failedStep;

    /**
     * Lists start empty, so an untouched cipher list counts as a pass, while the integrity list
     * fails until it holds exactly "ok".
     */
    public IntegrityCheckResult() {
        this.auditFieldsCorrectedCount = 0;
        this.error = null;
        this.integrityCheckResult = new ArrayList<>();
        this.cipherIntegrityCheckResult = new ArrayList<>();

    }

    public long getAuditFieldsCorrectedCount() {
        return auditFieldsCorrectedCount;
    }

    public int getBadFieldIndexCount() {
        return badFieldIndexCount;
    }

    public List<String> getCipherIntegrityCheckResult() {
        return cipherIntegrityCheckResult;
    }

    /**
     * An empty list means success, since each item recorded here is a row returned by
     * cipher_integrity_check.
     */
    public boolean getCipherIntegrityCheckSuccess() {
        return this.cipherIntegrityCheckResult != null && this.cipherIntegrityCheckResult.size() == 0;
    }

    public List<String> getIntegrityCheckResult() {
        return integrityCheckResult;
    }

    public boolean getIntegrityCheckSuccess() {
        // Example: ["ok"] passes; [], ["ok", "ok"] or [message, "ok"] fail.
        return this.integrityCheckResult != null && this.integrityCheckResult.size() == 1 && "ok".equals(this.integrityCheckResult.get(0));
    }

    public int getMissingFieldTypeCount() {
        return missingFieldTypeCount;
    }

    public int getNullFavoritesCount() {
        return nullFavoritesCount;
    }

    public int getOrphanedAttachments() {
        return orphanedAttachments;
    }

    public int getOrphanedBinaries() {
        return orphanedBinaries;
    }

    public int getOrphanedEntryCount() {
        return orphanedEntryCount;
    }

    public int getOrphanedFieldCount() {
        return orphanedFieldCount;
    }

    public int getOrphanedThumbnails() {
        return orphanedThumbnails;
    }

    public void setAuditFieldsCorrectedCount(long auditFieldsCorrectedCount) {
        this.auditFieldsCorrectedCount = auditFieldsCorrectedCount;
    }

    public void setBadAttachmentIndexCount(int badAttachmentIndexCount) {
        this.badAttachmentIndexCount = badAttachmentIndexCount;
    }

    public void setBadFieldIndexCount(int badFieldIndexCount) {
        this.badFieldIndexCount = badFieldIndexCount;
    }

    public void setCipherIntegrityCheckResults(List<String> cipherIntegrityCheckResult) {
        this.cipherIntegrityCheckResult = cipherIntegrityCheckResult;
    }

    public void setIntegrityCheckResult(List<String> integrityCheckResult) {
        this.integrityCheckResult = integrityCheckResult;
    }

    public void setMissingFieldTypeCount(int missingFieldTypeCount) {
        this.missingFieldTypeCount = missingFieldTypeCount;
    }

    public void setNullFavoritesCount(int nullFavoritesCount) {
        this.nullFavoritesCount = nullFavoritesCount;
    }

    public void setOrphanedAttachments(int orphanedAttachments) {
        this.orphanedAttachments = orphanedAttachments;
    }

    public void setOrphanedBinaries(int orphanedBinaries) {
        this.orphanedBinaries = orphanedBinaries;
    }

    public void setOrphanedEntryCount(int orphanedEntryCount) {
        this.orphanedEntryCount = orphanedEntryCount;
    }

    public void setOrphanedFieldCount(int orphanedFieldCount) {
        this.orphanedFieldCount = orphanedFieldCount;
    }

    public void setOrphanedThumbnails(int orphanedThumbnails) {
        this.orphanedThumbnails = orphanedThumbnails;
    }

    /**
     * True only for a clean database: any repair count above zero, including corrected audit
     * fields, makes it false even though that repair was applied.
     */
    public boolean success() {
        return this.orphanedEntryCount == 0 &&
                this.missingFieldTypeCount == 0 &&
                this.badFieldIndexCount == 0 &&
                this.nullFavoritesCount == 0 &&
                this.orphanedFieldCount == 0 &&
                this.orphanedBinaries == 0 &&
                this.orphanedThumbnails == 0 &&
                this.badAttachmentIndexCount == 0 &&
                this.orphanedAttachments == 0 &&
                this.auditFieldsCorrectedCount == 0 &&
                this.getIntegrityCheckSuccess() &&
                this.getCipherIntegrityCheckSuccess();
    }

    /**
     * Leaves both lists null and every count at 0, so getIntegrityCheckSuccess,
     * getCipherIntegrityCheckSuccess and success() all return false for an error result.
     */
    public IntegrityCheckResult(Throwable error, IntegrityCheckStep failedStep) {
        this.error = error;
        this.failedStep = failedStep;
    }
}
