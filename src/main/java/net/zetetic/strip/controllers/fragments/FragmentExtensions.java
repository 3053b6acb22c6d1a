/*
 * Static helpers for fragments. They forward start and end requests for the long-running-operation
 * indicator to the hosting activity, search a view tree for the first view of a class, and set an
 * action bar title. None of them keep state.
 */
package net.zetetic.strip.controllers.fragments;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentActivity;

import net.zetetic.strip.R;
import net.zetetic.strip.controllers.MainActivity;
import net.zetetic.strip.helpers.CodebookApplication;

public class FragmentExtensions {
	/**
	 * Looks up the string resource through the application instance, then passes the text to the
	 * message overload.
	 */
	public static void beginLongRunningOperation(final @NonNull FragmentActivity fragmentActivity, final int stringId) {
		FragmentExtensions.beginLongRunningOperation(fragmentActivity, CodebookApplication.getInstance().getString(stringId));
	}

	public static void beginLongRunningOperation(final @NonNull FragmentActivity fragmentActivity, final String message) {
		// Any host other than MainActivity ignores the request, and endLongRunningOperation
		// follows the same rule.
		if (fragmentActivity instanceof MainActivity) {
			((MainActivity) fragmentActivity).beginLongRunningOperation(message);
		}
	}

	public static void endLongRunningOperation(final @NonNull FragmentActivity fragmentActivity) {
		if (fragmentActivity instanceof MainActivity) {
			((MainActivity) fragmentActivity).endLongRunningOperation();
		}
	}
	
	/**
	 * Searches depth-first in child order. A child that is a ViewGroup is searched but never
	 * tested against clazz itself, so only non-group views can be returned. Returns null for a
	 * null group or when nothing matches.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T findFirstInViewGroup(final Class<T> clazz, final ViewGroup vg) {
		if (vg == null) {
			return null;
		}
		
		final int cCount = vg.getChildCount();
		
		for(int i = 0; i < cCount; i++) {
			final View child = vg.getChildAt(i);
			
			if (child instanceof ViewGroup) {
				// keep searching the remaining children when the nested group has no match
				final T found = FragmentExtensions.findFirstInViewGroup(clazz, (ViewGroup) child);
				if (found != null) {
					return found;
				}
				continue;
			}
			if (clazz.isInstance(child)) {
				return (T) child;
			}
		}
		
		return null;
	}


	public static void setTitle(final ActionBar supportActionBar, final String value) {
		if (supportActionBar == null) {
			return;
		}

		// A custom view wins: the text goes into its PageTitle TextView. If the custom view lacks
		// that TextView, nothing changes, and the built-in title is not used as a fallback.
		final View supportCustomView = supportActionBar.getCustomView();
		if (supportCustomView != null) {
			final TextView title = supportCustomView.findViewById(R.id.PageTitle);
			if (title != null) {
				title.setText(value);
			}
		} else {
			supportActionBar.setTitle(value);
		}
	}
}
