// Realm stand-in (stubs/): the handle of a transaction started with executeTransactionAsync.
package io.realm;

public class RealmAsyncTask {

    private volatile boolean cancelled;

    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
