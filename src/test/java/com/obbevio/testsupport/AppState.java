/*
 * Resets static state of app and library classes by reflection so that a test can start from
 * nothing. newProcess nulls singleton fields and empties static registries. syncBranches reaches
 * the private receiver held by the DatabaseManager singleton and runs its sync directly. Every
 * step depends on the exact field names and types: a renamed or retyped field surfaces as an
 * IllegalStateException wrapping the reflection error.
 */
package com.obbevio.testsupport;

import com.obbevio.mobileapp.fba.database.DatabaseManager;
import com.obbevio.mobileapp.feature.common.realmdb.PreloadableDbManager;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * Forgets the app's singletons that hold a test's application, files folder or unfinished
 * background work, and JobIntentService's cached job scheduler, as a new process would.
 */
public final class AppState {
    public static void newProcess() {
        // The first missing field stops the rest of the reset, so the fields listed after it keep
        // the previous test's values. The maps are cleared in place rather than replaced, which
        // works whether or not those fields are final.
        try {
            set(DatabaseManager.class, "instance", null);
            set(com.obbevio.mobileapp.rate.AppRate.class, "instance", null);
            set(com.obbevio.mobileapp.cache.CacheFeature.class, "instance", null);
            set(com.obbevio.mobileapp.cache.PageCache.class, "instance", null);
            ((Map<?, ?>) get(PreloadableDbManager.class, "instances")).clear();
            ((Map<?, ?>) get(Class.forName("io.realm.Realm"), "STORES")).clear();
            ((Map<?, ?>) get(androidx.core.app.JobIntentService.class, "sClassWorkEnqueuer")).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the branch sync as a regained network connection does: through the app's receiver. */
    public static void syncBranches() {
        try {
            Field f = DatabaseManager.class.getDeclaredField("connectivityReceiver");
            f.setAccessible(true);
            ((com.obbevio.mobileapp.fba.database.BranchSynchronizer) f.get(DatabaseManager.getInstance())).sync();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object get(Class<?> c, String name) throws ReflectiveOperationException {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    private static void set(Class<?> c, String name, Object value) throws ReflectiveOperationException {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
