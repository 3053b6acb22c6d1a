/*
 * Lets a caller replace an adapter's whole data list in one call.
 */
package net.zetetic.strip.views.adapters;

import java.util.List;

public interface SetableArrayAdapter<T> {
    void setValues(List<T> values);
}
