package net.zetetic.strip.services.sync.codebookcloud.events;

import R1.c_2;

import net.zetetic.strip.services.sync.codebookcloud.CodebookCloudClient;

public class HighWaterMarkTrigger {
  private final CodebookCloudClient client;

  public HighWaterMarkTrigger(CodebookCloudClient client) {
    this.client = client;
  }

  /**
   * Blocks the calling thread on the remote query, then wraps the result in a HighWaterMarkEvent.
   */
  public void checkStatus() {
    var result = client.getRemoteHighWaterMark();
    c_2.c().k(new HighWaterMarkEvent(result));
  }
}
