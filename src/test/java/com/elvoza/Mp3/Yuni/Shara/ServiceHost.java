package com.elvoza.Mp3.Yuni.Shara;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import java.util.HashMap;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

/**
 * Does the host's part for services, which Robolectric leaves to the test (and to the start
 * command): it creates each real service with Robolectric.buildService on first use, registers
 * its binder for bindService, and delivers the intents the app started to their service.
 * An IntentService works on its own thread: {@link #deliver()} waits for it, then idles the main
 * looper so that local broadcasts and posted work arrive. Make one per test.
 */
public class ServiceHost {

    private final Application application = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;

    /** The service of this class, created (and bound for bindService) on first use. */
    public <T extends Service> T service(Class<T> serviceClass) {
        return serviceClass.cast(controller(new Intent(application, serviceClass)).get());
    }

    /**
     * Delivers every intent started so far to onStartCommand of its service, then lets the work
     * finish; again while that work starts more.
     */
    public void deliver() {
        Intent intent = shadowOf(application).getNextStartedService();
        while (intent != null) {
            for (; intent != null; intent = shadowOf(application).getNextStartedService()) {
                controller(intent).withIntent(intent).startCommand(0, ++startId);
            }
            finishWork();
            intent = shadowOf(application).getNextStartedService();
        }
    }

    /** Waits until every worker thread's looper is idle, then idles the main looper. */
    public static void finishWork() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper()) {
                shadowOf(looper).idle();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ServiceController<? extends Service> controller(Intent intent) {
        final String className = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = services.get(className);
        if (controller == null) {
            try {
                controller = Robolectric.buildService(Class.forName(className).asSubclass(Service.class), intent).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException(className, e);
            }
            services.put(className, controller);
            shadowOf(application).setComponentNameAndServiceForBindService(intent.getComponent(), controller.get().onBind(intent));
        }
        return controller;
    }
}
