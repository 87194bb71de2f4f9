package com.garvivex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.garvivex.android.checkinapp.R;
import com.garvivex.android.common.server.RetrofitClient;
import com.garvivex.android.common.services.AppState;
import com.garvivex.android.common.services.Connection;
import com.garvivex.android.common.services.DatabaseHelper;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import standin.api.ApiStandIn;

/**
 * Base of the app tests: a fresh app state pointed at the API stand-in (reset to its seed data),
 * the camera permission granted, and helpers to wait for the app and follow the screens it opens.
 */
@RunWith(RobolectricTestRunner.class)
// The JDK's own TLS serves the API stand-in in this JVM; Conscrypt as first provider breaks it.
@ConscryptMode(ConscryptMode.Mode.OFF)
public abstract class AppTestCase {

    protected Application app;
    protected ApiStandIn api;

    @Before
    public void setUpApp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        api = ApiStandIn.shared();
        api.reset();
        // Singletons outlive a test in Robolectric's sandbox: start each test from none.
        restartApp();
        preferences().edit().putString("local_api_base", "localhost:" + api.port()).commit();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
    }

    /**
     * Forgets what the app's process holds, as a restart does; saved preferences, files and the
     * database stay.
     */
    protected void restartApp() throws Exception {
        setStatic(AppState.class, "instance", null);
        setStatic(Connection.class, "instance", null);
        setStatic(DatabaseHelper.class, "instance", null);
        setStatic(RetrofitClient.class, "retrofit", null);
    }

    protected SharedPreferences preferences() {
        return app.getSharedPreferences(app.getString(R.string.preference_file_name), 0);
    }

    /**
     * Runs the main looper until condition holds, while the app's requests run on their threads.
     */
    protected void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting for the app");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Waits for the app to start a screen, checks that it is a screen of that class and starts it.
     */
    protected <T extends Activity> T next(Class<T> expected) {
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertNotNull(started[0].getComponent());
        assertEquals(expected.getName(), started[0].getComponent().getClassName());
        return Robolectric.buildActivity(expected, started[0]).setup().get();
    }

    protected <T extends Activity> T start(Class<T> activity, Intent intent) {
        return Robolectric.buildActivity(activity, intent).setup().get();
    }

    private static void setStatic(Class<?> owner, String name, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
