package com.zallarix.app.capture;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.zallarix.app.stubs.Backend;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/**
 * The host's part in capture tests: the process (its statics), Android starting the services the
 * app asks for, and a phone set up as the set-up screen leaves it.
 */
public final class CaptureHost {
    private CaptureHost() {}

    static Application app() { return RuntimeEnvironment.getApplication(); }

    /** The process starts again: capture's statics are gone, what is stored stays. */
    public static CaptureRuntime newProcess() throws Exception {
        // The restart check from the previous process must end before the statics are reset, or it
        // could touch the runtime afterwards.
        restartChecked();
        // null and false are the values a freshly loaded class would hold.
        clear(CaptureRuntime.class, "instance", null);
        clear(CaptureService.class, "running", false);
        return CaptureRuntime.get(app());
    }

    private static void clear(Class<?> c, String name, Object value) throws ReflectiveOperationException {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    static void grantAll() {
        shadowOf(app()).grantPermissions(CaptureMode.permissionsFor(CaptureMode.current(), 35)
            .toArray(new String[0]));
    }

    /** Enrolled at the backend for a new user, use chosen, permissions allowed, set-up finished. */
    public static CaptureRuntime setUpPhone(Use use) throws Exception {
        CaptureRuntime rt = newProcess();
        grantAll();
        // nanoTime makes the user and device unique per call, because the backend is shared by
        // every test in the run.
        PhoneCaptureClient.Enrolled e = rt.client.enrol(
            Backend.shared().issueSession("user-" + System.nanoTime()), "device-" + System.nanoTime(),
            "Test phone", "Model", "2.0");
        rt.setup.phoneEnrolled(e.phoneId, e.key);
        rt.setup.chooseUse(use);
        rt.settings.setSetupDone(System.currentTimeMillis());
        return rt;
    }

    /** Android runs the service the app last asked to start; null when none was asked. */
    static ServiceController<CaptureService> runStartedService() {
        Intent i = shadowOf(app()).getNextStartedService();
        if (i == null) return null;
        ServiceController<CaptureService> c = Robolectric.buildService(CaptureService.class, i).create();
        c.startCommand(0, 1);
        return c;
    }

    /** Waits (at most 20 s) for background work, letting the main looper run meanwhile. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 400 rounds of 50 ms, about 20 s. A timeout is not reported: callers assert the
        // outcome afterwards.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // One more idle delivers whatever the background work posted as it finished.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Android destroys the service; a pass already under way ends first, as in the process. */
    static void destroy(ServiceController<CaptureService> c) throws Exception {
        c.destroy();
        // The worker is read after destroy, so the wait covers a pass that was already running. A
        // pass still going after 5 s is not reported.
        Field f = CaptureService.class.getDeclaredField("worker");
        f.setAccessible(true);
        ((java.util.concurrent.ExecutorService) f.get(c.get())).awaitTermination(5, java.util.concurrent.TimeUnit.SECONDS);
    }

    /** Waits for CaptureRestart's background check (after delivering what the main looper holds). */
    static void restartChecked() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        // The restart check is recognised only by its thread's name.
        waitFor(() -> Thread.getAllStackTraces().keySet().stream()
            .noneMatch(t -> t.getName().equals("dracari-capture-restart")));
    }
}
