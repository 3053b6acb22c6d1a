/*
 * Decides whether to ask for a Google Play in-app review and, when shown, runs the Play review
 * flow. isApplicable compares the install time and the last stored request time against the app
 * clock. display records the request time and then starts the flow. The flow's completion, whether
 * it succeeded or not, reports back through the callback so a waiting queue can move on.
 */
package net.zetetic.strip.prompts;

import org.joda.time.Days;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import net.zetetic.strip.core.ApplicationContext;
import net.zetetic.strip.repositories.LocalSettingsRepository;

import org.joda.time.DateTime;
import org.joda.time.Instant;

import timber.log.Timber;

public class InAppReviewPrompt extends BasePrompt implements PromptPredicate {

    public static final int MIN_DAYS_SINCE_INSTALL = 30;
    public static final int MIN_DAYS_SINCE_LAST_REVIEW_REQUEST = 30;
    private final String TAG = getClass().getSimpleName();
    private final ApplicationContext application;
    private final FragmentActivity activity;
    private final LocalSettingsRepository settingsRepository;

    public InAppReviewPrompt(final ApplicationContext application,
                             final FragmentActivity activity,
                             final LocalSettingsRepository settingsRepository) {
        super("in-app-review");
        this.application = application;
        this.activity = activity;
        this.settingsRepository = settingsRepository;
    }

    @Override
    public boolean isApplicable() {
        boolean result = true;

        try {
            final DateTime installDateTime = this.application.getFirstInstallDateTime();
            final DateTime currentDateTime = this.application.getClock().getCurrentDateTime();
            final DateTimeFormatter formatter = DateTimeFormat.forPattern("MM/dd/yyyy HH:mm:ss");
            Timber.tag(TAG).d("Install date: %s current date: %s",
                    formatter.print(installDateTime),
                    formatter.print(currentDateTime));

            Instant lastReviewRequest;
            // When no earlier request is stored, the fallback of now never affects the decision,
            // because the second test also requires a stored request.
            boolean lastReviewRequestExists = this.settingsRepository.getLastReviewRequestedExists();
            if (lastReviewRequestExists) {
                lastReviewRequest = this.settingsRepository.getLastReviewRequested();
            } else {
                lastReviewRequest = Instant.now();
            }

            // Days.daysBetween counts whole elapsed days. E.g. installed 45 days ago with a
            // request 10 days ago: 45 ≥ 30 passes, but 10 < 30 makes the result false. With no
            // stored request, only the install age counts.
            final int daysSinceInstall = Days.daysBetween(installDateTime, currentDateTime).getDays();
            final int daysSinceLastReview = Days.daysBetween(lastReviewRequest, currentDateTime).getDays();

            if (daysSinceInstall < MIN_DAYS_SINCE_INSTALL ||
                    (lastReviewRequestExists && daysSinceLastReview < MIN_DAYS_SINCE_LAST_REVIEW_REQUEST)) {
                result = false;
            }

        }
        catch (final Exception ex) {
            Timber.tag(TAG).e(ex, "Failed to determine if in-app review prompt is applicable");
            result = false;
        }

        return result;
    }

    @Override
    public void display(final PromptCallback callback) {
        // The time is stored before the flow starts, so the 30-day wait restarts even if the flow
        // fails or shows nothing.
        settingsRepository.setLastReviewRequested(this.application.getClock().now());
        requestReview(callback);
    }

    protected void requestReview(final PromptCallback callback) {
        final ReviewManager manager = ReviewManagerFactory.create(this.application.getApplicationContext());
        final Task<ReviewInfo> request = manager.requestReviewFlow();
        // done is called on both branches. On success it runs only after the launched flow
        // completes, which keeps a waiting queue blocked in the meantime.
        request.addOnCompleteListener(task-> {
            if (task.isSuccessful()) {
                Timber.tag(TAG).i("Review flow task successful");
                final ReviewInfo reviewInfo = task.getResult();
                final Task<Void> flow = manager.launchReviewFlow(this.activity, reviewInfo);
                flow.addOnCompleteListener(it-> {
                    Timber.tag(TAG).i("Review task completed");
                    callback.done();
                });
            }
            else {
                Timber.tag(TAG).i("Review flow task not successful");
                callback.done();
            }
        });
    }
}
