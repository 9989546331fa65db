/*
 * Helpers for MainTest, SearchTest and StartApp: service registers a newly created Service1 so
 * Robolectric answers bindService with its binder, and until polls a condition while running
 * queued main-thread work.
 */
package com.alpha.easydownload;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/** What the system does for the app under Robolectric, shared by the tests and the start run. */
class Run {
    /** Creates Service1 and hands its binder to the next bindService, as the system would. */
    static Service1 service() {
        Application app = RuntimeEnvironment.getApplication();
        Service1 service = Robolectric.buildService(Service1.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, Service1.class), service.onBind(null));
        return service;
    }

    /** Idles the main looper until the condition holds, while worker threads and the server work. */
    static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Idling delivers posted callbacks and local broadcasts, and the 20 ms sleep lets
            // background threads and the server move on; after 15 seconds the wait fails.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
