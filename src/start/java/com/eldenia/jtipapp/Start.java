/*
 * Drives the app's first-run path as one JUnit test under Robolectric, advancing activities by
 * hand. Each intent started for a result is built into the next activity, and that activity's
 * result is fed back to the launcher with receiveResult. Background work is awaited by polling,
 * with the main looper idled between checks. main picks the class by platform: Start prints texts
 * only, while WithScreens adds native graphics so show also draws PNGs. The JTipProbe is closed in
 * finally even when a step fails.
 */
package com.eldenia.jtipapp;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.eldenia.smarttip.FindJTipActivity;
import com.eldenia.smarttip.JTipActivity2;
import com.eldenia.smarttip.ViewIds;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import probe.JTipProbe;

/**
 * Starts the app as a phone does, in Robolectric: JTipAppMainActivity with the Bluetooth
 * permissions granted and the probe stand-in paired and streaming a field. No probe is saved yet,
 * so the app opens Find; a tap connects to the stand-in and the J-Tip screen shows live readings.
 * Each screen's visible texts are printed and a PNG of it is saved under target/screens/.
 *
 * PNGs need Robolectric's native graphics, whose runtime (nativeruntime-dist-compat 1.0.19) has
 * no Linux Arm library: there the run prints the texts only.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {
    static final File SCREENS = new File("target/screens");

    /**
     * Runs the same test in native graphics mode. show checks for this subclass to decide whether
     * to draw and save a PNG.
     */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class WithScreens extends Start {
    }

    public static void main(String[] args) {
        // Only Linux on 64-bit Arm, where os.arch is aarch64, falls back to the texts-only class.
        boolean linuxArm = System.getProperty("os.name").startsWith("Linux") && System.getProperty("os.arch").equals("aarch64");
        Result result = new JUnitCore().run(linuxArm ? Start.class : WithScreens.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        // The exit status is 0 only if every test passed, so a calling script can act on it.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // The Bluetooth feature and the permissions are set before any activity starts, so the app
        // finds Bluetooth present and allowed on its very first launch.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true);
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        JTipProbe probe = new JTipProbe("J-TIP 0142");
        probe.setVersion(2, 3);
        // These six values are raised near the end of the run, and the magnitude label must then
        // change.
        probe.setField(40, 30, 50, 42, 31, 52);
        try {
            JTipAppMainActivity main = Robolectric.buildActivity(JTipAppMainActivity.class).setup().get();
            show("launcher", main);

            // No probe saved yet: the J-Tip screen finishes cancelled and the launcher opens Find.
            IntentForResult next = shadowOf(main).getNextStartedActivityForResult();
            // The activity is only created, since the point is to see it finish without a saved
            // probe. Its result code is then passed back to the launcher.
            ActivityController<JTipActivity2> first = Robolectric.buildActivity(JTipActivity2.class, next.intent).create();
            System.out.println("J-Tip screen without a saved probe finishing: " + first.get().isFinishing());
            shadowOf(main).receiveResult(next.intent, shadowOf(first.get()).getResultCode(), null);
            first.destroy();

            next = shadowOf(main).getNextStartedActivityForResult();
            FindJTipActivity find = Robolectric.buildActivity(FindJTipActivity.class, next.intent).setup().get();
            idle();
            show("find", find);

            ListView list = find.findViewById(ViewIds.deviceList);
            // getChildAt(0) needs the list to be laid out, which the idle inside show has already
            // done.
            list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
            // The dialog shows up only after the connection completes, so the test polls for it
            // rather than checking once.
            await(() -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog);
            Dialog connected = ShadowDialog.getLatestDialog();
            show("find-connected", connected.getWindow().getDecorView());
            ((androidx.appcompat.app.AlertDialog) connected).getButton(Dialog.BUTTON_POSITIVE).performClick();
            idle();
            // Unlike the first screen, Find returns a result intent as well as a code, and both
            // are passed on to the launcher.
            shadowOf(main).receiveResult(next.intent, shadowOf(find).getResultCode(), shadowOf(find).getResultIntent());

            next = shadowOf(main).getNextStartedActivityForResult();
            JTipActivity2 jtip = Robolectric.buildActivity(JTipActivity2.class, next.intent).setup().get();
            TextView version = jtip.findViewById(ViewIds.versionText);
            Button magnitude = jtip.findViewById(ViewIds.magnitudeButton);
            // Waits until the version text contains HW:2 and the magnitude text is non-empty, so
            // the capture shows live data.
            await(() -> version.getText().toString().contains("HW:2") && !magnitude.getText().toString().isEmpty());
            // The stand-in holds no calibration, so the screen asks for one first.
            androidx.appcompat.app.AlertDialog warning = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
            show("jtip-calibration-warning", warning.getWindow().getDecorView());
            // The negative button dismisses the calibration request, so the main screen is
            // captured without the dialog over it.
            warning.getButton(Dialog.BUTTON_NEGATIVE).performClick();
            show("jtip", jtip);

            probe.setField(60, 45, 75, 63, 46, 78);
            // The text is captured before polling because the label must move away from this exact
            // string once the stronger values arrive.
            String before = magnitude.getText().toString();
            await(() -> !magnitude.getText().toString().equals(before));
            show("jtip-stronger-field", jtip);
            System.out.println(this instanceof WithScreens ? "Screens saved in " + SCREENS.getAbsolutePath()
                    : "No native graphics on Linux Arm: texts only");
        } finally {
            probe.close();
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /**
     * Polls for up to 15 seconds. Each pass runs 50 ms of main-looper time, then sleeps 20 ms of
     * real time so background threads can post their results.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("the app did not get there in 15 s");
            idle();
            Thread.sleep(20);
        }
    }

    void show(String name, Activity activity) throws Exception {
        show(name, activity.getWindow().getDecorView());
    }

    /** Prints the visible texts of a screen and saves it as target/screens/NAME.png. */
    void show(String name, View root) throws Exception {
        idle();
        System.out.println("== " + name);
        printTexts(root);
        if (!(this instanceof WithScreens))
            return;
        SCREENS.mkdirs();
        // Math.max(1, ...) keeps createBitmap from rejecting the zero width or height of a view
        // that was never laid out.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File(SCREENS, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Skips a view that is not VISIBLE, together with everything under it. An AdapterView with a
     * selection prints its selected item in brackets and its children are not walked, so a spinner
     * shows one value rather than its rows. Newlines become " | " to keep one line per view.
     */
    static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + ((TextView) view).getText().toString().replace("\n", " | "));
        if (view instanceof AdapterView && ((AdapterView<?>) view).getSelectedItem() != null)
            System.out.println("  [" + ((AdapterView<?>) view).getSelectedItem() + "]");
        if (view instanceof ViewGroup && !(view instanceof AdapterView && ((AdapterView<?>) view).getSelectedItem() != null))
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
