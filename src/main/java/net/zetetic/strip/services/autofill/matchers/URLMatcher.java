/*
 * Finds a page address in text nodes and stores it in the view context. matches accepts edit text
 * and text view nodes. matched asks AccessibilityInspector whether the node holds a URL and, when
 * getURL yields a value, logs it and passes it to setURL on the context handed in.
 */
package net.zetetic.strip.services.autofill.matchers;

import android.view.accessibility.AccessibilityNodeInfo;

import com.google.common.base.Optional;

import net.zetetic.strip.services.autofill.AccessibilityInspector;
import net.zetetic.strip.services.autofill.AccessibilityViewContext;
import net.zetetic.strip.services.autofill.NodeMatcher;

import timber.log.Timber;

public class URLMatcher implements NodeMatcher {
    private final AccessibilityInspector inspector = new AccessibilityInspector();
    private final String TAG = getClass().getSimpleName();

    @Override
    public void matched(AccessibilityViewContext context, AccessibilityNodeInfo node) {
        if (inspector.containsURL(node)) {
            Optional<String> url = inspector.getURL(node);
            if (url.isPresent()) {
                Timber.tag(TAG).i("URL identified:'%s' with view id resource name:'%s'", url.get(),
                        node.getViewIdResourceName());
                context.setURL(url.get());
            }
        }
    }

    @Override
    public boolean matches(AccessibilityViewContext context, AccessibilityNodeInfo node) {
        return inspector.isEditText(node) || inspector.isTextView(node);
    }
}
