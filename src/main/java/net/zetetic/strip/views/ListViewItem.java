/*
 * Pairs a list value with an optional Action for when the item is selected. The one-argument
 * constructor leaves the handler null, so callers must check it before running it.
 */
package net.zetetic.strip.views;

import net.zetetic.strip.core.Action;

public class ListViewItem<T> {

    private Action selectionHandler;
    private T value;

    public ListViewItem(T value){
        this.value = value;
    }

    public ListViewItem(T value, Action selectionHandler){
        this.selectionHandler = selectionHandler;
        this.value = value;
    }

    public Action getSelectionHandler() {
        return selectionHandler;
    }

    public T getValue() {
        return value;
    }

    public void setValue(T value) {
        this.value = value;
    }
}
