/*
 * Feeds a list view with autofill results, one row per result showing the entry image, entry name
 * and a subtitle taken from the field for the focused element. The adapter reads its own list
 * rather than ArrayAdapter's storage, so getCount, getItem and getView share it, and
 * replaceResults swaps it.
 */
package net.zetetic.strip.services.autofill;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.base.Optional;

import java.util.List;

import net.zetetic.strip.R;
import net.zetetic.strip.helpers.CodebookApplication;
import net.zetetic.strip.helpers.ImageResource;
import net.zetetic.strip.models.Field;

public class AutofillResultAdapter extends ArrayAdapter<AutofillResult<AccessibilityNodeInfo>> {

    /**
     * Held by reference, never copied; replaceResults swaps it.
     */
    private List<AutofillResult<AccessibilityNodeInfo>> results;

    public AutofillResultAdapter(final Context context, final List<AutofillResult<AccessibilityNodeInfo>> results){
        super(context, 0);
        this.results = results;
    }

    public int getCount(){
        return this.results.size();
    }

    @Override
    public View getView(int i, View view, ViewGroup parent) {
        ViewHolder holder = null;

        // Reuses a recycled row only when it carries a ViewHolder tag; otherwise inflates a new
        // row and caches its three child views in the tag.
        if (view != null && view.getTag() != null) {
            holder = (ViewHolder) view.getTag();
        }
        else{
            LayoutInflater inflater = (LayoutInflater) CodebookApplication.getInstance().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.autofill_result_list_item, parent, false);
            holder = new ViewHolder();
            holder.icon = view.findViewById(R.id.result_icon);
            holder.title = view.findViewById(R.id.result_title);
            holder.subtitle = view.findViewById(R.id.result_subtitle);
            view.setTag(holder);
        }
        AutofillResult<AccessibilityNodeInfo> result = this.results.get(i);
        // A null result leaves the row untouched, so a recycled row keeps its earlier content.
        if(holder!=null && result != null){
            holder.icon.setImageBitmap(ImageResource.getBitmapFrom(result.getEntry().getImage()));
            holder.title.setText(result.getEntry().name);
            Optional<Field> targetField = result.getFieldForFocusedElement();
            // Falls back to the unknown-prompt string when no field matches the focused element,
            // and to a fixed message when that field has no displayable value.
            String subtitle = CodebookApplication.getInstance().getString(R.string.result_prompt_unknown);
            if(targetField.isPresent()){
                Optional<String> value = targetField.get().getDisplayableValue();
                subtitle = value.isPresent() ? value.get(): "Unable to determine displayable value";
            }
            holder.subtitle.setText(subtitle);
            // Only the last row gets panel_background: with three results, index 2 gets it and
            // indexes 0 and 1 get the alternate.
            if(i + 1 == getCount()) {
                view.setBackgroundResource(R.drawable.panel_background);
            }
            else {
                view.setBackgroundResource(R.drawable.panel_background_alt);
            }
        }

        return view;
    }

    static class ViewHolder {
        ImageView icon;
        TextView title;
        TextView subtitle;
    }

    public void replaceResults(List<AutofillResult<AccessibilityNodeInfo>> results){
        // Points at the new list before notifying, so the redraw reads the new results.
        clear();
        this.results = results;
        notifyDataSetChanged();
    }

    public AutofillResult<AccessibilityNodeInfo> getItem(int i){
        return this.results.get(i);
    }
}
