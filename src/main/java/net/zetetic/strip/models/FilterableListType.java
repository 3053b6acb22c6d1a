/*
 * Two list kinds that can be filtered: recents and favorites.
 */
package net.zetetic.strip.models;

public enum  FilterableListType {
    Recents,
    Favorites
}
