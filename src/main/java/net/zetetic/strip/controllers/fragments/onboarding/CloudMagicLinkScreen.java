/*
 * Lets the user ask for an emailed sign-in link for the cloud account, then shows progress while
 * that link is used to log in. A button tap runs requestMagicLink, which sends the entered address
 * on the network executor and posts the outcome back to the UI thread. The login itself starts
 * from onResume, which runs loginWithMagicLink in the background only when the account service
 * already holds a link. While resumed, the screen is registered on the default EventBus, so the
 * login's started and completed events reach the two subscriber methods on the main thread.
 * beginFeedback and endFeedback lock and unlock the same controls on both paths.
 */
package net.zetetic.strip.controllers.fragments.onboarding;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import net.zetetic.strip.R;
import net.zetetic.strip.core.Result;
import net.zetetic.strip.core.ResultStatus;
import net.zetetic.strip.helpers.ActivityExtensions;
import net.zetetic.strip.helpers.CodebookApplication;
import net.zetetic.strip.services.sync.codebookcloud.CodebookCloudAccountService;
import net.zetetic.strip.services.sync.codebookcloud.CodebookCloudClient;
import net.zetetic.strip.services.sync.codebookcloud.events.MagicLinkLoginCompleted;
import net.zetetic.strip.services.sync.codebookcloud.events.MagicLinkLoginStarted;
import net.zetetic.strip.services.sync.codebookcloud.models.AuthenticationStatus;
import net.zetetic.strip.services.sync.codebookcloud.models.CodebookCloudUser;

import org.greenrobot.eventbus.ThreadMode;

public class CloudMagicLinkScreen extends OnboardingScreen
{
    private EditText emailText;
    private Button sendEmailButton;
    private ProgressBar progressBar;
    private TextView progressText;
    private TextView errorText;
    /**
     * Set by the first configureInterface call, so later calls only rebind the view references and
     * do not hide status text or overwrite the email the user typed.
     */
    private boolean initialized = false;

    /**
     * Locks the form and shows the spinner, and endFeedback undoes exactly these three changes;
     * callers set progressText and errorText themselves.
     */
    private void beginFeedback()
    {
        sendEmailButton.setEnabled(false);
        emailText.setEnabled(false);
        progressBar.setVisibility(View.VISIBLE);
    }
    private void endFeedback()
    {
        sendEmailButton.setEnabled(true);
        emailText.setEnabled(true);
        progressBar.setVisibility(View.GONE);
    }
    private void requestMagicLink()
    {

        ActivityExtensions.dismissKeyboard(requireActivity());
        beginFeedback();
        progressText.setText(R.string.email_sending);
        progressText.setVisibility(View.VISIBLE);

        // The request runs off the main thread, and every view change that depends on its result
        // is posted back with runOnUiThread, because views may only be touched on the UI thread.
        CodebookApplication.getInstance().getApplicationExecutors().networkIO().execute(()-> {
           Result<Boolean> magicLinkResult = CodebookApplication.getInstance().getCodebookCloudClient().requestMagicLink(emailText.getText().toString());
            this.runOnUiThread(()-> {
                endFeedback();
                // On success the error line is hidden and the sending message becomes the sent
                // message; on failure the progress line is hidden and the error is shown, so only
                // one of the two lines is visible.
                if(magicLinkResult.getStatus() == ResultStatus.Success) {
                    errorText.setVisibility(View.GONE);
                    progressText.setText(R.string.email_sent);
                    progressText.setVisibility(View.VISIBLE);
                } else {
                    progressText.setVisibility(View.GONE);
                    errorText.setText(magicLinkResult.getError().toString());
                    errorText.setVisibility(View.VISIBLE);
                }
            });
        });
    }

    /**
     * Delivered on the main thread, so views are updated directly; endFeedback re-enables the form
     * whether or not authentication succeeded.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void authenticationCompleted(MagicLinkLoginCompleted completedEvent) {
        endFeedback();
        if(completedEvent.result().getAuthenticationStatus() == AuthenticationStatus.Authenticated) {
            progressText.setText(R.string.authentication_successful);
            progressText.setVisibility(View.VISIBLE);
            // After success the message stays on screen for the 1000L delay, one second, before
            // the stack pops back to its root.
            this.runOnUiThread(()->{
                this.popToRoot();
            }, 1000L);
        } else {
            progressText.setVisibility(View.GONE);
            errorText.setText(completedEvent.result().getError().toString());
            errorText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Locks the form and shows the authenticating message until the completed event unlocks it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void authenticationInProgress(MagicLinkLoginStarted startedEvent) {
        beginFeedback();
        progressText.setText(R.string.authenticating);
        progressText.setVisibility(View.VISIBLE);
    }

    @Override
    public void configureInterface() {
        setTitle(R.string.title_cloudsetup);
        emailText = (EditText)findViewById(R.id.tsEmail);
        sendEmailButton = (Button)findViewById(R.id.tSendEmail);
        progressBar = (ProgressBar)findViewById(R.id.progressBar);
        progressText = (TextView)findViewById(R.id.progressText);
        errorText = (TextView)findViewById(R.id.tsErrorText);
        // Listener, hidden status views and the cached email are applied only once, so a later
        // call does not add state on top of a request in progress.
        if(!initialized) {
            progressBar.setVisibility(View.GONE);
            progressText.setVisibility(View.GONE);
            errorText.setVisibility(View.GONE);
            sendEmailButton.setOnClickListener(l -> {
                requestMagicLink();
            });
            CodebookCloudClient client = CodebookApplication.getInstance().getCodebookCloudClient();
            CodebookCloudUser user = client.getCachedUser();
            // With no cached user the field is left as it is.
            if(user != null) {
                emailText.setText(user.getEmail());
            }
            initialized = true;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_closeout, container, false);
        return v;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Matches the register call in onResume, so events are handled only while the screen is in
        // the foreground and the register and unregister calls stay balanced.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering before login starts lets the started and completed events it posts reach
        // this screen.
        EventBus.getDefault().register(this);
        CodebookApplication app = CodebookApplication.getInstance();
        CodebookCloudAccountService accountService = app.getCloudAccountService();
        // Without a stored link nothing starts, and the screen waits for the user to request one.
        if(accountService.getMagicLink() != null) {
            app.getApplicationExecutors().networkIO().execute(()-> {
                accountService.loginWithMagicLink();
            });
        }
    }
}
