/*
 * Reports cancellation when cancel was called here or when the monitored Cancellable reports it.
 */
package net.zetetic.strip.core;

public class DefaultCancellationService implements CancellationService {

    private boolean cancelled = false;
    private Cancellable cancellable = null;

    private boolean isCancellableCancelled(){
        if (cancellable != null){
            return cancellable.isCancelled();
        }
        else {
            return false;
        }
    }


    @Override
    public void cancel(){
        this.cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        // Either source counts; with nothing monitored, only this service's own cancel flag
        // decides.
        return cancelled || isCancellableCancelled();
    }

    @Override
    public void monitor(Cancellable cancellable){
        // Replaces any earlier monitored Cancellable, and null stops monitoring.
        this.cancellable = cancellable;
    }
}
