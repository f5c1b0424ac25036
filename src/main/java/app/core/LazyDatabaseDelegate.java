/*
 * A property delegate that builds a single DataStore on the first getValue call and returns that
 * same instance afterwards. The fast path reads the volatile field without locking; the slow path
 * checks it again inside the lock, so only one thread builds the value. To build it, the factory
 * is called with the application context to get the migrations. These are combined with
 * MigrationFactory and CacheScope into a DataMigrationInitializer, which is wrapped in the
 * DataStore.
 */
package app.core;

import android.content.Context;

import java.util.List;

/**
 * Lazily creates a {@link DataStore} for the application context and caches it,
 * using double-checked locking.
 */
public final class LazyDatabaseDelegate implements PropertyDelegate {
    public final String name;

    public final DataStore scope;

    public final Function1 migrationsFactory;

    public final CoroutineScope dispatcher;

    /**
     * volatile so a thread on the unlocked fast path sees the fully built reference.
     */
    public volatile DataStore cachedDatabase;

    public final Object lock;

    public LazyDatabaseDelegate(String name, DataStore scope, Function1 migrationsFactory,
            CoroutineScope dispatcher) {
        this.name = name;
        this.scope = scope;
        this.migrationsFactory = migrationsFactory;
        this.dispatcher = dispatcher;
        lock = new Object();
    }

    public final DataStore getValue(Context thisRef, KProperty property) {
        DataStore value = cachedDatabase;
        if (value != null) return value;
        Object lock1 = lock;
        synchronized (lock1) {
            // Another thread may have built the value while this one waited for the lock.
            if (cachedDatabase == null) {
                Context applicationContext = thisRef.getApplicationContext();
                DataStore mig = scope;
                Function1 migrationsFactory = this.migrationsFactory;
                // The factory runs only once, using the application context of the first caller's
                // Context.
                List migrations = (List) migrationsFactory.invoke(applicationContext);
                CoroutineScope scope = dispatcher;
                MigrationFactory coalesceAdapter = new MigrationFactory(
                        applicationContext, 3, this);

                CacheScope cacheScope = new CacheScope(coalesceAdapter, 5);

                List initializers = ListFactory.of(
                        new MultiTaskLambda(migrations, null, 10));

                DataMigrationInitializer initializer = new DataMigrationInitializer(cacheScope, initializers, mig, scope);
                DataStore delegate = new DataStore(initializer, 6);
                cachedDatabase = delegate;
            }
            DataStore result = cachedDatabase;
            return result;
        }
    }
}
