/*
 * Turns magnetic readings from a shared device link into a tone, an on-screen readout and a
 * compass course, and also drives calibration and firmware upload. In onCreate a worker thread
 * connects to the device and then polls samples. Each sample goes through onSensorSample, which
 * sets magnitude, range, volume and frequency, and then through setToneFrequency, which hands a
 * target pitch and gain to the audio thread under the two lock strings. onResume starts that audio
 * thread, which rebuilds a 0.2 s waveform whenever the pitch moves and replays it. A 300 ms timer
 * posts refreshDisplay to the UI thread, and the phone's accelerometer and magnetometer feed the
 * course. onPause stops the audio loop; releaseResources ends the worker and the timer and
 * disconnects the device.
 */
package com.eldenia.smarttip;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import app.bluetooth.ConnectionCallback;

import app.cyterel.Calibration;
import app.cyterel.Measurement;
import app.cyterel.SmartTipManager;
import app.cyterel.StatusListener;

import app.storage.AppStorage;
import app.storage.DebugLog;
import app.storage.ThemedActivity;

import filepicker.FilePickerActivity;


import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The activity is its own listener for the phone sensors, for firmware status and progress, and
 * for the connection outcome. Those callbacks reach the UI either through the handlers or by
 * writing fields that refreshDisplay reads on its next tick.
 */
public class SmartTipActivity extends ThemedActivity implements SensorEventListener, StatusListener, ConnectionCallback {

    /**
     * Static, so one device link outlives a recreated screen. Worker, timer and info threads each
     * copy it into a local before use, because the UI thread may null it at any time.
     */
    private static SmartTipManager smartTipDevice;

    private SensorManager sensorManager;
    private Sensor magneticSensor;
    private Sensor accelSensor;

    /**
     * Reads the version once per onCreate and posts the text through threadHandler.
     */
    Thread infoThread;
    ProgressDialog progressDialog;
    Handler uiHandler;
    /**
     * The firmware queue; onActivityResult puts exactly one file in it and sets fileIndex to 0.
     */
    ArrayList<File> fileList;
    Thread workerThread;
    Timer uiTimer;
    int fileIndex;
    /**
     * Reported by showFirmwareResult. It is set by onStatus, or set false when uploadFirmware
     * fails at once.
     */
    boolean uploadSucceeded;
    long fileSize;
    /**
     * Latest accelerometer and magnetometer readings. A course is computed only after both have
     * arrived at least once.
     */
    float[] accelValues;
    float[] magValues;
    /**
     * Created on the UI thread, so anything posted to it runs there. It also works as the worker
     * loop's run flag: once it is null, the worker, the timer posts and the version post all stop.
     */
    Handler threadHandler;

    /**
     * A clone of the last sample, written by the worker and read by refreshDisplay for the
     * Mag1/Mag2 text.
     */
    Measurement currentSample;
    DrawSmartTipCource courseView;

    /**
     * While calibrating, these track per-axis minimum and maximum. When calibration stops they are
     * replaced by the calibrate() results, and those results are what gets saved.
     */
    Calibration magRange1;
    Calibration magRange2;
    SmartTipCalibration magCalibration1;
    SmartTipCalibration magCalibration2;

    boolean calibrating = false;
    /**
     * Azimuth in degrees from onSensorChanged. courseZero stays NaN until the first orientation
     * fix seeds it, and the reset-course button sets it again.
     */
    private double course = Double.NaN;
    private double courseZero = Double.NaN;

    /**
     * Gain in 0.0001..1.0, set through onScaleChanged. It scales the change and difference tones,
     * and above 0.1 it makes the value tone quadratic.
     */
    private double scaleFactor = 0.1;
    /**
     * The scale the tone and the signal plot measure against: a reference magnitude and the low
     * and high ends. It is written to the device with setScales.
     */
    private double referenceMag = 99;
    private double minRange = 98;
    private double maxRange = 102;
    private double defaultCenter = 50;
    private double defaultMin = 0;
    private double defaultMax = 100;

    /**
     * Results of the scan or of the running extremes. applyManualRange copies centerValue,
     * minValue and maxValue into referenceMag, minRange and maxRange.
     */
    double centerValue;
    /**
     * lowerBound..upperBound is the dead band in updateValueSound; a magnitude inside it gives the
     * fixed centre tone.
     */
    double lowerBound;
    double upperBound;
    double minValue;
    double maxValue;

    /**
     * The combined magnitude picked by the magnetic source. valuePercent is whatever the active
     * sound mode last computed, and it is shown and charted as "Value".
     */
    private double magnitude = 0;
    private double valuePercent = 0;

    /**
     * Ranges over 0..3 from the tolerance seek bar. When |valuePercent| falls below it, the value
     * tone goes silent.
     */
    private double tolerance = 0;

    /**
     * While set, the worker only sleeps. showFirmwareResult clears it.
     */
    boolean fileSelected = false;
    /**
     * Set by onActivityResult and consumed by the next onResume, which starts the upload.
     */
    boolean pendingFileLoad = false;
    /**
     * The worker sets it before calling connect. Only connectionHandler messages 1 and -1 clear
     * it, so until then the worker stops polling and never reconnects.
     */
    boolean connecting = false;
    boolean hasRange = false;
    /**
     * While set, samples fill the histogram instead of widening the range. It also switches the
     * waveform and the status text into scan form.
     */
    boolean scanning = false;

    int scanCount = 0;

    AutoMode autoMode = AutoMode.SEMI_AUTO;

    /**
     * Set whenever the range moves. refreshDisplay consumes it by calling applyManualRange, but
     * only while autoUpdate is on.
     */
    boolean rangeChanged = false;
    boolean autoUpdate = true;
    /**
     * Limits the full-auto out-of-range toast to one every 5000 ms.
     */
    long lastAutoSetTime = 0;

    /**
     * -1 means no sample yet. The first call to updateTimingStats only stores a time.
     */
    long lastSampleTime = -1;
    long averageInterval = 0;
    long intervalCount = 0;

    /**
     * Seven slots, but pushSample caps the count at 6, so slots 0..5 hold the history with the
     * newest last.
     */
    double[] mag1History = new double[7];
    int mag1Count = 0;

    double[] mag2History = new double[7];
    int mag2Count = 0;

    /**
     * 1000 bins indexed by (int) magnitude. startScan allocates it; the worker fills it, and
     * updateStatusText reads it.
     */
    int[] histogram;

    int bufferIndex = 0;
    int spareCounter = 0;
    /**
     * Tone gain on a 0..100 scale, written by the sound methods. The worker passes it with
     * frequency to setToneFrequency after each sample.
     */
    int volume = 0;

    boolean resumed = false;
    boolean cancelRequested = false;

    private final float smoothing = 0.2f;

    private final int sampleRate = 8000;
    /**
     * 8000 * 2 * 100 / 1000 = 1600 samples, which is 0.2 s of audio at 8000 Hz.
     */
    private final int waveSampleCount = sampleRate * 2 * 100 / 1000;
    private final double[] waveform = new double[waveSampleCount];

    private double targetFrequency = 440;
    double currentFrequency = 0;
    double frequency = 0;

    // lock objects guarding targetFrequency and volumeScale
    String frequencyLock = new String("FTM");

    /**
     * Gain in 0..1, from volume / 100.
     */
    float volumeScale = 1.0f;
    String volumeLock = new String("VTM");

    /**
     * Two bytes per 16-bit sample: 1600 samples give 3200 bytes.
     */
    private final byte[] pcmBuffer = new byte[waveSampleCount * 2];

    /**
     * Created lazily by playTone on the audio thread, and stopped and released by that same thread
     * when its loop ends.
     */
    AudioTrack audioTrack;
    Handler mainLooperHandler = new Handler();
    /**
     * The audio loop runs while this is true. onPause clears it and onResume sets it again before
     * starting a new audio thread.
     */
    boolean running = true;
    boolean playing = false;
    /**
     * Receives 1 on connect, -1 with a message on failure, and 2 with progress text. It is handled
     * on the UI thread.
     */
    private Handler connectionHandler;

    /**
     * MANUAL shows the limit editors and the set button with autoUpdate off. SEMI_AUTO shows the
     * scan and auto-toggle buttons with autoUpdate on. FULL_AUTO hides both, applies the default
     * range and warns when Mag1 leaves its band.
     */
    enum AutoMode {
        FULL_AUTO,
        SEMI_AUTO,
        MANUAL,
    }

    /**
     * Any previous link is disconnected before the new one is stored, so at most one stays open.
     * Passing null, as releaseResources does, only disconnects.
     */
    public static void setSmartTipDevice(SmartTipManager device) {
        SmartTipManager existingDevice = smartTipDevice;
        if (existingDevice != null) {
            existingDevice.disconnect();
            smartTipDevice = null;
        }
        smartTipDevice = device;
    }

    /**
     * Appends both magnitudes to their seven-slot histories; the slope methods read them later.
     */
    void pushMagnitudes(double magnitude1, double magnitude2) {
        mag1Count = pushSample(mag1History, magnitude1, mag1Count);
        mag2Count = pushSample(mag2History, magnitude2, mag2Count);
    }

    /**
     * Keeps a running mean of the gap between samples and logs it after every 21 gaps. For gaps of
     * 10 and 20 ms the mean becomes 10, then (10*1+20)/2 = 15. Integer division truncates.
     */
    void updateTimingStats() {
        long currentTime = System.currentTimeMillis();
        long previousTime = lastSampleTime;
        if (previousTime > 0) {
            lastSampleTime = currentTime;
            intervalCount++;
            // Weighting the old mean by (n-1) before adding the new gap keeps the mean exact
            // without storing every gap.
            averageInterval = (averageInterval * (intervalCount - 1) + (currentTime - previousTime)) / intervalCount;

            // The log line is written and the mean starts over, so each logged value covers the
            // last 21 gaps.
            if (intervalCount > 20) {
                DebugLog.writeJtipDebug("DT=" + averageInterval + "ms");
                intervalCount = 0;
                averageInterval = 0;
            }
        } else {
            lastSampleTime = currentTime;
        }
    }

    /**
     * Each call starts a fresh thread. It keeps rebuilding the waveform when the pitch moves and
     * replaying it until onPause clears running, then stops and releases its AudioTrack.
     */
    protected void startAudioThread() {
        super.onResume();

        new Thread(new Runnable() {
            @Override
            public void run() {
                while (running) {
                    fillWaveform();

                    // playTone only runs on Lollipop and later; below that the loop only refreshes
                    // the waveform.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                        playTone();
                }
                // After running goes false, the track is stopped if it is playing and then
                // released. Nulling the field lets the next audio thread build a new one.
                if (audioTrack != null) {
                    if (playing) {
                        audioTrack.stop();
                        playing = false;
                    }
                    audioTrack.release();
                    playing = false;
                }
                audioTrack = null;
            }
        }).start();
    }


    /**
     * The track is static-mode: the whole 3200-byte buffer is written, reloadStaticData rewinds
     * it, and the track plays once. With volumeScale at 0 or below, and no scan running, it
     * returns before touching the track.
     */
    void playTone() {
        if (!scanning) {
            synchronized (volumeLock) {
                if (volumeScale <= 0) {
                    return;
                }
            }
        }

        if (this.audioTrack == null) {
            this.audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, pcmBuffer.length, AudioTrack.MODE_STATIC);
        }

        // the track's gain runs 0..1: volume 1..100 scaled
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            this.audioTrack.setVolume(volumeScale);

        // A static track that is still playing has to be stopped before its buffer is rewritten.
        if (playing) {
            this.audioTrack.stop();
            playing = false;
        }

        this.audioTrack.write(pcmBuffer, 0, pcmBuffer.length);
        this.audioTrack.reloadStaticData();
        this.audioTrack.play();

        playing = true;

        try {
            // The 1600 samples last 200 ms, so the 210 ms pause lets the chunk play out before the
            // next pass stops and rewrites it.
            Thread.sleep(210);
        } catch (InterruptedException e) {
        }
    }

    /**
     * Runs on the worker thread for each polled sample. A null sample zeroes the readout and the
     * tone. Otherwise calibration only collects extremes, and normal mode computes the magnitude,
     * feeds the scan or the range, and sets volume and frequency for the chosen sound type.
     */
    void onSensorSample(Measurement sample) {
        SmartTipManager smartTipDevice = SmartTipActivity.smartTipDevice;
        if (sample == null) {
            currentSample = null;
            volume = 0;
            frequency = 0;
            return;
        } else {
            // The clone is what refreshDisplay reads on the UI thread, so later changes to the
            // caller's object do not reach the display.
            currentSample = sample.clone();
        }

        double mag1;
        double mag2;

        if (calibrating) {
            if (magCalibration1 != null)
                magCalibration1.addSample(sample.x1, sample.y1, sample.z1);

            if (magCalibration2 != null)
                magCalibration2.addSample(sample.x2, sample.y2, sample.z2);

            // While calibrating, the Calibration fields hold the per-axis min/max shown in
            // refreshDisplay. A NaN field counts as unset, so the first sample seeds both.
            if (magRange1 != null) {
                if (Double.isNaN(magRange1.minX) || currentSample.x1 < magRange1.minX)
                    magRange1.minX = currentSample.x1;
                if (Double.isNaN(magRange1.maxX) || currentSample.x1 > magRange1.maxX)
                    magRange1.maxX = currentSample.x1;

                if (Double.isNaN(magRange1.minY) || currentSample.y1 < magRange1.minY)
                    magRange1.minY = currentSample.y1;
                if (Double.isNaN(magRange1.maxY) || currentSample.y1 > magRange1.maxY)
                    magRange1.maxY = currentSample.y1;

                if (Double.isNaN(magRange1.minZ) || currentSample.z1 < magRange1.minZ)
                    magRange1.minZ = currentSample.z1;
                if (Double.isNaN(magRange1.maxZ) || currentSample.z1 > magRange1.maxZ)
                    magRange1.maxZ = currentSample.z1;
            }

            if (magRange2 != null) {
                if (Double.isNaN(magRange2.minX) || currentSample.x2 < magRange2.minX)
                    magRange2.minX = currentSample.x2;
                if (Double.isNaN(magRange2.maxX) || currentSample.x2 > magRange2.maxX)
                    magRange2.maxX = currentSample.x2;

                if (Double.isNaN(magRange2.minY) || currentSample.y2 < magRange2.minY)
                    magRange2.minY = currentSample.y2;
                if (Double.isNaN(magRange2.maxY) || currentSample.y2 > magRange2.maxY)
                    magRange2.maxY = currentSample.y2;

                if (Double.isNaN(magRange2.minZ) || currentSample.z2 < magRange2.minZ)
                    magRange2.minZ = currentSample.z2;
                if (Double.isNaN(magRange2.maxZ) || currentSample.z2 > magRange2.maxZ)
                    magRange2.maxZ = currentSample.z2;
            }

            // A fixed calibration tone: setToneFrequency(0, 30) falls in the lowest band, so the
            // target is 10 Hz at 30 % gain.
            volume = 30;
            frequency = 0;
        } else {
            // No device means no axis mode or source to apply, so the sample is dropped after
            // being stored.
            if (smartTipDevice == null)
                return;

            // Each magnitude is the Euclidean norm of its three axes; x=3, y=4, z=12 gives 13. In
            // Z mode only |z| is used, which gives 12.
            mag1 = Math.sqrt(sample.x1 * sample.x1 + sample.y1 * sample.y1 + sample.z1 * sample.z1);
            mag2 = Math.sqrt(currentSample.x2 * currentSample.x2 + currentSample.y2 * currentSample.y2 + currentSample.z2 * currentSample.z2);

            if (smartTipDevice.getAxisMode() == SmartTipManager.AxisMode.Z) {
                mag1 = Math.abs(currentSample.z1);
                mag2 = Math.abs(currentSample.z2);
            }

            pushMagnitudes(mag1, mag2);

            // Averaging 80 and 100 gives 90; the difference mode gives |100 - 80| = 20.
            switch (smartTipDevice.getMagneticSource()) {
                case MAG1: {
                    magnitude = mag1;
                    break;
                }
                case MAG2: {
                    magnitude = mag2;
                    break;
                }
                case MAG2_PLUS_MAG1: {
                    magnitude = (mag1 + mag2) / 2.0;
                    break;
                }
                case MAG2_MINUS_MAG1: {
                    magnitude = Math.abs(mag2 - mag1);
                    break;
                }
            }

            // The scan ends once two bins hold more than 25 samples each. A peak bin with more
            // than 40 sets a ±1 band around it. Otherwise the span of bins holding more than 15
            // sets the band: first 95 and last 99 give a centre of 97 and a range of 94..100.
            if (scanning) {
                // collect a histogram of magnitudes and derive the range once two bins are well populated
                scanCount++;
                histogram[(int) magnitude]++;
                if (scanCount > 25) {
                    int validPoints = 0;
                    for (int i = 0; i < histogram.length; i++) {
                        if (histogram[i] > 25) {
                            validPoints++;
                            if (validPoints >= 2) {
                                int firstIndex = -1;
                                int lastIndex = -1;
                                int maxCount = -1;
                                int maxIndex = 0;
                                for (int j = 0; j < histogram.length; j++) {
                                    if (histogram[j] > maxCount) {
                                        maxCount = histogram[j];
                                        maxIndex = j;
                                    }
                                    if (histogram[j] > 15 && firstIndex == -1)
                                        firstIndex = j;
                                    if (histogram[j] > 15)
                                        lastIndex = j;
                                }

                                // A sharp peak means a steady reading, so a narrow ±1 band around
                                // the peak is used instead of the span.
                                if (maxCount > 40) {
                                    centerValue = maxIndex;
                                    minValue = centerValue - 1;
                                    maxValue = centerValue + 1;
                                    lowerBound = minValue;
                                    upperBound = maxValue;
                                } else {
                                    centerValue = (firstIndex + lastIndex) / 2.0;
                                    minValue = firstIndex - 1;
                                    maxValue = lastIndex + 1;
                                    lowerBound = minValue;
                                    upperBound = maxValue;
                                }

                                // rangeChanged with autoUpdate (which startScan turns on) makes
                                // the next refreshDisplay push this band into the scale.
                                hasRange = true;
                                rangeChanged = true;
                                scanning = false;
                                break;
                            }
                        }
                    }
                }
            } else {
                // Outside a scan, the range only grows: a reading beyond either end moves that end
                // out to it. The very first reading seeds the centre and both ends.
                if (hasRange) {
                    if (magnitude < minValue) {
                        minValue = magnitude;
                        rangeChanged = true;
                    }
                    if (magnitude > maxValue) {
                        maxValue = magnitude;
                        rangeChanged = true;
                    }
                } else {
                    centerValue = magnitude;
                    maxValue = magnitude;
                    minValue = magnitude;
                    hasRange = true;
                    rangeChanged = true;
                }
            }

            // Only one sound mode runs per sample, and the mode is read from the device each time,
            // so a spinner change takes effect on the next sample.
            if (smartTipDevice != null) {
                SmartTipManager.SoundType soundType = smartTipDevice.getSoundType();
                if (soundType == SmartTipManager.SoundType.SOUND_BY_VALUE) {
                    updateValueSound(magnitude);
                } else if (soundType == SmartTipManager.SoundType.SOUND_BY_CHANGE) {
                    updateChangeSound(mag1, mag2);
                } else if (soundType == SmartTipManager.SoundType.SOUND_BY_DIFFERENCE) {
                    updateDifferenceSound(mag1, mag2);
                }
            }
        }
    }

    /**
     * Maps progress 0..100 onto 0.0001..1.0. Progress 0 gives 0.01/100 = 0.0001, 50 gives 0.50005,
     * and 100 gives 1.0.
     */
    void onScaleChanged(int progressValue) {
        scaleFactor = ((99.99 * progressValue / 100) + 0.01) / 100.0;
        updateStatusText();
    }

    /**
     * Z mode centres on 50 with a 48..52 dead band over a 0..100 scale. The other modes centre on
     * 97 with 96..98 over 96..103. Without a device nothing changes.
     */
    void applyDefaultRange() {
        SmartTipManager currentDevice = smartTipDevice;
        if (currentDevice != null) {
            if (currentDevice.getAxisMode() == SmartTipManager.AxisMode.Z) {
                referenceMag = 50;
                lowerBound = 48;
                upperBound = 52;

                minRange = 0;
                maxRange = 100;

            } else {
                referenceMag = 97;
                lowerBound = 96;
                upperBound = 98;

                minRange = 96;
                maxRange = 103;
            }
            updateStatusText();
        }
    }

    /**
     * Copies the observed centre and extremes into the scale and shows the ends truncated to int.
     * It sends the scale through SmartTipManager.getInstance() and clears the signal plot. It
     * touches views, so it runs on the UI thread.
     */
    void applyManualRange() {
        final EditText minRangeText = (EditText) findViewById(ViewIds.minEdit);
        final EditText maxRangeText = (EditText) findViewById(ViewIds.maxEdit);

        minRangeText.setText("" + (int) minValue);
        maxRangeText.setText("" + (int) maxValue);
        referenceMag = centerValue;
        minRange = minValue;
        maxRange = maxValue;

        SmartTipManager.getInstance().setScales(scaleFactor, referenceMag, minRange, maxRange, tolerance);

        ((DrawJTipSignal) findViewById(ViewIds.signalView)).clearData();
        updateStatusText();
    }

    /**
     * Builds the dialog only when none is showing. onProgress moves its bar, and dismissProgress
     * or the connection handler closes it.
     */
    void showFirmwareProgress() {
        if (progressDialog == null) {
            cancelRequested = false;
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setTitle(translate("Please Wait!!"));
            progressDialog.setMessage(translate("Uploading firmware..."));
            progressDialog.setCancelable(true);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, translate("Cancel"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Cancelling only raises cancelRequested.
                    cancelRequested = true;
                }
            });
            this.progressDialog = progressDialog;
            progressDialog.show();
        }
    }

    /**
     * Clearing fileSelected lets the worker thread go back to polling samples.
     */
    void showFirmwareResult(boolean success) {
        fileSelected = false;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Firmware Update");
        builder.setMessage(translate(success ? "Firmware have successfully updated" : "Firmware update error!"));
        builder.setIcon(success ? android.R.drawable.ic_dialog_info : android.R.drawable.ic_dialog_alert);
        builder.setPositiveButton(translate("Close"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });
        builder.show();
    }

    /**
     * Each 10-point band maps its offset over a tenth of its span. At 55 the offset 5 gives 1700 +
     * 500 * 0.05 = 1725 Hz. Below 10 the whole value is used: 7 gives 200 + 100 * 0.07 = 207 Hz.
     * The gain is volumePercent / 100.
     */
    void setToneFrequency(double value, int volumePercent) {
        double startFreq = 500;
        double endFreq = 300;
        double normalizedValue = value;

        // Any value of 90 and above, including the 110..130 that the change mode sends, lands in
        // the top band. For example, 110 gives 5500 + 500 * 0.2 = 5600 Hz.
        if (value >= 90) {
            startFreq = 5500;
            endFreq = 6000;
            normalizedValue = value - 90;
        } else if (value >= 80) {
            startFreq = 3200;
            endFreq = 3700;
            normalizedValue = value - 80;
        } else if (value >= 70) {
            startFreq = 2700;
            endFreq = 3200;
            normalizedValue = value - 70;
        } else if (value >= 60) {
            startFreq = 2200;
            endFreq = 2700;
            normalizedValue = value - 60;
        } else if (value >= 50) {
            startFreq = 1700;
            endFreq = 2200;
            normalizedValue = value - 50;
        } else if (value >= 40) {
            startFreq = 1200;
            endFreq = 1700;
            normalizedValue = value - 40;
        } else if (value >= 30) {
            startFreq = 700;
            endFreq = 1200;
            normalizedValue = value - 30;
        } else if (value >= 20) {
            startFreq = 500;
            endFreq = 700;
            normalizedValue = value - 20;
        } else if (value >= 10) {
            startFreq = 500;
            endFreq = 300;
            normalizedValue = value - 10;
        } else if (value >= 5) {
            startFreq = 200;
            endFreq = 300;
            normalizedValue = value;
        } else {
            startFreq = 10;
            endFreq = 100;
            normalizedValue = value;
        }

        // The audio thread reads targetFrequency under the same lock, so the pitch never changes
        // halfway through a waveform rebuild.
        synchronized (frequencyLock) {
            targetFrequency = startFreq + (endFreq - startFreq) * (normalizedValue / 100);
        }

        synchronized (volumeLock) {
            volumeScale = volumePercent / 100.0f;
        }
    }

    /**
     * Opens the picker at the app folder for one .bin file. The chosen path comes back in
     * onActivityResult under RESULT_PATH.
     */
    void openFilePicker() {
        File startPath = AppStorage.getAppFolder();
        Intent pickerIntent = new Intent(getBaseContext(), FilePickerActivity.class);
        pickerIntent.putExtra("START_PATH", startPath.getAbsolutePath());
        pickerIntent.putExtra("CAN_SELECT_DIR", false);
        pickerIntent.putExtra("FORMAT_FILTER", new String[]{"bin"});
        pickerIntent.putExtra("SELECTION_MODE", 1);
        startActivityForResult(pickerIntent, 10);
    }

    /**
     * Normally shows the scale. During a scan it shows the first and last bins holding more than 5
     * samples. Both stay -1 until at least two bins hold more than 3.
     */
    void updateStatusText() {
        String statusText = String.format(translate("Mag: 0 = %1$.0f(%2$.0f-%3$.0f) \tmin = %4$.0f \t max = %5$.0f"),
                referenceMag, lowerBound, upperBound, minRange, maxRange);

        if (scanning) {
            int nonZeroPoints = 0;
            for (int i = 0; i < histogram.length; i++) {
                if (histogram[i] > 3)
                    nonZeroPoints++;
            }

            int firstIndex = -1;
            int lastIndex = -1;
            if (nonZeroPoints >= 2) {
                int maxCount = -1;
                for (int i = 0; i < histogram.length; i++) {
                    if (histogram[i] > maxCount)
                        maxCount = histogram[i];

                    if (histogram[i] > 5 && firstIndex == -1)
                        firstIndex = i;
                    if (histogram[i] > 5)
                        lastIndex = i;
                }
            }
            statusText = translate("Widen Scan!") + "\t" + String.format("%1$d/%2$d", firstIndex, lastIndex);
        }

        ((TextView) findViewById(ViewIds.statusText)).setText(statusText);
    }

    /**
     * autoUpdate follows the mode here: it is on only in SEMI_AUTO.
     */
    void updateModeViews() {
        findViewById(ViewIds.manualPanel).setVisibility(autoMode == AutoMode.MANUAL ? View.VISIBLE : View.GONE);
        findViewById(ViewIds.scanButton).setVisibility(autoMode != AutoMode.FULL_AUTO ? View.VISIBLE : View.GONE);
        findViewById(ViewIds.setRangeButton).setVisibility(autoMode == AutoMode.MANUAL ? View.VISIBLE : View.GONE);
        findViewById(ViewIds.autoButton).setVisibility(autoMode == AutoMode.SEMI_AUTO ? View.VISIBLE : View.GONE);
        findViewById(ViewIds.manualLimitsPanel).setVisibility(autoMode == AutoMode.MANUAL ? View.VISIBLE : View.GONE);
        autoUpdate = autoMode == AutoMode.SEMI_AUTO;
    }

    /**
     * Shows the tolerance to two decimals after its label.
     */
    void updateValueText() {
        ((TextView) findViewById(ViewIds.toleranceText)).setText(getString(StringIds.toleranceLabel) + " " + String.format("%.2f", tolerance));
    }

    /**
     * The label follows autoUpdate, so the toggle button and refreshDisplay's auto-apply always
     * agree.
     */
    void updateAutoButton() {
        Button button = (Button) findViewById(ViewIds.autoButton);
        button.setText(autoUpdate ? StringIds.autoOnLabel : StringIds.autoOffLabel);
    }

    /**
     * The scales are stored on the device before setSmartTipDevice(null) disconnects it. Clearing
     * threadHandler ends the worker loop and the timer posts, and the timer is cancelled.
     */
    @Override
    protected void releaseResources() {
        SmartTipManager currentDevice = smartTipDevice;
        if (currentDevice != null) {
            currentDevice.setScales(scaleFactor, referenceMag, minRange, maxRange, tolerance);
        }
        // a screen recreated (theme, rotation) takes the link over
        if (!isChangingConfigurations())
            setSmartTipDevice(null);

        // The same unregister as in onPause, for the case where release comes without a pause
        // first.
        if (sensorManager != null) {
            sensorManager.unregisterListener(this, magneticSensor);
            sensorManager.unregisterListener(this, accelSensor);
            magneticSensor = null;
            accelSensor = null;
            sensorManager = null;
        }

        // Nulling threadHandler ends the worker loop and makes further timer and version posts do
        // nothing.
        uiHandler = null;
        threadHandler = null;
        if (uiTimer != null)
            uiTimer.cancel();
        fileSelected = false;

        // A progress dialog still open would otherwise outlive the screen.
        dismissProgress();
    }

    /**
     * Runs every 300 ms on the UI thread. It shows the calibration extremes, or magnitudes, value,
     * tone and course, and it applies a pending range change. In full auto it warns when Mag1 is
     * out of band.
     */
    void refreshDisplay() {
        final TextView measureText = (TextView) findViewById(ViewIds.measureText);
        String displayText;
        if (calibrating) {
            if (magRange1 == null || magRange2 == null)
                displayText = "---";
            else {
                displayText = "Calibration";

                displayText += "\nmin1x=" + magRange1.minX + "  max1x=" + magRange1.maxX;
                displayText += "\nmin1y=" + magRange1.minY + "  max1y=" + magRange1.maxY;
                displayText += "\nmin1z=" + magRange1.minZ + "  max1z=" + magRange1.maxZ;

                displayText += "\n\nmin2x=" + magRange2.minX + "  max2x=" + magRange2.maxX;
                displayText += "\nmin2y=" + magRange2.minY + "  max2y=" + magRange2.maxY;
                displayText += "\nmin2z=" + magRange2.minZ + "  max2z=" + magRange2.maxZ;
                displayText += "\n";
            }
        } else {
            if (currentSample == null) {
                displayText = "--- ---";
            } else {
                double magnitude1 = Math.sqrt(currentSample.x1 * currentSample.x1 + currentSample.y1 * currentSample.y1 + currentSample.z1 * currentSample.z1);
                double magnitude2 = Math.sqrt(currentSample.x2 * currentSample.x2 + currentSample.y2 * currentSample.y2 + currentSample.z2 * currentSample.z2);

                getMag1Slope();
                getMag2Slope();

                // Course relative to the zero, wrapped into 0..360. A course of -170 with a zero
                // of 30 gives -200 + 360 = 160.
                int displayCourse = (int) (course - courseZero);
                if (displayCourse < 0)
                    displayCourse += 360;
                if (displayCourse > 360)
                    displayCourse -= 360;

                measureText.setText(String.format("Mag1=%1$.1f     Mag2=%2$.1f\nMag=%3$.1f      Value=%4$.2f  \nFreq=%5$.1f       Volume=%6$d", magnitude1, magnitude2, magnitude, valuePercent, frequency, volume));

                String courseText = String.format("Course=%1$.0f (%2$d)", course, displayCourse);
                ((TextView) findViewById(ViewIds.courseText)).setText(courseText);
                ((DrawJTipSignal) findViewById(ViewIds.signalView)).setRange(magnitude, referenceMag, minRange, maxRange);

                // A range change collected on the worker thread is applied here on the UI thread,
                // where applyManualRange can update the views.
                if (autoUpdate) {
                    if (rangeChanged) {
                        applyManualRange();
                        rangeChanged = false;
                    }
                }

                // In XYZ1 mode a Mag1 outside 45..150 raises the toast; in Z mode a Mag1 above 110
                // does. Each toast is at most once per 5 s.
                if (autoMode == AutoMode.FULL_AUTO) {
                    if (smartTipDevice != null && smartTipDevice.getAxisMode() == SmartTipManager.AxisMode.XYZ1) {
                        if (Math.abs(magnitude1) < 45 || Math.abs(magnitude1) > 150) {
                            if (System.currentTimeMillis() - lastAutoSetTime > 5000) {
                                lastAutoSetTime = System.currentTimeMillis();
                                showToastResource(StringIds.autoRangeMessage);
                            }
                        }
                    } else if (smartTipDevice != null && smartTipDevice.getAxisMode() == SmartTipManager.AxisMode.Z) {
                        if (Math.abs(magnitude1) < 0 || Math.abs(magnitude1) > 110) {
                            if (System.currentTimeMillis() - lastAutoSetTime > 5000) {
                                lastAutoSetTime = System.currentTimeMillis();
                                showToastResource(StringIds.autoRangeMessage);
                            }
                        }
                    }
                }

                DrawSmartTipCource courseChart = courseView;
                if (courseChart != null) {
                    courseChart.setAngleValue(displayCourse, valuePercent);
                    courseChart.invalidate();
                }
                // Returning here means the final setText below only shows the calibration text or
                // the placeholders.
                return;
            }
        }
        measureText.setText(displayText);
    }

    /**
     * Runs on the thread that onResume starts. An empty queue shows the stored result at once.
     * Otherwise uploadFirmware runs with this activity as listener: a false return posts a
     * failure, and a later success comes through onStatus.
     */
    void loadFirmwareFile() {
        ArrayList<File> files = fileList;
        boolean isSuccess = false;
        if (files == null || fileIndex >= files.size()) {
            // Dialogs have to be shown on the UI thread, so the result is posted through
            // uiHandler, which onResume set up just before this thread started.
            uiHandler.post(new Runnable() {
                public void run() {
                    dismissProgress();
                    showFirmwareResult(uploadSucceeded);
                }
            });
            return;
        }

        File file = fileList.get(fileIndex);
        if (file.exists()) {
            fileSize = file.length();
            if (smartTipDevice != null) {
                isSuccess = smartTipDevice.uploadFirmware(file, this);
            }
        }

        if (!isSuccess) {
            uiHandler.post(new Runnable() {
                public void run() {
                    uploadSucceeded = false;
                    dismissProgress();
                    showFirmwareResult(uploadSucceeded);
                }
            });
        }
    }

    /**
     * Called by the link on its own thread. Message 1 makes the UI thread close the dialog, clear
     * connecting and name the device in a toast.
     */
    @Override
    public void onConnected(BluetoothSocket bluetoothSocket) {
        Handler handler = connectionHandler;
        if (handler != null) {
            Message.obtain(handler, 1).sendToTarget();
        }
    }

    @Override
    public void onError(String errorMessage) {
        ProgressDialog dialog = progressDialog;
        if (dialog != null) {
            dialog.setMessage(errorMessage);
        }
    }

    /**
     * The outcome is applied on the UI thread. If onPause has already nulled uiHandler, the
     * outcome is dropped.
     */
    @Override
    public void onStatus(final boolean success) {
        Handler handler = uiHandler;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    uploadSucceeded = success;
                    dismissProgress();
                    showFirmwareResult(uploadSucceeded);
                }
            });
        }
    }

    @Override
    public void onProgress(int progress) {
        ProgressDialog dialog = progressDialog;
        if (dialog != null) {
            dialog.setProgress(progress);
        }
    }

    /**
     * A null exception still reports, as "Error!". The -1 message clears connecting so the worker
     * can try again.
     */
    @Override
    public void onConnectionFailed(IOException exception) {
        Handler handler = connectionHandler;
        if (handler != null) {
            String errorMessage = exception != null ? exception.getLocalizedMessage() : "Error!";
            Message.obtain(handler, -1, errorMessage).sendToTarget();
        }
    }

    /**
     * Gives a fresh 1000-bin histogram and clears the range, so the scan's band replaces it.
     * Forcing autoUpdate on lets refreshDisplay push the result into the scale.
     */
    void startScan() {
        hasRange = false;
        autoUpdate = true;
        scanCount = 0;
        histogram = new int[1000];
        for (int i = 0; i < histogram.length; i++) {
            histogram[i] = 0;
        }
        // set last: the worker thread fills the histogram once it sees scanning
        scanning = true;
        ((DrawJTipSignal) findViewById(ViewIds.signalView)).clearData();
        updateStatusText();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * The upload is only queued here; onResume, which runs after this, starts it. fileSelected
     * makes the worker thread stop polling meanwhile.
     */
    @Override
    public synchronized void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result queues the file; a cancel just logs. The request code is not checked.
        if (resultCode == RESULT_OK) {
            fileSelected = true;
            String filePath = data.getStringExtra("RESULT_PATH");
            fileList = new ArrayList<File>();
            fileList.add(new File(filePath));
            fileIndex = 0;
            pendingFileLoad = true;
        } else if (resultCode == RESULT_CANCELED) {
            Log.d("SelectFile", "file not selected");
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Wires every control to the fields above and loads the scale from the device. It starts the
     * worker thread, the refresh timer and the version reader, then creates connectionHandler.
     */
    @Override
    protected void onCreate(Bundle bundle) {
        super.initActivity(bundle, LayoutIds.activitySmartTip);
        SeekBar volumeSeek = (SeekBar) findViewById(ViewIds.volumeSeekBar);
        AudioManager audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        // The seek bar maps 0..100 onto min..max of the music stream the tone plays on, with max
        // floored at 10. For example, current 7 of 0..15 gives progress 46.
        int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        if (max < 10)
            max = 10;
        int min = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            min = audioManager.getStreamMinVolume(AudioManager.STREAM_MUSIC);
        }
        int current = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        // The progress is the share of the stream's range above its minimum.
        volumeSeek.setProgress((int) ((((current - min) * 100.0) / (max - min))));

        volumeSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                AudioManager audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
                int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                if (max < 10)
                    max = 10;
                int min = 0;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    min = audioManager.getStreamMinVolume(AudioManager.STREAM_MUSIC);
                }
                // The inverse mapping truncates: progress 46 of 0..15 gives (int)(0.46 * 15) = 6,
                // so a round trip can lose a step.
                int toneLevel = (int) ((progress / 100.0) * (max - min)) + min;
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, toneLevel, 0);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Toggles calibration. Starting creates new extreme trackers and SmartTipCalibration
        // objects and hides the controls. Stopping replaces the trackers with the calibrate()
        // results and offers to save them.
        final Button calibrationButton = (Button) findViewById(ViewIds.calibrationButton);
        calibrationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (calibrating) {
                    calibrationButton.setText(translate("Calibration"));
                    calibrating = false;
                    if (smartTipDevice == null)
                        return;

                    // Without a device or trackers, stopping returns here, before the save dialog
                    // and before the controls are shown again.
                    if (magRange1 == null || magRange2 == null)
                        return;

                    if (magCalibration1 != null) {
                        magRange1 = magCalibration1.calibrate();
                        magCalibration1 = null;
                    }
                    if (magCalibration2 != null) {
                        magRange2 = magCalibration2.calibrate();
                        magCalibration2 = null;
                    }

                    AlertDialog.Builder alert = new AlertDialog.Builder(SmartTipActivity.this);
                    alert.setTitle(translate("Calibration is over"));
                    alert.setMessage(translate("Do you want to save the calibration?"));

                    alert.setPositiveButton(android.R.string.yes, new android.content.DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            if (smartTipDevice != null && magRange1 != null) {
                                // Stored at the selected position (1-based, as the spinner
                                // selects it); the other positions stay.
                                int position = ((Spinner) findViewById(ViewIds.positionSpinner)).getSelectedItemPosition() + 1;
                                smartTipDevice.setCalibration(position, magRange1, magRange2);
                            }
                        }
                    });
                    alert.setNegativeButton(android.R.string.no, new android.content.DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    });

                    alert.setIcon(android.R.drawable.ic_dialog_alert);
                    alert.show();

                    findViewById(ViewIds.controlsPanel).setVisibility(View.VISIBLE);
                } else {
                    calibrationButton.setText(translate("Stop Calibration"));
                    magRange1 = new Calibration();
                    magRange2 = new Calibration();

                    magCalibration1 = new SmartTipCalibration();
                    magCalibration2 = new SmartTipCalibration();
                    magCalibration1.reset();
                    magCalibration2.reset();
                    calibrating = true;

                    findViewById(ViewIds.controlsPanel).setVisibility(View.GONE);
                }
            }
        });

        ((Button) findViewById(ViewIds.resetCourseButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                courseZero = course;
                if (courseView != null)
                    courseView.clearValues();
            }
        });

        // Spinner order is MAG1, MAG2, sum, difference, and any other position falls back to MAG1.
        // The options-menu dialog lists the same sources in a different order.
        Spinner magneticSpinner = (Spinner) findViewById(ViewIds.magSourceSpinner);

        magneticSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                SmartTipManager.MagneticSource source = SmartTipManager.MagneticSource.MAG1;
                switch (position) {
                    case 0:
                    default: {
                        source = SmartTipManager.MagneticSource.MAG1;
                        break;
                    }
                    case 1: {
                        source = SmartTipManager.MagneticSource.MAG2;
                        break;
                    }
                    case 2: {
                        source = SmartTipManager.MagneticSource.MAG2_PLUS_MAG1;
                        break;
                    }
                    case 3: {
                        source = SmartTipManager.MagneticSource.MAG2_MINUS_MAG1;
                        break;
                    }
                }

                if (smartTipDevice != null) {
                    smartTipDevice.setMagneticSource(source);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Restores the device's source into the spinner. Selecting it fires the listener above,
        // which writes the same source back.
        if (smartTipDevice != null) {
            SmartTipManager.MagneticSource currentSource = smartTipDevice != null ? smartTipDevice.getMagneticSource() : SmartTipManager.MagneticSource.MAG1;
            int selectedIndex = 0;
            switch (currentSource) {
                case MAG1: {
                    selectedIndex = 0;
                    break;
                }
                case MAG2: {
                    selectedIndex = 1;
                    break;
                }
                case MAG2_PLUS_MAG1: {
                    selectedIndex = 2;
                    break;
                }
                case MAG2_MINUS_MAG1: {
                    selectedIndex = 3;
                    break;
                }
            }
            if (selectedIndex < magneticSpinner.getCount())
                magneticSpinner.setSelection(selectedIndex);
        }

        // Position 0 is the value tone and 1 the change tone; 2 and anything else give the
        // difference tone.
        Spinner soundSpinner = (Spinner) findViewById(ViewIds.soundTypeSpinner);

        soundSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                SmartTipManager.SoundType soundType;
                switch (position) {
                    case 0: {
                        soundType = SmartTipManager.SoundType.SOUND_BY_VALUE;
                        break;
                    }
                    case 1: {
                        soundType = SmartTipManager.SoundType.SOUND_BY_CHANGE;
                        break;
                    }
                    case 2:
                    default: {
                        soundType = SmartTipManager.SoundType.SOUND_BY_DIFFERENCE;
                        break;
                    }
                }

                if (smartTipDevice != null) {
                    smartTipDevice.setSoundType(soundType);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        if (smartTipDevice != null) {
            SmartTipManager.SoundType currentType = smartTipDevice != null ? smartTipDevice.getSoundType() : SmartTipManager.SoundType.SOUND_BY_VALUE;
            // Starts at the change entry, and is replaced when the type is the value tone or any
            // other type.
            int selectedIndex = 1;
            if (currentType == SmartTipManager.SoundType.SOUND_BY_VALUE) {
                selectedIndex = 0;
            } else if (currentType != SmartTipManager.SoundType.SOUND_BY_CHANGE) {
                selectedIndex = 2;
            }
            if (selectedIndex < soundSpinner.getCount())
                soundSpinner.setSelection(selectedIndex);
        }

        ((DrawJTipSignal) findViewById(ViewIds.signalView)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder alert = new AlertDialog.Builder(SmartTipActivity.this);
                alert.setTitle(translate("Auto Set Range"));
                alert.setMessage(translate("Do you want to "));

                alert.setIcon(android.R.drawable.ic_dialog_info);

                alert.setPositiveButton(translate("Clear Range"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startScan();
                    }
                });

                alert.setNeutralButton(translate("Set Min/Max"), new android.content.DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        applyManualRange();
                    }
                });
                alert.setNegativeButton(translate("Close"), new android.content.DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });
                alert.show();
            }
        });

        ((Button) findViewById(ViewIds.scanButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startScan();
            }
        });

        ((Button) findViewById(ViewIds.setRangeButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                applyManualRange();
            }
        });

        // Flips whether range changes are applied by themselves; only SEMI_AUTO shows this button.
        final Button autoButton = (Button) findViewById(ViewIds.autoButton);

        autoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                autoUpdate = !autoUpdate;
                updateAutoButton();
            }
        });
        autoButton.setText(this.autoUpdate ? StringIds.autoOnLabel : StringIds.autoOffLabel);
        updateAutoButton();

        courseView = (DrawSmartTipCource) findViewById(ViewIds.courseView);
        if (courseView != null)
            courseView.setBackgroundColor(Color.WHITE);

        // Positions are sent 1-based as a short. setSelection(0) below selects position 1 on the
        // device.
        Spinner positionSpinner = (Spinner) findViewById(ViewIds.positionSpinner);
        positionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                short selectedPosition = (short) (position + 1);
                if (smartTipDevice != null) {
                    smartTipDevice.selectPosition(selectedPosition);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        positionSpinner.setSelection(0);

        // The device keeps the last scale and tolerance, which releaseResources stores. FULL_AUTO
        // overrides them with the 97-centred defaults and writes those back.
        SmartTipManager smartTip = smartTipDevice;
        if (smartTip != null) {
            scaleFactor = smartTip.getGain();
            referenceMag = smartTip.getReferenceMag();
            minRange = smartTip.getMinMag();
            maxRange = smartTip.getMaxMag();
            tolerance = smartTip.getNoToneLess();

            if (autoMode == AutoMode.FULL_AUTO) {
                referenceMag = 97;
                minRange = 96;
                maxRange = 104;

                lowerBound = 96;
                upperBound = 98;
                smartTip.setScales(scaleFactor, referenceMag, minRange, maxRange, tolerance);
            }
        }

        SeekBar scaleSeekBar = (SeekBar) findViewById(ViewIds.scaleSeekBar);
        // The inverse of onScaleChanged, approximately: a gain of 0.5 gives progress 50, which
        // maps back to 0.50005.
        scaleSeekBar.setProgress((int) (scaleFactor * 100));
        scaleSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                onScaleChanged(progress);
            }
        });

        final EditText referenceText = (EditText) findViewById(ViewIds.referenceEdit);
        EditText minRangeText = (EditText) findViewById(ViewIds.minEdit);
        final EditText maxRangeText = (EditText) findViewById(ViewIds.maxEdit);

        referenceText.setText("" + (int) referenceMag);
        minRangeText.setText("" + (int) minRange);
        maxRangeText.setText("" + (int) maxRange);

        // Each edit box parses on every focus change, whether focus is gained or lost. Text that
        // does not parse leaves the old value unchanged.
        referenceText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                final EditText referenceText = (EditText) findViewById(ViewIds.referenceEdit);
                try {
                    referenceMag = Double.parseDouble(referenceText.getText().toString().trim());
                } catch (Exception ex) {
                }
                updateStatusText();
            }
        });
        minRangeText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                final EditText minRangeText = (EditText) findViewById(ViewIds.minEdit);
                try {
                    minRange = Double.parseDouble(minRangeText.getText().toString().trim());
                } catch (Exception ex) {
                }
                updateStatusText();
            }
        });
        maxRangeText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                final EditText maxRangeText = (EditText) findViewById(ViewIds.maxEdit);
                try {
                    maxRange = Double.parseDouble(maxRangeText.getText().toString().trim());
                } catch (Exception ex) {
                }
                updateStatusText();
            }
        });
        updateStatusText();

        SeekBar toleranceSeekBar = (SeekBar) findViewById(ViewIds.toleranceSeekBar);
        // Progress 0..100 stands for a tolerance of 0..3, so 1.5 shows as 50.
        toleranceSeekBar.setProgress((int) (tolerance * 100 / 3.0));
        toleranceSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                tolerance = (3.0 * progress / 100);
                updateValueText();
                updateStatusText();
            }
        });
        updateValueText();
        updateModeViews();

        // Both handlers are bound to the UI thread. uiHandler carries upload results;
        // threadHandler carries display refreshes and also acts as the worker's run flag.
        uiHandler = new Handler();
        threadHandler = new Handler();

        // Only one worker is started per activity instance; a recreated screen starts its own.
        if (workerThread == null) {
            workerThread = new Thread(new Runnable() {
                public void run() {
                    // The loop ends when the device or threadHandler is cleared, and
                    // releaseResources clears threadHandler. It connects once the device is ready,
                    // waits while a connection or a firmware file is pending, and otherwise polls
                    // samples.
                    while (smartTipDevice != null && threadHandler != null) {
                        // releaseResources nulls the static device on the UI thread, so each
                        // turn keeps its own
                        SmartTipManager smartTipDevice = SmartTipActivity.smartTipDevice;
                        if (smartTipDevice == null)
                            break;
                        // A ready device that is not already connecting is connected once. The
                        // next turns wait until connectionHandler clears connecting.
                        if (!connecting && smartTipDevice.isReady()) {
                            if (smartTipDevice != null) {
                                connecting = true;
                                smartTipDevice.connect(SmartTipActivity.this);
                            }
                        } else if (fileSelected || connecting) {
                            try {
                                Thread.sleep(300);
                            } catch (InterruptedException ex) {
                            }
                        } else {
                            long sleepTime = 0;
                            Measurement sample = null;
                            // Calibration needs raw readings, so it takes the latest sample;
                            // normal mode takes the calibrated sample.
                            if (calibrating)
                                sample = smartTipDevice.getLatestSample();
                            else
                                sample = smartTipDevice.getCalibratedSample();

                            if (sample != null) {
                                // It polls every 10 ms while samples arrive and backs off to 150
                                // ms when none are there.
                                sleepTime = 10;
                                onSensorSample(sample.clone());
                                // Applies the volume and frequency that onSensorSample just set,
                                // so the tone follows each sample.
                                setToneFrequency(frequency, volume);
                                updateTimingStats();
                            } else {
                                sleepTime = 150;
                            }

                            try {
                                Thread.sleep(sleepTime);
                            } catch (InterruptedException ex) {
                            }
                        }
                    }
                }
            });

            workerThread.start();
        }

        // The Timer thread cannot touch views, so every 300 ms it posts refreshDisplay to
        // threadHandler. Once that is null the posts stop, and releaseResources also cancels the
        // timer.
        if (uiTimer == null) {
            TimerTask uiTask = new TimerTask() {
                @Override
                public void run() {
                    Handler handler = threadHandler;
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                refreshDisplay();
                            }
                        });
                    }
                }
            };

            uiTimer = new Timer();
            uiTimer.schedule(uiTask, 0, 300);

            refreshDisplay();
        }

        // Tries readVersion up to 10 times until it returns a positive value. The high byte is the
        // hardware version and the low byte the software version: 515 shows hardware 2 and
        // software 3.
        infoThread = new Thread(new Runnable() {
            public void run() {
                SmartTipManager smartTipDevice = SmartTipActivity.smartTipDevice;
                int value = 0;
                if (smartTipDevice != null) {
                    for (int i = 0; i < 10; i++) {
                        value = smartTipDevice.readVersion();
                        if (value > 0)
                            break;
                    }
                    int hardwareVersion = value / 256;
                    int softwareVersion = value % 256;
                    final String versionText = String.format(translate("HW version:%1$d     SW version:%2$d"), hardwareVersion, softwareVersion);
                    Handler handler = threadHandler;
                    if (handler != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                ((TextView) findViewById(ViewIds.versionText)).setText(versionText);
                            }
                        });
                    }
                }
            }
        });
        infoThread.start();
        // Message 1 and message -1 both close the dialog and clear connecting, so the worker
        // resumes. Message 2 only changes the dialog text.
        connectionHandler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                if (message.what == 1) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    progressDialog = null;
                    connecting = false;
                    if (smartTipDevice != null) {
                        String deviceName = smartTipDevice.getName();
                        Toast.makeText(SmartTipActivity.this, String.format(translate("Successfully connected to %s"), deviceName), Toast.LENGTH_LONG).show();
                    }
                } else if (message.what == 2) {
                    if (progressDialog != null) {
                        progressDialog.setMessage((String) message.obj);
                    }
                } else if (message.what == -1) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    progressDialog = null;
                    Toast.makeText(SmartTipActivity.this, (String) message.obj, Toast.LENGTH_LONG).show();
                    connecting = false;
                }
            }
        };
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.createOptionsMenu(menu, MenuIds.smartTipMenu);
        return true;
    }

    /**
     * Handles the firmware, mode, axis and source menu items; the info item is consumed with no
     * action.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == ViewIds.actionInfo)
            return true;
        if (itemId == ViewIds.actionFirmware) {
            openFilePicker();
            return true;
        }
        if (itemId == ViewIds.actionMode) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(StringIds.modeDialogTitle);
            builder.setItems(new CharSequence[]{getString(StringIds.modeManualLabel), getString(StringIds.modeSemiAutoLabel),
                            getString(StringIds.modeFullAutoLabel)},
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Manual and full auto turn autoUpdate off. Full auto also resets the
                            // scale to the defaults for the current axis mode.
                            switch (which) {
                                case 0: {
                                    autoMode = AutoMode.MANUAL;
                                    autoUpdate = false;
                                    break;
                                }
                                case 1: {
                                    autoMode = AutoMode.SEMI_AUTO;
                                    autoUpdate = true;
                                    break;
                                }
                                case 2: {
                                    autoMode = AutoMode.FULL_AUTO;
                                    autoUpdate = false;
                                    applyDefaultRange();
                                    break;
                                }
                            }
                            updateModeViews();
                        }
                    });
            builder.create().show();
            return true;
        }
        // Cycles XYZ1 to Z to XYZ2, and any other mode back to XYZ1. It then resets the scale for
        // the new mode and refreshes the menu icons.
        if (itemId == ViewIds.actionAxis) {
            SmartTipManager smartTipManager = smartTipDevice;
            if (smartTipManager != null) {
                SmartTipManager.AxisMode currentMode = smartTipManager.getAxisMode();
                SmartTipManager.AxisMode nextMode = SmartTipManager.AxisMode.XYZ1;
                if (currentMode == SmartTipManager.AxisMode.XYZ1) {
                    nextMode = SmartTipManager.AxisMode.Z;
                } else if (currentMode == SmartTipManager.AxisMode.Z) {
                    nextMode = SmartTipManager.AxisMode.XYZ2;
                }
                smartTipManager.setAxisMode(nextMode);
                applyDefaultRange();
                invalidateOptionsMenu();
            }
            return super.onOptionsItemSelected(item);
        }
        if (itemId == ViewIds.actionMagSource) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(StringIds.sourceDialogTitle);
            builder.setItems(new CharSequence[]{getString(StringIds.magPlusLabel), getString(StringIds.magMag1Label),
                            getString(StringIds.magMag2Label), getString(StringIds.magMinusLabel)},
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (smartTipDevice != null) {
                                SmartTipManager.MagneticSource source = SmartTipManager.MagneticSource.MAG1;
                                switch (which) {
                                    case 0: {
                                        source = SmartTipManager.MagneticSource.MAG2_PLUS_MAG1;
                                        smartTipDevice.setMagneticSource(source);
                                        break;
                                    }
                                    case 1: {
                                        source = SmartTipManager.MagneticSource.MAG1;
                                        smartTipDevice.setMagneticSource(source);
                                        break;
                                    }
                                    case 2: {
                                        source = SmartTipManager.MagneticSource.MAG2;
                                        smartTipDevice.setMagneticSource(source);
                                        break;
                                    }
                                    case 3: {
                                        source = SmartTipManager.MagneticSource.MAG2_MINUS_MAG1;
                                        smartTipDevice.setMagneticSource(source);
                                        break;
                                    }
                                }
                                // A new source changes the magnitude scale, so the range is
                                // re-scanned.
                                startScan();
                            }
                        }
                    });
            builder.create().show();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Clearing running ends the audio loop after its current pass, which releases the track. With
     * uiHandler null, an upload result arriving before onResume is dropped.
     */
    @Override
    protected void onPause() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(this, magneticSensor);
            sensorManager.unregisterListener(this, accelSensor);
            magneticSensor = null;
            accelSensor = null;
            sensorManager = null;
        }
        running = false;
        if (uiHandler != null)
            uiHandler = null;
        super.onPause();
    }

    /**
     * The source icon stays the default for the sum source and when there is no device.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        switch (autoMode) {
            case MANUAL: {
                menu.findItem(ViewIds.actionMode).setTitle(StringIds.modeManualLabel);
                menu.findItem(ViewIds.actionMode).setIcon(DrawableIds.iconManual);
                break;
            }
            case SEMI_AUTO: {
                menu.findItem(ViewIds.actionMode).setTitle(StringIds.modeSemiAutoLabel);
                menu.findItem(ViewIds.actionMode).setIcon(DrawableIds.iconAuto);
                break;
            }
            case FULL_AUTO: {
                menu.findItem(ViewIds.actionMode).setTitle(StringIds.modeFullAutoLabel);
                menu.findItem(ViewIds.actionMode).setIcon(DrawableIds.iconAuto);
                break;
            }
        }

        int axisTitle = StringIds.axisXyzLabel;
        int axisIcon = DrawableIds.iconAxis;
        if (smartTipDevice != null && smartTipDevice.getAxisMode() == SmartTipManager.AxisMode.Z) {
            axisTitle = StringIds.axisZLabel;
            axisIcon = DrawableIds.iconAxisZ;
        }
        menu.findItem(ViewIds.actionAxis).setTitle(axisTitle);
        menu.findItem(ViewIds.actionAxis).setIcon(axisIcon);

        int magneticIcon = DrawableIds.iconMagDefault;
        if (smartTipDevice != null) {
            switch (smartTipDevice.getMagneticSource()) {
                case MAG1: {
                    magneticIcon = DrawableIds.iconMag1;
                    break;
                }
                case MAG2: {
                    magneticIcon = DrawableIds.iconMag2;
                    break;
                }
                case MAG2_MINUS_MAG1: {
                    magneticIcon = DrawableIds.iconMagMinus;
                    break;
                }
            }
        }
        menu.findItem(ViewIds.actionMagSource).setIcon(magneticIcon);
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Registers both phone sensors at UI rate, starts a queued upload on its own thread with the
     * progress dialog up, and starts a new audio loop.
     */
    @Override
    public void onResume() {
        super.onResume();
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        magneticSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        accelSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        sensorManager.registerListener(SmartTipActivity.this, magneticSensor, SensorManager.SENSOR_DELAY_UI);
        sensorManager.registerListener(SmartTipActivity.this, accelSensor, SensorManager.SENSOR_DELAY_UI);

        // onPause drops uiHandler; the upload result is posted through it.
        uiHandler = new Handler();
        if (pendingFileLoad) {
            showFirmwareProgress();
            pendingFileLoad = false;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    loadFirmwareFile();
                }
            }).start();
        }
        resumed = true;
        running = true;
        startAudioThread();
    }

    /**
     * getOrientation gives the azimuth in radians over -π..π, so the course is in -180..180
     * degrees. The first fix also becomes the zero.
     */
    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        if (sensorEvent.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
            accelValues = sensorEvent.values;

        if (sensorEvent.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD)
            magValues = sensorEvent.values;

        if (accelValues == null || magValues == null)
            return;

        float[] rotationMatrixR = new float[9];
        float[] inclinationMatrixI = new float[9];
        boolean success = SensorManager.getRotationMatrix(rotationMatrixR, inclinationMatrixI, accelValues, magValues);

        if (success) {
            float[] orientation = new float[3];
            SensorManager.getOrientation(rotationMatrixR, orientation);
            course = Math.toDegrees(orientation[0]);
            if (Double.isNaN(courseZero))
                courseZero = course;
        }
    }

    /**
     * A magnitude above 170 gets a proportional tone: 200 at gain 0.1 over a 96..103 range gives
     * 2000 / 7 ≈ 286, which clamps to volume 100 and frequency 100. Otherwise only a history
     * change beyond ±6 makes a sound, and the history's overall slope and early slope decide the
     * tone.
     */
    void updateChangeSound(double mag1, double mag2) {
        if (magnitude > 170) {
            valuePercent = ((magnitude * scaleFactor) * 100) / (maxRange - minRange);
            int calculatedVolume = (int) (valuePercent + 1);
            double calculatedFrequency = valuePercent + 1;

            if (calculatedFrequency < 0)
                calculatedFrequency = 1;
            if (calculatedFrequency > 100)
                calculatedFrequency = 100;
            if (calculatedVolume < 0)
                calculatedVolume = 1;
            // A Mag1 below the bottom of the scale silences the tone.
            if (mag1 < minRange)
                calculatedVolume = 0;
            if (calculatedVolume > 100)
                calculatedVolume = 100;

            volume = calculatedVolume;
            frequency = calculatedFrequency;
        } else {
            double mag1Slope = this.getMag1Slope();
            double mag1RecentSlope = this.getMag1RecentSlope();

            valuePercent = mag1Slope;
            // A same-sign ratio (df > 0) gives volume 70 and frequency 110 rising or 120 falling;
            // otherwise 90 and 130. Through setToneFrequency these become 5600, 5650 and 5700 Hz.
            if (mag1Slope > 6) {
                double df = mag1Slope / mag1RecentSlope;

                int calculatedVolume = (df > 0) ? 70 : 90;
                double calculatedFrequency = (df > 0) ? 110 : 130;

                if (calculatedVolume < 0)
                    calculatedVolume = 1;
                if (calculatedVolume > 100)
                    calculatedVolume = 100;

                volume = calculatedVolume;
                frequency = calculatedFrequency;
            } else if (mag1Slope < -6) {
                double df = mag1Slope / mag1RecentSlope;

                int calculatedVolume = (df > 0) ? 70 : 90;
                double calculatedFrequency = (df > 0) ? 120 : 130;

                if (calculatedVolume < 0)
                    calculatedVolume = 1;
                if (calculatedVolume > 100)
                    calculatedVolume = 100;

                volume = calculatedVolume;
                frequency = calculatedFrequency;
            } else {
                volume = 0;
                frequency = 0;
            }
        }
    }

    /**
     * Compares how fast the two magnitudes move: |slope2 / slope1| times gain, as a 1..100 value.
     * A flat Mag1 gives 0. Slopes of 2 and 6 at gain 0.1 give 3 * 0.1 * 100 = 30.
     */
    void updateDifferenceSound(double mag1, double mag2) {
        double mag1Slope = getMag1Slope();
        double mag2Slope = getMag2Slope();

        double difference = (Math.abs(mag1Slope) > 0.00001) ? (Math.abs(mag2Slope / mag1Slope)) : 0;
        valuePercent = (int) (difference * scaleFactor * 100);
        if (valuePercent < 0)
            valuePercent = 1;
        if (valuePercent > 100)
            valuePercent = 100;

        int calculatedVolume;
        int calculatedFrequency = 50;
        // Above 50 the volume is at least 127 and clamps to 100 at frequency 50. At or below 50
        // the frequency is (v - 50) * 2 + 25 at full volume: 40 gives 5, and 30 gives -15, which
        // clamps to 1.
        if (valuePercent > 50) {
            calculatedVolume = (int) valuePercent * 2 + 25;
        } else {
            calculatedFrequency = ((int) valuePercent - 50) * 2 + 25;
            calculatedVolume = 100;
        }

        if (calculatedVolume < 0)
            calculatedVolume = 1;
        if (calculatedVolume > 100)
            calculatedVolume = 100;
        if (magnitude < minRange)
            calculatedVolume = 0;

        if (calculatedFrequency < 0)
            calculatedFrequency = 1;
        if (calculatedFrequency > 100)
            calculatedFrequency = 100;

        volume = calculatedVolume;
        frequency = calculatedFrequency;
    }

    /**
     * Without a range it gives a fixed marker tone. Inside the dead band it gives volume 50 and
     * value 5, which is 205 Hz. Otherwise the distance from the reference, over twice the span on
     * that side, sets both volume and pitch.
     */
    void updateValueSound(double magnitude) {
        if (!hasRange) {
            volume = 100;
            frequency = 10;
            return;
        }
        int calculatedVolume = 0;
        double calculatedFrequency = 0;
        if (magnitude >= lowerBound && magnitude <= upperBound) {
            valuePercent = 0;
            calculatedVolume = 50;
            calculatedFrequency = 5;
        } else {
            double range = 0;
            double baseValue = referenceMag;
            if (magnitude < baseValue) {
                range = baseValue - minRange;
            } else {
                range = maxRange - baseValue;
            }
            int sign = 0;
            if (magnitude < baseValue) {
                sign = -1;
            } else if (magnitude == baseValue) {
                sign = 0;
            } else {
                sign = 1;
            }

            // The span is floored at 2 so that a tight range cannot make the value blow up.
            if (range < 2)
                range = 2;

            // With a reference of 97, a maximum of 103 and a magnitude of 100, the span is 6 and
            // the value is 3 / 12 = 0.25.
            valuePercent = (magnitude - baseValue) / (2 * range);

            if (Math.abs(valuePercent) < tolerance) {
                volume = 0;
                frequency = 0;
                return;
            }

            // A value of 0.25 gives level 25. With gain above 0.1 it gives 0.25² * 200 = 12
            // instead, which is quieter near the centre and louder far out.
            int level = (int) (100 * Math.abs(valuePercent));
            if (scaleFactor > 0.1) {
                level = (int) (Math.abs(valuePercent) * Math.abs(valuePercent) * 200);
            }
            calculatedVolume = level;
            calculatedFrequency = level;

            if (calculatedVolume < 0)
                calculatedVolume = 0;
            if (calculatedVolume > 100)
                calculatedVolume = 100;

            if (calculatedFrequency < 0)
                calculatedFrequency = 1;
            if (calculatedFrequency > 100)
                calculatedFrequency = 100;
        }
        volume = calculatedVolume;
        frequency = calculatedFrequency;
    }

    /**
     * Rebuilds only when the target has moved by at least 1 Hz; otherwise the previous PCM is
     * replayed. The sine repeats every sampleRate / target samples. While scanning, a ramp from 0
     * up to 0.2 is used instead.
     */
    void fillWaveform() {
        synchronized (frequencyLock) {
            if (Math.abs(targetFrequency - currentFrequency) < 1)
                return;
            currentFrequency = targetFrequency;
            if (!scanning) {
                for (int i = 0; i < waveSampleCount; i++) {
                    waveform[i] = Math.sin(2 * Math.PI * i / (sampleRate / targetFrequency));
                }
            } else {
                for (int i = 0; i < waveSampleCount; i++) {
                    waveform[i] = (i % sampleRate) / (double) sampleRate;
                }
            }
        }
        // convert to 16-bit little-endian PCM
        int pcmIndex = 0;
        for (double value : waveform) {
            // Scaling by Short.MAX_VALUE maps the -1..1 sine onto the full 16-bit range.
            short sample = (short) (value * Short.MAX_VALUE);
            pcmBuffer[pcmIndex++] = (byte) (sample & 0x00ff);
            pcmBuffer[pcmIndex++] = (byte) ((sample & 0xff00) >>> 8);
        }
    }

    /**
     * Also used as the marker for showFirmwareProgress, which builds a new dialog only when this
     * field is null.
     */
    void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Covers slots 0..2 only, which hold the oldest readings once the history is full.
     */
    double getMag1RecentSlope() {
        return recentSlope(mag1History, mag1Count);
    }

    double getMag1Slope() {
        return slope(mag1History, mag1Count);
    }

    double getMag2Slope() {
        return slope(mag2History, mag2Count);
    }

    /**
     * The sum of steps telescopes, so this equals values[k-1] - values[0] with k = min(count, 3).
     */
    double recentSlope(double[] values, int count) {
        synchronized (values) {
            double total = 0;
            int maxIndex = Math.min(count, 3);
            for (int i = 1; i < maxIndex; i++) {
                total += values[i] - values[i - 1];
            }
            return total;
        }
    }

    /**
     * The sum of steps equals newest minus oldest, values[count-1] - values[0], and it is 0 for
     * fewer than two entries. It locks the same array as pushSample, so it never reads a
     * half-shifted history.
     */
    double slope(double[] values, int count) {
        synchronized (values) {
            double total = 0;

            for (int i = 1; i < count; i++) {
                total += values[i] - values[i - 1];
            }
            return total;
        }
    }

    /**
     * Returns the new count, which never exceeds length - 1 (6 for the 7-slot histories). Below
     * that the value goes into slot count. At that cap the older entries shift left one place and
     * the value lands in slot count - 1, the last one the slope readers see, so the count stays at
     * 6. Locking on the array keeps the slope readers from seeing a half-done shift.
     */
    int pushSample(double[] values, double value, int count) {
        synchronized (values) {
            if (count < values.length - 1) {
                values[count++] = value;
            } else {
                for (int i = 0; i < values.length - 1; i++) {
                    values[i] = values[i + 1];
                }
                values[count - 1] = value;
            }
            return count;
        }
    }
}
