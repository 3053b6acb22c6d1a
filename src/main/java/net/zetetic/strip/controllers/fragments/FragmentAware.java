/*
 * Lets an implementer push a fragment and provide its support fragment manager.
 */
package net.zetetic.strip.controllers.fragments;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

public interface FragmentAware {
    void pushFragment(Fragment fragmentToPush);
    FragmentManager getSupportFragmentManager();

}
