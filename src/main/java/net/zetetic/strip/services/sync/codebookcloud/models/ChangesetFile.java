/*
 * Plain mutable holder with no JSON mapping: a client, two flags, a receipt time, a file path and
 * a maxCsn value.
 */
package net.zetetic.strip.services.sync.codebookcloud.models;

import org.joda.time.DateTime;

public class ChangesetFile {
    public String client;
    public boolean isConsolidation;
    public boolean isOverwrite;
    public DateTime receivedAt;
    public String filenamePath;
    public long maxCsn;
}
