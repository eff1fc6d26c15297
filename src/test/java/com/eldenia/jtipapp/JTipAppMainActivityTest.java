/*
 * Tests JTipAppMainActivity's start-up. With Bluetooth permissions granted it starts JTipActivity2
 * for a result and, once that is cancelled, FindJTipActivity with Start12 set to 2. Without the
 * permissions it asks for them and, on denial, only shows a toast. setUp marks the Bluetooth
 * feature as present so both tests run as on a device that has Bluetooth.
 */
package com.eldenia.jtipapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;

import com.eldenia.smarttip.FindJTipActivity;
import com.eldenia.smarttip.JTipActivity2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class JTipAppMainActivityTest {
    /**
     * The action of the intent Android uses to show its permission request.
     */
    static final String PERMISSION_REQUEST = "android.content.pm.action.REQUEST_PERMISSIONS";
    Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true);
    }

    @Test
    public void launchChainsProbeScreenThenFindWhenCancelled() {
        // With both permissions granted up front, no permission request comes before the first
        // screen.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        JTipAppMainActivity main = Robolectric.buildActivity(JTipAppMainActivity.class).setup().get();

        IntentForResult probe = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(JTipActivity2.class.getName(), probe.intent.getComponent().getClassName());
        assertEquals(111, probe.requestCode);

        // Cancelling the first screen's result is what leads on to the find screen.
        shadowOf(main).receiveResult(probe.intent, Activity.RESULT_CANCELED, null);
        IntentForResult find = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(FindJTipActivity.class.getName(), find.intent.getComponent().getClassName());
        assertEquals(112, find.requestCode);
        assertEquals("2", find.intent.getStringExtra("Start12"));
    }

    @Test
    public void deniedPermissionShowsToastAndStartsNothing() {
        ActivityController<JTipAppMainActivity> controller = Robolectric.buildActivity(JTipAppMainActivity.class).setup();
        JTipAppMainActivity main = controller.get();
        assertEquals(PERMISSION_REQUEST, shadowOf(main).getNextStartedActivity().getAction());
        // The result is fed in directly, as if the user had denied the scan permission for request
        // 107.
        main.onRequestPermissionsResult(107, new String[]{Manifest.permission.BLUETOOTH_SCAN},
                new int[]{PackageManager.PERMISSION_DENIED});
        // Pausing and resuming lets anything the activity does on resume run before the toast is
        // checked.
        controller.pause().resume();

        assertEquals("Permission denied to use Bluetooth devices", ShadowToast.getTextOfLatestToast());
        // Once the permission request has been taken, nothing else was started.
        assertEquals(null, shadowOf(main).getNextStartedActivity());
    }
}
