/*
 * Callback that delivers the list of Entry objects a search found.
 */
package net.zetetic.strip.views.listeners;

import java.util.List;

import net.zetetic.strip.models.Entry;

public interface SearchResultAware
{
    void searchFound(List<Entry> results);
}
