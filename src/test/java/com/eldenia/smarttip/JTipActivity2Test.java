/*
 * Exercises the J-Tip screen end to end against the probe. On open it reads the probe's hardware
 * and software version and the saved scale. Streamed fields drive the magnitude button, and a scan
 * sets the level range. Menu items write settings and upload a firmware file picked through
 * FilePickerActivity. Disconnect hands control back to the main screen, and a calibration run ends
 * in saved calibration sections. Each test saves the probe first so the screen connects on open,
 * and openScreen waits for the version line before any check is made.
 */
package com.eldenia.smarttip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;

import app.cyterel.SmartTipManager;
import app.storage.AppStorage;
import app.storage.ToolbarIds;

import com.eldenia.jtipapp.JTipAppMainActivity;

import filepicker.FilePickerActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.TimerTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class JTipActivity2Test extends ProbeScreens {
    /**
     * Set by openScreen; the activity is read again from here after a theme restart recreates it.
     */
    ActivityController<JTipActivity2> controller;
    JTipActivity2 screen;

    /** Opens the J-Tip screen on the saved probe and waits until it has read the probe's version. */
    void openScreen(IntentForResult started) {
        // This version is what openScreen waits for, so it must match the HW:4 looked for below.
        probe.setVersion(4, 130);
        // A null intent opens the screen plainly; the intent the main screen started lets the
        // screen's result go back to it.
        controller = open(JTipActivity2.class, started == null ? null : started.intent);
        screen = controller.get();
        awaitEquals(true, () -> text(screen, ViewIds.versionText).contains("HW:4"));
    }

    String magnitude() {
        return text(screen, ViewIds.magnitudeButton);
    }

    @Test
    public void openingShowsTheProbeVersionAndTheSavedScale() {
        saveProbe();
        SmartTipManager saved = new SmartTipManager();
        saved.setScales(0.5, 97, 96, 104, 1.0);
        // The scales are saved before the screen opens, so the screen can load them when it
        // starts.
        saved.saveSettings();
        openScreen(null);
        // The app version and the probe's HW and SW numbers set in openScreen are joined by a tab.
        assertEquals("JTipApp: 1.0 \tJ-Tip HW:4 SW:130", text(screen, ViewIds.versionText));
        // scale 1.0 sits mid-slider
        assertEquals(50, ((SeekBar) screen.findViewById(ViewIds.scaleSeekBar)).getProgress());
    }

    @Test
    public void magnitudeFollowsTheStreamedField() {
        // Both sensors count: the source is the mean of |mag1| 50 and |mag2| 100.
        probe.setField(0, 30, 40, 0, 60, 80);
        saveProbe();
        openScreen(null);
        awaitEquals("75", this::magnitude);
        // a theme choice restarts the screen, which keeps the link; the old one's timer stops
        JTipActivity2 old = screen;
        shadowOf(screen).clickMenuItem(ToolbarIds.autoThemeId);
        idle();
        screen = controller.get();
        // Scheduling on a cancelled java.util.Timer throws IllegalStateException, so the throw
        // shows the old screen's timer was cancelled.
        assertThrows(IllegalStateException.class, () -> old.uiTimer.schedule(new TimerTask() {
            @Override
            public void run() {
            }
        }, 0));
        probe.setField(0, 0, 90, 0, 0, 110);
        // Both fields now lie on z alone, and (90 + 110) / 2 = 100 is read by the recreated screen
        // over the same link.
        awaitEquals("100", this::magnitude);
    }

    @Test
    public void scanOverASteadyFieldSetsCentreAndRange() {
        probe.setField(0, 0, 150, 0, 0, 150);
        saveProbe();
        openScreen(null);
        // The first reading seeds the range.
        awaitEquals("150", () -> text(screen, ViewIds.maxLevelEdit));

        probe.setField(0, 0, 97, 0, 0, 97);
        // The scan starts while both sensors read 97.
        screen.findViewById(ViewIds.scanButton).performClick();
        // A steady field whose readings fall in the bins 97 and 98.
        for (int i = 0; !text(screen, ViewIds.rangeText).startsWith("Mag:") && i < 300; i++) {
            // i / 3 % 2 changes every three rounds: i 0..2 give 97, 3..5 give 98, and so on.
            int level = 97 + i / 3 % 2;
            probe.setField(0, 0, level, 0, 0, level);
            idle();
        }
        // A sharp peak gives its bin +-1, two bins give one past each: either way 97-98 lie inside.
        int min = Integer.parseInt(text(screen, ViewIds.minLevelEdit));
        int max = Integer.parseInt(text(screen, ViewIds.maxLevelEdit));
        // On failure the message shows the range as min-max.
        assertTrue(min + "-" + max, min >= 96 && min <= 97 && max >= 98 && max <= 99);
    }

    @Test
    public void menuChoiceReachesSettingsAndTheVolumeSliderTheToneStream() throws Exception {
        AudioManager audio = RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
        // 12 of the music stream's 15 steps is 80 percent, which the slider must show on open.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 12, 0);
        saveProbe();
        openScreen(null);
        assertTrue(settings().contains("DifferentToneForNegative=0"));
        shadowOf(screen).clickMenuItem(ViewIds.menuDifferentTone);
        // The menu choice reaches JTip.ini at once, while the screen is still open.
        assertTrue(settings().contains("DifferentToneForNegative=1"));

        // the tone plays on the music stream, 0..15 here
        SeekBar volume = screen.findViewById(ViewIds.volumeSeekBar);
        assertEquals(80, volume.getProgress());
        volume.setProgress(20);
        // 20 percent of 15 steps is 3.
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    /** Picks a .bin through the menu and the file picker and returns the message of the result dialog. */
    String updateFirmware(Dialog previous) throws Exception {
        byte[] image = new byte[3000];
        // Each byte is i * 7 + 1 cut to its low 8 bits, so neighbouring bytes differ.
        for (int i = 0; i < image.length; i++)
            image[i] = (byte) (i * 7 + 1);
        Files.write(new File(AppStorage.getAppFolder(), "jtip.bin").toPath(), image);
        shadowOf(screen).clickMenuItem(ViewIds.menuFirmware);
        // The menu starts the picker for a result; its intent is replayed into a real
        // FilePickerActivity.
        IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        // The screen is paused while the picker is in front and resumed after the result is
        // delivered.
        controller.pause();
        FilePickerActivity picker = Robolectric.buildActivity(FilePickerActivity.class, pick.intent).setup().get();
        // The first entry of the app folder listing is taken as jtip.bin.
        picker.getListView().performItemClick(null, 0, 0);
        // The picker's own result code and intent are fed to the screen's onActivityResult.
        shadowOf(screen).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        controller.resume();
        // Passing the earlier dialog makes awaitDialog wait for a new one instead of returning the
        // old result.
        return text(awaitDialog(previous), android.R.id.message);
    }

    @Test
    public void firmwareIsUploadedAndVerifiedOrRefused() throws Exception {
        saveProbe();
        openScreen(null);
        assertEquals("Firmware have successfully updated", updateFirmware(null));
        // With blocks rejected, the same upload must end in the error dialog.
        probe.setRejectBlocks(true);
        assertEquals("Firmware update error!", updateFirmware(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void disconnectReturnsToFind() {
        // With the Bluetooth feature reported, the main screen starts a screen for a result on
        // open, and that intent is used to open the J-Tip screen.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true);
        saveProbe();
        JTipAppMainActivity main = open(JTipAppMainActivity.class, null).get();
        IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        openScreen(started);
        screen.findViewById(ViewIds.disconnectButton).performClick();
        assertTrue(screen.isFinishing());
        // The finishing screen's result code goes to the main screen, which must then start Find.
        shadowOf(main).receiveResult(started.intent, shadowOf(screen).getResultCode(), null);
        assertEquals(FindJTipActivity.class.getName(),
                shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void calibrationRunOffersToSaveAndSavesNumbers() throws Exception {
        saveProbe();
        openScreen(null);
        // No calibration was saved, so the screen asks for one; declining keeps it open.
        AlertDialog required = awaitDialog(null);
        assertEquals("Calibration is required!", text(required, android.R.id.message));
        required.getButton(Dialog.BUTTON_NEGATIVE).performClick();
        screen.findViewById(ViewIds.calibrateButton).performClick();
        // Every axis of both sensors swings to both signs, at each of the positions 1, 3 and 5. The
        // UI waits meanwhile: its status refresh races the reader thread's change of position.
        for (int i = 0; !screen.calibrationStopped && i < 500; i++) {
            // i / 2 % 2 flips the sign of the field every two rounds of about 70 ms.
            if (i / 2 % 2 == 0)
                probe.setField(120, 90, 60, 110, 80, 70);
            else
                probe.setField(-80, -110, -100, -90, -60, -130);
            Thread.sleep(70);
        }
        // The calibration prompt is passed, so the next dialog found is the save question.
        AlertDialog save = awaitDialog(required);
        assertEquals("Do you want to save the calibration?", text(save, android.R.id.message));
        save.getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();

        String ini = settings();
        // Section names pair the sensor, 1 or 2, with the position.
        for (String section : new String[] {"1_1", "1_3", "1_5", "2_1", "2_3", "2_5"})
            assertTrue(section, ini.contains("[Calibration" + section + "]"));
        // Offsets are the middles of each axis's swing.
        assertTrue(ini.contains("[Calibration1_1]\nbiasx=20.0\nbiasy=-10.0\nbiasz=-20.0\n"));
        // Sensor 2: x 110 and -90 give 10, y 80 and -60 give 10, and z 70 and -130 give -30.
        assertTrue(ini.contains("[Calibration2_5]\nbiasx=10.0\nbiasy=10.0\nbiasz=-30.0\n"));
        // No value written to the file may be NaN.
        assertFalse(ini.contains("NaN"));
    }
}
