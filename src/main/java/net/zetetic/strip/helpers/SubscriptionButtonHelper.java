/*
 * Sets up one subscription button in a fragment from the cached account user and the current
 * subscription status, choosing its label, click action and visibility. A click either pushes a
 * purchase or change-subscription screen onto the fragment, or opens the subscription's Google
 * Play page. updateState reads the status each time it runs, so it must be called again after the
 * status changes.
 */
package net.zetetic.strip.helpers;

import android.content.Intent;
import android.view.View;
import android.widget.Button;

import net.zetetic.strip.R;
import net.zetetic.strip.controllers.fragments.ZeteticFragment;
import net.zetetic.strip.controllers.fragments.onboarding.ChangeSubscriptionScreen;
import net.zetetic.strip.controllers.fragments.onboarding.SubscriptionPurchaseScreen;
import net.zetetic.strip.services.sync.codebookcloud.CodebookCloudAccountService;
import net.zetetic.strip.services.sync.codebookcloud.CodebookCloudClient;
import net.zetetic.strip.services.sync.codebookcloud.models.SubscriptionStatus;

import timber.log.Timber;

public class SubscriptionButtonHelper {

 protected final String TAG = this.getClass().getSimpleName();
 private final ZeteticFragment fragment;
 private final Button button;
 private final CodebookCloudClient client;
 private final CodebookCloudAccountService accountService;

 public SubscriptionButtonHelper(ZeteticFragment fragment, Button button, CodebookCloudClient client, CodebookCloudAccountService accountService) {
  this.fragment = fragment;
  this.button = button;
  this.client = client;
  this.accountService = accountService;
 }

 /**
  * Both navigation actions push a new screen instance each time they are called.
  */
 protected void chooseSubscription() {
  fragment.pushFragment(new SubscriptionPurchaseScreen());
 }

 protected void manageSubscription() {
  fragment.pushFragment(new ChangeSubscriptionScreen());
 }

 /**
  * Text and listener are replaced on every visible path, so repeated calls do not stack listeners.
  */
 public void updateState() {
  SubscriptionStatus status = accountService.getSubscriptionStatus();

  // Non-owners never see the button, whatever the subscription state.
  if (client.getCachedUser().isAccountOwner()) {
   if (status.isActive) {
    // Only show the button for an active Google subscription, else hide it
    if (status.isGoogleSubscription()) {
     // If autoRenew is on, allow manage subscription else show "view in google play" button
     if(status.autoRenew) {
      button.setText(R.string.account_manage_subscription);
      button.setOnClickListener(v -> manageSubscription());
     } else {
      button.setText(R.string.account_view_in_google_play);
      button.setOnClickListener(v -> viewInGooglePlay());
     }
     button.setVisibility(View.VISIBLE);
    } else {
     button.setVisibility(View.GONE);
    }
   } else {
    // If google subscription with auto renew, show a button opening Google Play else show "purchase" button
    if(status.isGoogleSubscription() && status.autoRenew) {
     button.setText(R.string.account_resume_subscription);
     button.setOnClickListener(v -> viewInGooglePlay());
    } else {
     button.setText(R.string.account_purchase_subscription);
     button.setOnClickListener(v -> chooseSubscription());
    }
    button.setVisibility(View.VISIBLE);
   }
  } else {
   button.setVisibility(View.GONE);
  }
 }

 protected void viewInGooglePlay() {
  // The status is read again at click time, so it reflects any change since updateState ran. Only
  // store type "G" opens the Play URI; other types just log an error.
  SubscriptionStatus status = accountService.getSubscriptionStatus();
  if (status.storeType.equals("G")) {
   Intent intent = new Intent(Intent.ACTION_VIEW, status.getGooglePlayUri());
   fragment.startActivity(intent);
  } else {
   Timber.tag(TAG).e("viewInGooglePlay() should not be called if the subscription is not from the Google Play store");
  }
 }
}
