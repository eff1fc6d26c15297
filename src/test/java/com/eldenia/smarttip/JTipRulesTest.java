/*
 * Calls the sensitivity, scan, tone and slope rules of JTipActivity2 and SmartTipActivity directly
 * on instances made with new, without the activity lifecycle, by setting their fields and feeding
 * Measurement samples. sample puts each sensor's reading on x alone, so its magnitude equals that
 * x; feed repeats one level for both sensors. Each screen's device is static and is cleared after
 * every test so it does not carry into the next.
 */
package com.eldenia.smarttip;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.cyterel.Measurement;
import app.cyterel.SmartTipManager;
import app.cyterel.SmartTipManager.SoundType;
import app.storage.StorageTest;

import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Rules of the probe screen (JTipActivity2) and the SmartTip screen (SmartTipActivity). */
@RunWith(RobolectricTestRunner.class)
public class JTipRulesTest {
    @Before
    public void setUp() {
        StorageTest.useInternalStorage();
    }

    @After
    public void tearDown() {
        JTipActivity2.setDevice(null);
        SmartTipActivity.setSmartTipDevice(null);
    }

    /** Sensor 1 reads (mag1, 0, 0) and sensor 2 (mag2, 0, 0). */
    static Measurement sample(int mag1, int mag2) {
        Measurement m = new Measurement();
        m.x1 = (short) mag1;
        m.x2 = (short) mag2;
        return m;
    }

    static void feed(Consumer<Measurement> screen, int magnitude, int count) {
        for (int i = 0; i < count; i++)
            screen.accept(sample(magnitude, magnitude));
    }

    static void assertTone(SmartTipActivity s, int volume, double frequency) {
        // Volume and frequency are compared as one pair, so a failure shows both.
        assertArrayEquals(new double[] {volume, frequency}, new double[] {s.volume, s.frequency}, 1e-9);
    }

    @Test
    public void jtipSensitivityScalesTheDeviationByPosition() {
        JTipActivity2 a = new JTipActivity2();
        // Still uninitialized, the screen answers 120 with strength 100 and target level 5; the
        // window rule in the rows below runs with initialized true.
        a.computeSensitivity(120);
        assertArrayEquals(new double[] {100, 5}, new double[] {a.strength, a.targetLevel}, 0);

        a.initialized = true;
        // window 98 .. 99 .. 102; position 1 scales by 0.95, 3 by 1.0, 5 by 1.1
        double[][] cases = {{1, 101, 63, 63}, {1, 98.67, 62, 31}, {1, 110, 100, 100}, {3, 101, 66, 66}, {5, 101, 73, 73}};
        for (double[] c : cases) {
            a.sensitivity = (int) c[0];
            a.computeSensitivity(c[1]);
            assertArrayEquals(new double[] {c[2], c[3]}, new double[] {a.strength, a.targetLevel}, 0);
        }
    }

    @Test
    public void scanHistogramSetsTheRangeOnBothScreens() {
        // Each screen's static device is set before its scan is fed.
        JTipActivity2.setDevice(new SmartTipManager());
        JTipActivity2 a = new JTipActivity2();
        a.scanning = true;
        a.histogram = new int[1000];
        feed(a::onSensorData, 94, 10);
        feed(a::onSensorData, 95, 16);
        feed(a::onSensorData, 99, 15);
        // After 10 + 16 + 15 = 41 samples the scan is still running, and the 42nd ends it.
        assertTrue(a.scanning);
        feed(a::onSensorData, 99, 1);
        assertFalse(a.scanning);
        // 93 and 100 lie one past the lowest and highest filled bins, 94 and 99, and 96.5 is the
        // midpoint of those two bins.
        assertArrayEquals(new double[] {96.5, 93, 100}, new double[] {a.centerValue, a.minValue, a.maxValue}, 0);
        feed(a::onSensorData, 105, 1);
        // After the scan, a reading above the range widens maxValue to that reading.
        assertEquals(105, a.maxValue, 0);
        a.scanning = true;
        // scanCount and the histogram are reset by hand to start a second scan on the same
        // instance.
        a.scanCount = 0;
        a.histogram = new int[1000];
        feed(a::onSensorData, 97, 41);
        feed(a::onSensorData, 98, 16);
        assertArrayEquals(new double[] {97, 96, 98}, new double[] {a.centerValue, a.minValue, a.maxValue}, 0);

        SmartTipActivity.setSmartTipDevice(new SmartTipManager());
        SmartTipActivity s = new SmartTipActivity();
        s.scanning = true;
        s.histogram = new int[1000];
        feed(s::onSensorSample, 94, 20);
        feed(s::onSensorSample, 95, 26);
        feed(s::onSensorSample, 99, 25);
        // SmartTipActivity needs more samples: 20 + 26 + 25 = 71 leave it scanning, and the 72nd
        // ends it.
        assertTrue(s.scanning);
        feed(s::onSensorSample, 99, 1);
        assertFalse(s.scanning);
        assertArrayEquals(new double[] {96.5, 93, 100}, new double[] {s.centerValue, s.minValue, s.maxValue}, 0);
        s.scanning = true;
        s.scanCount = 0;
        s.histogram = new int[1000];
        feed(s::onSensorSample, 97, 41);
        feed(s::onSensorSample, 98, 26);
        assertArrayEquals(new double[] {97, 96, 98}, new double[] {s.centerValue, s.minValue, s.maxValue}, 0);
    }

    @Test
    public void toneFrequencyFollowsTheBands() {
        SmartTipActivity s = new SmartTipActivity();
        // Each row pairs a value with its expected frequency; from 35 to 85, each step of 10 in
        // the value adds 500 to the frequency.
        double[][] cases = {{3, 12.7}, {8, 208}, {15, 490}, {25, 510}, {35, 725}, {45, 1225}, {55, 1725},
                {65, 2225}, {75, 2725}, {85, 3225}, {95, 5525}, {110, 5600}};
        for (double[] c : cases) {
            s.setToneFrequency(c[0], 40);
            s.fillWaveform();
            assertEquals("value " + c[0], c[1], s.currentFrequency, 1e-9);
        }
        // The 40 passed with every value shows here as a volumeScale of 0.4.
        assertEquals(0.4f, s.volumeScale, 0);
    }

    @Test
    public void valueSoundUsesTheDeadBandAndTheSpanOnItsSide() {
        SmartTipActivity s = new SmartTipActivity();
        s.updateValueSound(120);
        assertTone(s, 100, 10);
        // reference 99, limits 98 and 102, dead band 96..98
        s.hasRange = true;
        s.lowerBound = 96;
        s.upperBound = 98;
        // Rows are reading, expected volume and expected frequency; 97 lies in the dead band and
        // 200 far past the upper limit of 102.
        double[][] cases = {{97, 50, 5}, {101, 33, 33}, {98.5, 12, 12}, {200, 100, 100}};
        for (double[] c : cases) {
            s.updateValueSound(c[0]);
            assertTone(s, (int) c[1], c[2]);
        }
    }

    @Test
    public void changeAndDifferenceSoundsFollowTheSlopes() {
        SmartTipManager device = new SmartTipManager();
        device.setSoundType(SoundType.SOUND_BY_CHANGE);
        SmartTipActivity.setSmartTipDevice(device);
        SmartTipActivity s = new SmartTipActivity();
        // magnitude, volume, frequency input
        int[][] change = {{30, 0, 0}, {20, 70, 120}, {25, 0, 0}, {40, 90, 130}, {200, 100, 100}};
        // Each sample is judged against the earlier samples on the same instance, so the rows only
        // hold in this order.
        for (int[] c : change) {
            s.onSensorSample(sample(c[0], c[0]));
            assertTone(s, c[1], c[2]);
        }

        device.setSoundType(SoundType.SOUND_BY_DIFFERENCE);
        // A fresh instance starts the difference rows without the change history.
        SmartTipActivity d = new SmartTipActivity();
        // mag1, mag2, volume, frequency input
        int[][] difference = {{100, 100, 100, 1}, {110, 160, 100, 50}, {120, 190, 100, 15}, {10, 10, 0, 1}};
        for (int[] c : difference) {
            d.onSensorSample(sample(c[0], c[1]));
            assertTone(d, c[2], c[3]);
        }
    }

    @Test
    public void slopeSumsTelescopeOverTheKeptSamples() {
        JTipActivity2 a = new JTipActivity2();
        // Only the first 3 values count: (5 - 3) + (4 - 5) = 4 - 3 = 1, and the 10 is ignored.
        assertEquals(1, a.sumDifferences(new double[] {3, 5, 4, 10}, 3), 0);
        // A single sample has no difference, so the sum is 0.
        assertEquals(0, a.sumDifferences(new double[] {3}, 1), 0);

        // a steady rise of 1 a sample: the kept samples always span count - 1
        SmartTipActivity s = new SmartTipActivity();
        // The array has room for 7, but the count checks show pushSample keeps at most 6 samples.
        double[] history = new double[7];
        int count = 0;
        for (int v = 1; v <= 13; v++) {
            count = s.pushSample(history, v, count);
            assertEquals(Math.min(v, 6), count);
            // The differences telescope to last minus first, so 6 kept samples of a rise by 1 give
            // 5.
            assertEquals("slope after " + v, count - 1, s.slope(history, count), 0);
            // recentSlope looks at the last three samples at most, so it stays at 2 once three are
            // kept.
            assertEquals("recent slope after " + v, Math.min(count, 3) - 1, s.recentSlope(history, count), 0);
        }
    }
}
