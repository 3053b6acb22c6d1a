/*
 * Bounded, thread-safe deque of log lines, 2000 by default; add throws once full, so
 * InMemoryLoggingTree drops the oldest line first.
 */
package net.zetetic.strip.helpers;

import java.util.Iterator;
import java.util.concurrent.LinkedBlockingDeque;

public class InMemoryLogStore extends LinkedBlockingDeque<String> {

    public static final int DefaultMaxEntries = 2000;

    public InMemoryLogStore() {
        this(DefaultMaxEntries);
    }

    public InMemoryLogStore(int maxEntries) {
        super(maxEntries);
    }

    /**
     * Joins entries oldest first, each ending in "\n": entries a and b give "a\nb\n", and an empty
     * store gives "".
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        Iterator<String> it = super.iterator();
        while(it.hasNext()) {
            builder.append(String.format("%s\n", it.next()));
        }
        return builder.toString();
    }
}
