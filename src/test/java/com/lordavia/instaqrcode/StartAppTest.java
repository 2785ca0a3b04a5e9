package com.lordavia.instaqrcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.lordavia.instaqrcode.ui.activity.MainActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;

/**
 * Starts the app as Android does: the application from the manifest, then the launcher activity.
 * Run alone (mvn test -Dtest=StartAppTest) it is the way to start the app; it prints each activity
 * reached and saves a picture of each screen under target/screens.
 */
public class StartAppTest extends AppCase {

    /** Launches the launcher activity and waits until it asks for the runtime permissions. */
    private Activity startSplash() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity splash = launch(launcher);
        System.out.println("Reached " + splash.getClass().getSimpleName());
        waitFor(() -> shadowOf(splash).getLastRequestedPermission() != null);
        saveScreen(splash, "1_splash");
        return splash;
    }

    private static void answer(Activity splash, int result) {
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, result);
        if (result == PackageManager.PERMISSION_GRANTED) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        }
        splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    @Test
    public void startWithPermissionsAllowedReachesMainActivity() throws Exception {
        Activity splash = startSplash();
        answer(splash, PackageManager.PERMISSION_GRANTED);
        // The gdt stand-in has no splash ad, so the splash timeout moves on to the main screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        Intent next = started(splash);
        assertNotNull(next);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        Activity main = launch(next);
        System.out.println("Reached " + main.getClass().getSimpleName());
        saveScreen(main, "2_main");
    }

    @Test
    public void destroyedSplashOpensNothingLater() throws Exception {
        Activity splash = startSplash();
        answer(splash, PackageManager.PERMISSION_GRANTED);
        started(splash);  // the permission request
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(splash);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertNull(started(splash));
    }

    @Test
    public void deniedPermissionShowsTheRequestDialog() throws Exception {
        Activity splash = startSplash();
        answer(splash, PackageManager.PERMISSION_DENIED);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(splash.getString(R.string.request_permissions), message.getText().toString());
        assertFalse(splash.isFinishing());
    }
}
