/*
 * open records every controller in screens, so that closeScreens can pause, stop and destroy each
 * one after the test, and only then close the probe. connect, awaitDialog and awaitEquals build on
 * idle and fail after 20 s. Tests that open screens through these helpers share the NAME and the
 * probe's address, which reach the Find list rows, the connect dialog and the saved settings.
 */
package com.eldenia.smarttip;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.cyterel.SmartTipManager;
import app.storage.AppStorage;
import app.storage.StorageTest;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import probe.JTipProbe;

/**
 * Shared set-up of the probe screen tests: the probe stand-in paired and serving, the app's statics
 * reset, and every screen opened here closed afterwards. The screens work on their own threads, so
 * results are awaited by idling the main looper.
 */
abstract class ProbeScreens {
    /**
     * The name contains J-TIP, which the Find list filters on.
     */
    static final String NAME = "J-TIP 0142";
    JTipProbe probe;
    /**
     * Every controller returned by open, in the order opened.
     */
    final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void pairProbe() {
        // Both Bluetooth runtime permissions are granted before any screen opens.
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        StorageTest.useInternalStorage();
        // The static devices are cleared before and after each test so no link from an earlier
        // test is reused.
        JTipActivity2.setDevice(null);
        SmartTipActivity.setSmartTipDevice(null);
        probe = new JTipProbe(NAME);
    }

    @After
    public void closeScreens() {
        for (ActivityController<?> screen : screens)
            screen.pause().stop().destroy();
        JTipActivity2.setDevice(null);
        SmartTipActivity.setSmartTipDevice(null);
        // The probe is closed only after every screen has been destroyed.
        probe.close();
    }

    <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) {
        // setup() runs create, start, postCreate, resume and visible in turn.
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        screens.add(screen);
        return screen;
    }

    /** Saves the probe as the one to connect to, as Find does after a connect. */
    void saveProbe() {
        // An About screen is opened first, so a current screen exists when setIdentity writes the
        // settings.
        open(AboutJTipActivity.class, null);
        new SmartTipManager().setIdentity(JTipProbe.ADDRESS, NAME);
    }

    /** Opens Find, taps the probe, waits for "Connected to J-Tip" and closes it; returns Find. */
    FindJTipActivity connectInFind(Intent intent) {
        FindJTipActivity find = open(FindJTipActivity.class, intent).get();
        connect(find);
        return find;
    }

    static void connect(FindJTipActivity find) {
        ListView list = find.findViewById(ViewIds.deviceList);
        list.performItemClick(null, 0, 0);
        // With null, any showing AlertDialog counts as the connect message.
        AlertDialog connected = awaitDialog(null);
        assertEquals("Successfully connected to " + NAME, text(connected, android.R.id.message));
        // Pressing OK dismisses the dialog; the idle runs what the press posts.
        connected.getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    static String settings() throws IOException {
        return new String(Files.readAllBytes(new File(AppStorage.getSettingsFolder(), "JTip.ini").toPath()));
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    static void idle() {
        // Advancing the paused main looper by 50 ms runs posted and delayed UI work, and the real
        // 20 ms sleep gives the screens' background threads time to post more.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            // An interrupted sleep fails the test.
            throw new AssertionError(e);
        }
    }

    /** Idles until actual gives expected or 20 s have passed, then asserts it. */
    static <T> void awaitEquals(T expected, Supplier<T> actual) {
        long end = System.currentTimeMillis() + 20000;
        // The supplier is polled after each idle, and the final assert reports the last value if
        // the 20 s run out.
        while (!expected.equals(actual.get()) && System.currentTimeMillis() < end)
            idle();
        assertEquals(expected, actual.get());
    }

    /** Waits for an app AlertDialog other than previous to show. */
    static AlertDialog awaitDialog(Dialog previous) {
        // The latest dialog is read on every poll, because a new one may show between two polls;
        // it must be an AlertDialog, differ from previous, and be showing.
        awaitEquals(true, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog() != previous && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }
}
