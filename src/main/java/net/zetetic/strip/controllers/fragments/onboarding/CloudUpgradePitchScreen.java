/*
 * Presents the offer of a cloud account and routes to sign-in, account creation, an in-app web
 * page or a reminder one week later. The settings repository comes through the constructor, and
 * the no-argument form builds a default one. Creating the screen clears both the show-pitch flag
 * and any pending reminder, so only the remind-me-later button leaves a reminder stored.
 */
package net.zetetic.strip.controllers.fragments.onboarding;

import org.joda.time.DateTimeZone;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TableRow;

import net.zetetic.strip.R;
import net.zetetic.strip.controllers.fragments.InAppWebScreen;
import net.zetetic.strip.repositories.LocalSettingsRepository;

import org.joda.time.DateTime;

public class CloudUpgradePitchScreen extends OnboardingScreen
{
    private Button signInButton;
    private Button createAccountButton;
    private Button learnMoreButton;
    private Button remindMeLaterButton;
    /**
     * Must be set before onCreate, which writes to it at once; both constructors set it.
     */
    private LocalSettingsRepository settingsRepository;

    public CloudUpgradePitchScreen() {
        this(new LocalSettingsRepository());
    }

    public CloudUpgradePitchScreen(LocalSettingsRepository settingsRepository) {
        setSettingsRepository(settingsRepository);
    }

    @Override
    public void configureInterface() {
        setTitle(R.string.title_cloudsetup);

        signInButton = (Button) findViewById(R.id.pitchSignInButton);
        createAccountButton = (Button) findViewById(R.id.pitchCreateAccountButton);
        learnMoreButton = (Button) findViewById(R.id.pitchLearnMoreButton);
        remindMeLaterButton = (Button) findViewById(R.id.pitchRemindMeLaterButton);
        signInButton.setOnClickListener(l -> {
           showSignIn();
        });

        createAccountButton.setOnClickListener(l -> {
           showCreateAccount();
        });

        learnMoreButton.setOnClickListener(l -> {
            showLearnMore();
        });

        remindMeLaterButton.setOnClickListener(l -> {
            scheduleReminderAndDismiss();
        });
        // Each row fades in a little later than the one before it
        int[] ids = new int[]{R.id.pitchRow1, R.id.pitchRow2, R.id.pitchRow3, R.id.pitchRow4, R.id.pitchRow5};
        // Starting at 1 gives the five rows durations of 500, 1000, 1500, 2000 and 2500 ms.
        int index = 1;
        for(int id : ids) {
            Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in);
            TableRow row = (TableRow) findViewById(id);
            animation.setDuration(500*index);
            row.setAnimation(animation);
            row.animate();
            index++;
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        View v = inflater.inflate(R.layout.fragment_cloud_pitch_main, container, false);
        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settingsRepository.setShowCodebookCloudUpgradePitch(false);
        settingsRepository.setCodebookCloudPitchReminder(null);
    }
    public void scheduleReminderAndDismiss() {
        // Seven days from now, moved to UTC before it is stored; the instant stays the same and
        // only the zone changes.
        DateTime nextPitch = new DateTime().plusDays(7).withZone(DateTimeZone.UTC);
        settingsRepository.setCodebookCloudPitchReminder(nextPitch);
        // The reminder is written before popping, so leaving this screen cannot skip it.
        popToRoot();
    }
    public void showLearnMore() {
        // Opens the address in the in-app web screen, pushed on top of this one.
        pushFragment(InAppWebScreen.newInstance("https://codebook.cloud"));
    }

    public void showSignIn() {
        pushFragment(new CloudSignInScreen());
    }

    public void showCreateAccount() {
        pushFragment(new CloudCreateAccountScreen());
    }

    protected void setSettingsRepository(LocalSettingsRepository settingsRepository) {
        this.settingsRepository = settingsRepository;
    }
}
