/*
 * Decides which accessibility nodes are edit fields for autofill and records them. matches accepts
 * a node only when AccessibilityInspector.isEditText says it is one. matched then skips nodes
 * whose resource name equals a host-package-prefixed restricted name, and adds the rest to the
 * AccessibilityViewContext given to the constructor. If such a node is focused and passes
 * isQualifiedEditField, matched also calls setQualifiedAutofillView. The token and name checks are
 * static so the predicate classes in this package can call them through Collections.any.
 */
package net.zetetic.strip.services.autofill.matchers;

import android.os.Build;
import android.view.accessibility.AccessibilityNodeInfo;

import net.zetetic.strip.helpers.Collections;
import net.zetetic.strip.helpers.StringHelper;
import net.zetetic.strip.services.autofill.AccessibilityInspector;
import net.zetetic.strip.services.autofill.AccessibilityViewContext;
import net.zetetic.strip.services.autofill.NodeMatcher;

import timber.log.Timber;

public class EditFieldMatcher implements NodeMatcher {

    protected String TAG = getClass().getSimpleName();

    /**
     * {@link AccessibilityInspector} instance used to inspect view nodes in the
     * {@link AccessibilityNodeInfo} tree.
     */
    private final AccessibilityInspector inspector = new AccessibilityInspector();

    /**
     * Tokens that, when found in a view id or hint, mark an edit field as unqualified for focusing.
     */
    private final String[] unqualifiedTokens = new String[]{"search", "query", "url", "mib"};

    protected final AccessibilityViewContext viewContext;

    public EditFieldMatcher(AccessibilityViewContext viewContext) {
        this.viewContext = viewContext;
    }


    /**
     * Only the view id is lowercased, so tokens must already be lowercase, as every entry of
     * unqualifiedTokens is. A null viewId throws.
     */
    public static boolean viewIdContainsToken(String viewId, String token) {
        return viewId.toLowerCase().contains(token);
    }

    /**
     * Same test as viewIdContainsToken; it is used below Android O, where hints are not read.
     */
    public static boolean legacyViewIdContainsToken(String viewId, String token) {
        return viewId.toLowerCase().contains(token);
    }

    /**
     * Example: the hint "Search or type URL" lowercased contains both "search" and "url".
     */
    public static boolean hintContainsToken(String hint, String token) {
        return hint.toLowerCase().contains(token);
    }

    /**
     * Exact match after lowercasing only the view id, so restrictedId must already be lowercase,
     * as matched builds it. A null or empty view id never matches.
     */
    public static boolean matchesRestrictedName(String viewId, String restrictedId) {
        return !StringHelper.isNullOrEmpty(viewId) && restrictedId.equals(viewId.toLowerCase());
    }

    /**
     * Determines if a given edit field is suitable for focusing for autofill.
     * <p>
     * Unsuitable edit fields are identified by the presence of certain tokens in their view ids or hints.
     *
     * @param editNode the edit field node
     * @return {@code true} if the edit field is appropriate for focusing, {@code false} otherwise.
     */
    private boolean isQualifiedEditField(AccessibilityNodeInfo editNode) {
        // Starts as qualified. If any step below throws, the error is logged and the field still
        // counts as qualified.
        boolean isUnqualified = false;
        try {
            // A node without a resource name is tested as an empty string, which contains none of
            // the tokens.
            String viewId = editNode.getViewIdResourceName() == null ? "" : editNode.getViewIdResourceName();

            // getHintText exists only from Android O, so older releases check the view id alone.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String hint = !StringHelper.isNullOrEmpty(editNode.getHintText()) ?
                        editNode.getHintText().toString() : "";
                // Example: a view id ending in ":id/url_bar" contains "url", so the field is
                // unqualified even with an empty hint.
                isUnqualified = Collections.any(unqualifiedTokens, new ViewIdTokenPredicate(viewId)) ||
                        Collections.any(unqualifiedTokens, new HintTokenPredicate(hint));

            } else {
                isUnqualified = Collections.any(unqualifiedTokens, new LegacyViewIdTokenPredicate(viewId));
            }

        } catch (Exception ex) {
            Timber.e(ex, "An error occurred determining if a node is a qualified edit field for focusing");
        }
        return isUnqualified == false;
    }

    @Override
    public void matched(AccessibilityViewContext context, AccessibilityNodeInfo node) {

        String resourceId = node.getViewIdResourceName();
        String hostPackage = viewContext.getPackageName();
        String[] restrictedIds = viewContext.getHostApplication().getRestrictedViewElementNames();
        boolean precludeFocus = false;

        // Each restricted name is prefixed with the host package and a colon, lowercased, then
        // compared with the node's resource name. Example: package "com.example" and name "id/Pin"
        // give "com.example:id/pin". With no restricted names every edit field is accepted.
        if (restrictedIds != null && restrictedIds.length > 0) {
            precludeFocus = Collections.any(
                    Collections.select(restrictedIds, restrictedId -> String.format("%s:%s", hostPackage, restrictedId).toLowerCase()),
                    new RestrictedIdPredicate(resourceId));
        }

        if (precludeFocus == false) {
            // The field is recorded whether or not it is focused; only a focused, qualified field
            // sets the qualified autofill view.
            viewContext.addEditField(node);

            if (node.isFocused() && isQualifiedEditField(node)) {
                viewContext.setQualifiedAutofillView();
            }

            Timber.d("EditText identified with id:'%s'", node.getViewIdResourceName());
        } else {
            Timber.d("Restricted EditText identified with id:'%s'", node.getViewIdResourceName());
        }
    }

    @Override
    public boolean matches(AccessibilityViewContext context, AccessibilityNodeInfo node) {
        // Text views and other nodes are only logged and do not match, and any exception makes the
        // node not match.
        boolean identified = false;
        try {

            identified = inspector.isEditText(node);
            if (identified) {
                CharSequence hint = "";
                // The hint is read only on Android O and later, and here only for logging.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !StringHelper.isNullOrEmpty(node.getHintText())) {
                    hint = node.getHintText();
                }
                Timber.d(StringHelper.isNullOrEmpty(hint) ? "Edit field identified:'%s'" : "Edit field identified:'%s' with hint:'%s'",
                        node.getViewIdResourceName(), hint);
            } else if (inspector.isTextView(node)) {
                Timber.i("Text view field identified class name:'%s identifier:'%s''",
                        node.getClassName(),
                        node.getViewIdResourceName());
            } else {
                Timber.i("Non edit field identified class name:'%s'", node.getClassName());
            }
        } catch (Exception ignored) {
            return false;
        }
        return identified;
    }
}
