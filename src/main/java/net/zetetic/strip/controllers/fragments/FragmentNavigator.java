/*
 * Process-wide navigator that swaps fragments into one container, records them on the fragment
 * back stack and pops them. containerId starts at zero, so setCurrentContainerId must be called
 * before pushFragment. One optional back-press listener can be stored; the next popFragment
 * invokes it once and then clears it.
 */
package net.zetetic.strip.controllers.fragments;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import net.zetetic.strip.views.listeners.BackPressListener;

import timber.log.Timber;

public class FragmentNavigator {
	private static FragmentNavigator instance;
	private int containerId;
	
	/**
	 * Creates the shared instance lazily under the class lock. setInstance replaces it without
	 * taking that lock.
	 */
	public synchronized static FragmentNavigator getInstance() {
		if (instance == null) {
			instance = new FragmentNavigator();
		}
		
		return instance;
	}

	public static void setInstance(FragmentNavigator fragmentNavigator) { instance = fragmentNavigator; }

	private final String TAG = this.getClass().getSimpleName();

	BackPressListener listener;

	public synchronized void pushFragment(final FragmentManager fragmentManager, final Fragment fragment) {
		final FragmentTransaction transaction = fragmentManager.beginTransaction();
		// The tag is the container id followed by "-top", so id 42 gives "42-top". Adding the
		// replace to the back stack lets a later pop undo it.
		transaction.replace(containerId, fragment, String.format("%s-top", containerId));
		transaction.addToBackStack(null);

		// Commits even after the activity state was saved. It then runs the pending transactions,
		// so the new fragment is in place when this method returns.
		transaction.commitAllowingStateLoss();

		fragmentManager.executePendingTransactions();
	}

	public synchronized void popToRoot(final FragmentActivity fragmentActivity) {
		final FragmentManager fragmentManager = fragmentActivity.getSupportFragmentManager();
		final int backStackCount = fragmentManager.getBackStackEntryCount();

		// Starts at 1 so one entry remains: with 4 entries, 3 pops are enqueued. popBackStack is
		// asynchronous, so the pops run later.
		for (int i = 1; i < backStackCount; ++i) {
			fragmentManager.popBackStack();
		}
	}

	
	public synchronized void popFragment(final Fragment fragment) {
		this.popFragment(fragment.getActivity());
	}

	public void setBackPressListener(BackPressListener listener){
		this.listener = listener;
	}

	public synchronized void popFragmentTimes(final Fragment fragment, final int times) {
		// A times value of zero or less pops nothing. Unlike popFragment, this method neither runs
		// nor clears the back-press listener.
		final FragmentManager fragmentManager = fragment.getActivity().getSupportFragmentManager();
		for (int i = 0; i < times; i++) {
			fragmentManager.popBackStack();
		}
	}
	
	public synchronized void popFragment(final FragmentActivity fragmentActivity) {
		// A detached fragment passes a null activity here. The resulting NullPointerException is
		// caught and logged, and nothing is popped.
		try {
			final FragmentManager fragmentManager = fragmentActivity.getSupportFragmentManager();
			this.popFragment(fragmentManager, fragmentActivity);
		} catch (NullPointerException e) {
			Timber.tag(TAG).e("Failed to pop fragment");
		}
	}

	private void popFragment(final FragmentManager fragmentManager, final FragmentActivity fragmentActivity) {
		// The listener runs before the pop and is cleared after it, so it fires for one pop only.
		if (this.listener != null){
			this.listener.backPressed();
		}

		fragmentManager.popBackStack();

		this.listener = null;
	}

	public void setCurrentContainerId(int containerId) {
		this.containerId = containerId;
	}
}
