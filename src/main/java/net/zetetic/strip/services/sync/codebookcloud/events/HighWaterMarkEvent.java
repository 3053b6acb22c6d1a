/*
 * Wraps the Result from CodebookCloudClient.getRemoteHighWaterMark, which HighWaterMarkTrigger
 * posts on the default EventBus.
 */
package net.zetetic.strip.services.sync.codebookcloud.events;

import net.zetetic.strip.core.Result;
import net.zetetic.strip.services.sync.codebookcloud.models.HighWaterMarkStatus;

public class HighWaterMarkEvent {
  private final Result<HighWaterMarkStatus> statusResult;

  public HighWaterMarkEvent(Result<HighWaterMarkStatus> statusResult) {
    this.statusResult = statusResult;
  }

  public Result<HighWaterMarkStatus> getStatusResult() {
    return statusResult;
  }
}
