/*
 * Collects what an accessibility scan finds for autofill: the package name, the focused node, the
 * host application, matching edit fields, an optional URL, and whether a qualifying view was seen.
 * searchView walks the node tree and lets NodeMatcher objects record results through addEditField,
 * setURL and setQualifiedAutofillView. The whole context can be written to a Parcel and rebuilt
 * through CREATOR.
 */
package net.zetetic.strip.services.autofill;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.ArrayList;
import java.util.List;

public class AccessibilityViewContext implements ParsedViewContext<AccessibilityNodeInfo>, Parcelable  {

    private String url;
    private final String packageName;
    private final HostApplication hostApplication;
    private boolean qualifiedAutofillView;
    private final AccessibilityNodeInfo focusedElement;
    /**
     * Not final because the Parcel constructor replaces it with a rebuilt list.
     */
    private List<AccessibilityNodeInfo> editFields = new ArrayList<>();

    public AccessibilityViewContext(final CharSequence packageName, final AccessibilityNodeInfo focusedElement, final HostApplication hostApplication) {
        // A null package name is stored as the empty string.
        this.packageName = packageName == null ? "" : packageName.toString();
        this.focusedElement = focusedElement;
        this.hostApplication = hostApplication;
    }

    public void addEditField(AccessibilityNodeInfo node) {
        this.editFields.add(node);
    }

    public boolean containsQualifiedAutofillView() {
        // Both conditions are needed: a matcher must have flagged the view, and at least one edit
        // field must have been collected.
        return (getEditFieldCount() > 0 && qualifiedAutofillView);
    }

    public int getEditFieldCount() {
        return editFields.size();
    }

    @Override
    public HostApplication getHostApplication() {
        return hostApplication;
    }

    @Override
    public String getPackageName() {
        return packageName;
    }

    @Override
    public String getURL() {
        return url;
    }

    @Override
    public List<AccessibilityNodeInfo> getViewElements() {
        return editFields;
    }

    /**
     * Depth-first and pre-order: every matcher is tried on a node before its children are visited,
     * so matches on parents are recorded first. Null children are skipped by the guard at the top.
     */
    public void searchView(AccessibilityNodeInfo node, NodeMatcher[] matchers) {
        if(node == null) {
            return;
        }

        for(final NodeMatcher matcher : matchers) {
            if (matcher.matches(this, node)) {
                matcher.matched(this, node);
            }
        }
        for (int i = 0; i < node.getChildCount(); i++) {
            searchView(node.getChild(i), matchers);
        }
    }

    public void setQualifiedAutofillView() {
        qualifiedAutofillView = true;
    }

    public void setURL(String url) {
        this.url = url;
    }

    /* Parcelable Implementation */

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must match the read order in the Parcel constructor; reordering
        // either side misaligns every following field.
        dest.writeTypedList(editFields);
        dest.writeString(url);
        dest.writeString(packageName);
        dest.writeParcelable(focusedElement, flags);
        // The boolean is packed as a single byte, 1 or 0.
        dest.writeByte((byte) (qualifiedAutofillView ? 1 : 0));
        dest.writeParcelable(hostApplication, flags);
    }

    @Override
    public AccessibilityNodeInfo getFocusedViewElement() {
        return focusedElement;
    }
    protected AccessibilityViewContext(Parcel in) {
        editFields = in.createTypedArrayList(AccessibilityNodeInfo.CREATOR);
        url = in.readString();
        packageName = in.readString();
        focusedElement = in.readParcelable(AccessibilityNodeInfo.class.getClassLoader());
        qualifiedAutofillView = in.readByte() != 0;
        hostApplication = in.readParcelable(HostApplication.class.getClassLoader());
    }

    public static final Creator<AccessibilityViewContext> CREATOR = new Creator<AccessibilityViewContext>() {
        @Override
        public AccessibilityViewContext createFromParcel(Parcel in) {
            return new AccessibilityViewContext(in);
        }

        @Override
        public AccessibilityViewContext[] newArray(int size) {
            return new AccessibilityViewContext[size];
        }
    };
}
