/*
 * Fetches the remote high-water mark through the client and posts the result as a
 * HighWaterMarkEvent on the default EventBus. Callers receive it by subscribing, not as a return
 * value.
 */
package net.zetetic.strip.services.sync.codebookcloud.events;

import org.greenrobot.eventbus.EventBus;

import net.zetetic.strip.services.sync.codebookcloud.CodebookCloudClient;

public class HighWaterMarkTrigger {
  private final CodebookCloudClient client;

  public HighWaterMarkTrigger(CodebookCloudClient client) {
    this.client = client;
  }

  public void checkStatus() {
    var result = client.getRemoteHighWaterMark();
    EventBus.getDefault().post(new HighWaterMarkEvent(result));
  }
}
