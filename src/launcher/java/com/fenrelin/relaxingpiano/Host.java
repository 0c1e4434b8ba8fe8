package com.fenrelin.relaxingpiano;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays the Android host's part under Robolectric, which records the services the app starts
 * without running them: runs each one as the system would (one instance per service, and
 * onStartCommand for each intent; an IntentService then works on its own thread) and idles the
 * main looper.
 */
final class Host {
    private final Map<String, Service> services = new HashMap<>();
    private int startId;

    void runStartedServices() throws Exception {
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            if (!services.containsKey(name)) {
                services.put(name, Robolectric.buildService(
                        Class.forName(name).asSubclass(Service.class), intent).create().get());
            }
            services.get(name).onStartCommand(intent, 0, ++startId);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the started services and idles while the app's background work goes on, until done
     * says so (10 s at most).
     */
    boolean idleUntil(BooleanSupplier done) throws Exception {
        for (int i = 0; (i < 1000) && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            runStartedServices();
        }
        return done.getAsBoolean();
    }
}
