// Realm stand-in (stubs/): the served Realm's native part is built for Android's libc and can't load on
// the JVM. This keeps the members the app calls: the default Realm holds objects by class and
// @PrimaryKey, answers queries from them and keeps them in the app's files folder (see RealmStore).
// Async transactions run at once; their callbacks come on the caller's looper, as Realm's do.
package io.realm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class Realm {

    private static Context appContext;
    private static RealmConfiguration defaultConfiguration;
    private static RealmStore store;

    private boolean closed;

    private Realm() {
    }

    public static synchronized void init(Context context) {
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        if (appContext == null) throw new IllegalStateException("Call Realm.init(Context) first");
        defaultConfiguration = configuration;
        store = new RealmStore(new File(appContext.getFilesDir(), configuration.name));
    }

    public static synchronized Realm getDefaultInstance() {
        if (defaultConfiguration == null) throw new IllegalStateException("Call Realm.setDefaultConfiguration first");
        return new Realm();
    }

    static synchronized RealmStore store() {
        if (store == null) throw new IllegalStateException("Realm has no default configuration");
        return store;
    }

    public <E> RealmQuery<E> where(Class<E> clazz) {
        checkOpen();
        return new RealmQuery<>(clazz);
    }

    @SuppressWarnings("unchecked")
    public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        checkOpen();
        E managed = (E) store().manage(RealmStore.copy(object));
        store().save();
        return managed;
    }

    public <E extends RealmObject> E copyFromRealm(E object) {
        return RealmStore.copy(object);
    }

    public <E extends RealmObject> List<E> copyFromRealm(Iterable<E> objects) {
        List<E> copies = new ArrayList<>();
        for (E object : objects) copies.add(RealmStore.copy(object));
        return copies;
    }

    public RealmAsyncTask executeTransactionAsync(Transaction transaction, Transaction.OnSuccess onSuccess,
                                                  Transaction.OnError onError) {
        checkOpen();
        RealmAsyncTask task = new RealmAsyncTask();
        Throwable failure = null;
        synchronized (Realm.class) {
            try {
                transaction.execute(this);
            } catch (Throwable e) {
                failure = e;
            }
            // Changes made before execute threw are still kept and saved, whereas Realm cancels
            // the transaction.
            store().adoptLinks();
            store().save();
        }
        final Throwable error = failure;
        Runnable report = () -> {
            if (task.isCancelled()) return;
            if (error == null) {
                if (onSuccess != null) onSuccess.onSuccess();
            } else if (onError != null) {
                onError.onError(error);
            }
        };
        Looper looper = Looper.myLooper();
        // With no looper the callbacks run at once; Realm throws for an async transaction with
        // callbacks on such a thread.
        if (looper != null) new Handler(looper).post(report);
        else report.run();
        return task;
    }

    public boolean isClosed() {
        return closed;
    }

    public void close() {
        closed = true;
    }

    private void checkOpen() {
        if (closed) throw new IllegalStateException("This Realm instance has already been closed");
    }

    public interface Transaction {
        void execute(Realm realm);

        interface OnSuccess {
            void onSuccess();
        }

        interface OnError {
            void onError(Throwable error);
        }
    }
}
