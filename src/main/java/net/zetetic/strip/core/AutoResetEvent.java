/*
 * A signal that lets one waiting thread through per set, then closes again.
 */
package net.zetetic.strip.core;

public class AutoResetEvent {

    private volatile boolean isOpen;
    private final Object monitor = new Object();

    public AutoResetEvent(boolean open) {
        isOpen = open;
    }

    public void reset(){
        isOpen = false;
    }

    /**
     * notify wakes at most one waiter; the first waiter to pass closes the event again.
     */
    public boolean set() {
        synchronized(monitor) {
            isOpen = true;
            monitor.notify();
            return isOpen;
        }
    }

    /**
     * Blocks until open, then closes the event in finally so the next waiter blocks until another
     * set.
     */
    public boolean waitOne() throws InterruptedException {
        synchronized(monitor) {
            try {
                while (!isOpen) {
                    monitor.wait();
                }
            } finally {
                isOpen = false;
            }
        }
        return true;
    }

    /**
     * Returns whether the event opened within timeout milliseconds and closes it in either case.
     */
    public boolean waitOne(long timeout) throws InterruptedException {
        boolean wasSuccessful;
        synchronized(monitor) {
            try {
                long then = System.currentTimeMillis();
                long remaining = timeout;
                do {
                    if (this.isOpen) {
                        wasSuccessful = true;
                        return wasSuccessful;
                    }

                    monitor.wait(remaining);
                    // Recomputed from the start time so early wakeups don't extend the wait: with
                    // a timeout of 100 and a wakeup after 40, the next wait is 60.
                    remaining = timeout - (System.currentTimeMillis() - then);
                } while(remaining > 0);
                wasSuccessful = this.isOpen;
            } finally {
                this.isOpen = false;
            }
            return wasSuccessful;
        }
    }
}
