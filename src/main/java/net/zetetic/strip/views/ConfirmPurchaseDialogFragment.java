/*
 * Bottom sheet that reports the outcome of a subscription status lookup passed in at construction.
 * On success it shows the active-subscription title and the status's display description.
 * Otherwise it fills an extra status line with a service-unavailable message and shows the failure
 * title along with the error's text.
 */
package net.zetetic.strip.views;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import net.zetetic.strip.R;
import net.zetetic.strip.core.Result;
import net.zetetic.strip.core.ResultStatus;
import net.zetetic.strip.services.sync.codebookcloud.models.SubscriptionStatus;

public class ConfirmPurchaseDialogFragment extends BottomSheetDialogFragment {

    public final String TAG = getClass().getSimpleName();
    private final Result<SubscriptionStatus> subscriptionStatusResult;

    /**
     * The result must be non-null, since onCreateView reads its status without a check.
     */
    public ConfirmPurchaseDialogFragment(Result<SubscriptionStatus> subscriptionStatusResult) {
        this.subscriptionStatusResult = subscriptionStatusResult;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.confirm_purchase_dialog_fragment, container, false);

        TextView confirmPurchaseTitle = view.findViewById(R.id.confirm_title);
        TextView confirmPurchaseDescription = view.findViewById(R.id.confirm_description);
        if(subscriptionStatusResult.getStatus() == ResultStatus.Success) {
            // getValue is read only on Success; every other status takes the error path.
            SubscriptionStatus subscriptionStatus = subscriptionStatusResult.getValue();
            confirmPurchaseTitle.setText(R.string.active_codebook_cloud_subscription);
            confirmPurchaseDescription.setText(subscriptionStatus.getDisplayStatusDescription());
        } else {
            // This line is written only on failure; on success it keeps whatever text the layout
            // gives it.
            TextView statusResult = view.findViewById(R.id.subscription_status_result);
            statusResult.setText(R.string.subscription_service_not_available);
            confirmPurchaseTitle.setText(R.string.failed_update_activiate_subscription);
            // The error's toString() is shown to the user verbatim.
            confirmPurchaseDescription.setText(subscriptionStatusResult.getError().toString());
        }
        return view;
    }
}
