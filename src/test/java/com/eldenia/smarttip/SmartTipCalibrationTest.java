/*
 * Feeds SmartTipCalibration with samples made from a known offset and a different half-range on
 * each axis. It checks that calibrate() recovers the offset, and a matrix that puts every turned
 * sample at the same scaled distance. It also checks that calibrate() gives null for too few
 * samples or for an axis that never moves.
 */
package com.eldenia.smarttip;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import app.cyterel.Calibration;
import app.storage.StorageTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmartTipCalibrationTest {
    /**
     * A raw sample is OFFSET + HALF_RANGE × direction, which puts the samples on an ellipsoid
     * stretched differently on each axis.
     */
    static final double[] OFFSET = {120, -40, 15};
    static final double[] HALF_RANGE = {200, 100, 50};

    @Before
    public void setUp() {
        // calibrate() works in the app folder, which needs a current screen.
        StorageTest.useInternalStorage();
    }

    /** Directions the probe is turned through: both ends of each axis and two diagonals. */
    static final double[][] TURNS = {{1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1},
            {0.577, 0.577, 0.577}, {-0.577, 0.577, -0.577}};

    static double[] raw(double[] turn) {
        double[] sample = new double[3];
        for (int k = 0; k < 3; k++)
            sample[k] = OFFSET[k] + HALF_RANGE[k] * turn[k];
        return sample;
    }

    @Test
    public void offsetsAndTransformMapTheSamplesBackToASphere() {
        SmartTipCalibration calibration = new SmartTipCalibration();
        for (double[] turn : TURNS)
            calibration.addSample(raw(turn)[0], raw(turn)[1], raw(turn)[2]);
        Calibration result = calibration.calibrate();

        // bias[0] holds the offset found for this single set of samples.
        assertArrayEquals(OFFSET, result.bias[0], 1e-6);
        // (sample - offset) times the matrix, as SmartTipManager applies it.
        for (double[] turn : TURNS) {
            double[] sample = raw(turn);
            double[] corrected = new double[3];
            for (int j = 0; j < 3; j++)
                for (int k = 0; k < 3; k++)
                    corrected[j] += (sample[k] - OFFSET[k]) * result.matrix[k][j];
            double radius = Math.sqrt(corrected[0] * corrected[0] + corrected[1] * corrected[1] + corrected[2] * corrected[2]);
            // 350 / 3 is the mean half-range, (200 + 100 + 50) / 3, so each axis end must land at
            // about 116.67.
            double expected = Math.sqrt(turn[0] * turn[0] + turn[1] * turn[1] + turn[2] * turn[2]) * 350 / 3;
            assertEquals(expected, radius, 1e-3);
        }
    }

    @Test
    public void tooFewSamplesOrAFlatAxisGiveNull() {
        SmartTipCalibration calibration = new SmartTipCalibration();
        // The first five turns cover both ends of x and y but only the positive end of z.
        for (int i = 0; i < 5; i++)
            calibration.addSample(raw(TURNS[i])[0], raw(TURNS[i])[1], raw(TURNS[i])[2]);
        assertNull(calibration.calibrate());

        // reset() clears the samples before the flat-axis case.
        calibration.reset();
        for (double[] turn : TURNS)
            calibration.addSample(raw(turn)[0], raw(turn)[1], 7);
        assertNull(calibration.calibrate());
    }
}
