/*
 * Tests SmartTipActivity opened the way Find opens it after a connect without a mode, by building
 * the screen from the intent Find started. The first test checks the magnitudes of both sensors,
 * the volume slider on the music stream, and that a theme restart keeps the link while the old
 * timer stops. The second saves a calibration for position 1 only, checks that it corrects the
 * readings, then calibrates position 2 and expects both positions in the settings file.
 */
package com.eldenia.smarttip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.media.AudioManager;
import android.widget.SeekBar;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import app.cyterel.Calibration;
import app.cyterel.SmartTipManager;
import app.storage.ToolbarIds;

import java.util.TimerTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SmartTipActivityTest extends ProbeScreens {

    /** Find without a mode opens this screen on the connection. */
    ActivityController<SmartTipActivity> openThroughFind() {
        FindJTipActivity find = connectInFind(null);
        // The intent Find started after the connect is used as is, so the screen runs on the
        // connection Find made.
        return open(SmartTipActivity.class, shadowOf(find).getNextStartedActivity());
    }

    @Test
    public void showsTheFieldWorksTheToneVolumeAndKeepsTheLinkAcrossARestart() {
        AudioManager audio = RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 12, 0);
        probe.setField(0, 30, 40, 0, 60, 80);
        ActivityController<SmartTipActivity> screen = openThroughFind();
        // |(0, 30, 40)| = 50 and |(0, 60, 80)| = 100, shown with one decimal; only the first line
        // of the text is compared.
        awaitEquals("Mag1=50.0     Mag2=100.0", () -> text(screen.get(), ViewIds.measureText).split("\n")[0]);
        // the volume slider works the music stream (0..15) the tone plays on
        SeekBar volume = screen.get().findViewById(ViewIds.volumeSeekBar);
        assertEquals(80, volume.getProgress());
        volume.setProgress(20);
        // 20 percent of the 15 steps is 3.
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // the restarted screen keeps the link; the old one's timer stops
        SmartTipActivity old = screen.get();
        shadowOf(screen.get()).clickMenuItem(ToolbarIds.autoThemeId);
        idle();
        // A cancelled Timer throws IllegalStateException on schedule.
        assertThrows(IllegalStateException.class, () -> old.uiTimer.schedule(new TimerTask() {
            @Override
            public void run() {
            }
        }, 0));
        probe.setField(0, 0, 90, 0, 0, 110);
        // Both fields lie on z alone, so each magnitude equals its z.
        awaitEquals("Mag1=90.0     Mag2=110.0", () -> text(screen.get(), ViewIds.measureText).split("\n")[0]);
    }

    @Test
    public void calibrationSavedAtOnePositionKeepsTheOthers() throws Exception {
        saveProbe();
        Calibration earlier = new Calibration();
        // One bias row and an identity matrix make the correction a plain subtraction of (1, 2,
        // 3).
        earlier.bias = new double[][] {{1, 2, 3}};
        earlier.matrix = new double[][] {{1, 0, 0}, {0, 1, 0}, {0, 0, 1}};
        Calibration[] positions = new Calibration[7];
        positions[1] = earlier;
        // The same array goes in for both sensors, so positions[1] serves each; the other slots
        // stay null.
        new SmartTipManager().setCalibration(positions, positions);

        probe.setField(0, 30, 40, 0, 60, 80);
        SmartTipActivity screen = openThroughFind().get();
        // Position 1's calibration applies: the offsets come off the field.
        awaitEquals("Mag1=46.4     Mag2=96.4", () -> text(screen, ViewIds.measureText).split("\n")[0]);
        // The connect message is remembered, so awaitDialog skips it and waits for the save
        // question.
        Dialog connected = ShadowDialog.getLatestDialog();
        ((Spinner) screen.findViewById(ViewIds.positionSpinner)).setSelection(1);
        // Spinner index 1 is position 2, as the saved sections show; the button then starts
        // collecting.
        screen.findViewById(ViewIds.calibrationButton).performClick();
        // Every axis of both sensors swings to both signs.
        for (int i = 0; i < 12; i++) {
            if (i % 2 == 0)
                probe.setField(120, 90, 60, 110, 80, 70);
            else
                probe.setField(-80, -110, -100, -90, -60, -130);
            Thread.sleep(70);
        }
        // A second click ends the collection and brings up the save question.
        screen.findViewById(ViewIds.calibrationButton).performClick();
        AlertDialog save = awaitDialog(connected);
        assertEquals("Do you want to save the calibration?", text(save, android.R.id.message));
        save.getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();

        String ini = settings();
        // Position 1 of both sensors is written back unchanged.
        assertTrue(ini.contains("[Calibration1_1]\nbiasx=1.0\nbiasy=2.0\nbiasz=3.0\n"));
        assertTrue(ini.contains("[Calibration2_1]\nbiasx=1.0\nbiasy=2.0\nbiasz=3.0\n"));
        // Offsets are the middles of each axis's swing (the field before it lies inside but for mag2's z).
        assertTrue(ini.contains("[Calibration1_2]\nbiasx=20.0\nbiasy=-10.0\nbiasz=-20.0\n"));
        // Mag2's earlier z of 80 lies above the swing's top of 70, so only its x (110 and -90 give
        // 10) and y (80 and -60 give 10) are checked.
        assertTrue(ini.contains("[Calibration2_2]\nbiasx=10.0\nbiasy=10.0\n"));
    }
}
