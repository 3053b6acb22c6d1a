/*
 * Builds the ordered list of preflight rules for a cloud sync, handing each rule the dependency it
 * needs from the application, client, account service and repositories. A new list with new rule
 * instances is built on every call.
 */
package net.zetetic.strip.services.sync.codebookcloud.preflight;

import java.util.ArrayList;
import java.util.List;

import net.zetetic.strip.core.ApplicationContext;
import net.zetetic.strip.repositories.ChangesetRemotesRepository;
import net.zetetic.strip.repositories.LocalSettingsRepository;
import net.zetetic.strip.services.sync.codebookcloud.CodebookCloudAccountService;
import net.zetetic.strip.services.sync.codebookcloud.CodebookCloudClient;

public class PreflightRuleFactory {

    private final CodebookCloudClient client;
    private final CodebookCloudAccountService accountService;

    private final LocalSettingsRepository settingsRepository;
    private final ChangesetRemotesRepository changesetRemotesRepository;

    private final ApplicationContext application;

    public PreflightRuleFactory(ApplicationContext application,
                                CodebookCloudClient client,
                                CodebookCloudAccountService accountService,
                                ChangesetRemotesRepository changesetRemotesRepository,
                                LocalSettingsRepository settingsRepository) {
        this.application = application;
        this.client = client;
        this.accountService = accountService;
        this.changesetRemotesRepository = changesetRemotesRepository;
        this.settingsRepository = settingsRepository;
    }

    /**
     * Order matters because later rules read context fields set by earlier ones: the high-water
     * mark, user and changeset remote rules must precede NoChangesSyncNotNeededRule, and
     * CodebookCloudUserRule must precede ChangesetRemoteRule. The application changesets file is
     * ensured before NoChangesSyncNotNeededRule opens it, and SyncContextRule comes last so it
     * validates the fully populated context.
     */
    public List<PreflightRule> getRules() {
        List<PreflightRule> rules = new ArrayList<>();
        rules.add(new SyncDelayedRule(settingsRepository));
        rules.add(new SyncLockCheckRule(application));
        rules.add(new IsAuthenticatedRule(client));
        rules.add(new SyncKeyPresentRule(application));
        rules.add(new ActiveSubscriptionRule(accountService));
        rules.add(new HighWatermarkStatusRule(client));
        rules.add(new CodebookCloudUserRule(client));
        rules.add(new ChangesetRemoteRule(changesetRemotesRepository));
        rules.add(new ApplicationChangesetFileRule(application, application.getFileSystem()));
        rules.add(new NoChangesSyncNotNeededRule(application));
        rules.add(new ChangesetOutputFileRule(application.getFileSystem()));
        rules.add(new MergeChangesetFileRule((application.getFileSystem())));
        rules.add(new PrepareStripTempFileRule(application.getFileSystem()));
        rules.add(new SyncContextRule());
        return rules;
    }
}
