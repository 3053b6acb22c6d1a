/*
 * Shows a floating accessibility-overlay window next to the focused field of another app, listing
 * stored entries whose fields can then be typed into that app's nodes. performSearchByViewContext
 * looks up results on the disk executor, using a cached entry for the package or URL first and a
 * host-fragment search otherwise, then on the main thread shows either the searchable results list
 * or the list of all fields of one entry. displayAuthenticationOverlay shows a tap-to-log-in
 * prompt instead. Every overlay passes through displayOverlay, which reuses one FrameLayout
 * container, rebuilds the window parameters, lets a populator fill the container, and then adds or
 * updates the window. setOverlayPosition stores the height limit and anchor that MaxHeightObserver
 * reads after each layout pass, and defaultFieldBinder makes the window non-focusable before
 * binding and removes it when binding completes.
 */
package net.zetetic.strip.services.autofill;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.content.ContextCompat;

import com.google.common.base.Optional;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import net.zetetic.strip.R;
import net.zetetic.strip.controllers.LoginActivity;
import net.zetetic.strip.core.ApplicationExecutors;
import net.zetetic.strip.core.generic.TripleConsumer;
import net.zetetic.strip.helpers.CodebookApplication;
import net.zetetic.strip.helpers.Collections;
import net.zetetic.strip.helpers.StringHelper;
import net.zetetic.strip.models.AutofillIdentifierType;
import net.zetetic.strip.models.Field;
import net.zetetic.strip.models.KnownAutofillIdentifiers;
import net.zetetic.strip.models.Totp;
import net.zetetic.strip.models.TotpClock;
import net.zetetic.strip.models.URLExtractor;

import timber.log.Timber;

public class AutofillOverlayService {
    /**
     * Pixels by which an overlay placed above the focused element is shifted upward when it grows
     * past its maximum height.
     */
    private static final int MaxHeightAdditionalViewGrowth = 300;
    private final String TAG = getClass().getSimpleName();
    private final Context applicationContext;
    final AutofillDataBinder<AccessibilityNodeInfo> defaultFieldBinder;
    private final AutofillBindingObserver bindingObserver;
    private final int verticalBufferInPixels = 150;
    /**
     * Source of entry fields, search results and single-entry results, used by both the search
     * path and the all-fields list.
     */
    private final AutofillDataSource<AccessibilityNodeInfo> dataSource;
    /**
     * Remembers the entry last chosen for a package and URL, so the next search for the same
     * context can skip the host search.
     */
    private final AutofillEntryCache entryCache;
    private final MaxHeightObserver maxHeightObserver;
    /**
     * Height limit for the overlay window, written by setOverlayPosition and read by
     * MaxHeightObserver; it stays 0 until the first positioning.
     */
    private int maxViewHeight = 0;
    /**
     * True when the last positioning put the overlay above the focused element, which makes
     * MaxHeightObserver move the window up instead of only shrinking it.
     */
    private boolean shouldMoveOverlayToTopAtMaxHeight = false;
    /**
     * Reflects whether the results overlay's search field is visible when its focus changes,
     * exposed through getTextInputOccurring.
     */
    private boolean textInputOccurring = false;
    /**
     * Bounds of the element the overlay was last anchored to; MaxHeightObserver uses its top edge
     * as the lower limit of an above-element overlay.
     */
    private Rect lastFocusedNodeRect;
    /**
     * Replaced with a new object on each displayOverlay call; the binder and the focus listeners
     * change its flags and push it back to the window manager.
     */
    private WindowManager.LayoutParams layoutParams;
    /**
     * True from addView until removeView, and decides whether displayOverlay adds the container as
     * a new window or only updates its layout.
     */
    public boolean containerViewRendered;
    public boolean displayingSearchOverlay;
    /**
     * Created lazily on the first displayOverlay call and then reused for every overlay, so only
     * one overlay window exists at a time.
     */
    private FrameLayout autofillOverlayContainer;

    /**
     * Lowercases only the searched text, so the match ignores case only when the fragment is
     * already lowercase: "Enter OTP Code" contains "otp" but not "OTP".
     */
    public static boolean containsIgnoreCase(CharSequence searchableText, String searchFragment) {
        return searchableText.toString().toLowerCase().contains(searchFragment);
    }

    /**
     * Set by the long-press listener to the results list view, then re-added by
     * displayPreviousView when the back button of the all-fields list is pressed.
     */
    private View previousCachedView = null;

    /**
     * Loads the entry's fields on the disk executor, then builds the list on the main thread; x
     * and y are kept only so the back button can restore the previous overlay at that position.
     */
    private void displayAllFieldsListOverlay(AutofillResult<AccessibilityNodeInfo> autofillResult, int x, int y) {
        Timber.d("Entering displayAllFieldsListOverlay");
        ApplicationExecutors executors = CodebookApplication.getInstance().getApplicationExecutors();
        executors.diskIO().execute(() -> {
            List<Field> fields = dataSource.getFieldsForEntry(autofillResult.getEntry());
            // The window work runs on the main thread because displayOverlay adds and updates
            // views through the window manager.
            executors.mainThread().execute(() -> displayOverlay((layoutInflater, containerView, params) -> {
                containerView.setBackground(ContextCompat.getDrawable(CodebookApplication.getInstance(), R.drawable.white_rounded));
                View listOverlay = layoutInflater.inflate(R.layout.autofill_overlay_all_fields_list, containerView);

                TextView titleTextView = listOverlay.findViewById(R.id.all_fields_list_title_textview);
                ListView fieldListView = listOverlay.findViewById(R.id.all_fields_list_select_listview);
                AppCompatImageButton closeListButton = listOverlay.findViewById(R.id.autofill_overlay_all_fields_list_close);
                AppCompatImageButton backButton = listOverlay.findViewById(R.id.autofill_overlay_all_fields_list_back);

                titleTextView.setText(autofillResult.getEntry().name);

                // Go back to the most recent cached overlay view
                backButton.setOnClickListener(clickedView -> displayPreviousView(x, y));

                closeListButton.setOnClickListener(clickedView -> removeOverlayIfPresent());
                AutofillFieldsAdapter fieldsAdapter = new AutofillFieldsAdapter(CodebookApplication.getInstance(), fields);

                fieldListView.setAdapter(fieldsAdapter);
                // The position i indexes into the same fields list the adapter was built from, so
                // tapping a row binds exactly that one field into the focused element.
                fieldListView.setOnItemClickListener((adapterView, view, i, l) -> {
                    Field field = fields.get(i);
                    AccessibilityNodeInfo focusedElement = autofillResult.getFocusedElement();
                    autofillResult.bindValues(defaultFieldBinder, focusedElement, field);
                });

                AccessibilityNodeInfo focusedNode = autofillResult.getFocusedElement();
                if (focusedNode != null) {
                    Rect focusedNodeRect = new Rect();
                    focusedNode.getBoundsInScreen(focusedNodeRect);

                    DisplayMetrics displayMetrics = new DisplayMetrics();
                    WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                    windowManager.getDefaultDisplay().getMetrics(displayMetrics);
                    int screenHeight = displayMetrics.heightPixels;

                    // Positioning first sets params.y and the height limit; the height check below
                    // uses that y to see whether the full list fits on screen.
                    setOverlayPosition(listOverlay, params, focusedNodeRect);
                    int listHeight = measureListViewHeight(fieldListView);
                    // The projected height adds the natural height of every list row to the
                    // overlay's current height, approximating the size with no scrolling.
                    int projectedHeight = listOverlay.getHeight() + listHeight;

                    Timber.i("displayAllFieldsListOverlay view height:%s list height:%s composite height:%s screen height:%s params height:%s",
                            listOverlay.getHeight(), listHeight, projectedHeight, screenHeight, params.height);

                    int possibleViewHeight = projectedHeight + params.y;
                    // Example: with a 2000 px screen, params.y 1200 and a projected height 900,
                    // 2100 reaches the screen height, so the height becomes 2000 - 1200 - 150 =
                    // 650, leaving a 150 px margin at the bottom.
                    if (possibleViewHeight >= screenHeight) {
                        Timber.i("Adjusting height for displayAllFieldsListOverlay by calculation");
                        params.height = screenHeight - params.y - 150;
                    } else {
                        Timber.i("Adjusting height for displayResultsOverlay to wrap content");
                        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
                    }
                    Timber.i("displayAllFieldsListOverlay adjusted params height:%s", params.height);
                }
            }));
        });
    }

    /**
     * Passes useSmallView false, so the overlay window starts with FLAG_NOT_FOCUSABLE set and the
     * target app keeps keyboard focus.
     */
    private void displayOverlay(TripleConsumer<LayoutInflater, FrameLayout, WindowManager.LayoutParams> containerPopulator) {
        displayOverlay(containerPopulator, false);
    }

    /**
     * A null list removes any overlay and shows nothing; an empty list still shows the overlay
     * with its empty-view text.
     */
    private void displayResultsOverlay(@NonNull final AccessibilityViewContext viewContext, @Nullable final List<AutofillResult<AccessibilityNodeInfo>> autofillResults) {
        Timber.d("Entering displayResultsOverlay");
        if (autofillResults == null) {
            removeOverlayIfPresent();
            return;
        }
        displayOverlay(((layoutInflater, containerView, params) -> {
            containerView.setBackgroundColor(ContextCompat.getColor(applicationContext, R.color.white));
            containerView.setBackground(ContextCompat.getDrawable(CodebookApplication.getInstance(), R.drawable.white_rounded));
            View listOverlay = layoutInflater.inflate(R.layout.autofill_overlay_results_list, containerView);
            TextView overlayEmptyView = listOverlay.findViewById(R.id.autofill_overlay_list_empty);
            EditText overlaySearchInput = listOverlay.findViewById(R.id.autofill_overlay_list_search);
            TextView overlaySearchTitle = listOverlay.findViewById(R.id.autofill_overlay_list_title);
            ListView autofillResultsListView = listOverlay.findViewById(R.id.autofill_overlay_results_listview);
            autofillResultsListView.setEmptyView(overlayEmptyView);

            overlayEmptyView.setText(R.string.autofill_result_empty);

            AppCompatImageButton searchInputToggleButton = listOverlay.findViewById(R.id.autofill_overlay_list_search_button);
            AppCompatImageButton closeListButton = listOverlay.findViewById(R.id.autofill_overlay_list_close_button);


            // holds reference to results for filtering
            AtomicReference<List<AutofillResult<AccessibilityNodeInfo>>> finalCallbackResultsReference = new AtomicReference<>(new ArrayList<>());
            List<AutofillResult<AccessibilityNodeInfo>> autofillResultsList = autofillResults;

            // a cached entry for this package or URL replaces the passed results
            if (entryCache.isEntryAvailable(viewContext.getPackageName(), viewContext.getURL())) {
                // Arrays.asList yields a fixed-size one-element list holding the result built from
                // the cached entry.
                autofillResultsList = Arrays.asList(dataSource.createResult(entryCache.getEntry(), viewContext, AutofillOverlayService::guessIdentifierType, AccessibilityNodeInfo::getViewIdResourceName));
            }
            AutofillResultAdapter resultAdapter = new AutofillResultAdapter(applicationContext, autofillResultsList);
            closeListButton.setOnClickListener(view -> {
                removeOverlayIfPresent();
            });
            // The overlay window must be focusable for the search EditText to receive typed text,
            // so gaining focus clears FLAG_NOT_FOCUSABLE and losing it sets the flag again, and
            // the window is updated with the changed params either way.
            overlaySearchInput.setOnFocusChangeListener((view, focused) -> {
                Timber.d("setOnFocusChangeListener view:%s focused:%s", view, focused);
                WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                // toggle FLAG_NOT_FOCUSABLE
                if (focused) {
                    if ((params.flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) == WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) {
                        Timber.d("Adjusting layout parameters to allow focusing in overlay");
                        params.flags &= ~WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
                    }
                } else {
                    if ((params.flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) != WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) {
                        Timber.d("Adjusting layout parameters to disallow focusing in overlay");
                        params.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
                    }
                }
                windowManager.updateViewLayout(containerView, params);
                setTextInputOccurring(overlaySearchInput.getVisibility() == View.VISIBLE);
            });

            // The results first shown, possibly the cached entry's result, are restored whenever
            // the search field is hidden; the atomic reference instead holds the latest search
            // results and starts as an empty list.
            final List<AutofillResult<AccessibilityNodeInfo>> originalCallbackResults = autofillResultsList;
            View.OnClickListener toggleListener = view -> toggleSearchField(overlaySearchInput,
                    overlaySearchTitle, resultAdapter,
                    finalCallbackResultsReference, overlayEmptyView, originalCallbackResults, view);
            searchInputToggleButton.setOnClickListener(toggleListener);
            overlaySearchInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Empty text clears the list and stops; any other text is searched on the disk
                    // executor, and the matches are put into the adapter on the main thread.
                    String searchFragment = s.toString();
                    AtomicBoolean searchFragmentEmpty = new AtomicBoolean(false);

                    ApplicationExecutors executors = CodebookApplication.getInstance().getApplicationExecutors();
                    // measure current search fragment
                    searchFragmentEmpty.set(StringHelper.isNullOrEmpty(searchFragment));
                    // Clearing is posted to the main thread instead of done inline, so it is
                    // ordered with the other adapter updates made there.
                    executors.mainThread().execute(() -> clearResultsIfEmpty(searchFragmentEmpty, resultAdapter));

                    // run search on background thread and replace results (main thread)
                    //noinspection ConstantConditions
                    if (searchFragmentEmpty.get()) {
                        return;
                    }
                    executors.diskIO().execute(() -> searchAndReplaceResults(finalCallbackResultsReference, viewContext, searchFragment, executors, resultAdapter));
                }

                private void clearResultsIfEmpty(AtomicBoolean searchFragmentEmpty, AutofillResultAdapter autofillResultAdapter) {
                    if (searchFragmentEmpty.get()) autofillResultAdapter.replaceResults(new ArrayList<>());
                }

                private void searchAndReplaceResults(AtomicReference<List<AutofillResult<AccessibilityNodeInfo>>> finalCallbackResultsReference, AccessibilityViewContext viewContext, String searchFragment, ApplicationExecutors executors, AutofillResultAdapter resultAdapter) {
                    // The search result is stored in the shared reference as well, so toggling the
                    // search field off and on again shows the last matches.
                    List<AutofillResult<AccessibilityNodeInfo>> filteredResults = dataSource.search(viewContext, searchFragment, AutofillOverlayService::guessIdentifierType, this::getNodeViewId);
                    finalCallbackResultsReference.set(filteredResults);
                    executors.mainThread().execute(() -> replaceWithReferenceResults(resultAdapter, finalCallbackResultsReference));
                }

                private void replaceWithReferenceResults(AutofillResultAdapter autofillResultAdapter, AtomicReference<List<AutofillResult<AccessibilityNodeInfo>>> finalCallbackResultsReference) {
                    autofillResultAdapter.replaceResults(finalCallbackResultsReference.get());
                }

                private String getNodeViewId(AccessibilityNodeInfo n) {
                    return n.getViewIdResourceName();
                }
            });
            autofillResultsListView.setAdapter(resultAdapter);
            // Tapping a result sets FLAG_NOT_FOCUSABLE again before binding, so focus and keyboard
            // input return to the target app, then hands the result to
            // handleAutofillResultSelection.
            autofillResultsListView.setOnItemClickListener((parent, view, position, id) -> {
                WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                // toggle FLAG_NOT_FOCUSABLE
                if ((params.flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) != WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) {
                    params.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
                }
                windowManager.updateViewLayout(containerView, params);
                AutofillResultAdapter adapter = (AutofillResultAdapter) parent.getAdapter();
                AutofillResult<AccessibilityNodeInfo> autofillResult = adapter.getItem(position);
                handleAutofillResultSelection(viewContext, autofillResult);
            });
            // A long press opens the all-fields list for that entry instead of binding it
            // directly.
            autofillResultsListView.setOnItemLongClickListener(new ResultItemLongClickListener(viewContext));
            AccessibilityNodeInfo focusedViewElement = viewContext.getFocusedViewElement();
            if (focusedViewElement != null) {
                Rect focusedViewRect = new Rect();
                focusedViewElement.getBoundsInScreen(focusedViewRect);
                setOverlayPosition(listOverlay, params, focusedViewRect);
            }
        }));
        // Set once displayOverlay has run the populator synchronously, and cleared again by
        // removeOverlayIfPresent.
        displayingSearchOverlay = true;
    }

    /**
     * Swaps which of the title and search input is visible: when the input was GONE, the title
     * becomes GONE and the input VISIBLE. Showing the input focuses it, raises the keyboard and
     * shows the last search results with the search empty text; hiding it restores the original
     * results and the plain empty text.
     */
    private static void toggleSearchField(EditText searchInput, TextView searchTitle, AutofillResultAdapter resultAdapter, AtomicReference<List<AutofillResult<AccessibilityNodeInfo>>> callbackResultsRef, TextView emptyView, List<AutofillResult<AccessibilityNodeInfo>> originalCallbackResultsList, View v) {
        int visibility = searchInput.getVisibility();
        searchTitle.setVisibility(visibility == View.VISIBLE ? View.VISIBLE : View.GONE);
        searchInput.setVisibility(visibility == View.VISIBLE ? View.GONE : View.VISIBLE);
        if (searchInput.getVisibility() == View.VISIBLE) {
            searchInput.requestFocus();
            CodebookApplication.getInstance().setKeyboardFocus(searchInput);
            resultAdapter.replaceResults(callbackResultsRef.get());
            emptyView.setText(R.string.autofill_result_empty_search);
        } else {
            resultAdapter.replaceResults(originalCallbackResultsList);
            emptyView.setText(R.string.autofill_result_empty);
        }
    }

    /**
     * The cast is unchecked, so the caller's target type decides the result, and a wrong target
     * type fails with ClassCastException at the call site.
     */
    private <T> T getSystemService(String service) {
        return (T) applicationContext.getSystemService(service);
    }

    private enum OverlayPosition {
        AboveFocusedElement,
        BelowFocusedElement
    }

    /**
     * Measures with UNSPECIFIED specs on both axes, so the result is the view's natural height
     * with no screen limit; it also overwrites any earlier measurement of that view.
     */
    private int getViewHeight(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        return view.getMeasuredHeight();
    }

    private int getViewWidth(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        return view.getMeasuredWidth();
    }

    /**
     * Registered on the overlay container by displayOverlay and run after each layout pass; when
     * the window has grown past maxViewHeight it shrinks the window, or for an above-element
     * overlay moves it up and resizes it to end at the element's top.
     */
    public class MaxHeightObserver implements ViewTreeObserver.OnGlobalLayoutListener {
        private View view;
        private int constraintY;

        @Override
        public void onGlobalLayout() {
            int position = 0;
            DisplayMetrics displayMetrics = new DisplayMetrics();
            WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            windowManager.getDefaultDisplay().getMetrics(displayMetrics);
            // The view is the root of the overlay window, so its layout params are the
            // WindowManager.LayoutParams that displayOverlay passed.
            if (view.getHeight() > maxViewHeight) {
                WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) view.getLayoutParams();
                position = layoutParams.y;
                // clamp the overlay to the maximum height; overlays above the focused element
                // are moved up and end at the element's top instead
                layoutParams.height = maxViewHeight - 5;
                // Example for an overlay above the element: with y 400 the window moves up by 300
                // to y 100, and its height becomes lastFocusedNodeRect.top - 100, so it still ends
                // at the element's top. It moves no higher than the top of the screen.
                if (shouldMoveOverlayToTopAtMaxHeight) {
                    position = Math.max(0, position - MaxHeightAdditionalViewGrowth);
                    layoutParams.y = position;
                    layoutParams.height = lastFocusedNodeRect.top - position;
                }
                // The update causes another layout pass, but the new height is at most
                // maxViewHeight (maxViewHeight - 5, or top - position with position at least 0),
                // so the check above fails then and the clamping does not repeat.
                windowManager.updateViewLayout(view, layoutParams);
            }
        }

        /**
         * Called by displayOverlay before each overlay is shown, pointing the observer at the
         * container it listens on.
         */
        public void setViewConstraint(View view, int constraintY) {
            this.view = view;
            this.constraintY = constraintY;
        }
    }

    /**
     * The node's password flag wins first; otherwise, on API 26 and later, the hint text is
     * checked against TOTP, username and password tokens in that order, the first match decides,
     * and everything else is Unknown.
     */
    public static AutofillIdentifierType guessIdentifierType(@NonNull AccessibilityNodeInfo node) {
        if (node.isPassword()) {
            return AutofillIdentifierType.Password;
        }
        // getHintText exists only from API 26, so on older versions only the password flag can
        // classify a node.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence hintText = node.getHintText();
            if (!StringHelper.isNullOrEmpty(hintText)) {
                if (Collections.any(KnownAutofillIdentifiers.getTotpTokens(), token -> containsIgnoreCase(hintText, token))) {
                    return AutofillIdentifierType.Totp;
                }
                if (Collections.any(KnownAutofillIdentifiers.getUsernameTokens(), token -> containsIgnoreCaseWord(hintText, token))) {
                    return AutofillIdentifierType.Username;
                }
                if (Collections.any(KnownAutofillIdentifiers.getPasswordTokens(), token -> containsIgnoreCaseToken(hintText, token))) {
                    return AutofillIdentifierType.Password;
                }
            }
        }
        return AutofillIdentifierType.Unknown;
    }

    /**
     * A null result does nothing; a result with matches caches its entry for this context and
     * binds the matched values, while one without matches only shows a short toast.
     */
    private void handleAutofillResultSelection(@NonNull final AccessibilityViewContext viewContext, @Nullable final AutofillResult<AccessibilityNodeInfo> autofillResult) {
        if (autofillResult == null) return;
        if (autofillResult.containsMatches()) {
            // remember the chosen entry for this package and URL
            entryCache.cacheEntry(autofillResult.getEntry(), viewContext.getPackageName(), viewContext.getURL());
            autofillResult.bindValues(defaultFieldBinder);
        } else {
            Toast.makeText(applicationContext, "Unable to bind anything, no matches", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds a new view for each row with getView and no convertView, sums their natural heights
     * and adds one divider between each pair of rows. Example: three rows of 120 px with 2 px
     * dividers give 360 + 2 × 2 = 364.
     */
    private int measureListViewHeight(ListView listView) {
        int totalHeight = 0;
        Adapter listAdapter = listView.getAdapter();

        for (int i = 0; i < listAdapter.getCount(); i++) {
            View listItem = listAdapter.getView(i, null, listView);
            listItem.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            totalHeight += listItem.getMeasuredHeight();

            Timber.tag(TAG).w("HEIGHT%d %s", i, String.valueOf(totalHeight));
        }

        totalHeight += listView.getDividerHeight() * (listAdapter.getCount() - 1);
        return totalHeight;
    }

    /**
     * Runs the same substring test as containsIgnoreCase, on the lowercased text only, so the
     * token must be lowercase to match.
     */
    public static boolean containsIgnoreCaseWord(CharSequence str, String searchStr) {
        return str.toString().toLowerCase().contains(searchStr);
    }

    /**
     * Places the overlay below the element when its top lies in the upper half of the area above
     * the keyboard, and above it otherwise. Example: screen 2000, keyboard 800, so the fill height
     * is 1200; a top of 500 is under 600, so the overlay goes below, at y = 500 + 100 for a 100 px
     * element, and may grow to 1200 - 600 = 600.
     */
    private void setOverlayPosition(View overlayView, WindowManager.LayoutParams params, Rect focusedNodeRect) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        int screenHeight = displayMetrics.heightPixels;

        int viewHeight = getViewHeight(overlayView);
        int operatingHeight = screenHeight - CodebookApplication.getInstance().getKeyboardVisibleHeight();

        int keyboardHeight = CodebookApplication.getInstance().getKeyboardVisibleHeight();
        int possibleFillHeight = screenHeight - keyboardHeight;

        OverlayPosition overlayPosition = focusedNodeRect.top < (possibleFillHeight / 2) ?
                OverlayPosition.BelowFocusedElement : OverlayPosition.AboveFocusedElement;

        Timber.i("setOverlayPosition top = %s, view height = %s, top + view height = %s, screen height = %s, keyboard height = %s, operating height = %s, focusedNodeRect height = %s",
                focusedNodeRect.top,
                viewHeight, focusedNodeRect.top + viewHeight,
                screenHeight, CodebookApplication.getInstance().getKeyboardVisibleHeight(), operatingHeight, focusedNodeRect.height());

        if (overlayPosition == OverlayPosition.AboveFocusedElement) {
            // place the overlay above the focused element, it may grow up to the element's top
            params.y = focusedNodeRect.top - viewHeight;
            // Example: an element at top 900 with a 300 px overlay gives y 600, and the overlay
            // may grow to 900 px, up to the element's top.
            maxViewHeight = focusedNodeRect.top;
        } else {
            // place the overlay below the focused element, limited by the keyboard when it is shown
            params.y = focusedNodeRect.top + focusedNodeRect.height();
            // With no keyboard shown the limit is the overlay's current natural height, so any
            // later growth is clamped by MaxHeightObserver.
            maxViewHeight = keyboardHeight != 0 ? possibleFillHeight - params.y : viewHeight;
        }

        // only overlays above the focused element are moved up when they exceed the max height
        shouldMoveOverlayToTopAtMaxHeight = overlayPosition == OverlayPosition.AboveFocusedElement;
        lastFocusedNodeRect = focusedNodeRect;

        // The overlay's left edge lines up with the element's; a right-edge overflow is corrected
        // after layout by the posted check in displayOverlay.
        params.x = focusedNodeRect.left;
        Timber.i("setOverlayPosition set params.x to %s, params.y to %s", params.x, params.y);
    }


    /**
     * Opens the all-fields list for the long-pressed entry at the current window position, caching
     * the entry for this context and keeping the results view for the back button.
     */
    private class ResultItemLongClickListener implements AdapterView.OnItemLongClickListener {
        private final AccessibilityViewContext viewContext;

        public ResultItemLongClickListener(AccessibilityViewContext viewContext) {
            this.viewContext = viewContext;
        }

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id) {
            // Without a container, default params are used, so the all-fields list is given x and
            // y 0.
            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            if (autofillOverlayContainer != null) {
                View rootView = autofillOverlayContainer.getRootView();
                params = (WindowManager.LayoutParams) rootView.getLayoutParams();
                // previous view is the list of results
                previousCachedView = ((ViewGroup) rootView).getChildAt(0);
            }
            AutofillResult<AccessibilityNodeInfo> autofillResult = (AutofillResult<AccessibilityNodeInfo>) parent.getAdapter().getItem(pos);
            // remember the chosen entry for this package and URL
            entryCache.cacheEntry(autofillResult.getEntry(), viewContext.getPackageName(), viewContext.getURL());
            displayAllFieldsListOverlay(autofillResult, params.x, params.y);
            // Returning true reports the long press as consumed.
            return true;
        }
    }

    /**
     * Nothing happens when no view was cached. displayOverlay removes all children before the
     * populator runs, so the cached view has no parent again and can be re-added.
     */
    private void displayPreviousView(int x, int y) {
        if (previousCachedView == null) return;
        // The position is set directly and setOverlayPosition is not called, so the height limit
        // and anchor from the last positioning stay in effect.
        displayOverlay((layoutInflater, containerView, params) -> {
            containerView.addView(previousCachedView);
            params.x = x;
            params.y = y;
        });
    }

    /**
     * Builds fresh window params on each call, clears and refills the shared container, rewires
     * the height observer, then adds the window the first time and updates it afterwards; it
     * touches views, so it runs on the main thread.
     */
    private void displayOverlay(TripleConsumer<LayoutInflater, FrameLayout, WindowManager.LayoutParams> containerPopulator, boolean useSmallView) {
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        LayoutInflater layoutInflater = LayoutInflater.from(applicationContext);
        if (autofillOverlayContainer == null) {
            autofillOverlayContainer = new FrameLayout(applicationContext);
        }

        layoutParams = new WindowManager.LayoutParams();
        // TYPE_ACCESSIBILITY_OVERLAY exists only from API 22; on older versions the params keep
        // their default window type.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            layoutParams.type = WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY;
        }
        layoutParams.format = PixelFormat.TRANSLUCENT;
        layoutParams.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        layoutParams.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        layoutParams.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        // useSmallView true leaves the window focusable from the start; otherwise focus is granted
        // later only by the search field's focus listener.
        if (!useSmallView) {
            layoutParams.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        }
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.gravity = Gravity.TOP | Gravity.START;
        // ADJUST_NOTHING keeps the soft keyboard from resizing or panning the overlay window.
        layoutParams.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING |
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE;

        try {
            // Clears the previous overlay's views so each populator starts with an empty
            // container.
            autofillOverlayContainer.removeAllViews();
        } catch (Exception e) {
            // failures while clearing the container are ignored
        }
        // Drops any click listener a previous overlay set on the container, such as the
        // authentication prompt's login launch.
        autofillOverlayContainer.setOnClickListener(null);

        containerPopulator.accept(layoutInflater, autofillOverlayContainer, layoutParams);
        // The y stored here is the one the populator just chose through setOverlayPosition.
        maxHeightObserver.setViewConstraint(autofillOverlayContainer, layoutParams.y);
        // Removing before adding keeps the observer registered once, even though the same
        // container is rewired on every call.
        autofillOverlayContainer.getViewTreeObserver().removeOnGlobalLayoutListener(maxHeightObserver);
        autofillOverlayContainer.getViewTreeObserver().addOnGlobalLayoutListener(maxHeightObserver);


        if (!containerViewRendered) {
            windowManager.addView(autofillOverlayContainer, layoutParams);
            containerViewRendered = true;
        } else {
            windowManager.updateViewLayout(autofillOverlayContainer, layoutParams);
        }

        // Posted so it runs after layout, when the container's on-screen location and visible
        // width are known. Example: on a 1080 px wide screen, a view at x 700 with a visible right
        // edge of 500 ends at 1200, so x is reduced by 120.
        autofillOverlayContainer.post(() -> {
            int[] location = new int[2];
            Rect localRect = new Rect();
            DisplayMetrics displayMetrics = new DisplayMetrics();
            windowManager.getDefaultDisplay().getMetrics(displayMetrics);

            int screenWidth = displayMetrics.widthPixels;
            autofillOverlayContainer.getLocationOnScreen(location);
            autofillOverlayContainer.getLocalVisibleRect(localRect);
            // if the view overflows the screen
            int localRectRight = location[0] + localRect.right;
            if (localRectRight > screenWidth) {
                // adjust it to fit the screen
                layoutParams.x -= localRectRight - screenWidth;
                windowManager.updateViewLayout(autofillOverlayContainer, layoutParams);
            }
        });
    }

    /**
     * The binder is created before applicationContext and bindingObserver are assigned, which
     * works because it reads those fields only when its methods run; the observer may be null and
     * is then skipped.
     */
    public AutofillOverlayService(@NonNull final Context applicationContext, @Nullable AutofillBindingObserver observer) {
        this.containerViewRendered = false;
        this.displayingSearchOverlay = false;
        this.autofillOverlayContainer = null;
        this.dataSource = new AutofillDataSource<>();
        this.entryCache = new AutofillEntryCache();
        this.defaultFieldBinder = new AutofillDataBinder<AccessibilityNodeInfo>() {
            @Override
            public void prepare() {
                if (bindingObserver != null) {
                    bindingObserver.bindingStarting();
                }
                // make the overlay non-focusable again before values are bound
                CodebookApplication
                        .getInstance()
                        .getApplicationExecutors()
                        .mainThread()
                        .execute(this::updateOverlayLayout);
            }

            // Works on the params last built by displayOverlay, setting FLAG_NOT_FOCUSABLE so the
            // target app's fields get input focus while values are set.
            private void updateOverlayLayout() {
                WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                if ((layoutParams.flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) != WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) {
                    layoutParams.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
                }
                windowManager.updateViewLayout(autofillOverlayContainer, layoutParams);
            }

            @Override
            public void complete() {
                removeOverlayIfPresent();
                if (bindingObserver != null) {
                    bindingObserver.bindingComplete();
                }
            }

            @Override
            public void bind(AccessibilityNodeInfo target, Field field) {
                bindFieldValue(target, field);
            }

            // TOTP fields bind a code generated from the stored secret; if generation fails the
            // Bundle has no text argument, yet the action is still attempted. A node that cannot
            // be refreshed is recycled and left unchanged, and the outcome is only logged.
            public void bindFieldValue(AccessibilityNodeInfo node, @NonNull Field field) {
                Timber.d("Entered field binder for field of mode:%s", field.getFieldType().mode);
                Bundle valueBindingArguments = new Bundle();
                if (field.getFieldType().mode.equals("totp")) {
                    Totp totp = new Totp(field.value, new TotpClock());
                    Optional<String> token = totp.generate();
                    if (token.isPresent()) {
                        valueBindingArguments.putString(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, token.get());
                    } else {
                        Timber.d("Unable to compute TOTP value from secret key");
                    }
                } else {
                    valueBindingArguments.putString(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, field.value);
                }
                boolean result = false;
                if (node != null) {
                    if (node.refresh()) {
                        result = node.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, valueBindingArguments);
                        Timber.d("Binding result: id:'%s' result:%s", node.getViewIdResourceName(), result);
                    } else {
                        Timber.d("Failed to refresh the node, recycling it");
                        node.recycle();
                    }
                } else {
                    Timber.d("Binding result: node was null, unable to bind");
                }
            }
        };
        this.maxHeightObserver = new MaxHeightObserver();
        this.applicationContext = applicationContext;
        this.bindingObserver = observer;
    }

    /**
     * The prompt is anchored to the event's source node when present; tapping anywhere on it
     * removes the overlay and starts the login activity with the view context as an extra.
     */
    public void displayAuthenticationOverlay(AccessibilityEvent event, AccessibilityViewContext response) {
        Timber.d("Entering displayAuthenticationOverlay");
        displayOverlay((layoutInflater, containerView, params) -> {
            containerView.setBackgroundColor(ContextCompat.getColor(applicationContext, R.color.white));
            containerView.setBackground(ContextCompat.getDrawable(CodebookApplication.getInstance(), R.drawable.white_rounded));
            View authenticateOverlay = layoutInflater.inflate(R.layout.autofill_overlay_authenticate, containerView);
            TextView authenticateTextView = authenticateOverlay.findViewById(R.id.autofill_overlay_authenticate_textview);
            if (authenticateTextView != null) {
                authenticateTextView.setText(R.string.autofill_service_notification_authentication);
            }
            AccessibilityNodeInfo eventSource = event.getSource();

            if (eventSource != null) {
                Rect authenticatePromptRect = new Rect();
                eventSource.getBoundsInScreen(authenticatePromptRect);
                setOverlayPosition(authenticateOverlay, params, authenticatePromptRect);
            }

            containerView.setOnClickListener(view -> {
                removeOverlayIfPresent();
                Timber.d("Initiating authentication activity");
                Intent intent = new Intent(applicationContext, LoginActivity.class);
                // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a non-activity
                // context.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("autofill-login-key", true);
                intent.putExtra("autofill-parse-context-key", response);
                CodebookApplication.getInstance().startActivity(intent);
            });
        });
    }

    /**
     * Mirrors containerViewRendered, so it is true only while the overlay window is attached.
     */
    public boolean displaying() {
        return containerViewRendered;
    }

    public boolean getTextInputOccurring() {
        return textInputOccurring;
    }

    /**
     * A cached entry for the package or URL is turned into one result: with matches the results
     * list shows it alone, without matches the all-fields list opens. Without a cached entry the
     * URL's host fragment is searched and the matches are shown in the results list.
     */
    public void performSearchByViewContext(@NonNull final AccessibilityViewContext context) {
        Timber.d("Entering performSearchByViewContext");
        ApplicationExecutors executors = CodebookApplication.getInstance().getApplicationExecutors();
        executors.diskIO().execute(() -> {
            URLExtractor extractor = new URLExtractor();
            if (entryCache.isEntryAvailable(context.getPackageName(), context.getURL())) {
                AutofillResult<AccessibilityNodeInfo> autofillResult = dataSource.createResult(entryCache.getEntry(), context, AutofillOverlayService::guessIdentifierType, AccessibilityNodeInfo::getViewIdResourceName);
                executors.mainThread().execute(() -> {
                    if (autofillResult.containsMatches()) {
                        List<AutofillResult<AccessibilityNodeInfo>> resultList = Arrays.asList(autofillResult);
                        displayResultsOverlay(context, resultList);
                    } else {
                        // Without a focused element the all-fields list gets 0 for both values;
                        // otherwise it gets the element's left edge and bottom edge, used only by
                        // its back button.
                        int top = 0;
                        int bottom = 0;
                        AccessibilityNodeInfo focusedViewElement = context.getFocusedViewElement();
                        if (null != focusedViewElement) {
                            Rect focusedViewRect = new Rect();
                            focusedViewElement.getBoundsInScreen(focusedViewRect);
                            top = focusedViewRect.left;
                            bottom = focusedViewRect.top + focusedViewRect.height();
                        }
                        displayAllFieldsListOverlay(autofillResult, top, bottom);
                    }
                });
            } else {
                // The search term is the host fragment of the context's URL, not the full URL.
                String searchFragment = extractor.extractHostFragment(context.getURL());
                List<AutofillResult<AccessibilityNodeInfo>> autofillResults = dataSource.search(context, searchFragment, AutofillOverlayService::guessIdentifierType, AccessibilityNodeInfo::getViewIdResourceName);
                executors.mainThread().execute(() -> {
                    Timber.d("Found %d results", autofillResults.size());
                    displayResultsOverlay(context, autofillResults);
                });
            }
        });
    }

    /**
     * Does nothing unless the window is attached; the container object and its observer stay in
     * place for reuse by the next displayOverlay call.
     */
    public void removeOverlayIfPresent() {
        Timber.d("Entering removeOverlayIfPresent");
        if (containerViewRendered && autofillOverlayContainer != null) {
            WindowManager wm = getSystemService(Context.WINDOW_SERVICE);
            wm.removeView(autofillOverlayContainer);
            containerViewRendered = false;
            displayingSearchOverlay = false;
        }
    }

    public void setTextInputOccurring(boolean textInputOccurring) {
        this.textInputOccurring = textInputOccurring;
    }

    /**
     * The same lowercased substring test as containsIgnoreCase, used for the password tokens; the
     * token must be lowercase to match.
     */
    public static boolean containsIgnoreCaseToken(CharSequence searchableText, String searchFragment) {
        return searchableText.toString().toLowerCase().contains(searchFragment);
    }
}
