/*
 * Stores the Codebook Cloud user as JSON through the shared local JSON store, under the
 * "codebook-cloud-user" key.
 */
package net.zetetic.strip.services.sync.codebookcloud;

import net.zetetic.strip.services.sync.codebookcloud.models.CodebookCloudUser;

public class UserStore extends CodebookCloudLocalJsonStore<CodebookCloudUser> {
  public static final String CredentialsKey = "codebook-cloud-user";

  public UserStore() {
    super(CredentialsKey, CodebookCloudUser.class, "");
  }
}
