package com.elvoza.Mp3.Yuni.Shara;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Does the host's part for services, which Robolectric neither starts nor binds on its own: it
 * creates the real service, registers its binder for bindService, and delivers the intents the
 * app started to the matching service, creating it on first use. Services that work on their own
 * threads are waited for, then the main looper is idled so local broadcasts arrive.
 */
final class CacheTestHost {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /** Services whose binder is registered. */
    private final Set<String> bound = new HashSet<>();
    private int startId;

    CacheTestHost() {
        // AsyncTasks (FileDeleteTask) run on the calling thread; their results are posted as usual.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** Creates the service and registers its binder, so that bindService connects to it. */
    <T extends Service> T register(Class<T> type) {
        Intent intent = new Intent(app, type);
        Service service = controller(type.getName(), intent).get();
        bound.add(type.getName());
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, type), service.onBind(intent));
        return type.cast(service);
    }

    /** Destroys the service, as the system does when its process ends. */
    void destroy(Class<? extends Service> type) {
        services.remove(type.getName()).destroy();
        bound.remove(type.getName());
    }

    /**
     * Delivers each intent started so far to its service's onStartCommand. Robolectric lists
     * bindService's intents among the started ones: an intent without an action to a service
     * with a registered binder is taken for one and skipped.
     */
    void deliver() {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String className = intent.getComponent().getClassName();
            if (intent.getAction() != null || !bound.contains(className)) {
                controller(className, intent).withIntent(intent).startCommand(0, ++startId);
            }
        }
    }

    /**
     * Destroys every service, at the end of a test: LocalBroadcastManager outlives the test, and
     * a live service would still take its broadcasts.
     */
    void destroyAll() {
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
        services.clear();
        bound.clear();
    }

    /** Delivers, waits for the worker threads and idles the main looper until nothing is started. */
    void settle() {
        do {
            deliver();
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper()) {
                    shadowOf(looper).idle();
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        } while (shadowOf(app).peekNextStartedService() != null);
    }

    private ServiceController<? extends Service> controller(String className, Intent intent) {
        ServiceController<? extends Service> controller = services.get(className);
        if (controller == null) {
            try {
                controller = Robolectric.buildService(
                        Class.forName(className).asSubclass(Service.class), intent).create();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            services.put(className, controller);
        }
        return controller;
    }
}
