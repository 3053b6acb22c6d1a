/*
 * Renders SubscriptionPlan rows with title, price, billing period, an optional intro offer and
 * savings text, marking one row as selected and one as the current plan. Both marks are plain
 * indexes into the plan list held by the ArrayAdapter. selectedItem comes from the constructor and
 * setSelectedItem, and currentPlanIndex comes from setCurrentPlanIndex. The setters only store the
 * index, so a row shows a change only the next time getView draws it.
 */
package net.zetetic.strip.views.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import java.text.NumberFormat;
import java.util.List;

import net.zetetic.strip.R;
import net.zetetic.strip.helpers.CodebookApplication;
import net.zetetic.strip.helpers.LayoutHelper;
import net.zetetic.strip.helpers.ViewHelper;
import net.zetetic.strip.services.subscriptions.SubscriptionPlan;

public class SubscriptionsListAdapter extends ArrayAdapter<SubscriptionPlan>
{
    private int selectedItem;
    /**
     * -1 means no row is labelled as the current plan; any negative value also hides the label,
     * since positions are never negative.
     */
    int currentPlanIndex = -1;

    public SubscriptionsListAdapter(Context context, List<SubscriptionPlan> subscriptionPlans, int selectedItem)
    {
        super(context, 0, subscriptionPlans);

        this.selectedItem = selectedItem;
    }

    public int getCurrentPlanIndex() {
        return currentPlanIndex;
    }

    public int getSelectedItem() {
        return selectedItem;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        if(convertView == null)
        {
            convertView = LayoutHelper.inflateRow(R.layout.row_subscription);
        }

        SubscriptionPlan subscriptionPlan = getItem(position);

        ViewHelper.setText(convertView, R.id.subscription_title, subscriptionPlan.getTitle());
        ViewHelper.setText(convertView, R.id.subscription_price, subscriptionPlan.getFormattedPrice());
        // Example: a billing period of "year" is shown as "/year".
        ViewHelper.setText(convertView, R.id.subscription_period, String.format("/%s", subscriptionPlan.getBillingPeriod()));

        TextView introOffer = convertView.findViewById(R.id.intro_offer);
        // Each optional view gets its visibility set in both branches, since a recycled row may
        // still carry the state of another plan.
        if(subscriptionPlan.isIntroOfferAvailable()) {
            introOffer.setText(subscriptionPlan.getFormattedIntroOffer());
            introOffer.setVisibility(View.VISIBLE);
        } else {
            introOffer.setVisibility(View.GONE);
        }

        Resources resources = CodebookApplication.getInstance().getResources();
        AppCompatImageView selectItemIcon = convertView.findViewById(R.id.subscription_select_icon);

        TextView title = convertView.findViewById(R.id.subscription_title);

        // The selected row gets the selected icon, its accessibility description and a purple
        // title; every other row is reset to the deselected icon, its description and a teal
        // title.
        if(position == selectedItem)
        {
            selectItemIcon.setImageResource(R.drawable.ic_plan_selected);
            selectItemIcon.setContentDescription(resources.getString(R.string.plan_item_selected));
            title.setTextColor(resources.getColor(R.color.purple));
        }
        else
        {
            selectItemIcon.setImageResource(R.drawable.ic_plan_deselected);
            selectItemIcon.setContentDescription(resources.getString(R.string.plan_item_deselected));
            title.setTextColor(resources.getColor(R.color.teal));
        }

        TextView currentPlanText = convertView.findViewById(R.id.subscription_current_plan_text);
        if(currentPlanIndex > -1 && position == currentPlanIndex) {
            currentPlanText.setVisibility(View.VISIBLE);
        } else {
            currentPlanText.setVisibility(View.GONE);
        }

        TextView savingsText = convertView.findViewById(R.id.intro_savings);
        // Example: a saving of 25 becomes 0.25f, which the locale's percent format with zero
        // minimum fraction digits renders as "25%" in an English locale before it is filled into
        // the savings string.
        if(subscriptionPlan.getPercentSavings() > 0)
        {
            NumberFormat percentFormat = NumberFormat.getPercentInstance();
            percentFormat.setMinimumFractionDigits(0);
            float percent = subscriptionPlan.getPercentSavings() / 100f;
            String percentString = percentFormat.format(percent);
            String savingsString = resources.getString(R.string.savings, percentString);
            savingsText.setText(savingsString);
            savingsText.setVisibility(View.VISIBLE);
        }
        else
        {
            savingsText.setVisibility(View.GONE);
        }

        convertView.setBackgroundResource(R.drawable.subscriptions_item_selector);

        return convertView;
    }

    public void setCurrentPlanIndex(int currentPlanIndex) {
        this.currentPlanIndex = currentPlanIndex;
    }

    public void setSelectedItem(int selectedItem) {
        this.selectedItem = selectedItem;
    }
}
