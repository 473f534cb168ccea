/*
 * Runs the app's real services for Robolectric tests and keeps them for the length of one test.
 * services maps each class name to its single controller, bound records which classes have a
 * registered binder, and startId counts start commands. An intent the app starts waits in the
 * shadow application's queue until start() pops it and hands it to that class's controller;
 * deliver() repeats this and idles the loopers until no more intents arrive. service() must be
 * called before anything binds to the service, because binding finds only binders that are already
 * registered.
 */
package com.elvoza.Mp3.Yuni.Shara;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Does the host's part for services, which Robolectric leaves to the test (and to the start
 * command): it creates each real service with Robolectric.buildService on first use, registers
 * its binder for bindService, and delivers the intents the app started to their service.
 * An IntentService works on its own thread: {@link #deliver()} waits for it, then idles the main
 * looper so that local broadcasts and posted work arrive. AsyncTasks run on the calling thread.
 * Use it as a test's {@code @Rule}: it starts each test with the app's statics fresh and destroys
 * the services at the end.
 */
public class ServiceHost extends ExternalResource {

    private final Application application = RuntimeEnvironment.getApplication();
    /**
     * Keyed by class name: every intent for one class reaches the same instance until destroy
     * removes it.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /** The services whose binder is registered. */
    private final Set<String> bound = new HashSet<>();
    /**
     * Counts across all services, so each onStartCommand gets a new id, starting at 1.
     */
    private int startId;

    @Override
    protected void before() throws Exception {
        // Statics outlive Robolectric's application: LocalBroadcastManager's receivers and the
        // download cache's registry of index maps start empty.
        for (Field field : new Field[] {LocalBroadcastManager.class.getDeclaredField("mInstance"),
                AudioCacheService.class.getDeclaredField("cacheMaps")}) {
            // setAccessible lets reflection write the static fields whatever their access. Setting
            // null makes LocalBroadcastManager.getInstance build a new manager with no receivers.
            field.setAccessible(true);
            field.set(null, null);
        }
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @Override
    protected void after() {
        // Each service created during the test gets onDestroy. The maps are cleared so nothing
        // carries over to the next test.
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
        services.clear();
        bound.clear();
    }

    /**
     * The service of this class, created on first use, with its binder registered for bindService:
     * for any intent while it is the only one, and for intents with these actions.
     */
    public <T extends Service> T service(Class<T> serviceClass, String... bindActions) {
        Intent intent = new Intent(application, serviceClass);
        // The controller is created on first use. onBind runs on every call, but the default
        // binding is registered only the first time, because bound.add returns false for a class
        // it already holds.
        Service service = controller(intent).get();
        IBinder binder = service.onBind(intent);
        if (bound.add(serviceClass.getName())) {
            shadowOf(application).setComponentNameAndServiceForBindService(intent.getComponent(), binder);
        }
        // Bindings for specific actions are registered on every call, so a later call can add
        // actions to a service that is already bound.
        for (String action : bindActions) {
            shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent(action, null, application, serviceClass), intent.getComponent(), binder);
        }
        // The checked cast returns the instance under the requested type.
        return serviceClass.cast(service);
    }

    /** The services a screen binds, for the actions it binds them with. */
    public void screenServices() {
        // Must run before the screen is built, so the binds it makes during setup find these
        // binders.
        service(AudioService.class, "com.elvoza.Mp3.Yuni.Shara.audio.action.START", "com.elvoza.Mp3.Yuni.Shara.audio.action.PLAY");
        service(AudioCacheService.class, "com.elvoza.Mp3.Yuni.Shara.AudioCache.action.START");
    }

    /** Destroys the service, as the system does when its process ends. */
    public void destroy(Class<? extends Service> serviceClass) {
        // The service must have been created already, or remove returns null. Dropping it from
        // bound as well makes the next service() call build a new instance and register its binder
        // again.
        services.remove(serviceClass.getName()).destroy();
        bound.remove(serviceClass.getName());
    }

    /**
     * Delivers each intent started so far to onStartCommand of its service, without waiting for
     * the work. Robolectric lists bindService's intents among the started ones: an intent without
     * an action to a service with a registered binder is taken for one and skipped.
     */
    public void start() {
        // getNextStartedService removes each intent it returns, so every intent is handled once,
        // including the ones skipped here. The loop ends when the queue is empty.
        for (Intent intent; (intent = shadowOf(application).getNextStartedService()) != null; ) {
            // For example, an intent to AudioService with no action, while AudioService is bound,
            // is taken for a bind and skipped. The same intent with the START action is delivered.
            // An intent with no action to a service that is not bound is delivered too.
            if (intent.getAction() != null || !bound.contains(intent.getComponent().getClassName())) {
                // withIntent attaches the started intent, and startCommand calls onStartCommand
                // with flags 0 and the next id.
                controller(intent).withIntent(intent).startCommand(0, ++startId);
            }
        }
    }

    /**
     * Delivers every intent started so far, then lets the work finish; again while that work
     * starts more.
     */
    public void deliver() {
        do {
            start();
            // The background loopers are idled first, so work on a service's own thread finishes
            // before the main looper runs the broadcasts and posts it produced.
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper()) {
                    shadowOf(looper).idle();
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        } while (shadowOf(application).peekNextStartedService() != null);
    }

    private ServiceController<? extends Service> controller(Intent intent) {
        final String className = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = services.get(className);
        if (controller == null) {
            try {
                // The first intent seen for a class builds its controller, and create() runs
                // onCreate once.
                controller = Robolectric.buildService(Class.forName(className).asSubclass(Service.class), intent).create();
            } catch (ClassNotFoundException e) {
                // An unknown class name is reported together with the name.
                throw new IllegalArgumentException(className, e);
            }
            services.put(className, controller);
        }
        return controller;
    }
}
