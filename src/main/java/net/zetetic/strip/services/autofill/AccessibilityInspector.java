/*
 * Helpers that inspect accessibility nodes for autofill. They read a node's text as a possible web
 * address and judge the widget kind from its class name. Each method catches any exception and
 * falls back to false or an absent value, so callers can pass null nodes without checks.
 */
package net.zetetic.strip.services.autofill;

import android.view.accessibility.AccessibilityNodeInfo;

import com.google.common.base.Optional;

import net.zetetic.strip.helpers.StringHelper;

import org.apache.commons.validator.routines.UrlValidator;

public class AccessibilityInspector {
    public boolean containsURL(AccessibilityNodeInfo accessibilityNodeInfo) {
        try {
            if(accessibilityNodeInfo != null && !StringHelper.isNullOrEmpty(accessibilityNodeInfo.getText())) {
                String prepared = accessibilityNodeInfo.getText().toString().trim();
                if(!prepared.startsWith("http")) {
                    prepared = String.format("%s%s", "http://", prepared);
                }
                String[] returnSchemes = new String[] {
                        "http", "https"
                };
                // Only the http and https schemes are accepted.
                UrlValidator matcher = new UrlValidator(returnSchemes);
                return matcher.isValid(prepared);
            }
        } catch (Exception ex) {
        }
        return false;
    }

    public Optional<String> getURL(AccessibilityNodeInfo node) {
        try {
            if(node != null && !StringHelper.isNullOrEmpty(node.getText())) {
                return Optional.of(node.getText().toString().trim());
            } else {
                return Optional.absent();
            }
        } catch(Exception ex) {
            return Optional.absent();
        }
    }

    public boolean isEditText(AccessibilityNodeInfo node) {
        try {
            // This is a case-insensitive substring match, so "android.widget.EditText" matches, as
            // does any class name containing it. A null node or null class name lands in the catch
            // and yields false.
            return node.getClassName().toString().toLowerCase().contains("edittext");
        } catch (Exception ex) {
            return false;
        }
    }

    public boolean isTextView(AccessibilityNodeInfo node) {
        try {
            return node.getClassName().toString().toLowerCase().contains("textview");
        } catch (Exception ex) {
            return false;
        }
    }
}
