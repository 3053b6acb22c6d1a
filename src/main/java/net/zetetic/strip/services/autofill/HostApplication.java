/*
 * Describes one host app: its package name and the view element names where focusing is
 * restricted. supportsFocusingOn combines both through ViewResourceNamePredicate, which calls back
 * into matchesViewResourceName to build "package:view" names. Parceling writes the package name,
 * then the string array, in that order.
 */
package net.zetetic.strip.services.autofill;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.accessibility.AccessibilityNodeInfo;

import net.zetetic.strip.helpers.Collections;
import net.zetetic.strip.helpers.StringHelper;
import net.zetetic.strip.models.AutofillIdentifierType;

public class HostApplication implements Parcelable {

    private final String packageName;
    /**
     * Bare view names without the package prefix; the prefix is added only when comparing.
     */
    private final String[] restrictedViewElementNames;

    public static final Parcelable.Creator<HostApplication> CREATOR = new Parcelable.Creator<HostApplication>() {
        @Override
        public HostApplication createFromParcel(Parcel source) {
            return new HostApplication(source);
        }

        @Override
        public HostApplication[] newArray(int size) {
            return new HostApplication[size];
        }
    };

    // Entry point for ViewResourceNamePredicate
    public static boolean matchesViewResourceName(HostApplication hostApplication, String resourceName, String viewName) {
        return hostApplication.isViewResourceName(resourceName, viewName);
    }

    public HostApplication(String packageName, String[] restrictedViewElementNames){
        this.packageName = packageName;
        this.restrictedViewElementNames = restrictedViewElementNames;
    }

    public static HostApplication create(String packageName, String... restrictedViewElementNames){
        return new HostApplication(packageName, restrictedViewElementNames);
    }

    /**
     * For package com.example.app and view password, the expected resource name is
     * com.example.app:password.
     */
    private  boolean isViewResourceName(String resourceName, String viewName) {
        return makeViewResourceName(packageName, viewName).equals(resourceName);
    }

    private  static String makeViewResourceName(String packageName, String viewName) {
        return String.format("%s:%s", packageName, viewName);
    }

    public String getPackageName(){
        return this.packageName;
    }

    public String[] getRestrictedViewElementNames(){
        return this.restrictedViewElementNames;
    }

    /**
     * Null or empty input never matches; otherwise equality with the stored package name is exact
     * and case-sensitive.
     */
    public boolean matches(CharSequence packageName){
        if(StringHelper.isNullOrEmpty(packageName)){
            return false;
        }

        return this.packageName.contentEquals(packageName);
    }

    public boolean supportsFocusingOn(AccessibilityNodeInfo node){
        String packageName = node.getViewIdResourceName();
        // A node without a resource id can't be checked against the restricted list, so focus is
        // allowed only when its identifier type can be guessed.
        if(packageName == null){
            return !AutofillOverlayService.guessIdentifierType(node).equals(AutofillIdentifierType.Unknown);
        }
        // Focus is refused when Collections.any reports a restricted view name whose prefixed form
        // equals this node's resource id.
        return !Collections.any(this.restrictedViewElementNames, new ViewResourceNamePredicate(this, packageName));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.packageName);
        dest.writeStringArray(this.restrictedViewElementNames);
    }

    /**
     * Must read fields in the same order writeToParcel writes them.
     */
    protected HostApplication(Parcel in) {
        this.packageName = in.readString();
        this.restrictedViewElementNames = in.createStringArray();
    }
}
