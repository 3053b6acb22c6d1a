/*
 * Two hooks: confirmRemove answers through a Boolean Consumer, and itemRemoved reports a removed
 * element.
 */
package net.zetetic.strip.core.generic;

import net.zetetic.strip.core.Consumer;

public interface CollectionChangedObserver<T> {

    void confirmRemove(T element, Consumer<Boolean> onConfirmListener);

    void itemRemoved(T element);
}
