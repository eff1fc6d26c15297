/*
 * Tests SmartTipManager's saved settings, calibration maths, name parsing, range checks and
 * firmware upload. One manager writes the settings and a fresh one reads them back, so the
 * constructor's load is part of what is tested. Tests that send frames first call connect(). It
 * puts a SerialReader over two pipes and runs a thread in the device's place, which reads each
 * frame, records it in frames and writes back whatever the given reply function returns.
 * firmwareDevice is one such reply function; tests set its state in refusals, wrongSum, copies and
 * flash before each upload.
 */
package app.cyterel;

import static app.cyterel.CommandFrameTest.u16;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.cyterel.SmartTipManager.AxisMode;
import app.cyterel.SmartTipManager.MagneticSource;
import app.cyterel.SmartTipManager.SoundType;
import app.storage.AppStorage;
import app.storage.StorageTest;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmartTipManagerTest {
    SmartTipManager m;
    Thread device;
    /**
     * Synchronized because the device thread adds frames while the test thread reads them.
     */
    final List<byte[]> frames = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void setUp() {
        // Storage points at a fresh files folder, so settings saved by an earlier test are not
        // loaded here.
        StorageTest.useInternalStorage();
        m = new SmartTipManager();
    }

    @After
    public void tearDown() {
        // Only tests that called connect() have a worker and a device thread to stop.
        if (m.worker != null)
            m.worker.stopRequested = true;
        if (device != null)
            device.interrupt();
    }

    /** Gives m a reader over pipes; a thread in the device's place answers each frame with reply(frame). */
    void connect(Function<byte[], byte[]> reply) throws Exception {
        // fromApp receives the reader's writes and toApp carries the device's answers back; 8192
        // bytes holds a whole firmware frame of 10 + 2048 bytes.
        PipedInputStream fromApp = new PipedInputStream(8192);
        PipedInputStream toApp = new PipedInputStream(8192);
        PipedOutputStream answers = new PipedOutputStream(toApp);
        m.worker = new SerialReader(toApp, new PipedOutputStream(fromApp));
        m.worker.start();
        device = new Thread(() -> {
            try {
                DataInputStream in = new DataInputStream(fromApp);
                while (true) {
                    // polled: the reader's writes don't wake a blocked pipe read
                    if (fromApp.available() < 6) {
                        Thread.sleep(5);
                        continue;
                    }
                    byte[] f = new byte[6];
                    in.readFully(f);
                    // The 16-bit field at offset 4 is the frame's total length with the header, so
                    // the array grows to it and the rest is read after the six header bytes.
                    f = Arrays.copyOf(f, u16(f, 4));
                    in.readFully(f, 6, f.length - 6);
                    frames.add(f);
                    // Each frame is answered before the next is read, so the reader gets one
                    // answer per command, in order.
                    answers.write(reply.apply(f));
                    answers.flush();
                }
            } catch (IOException | InterruptedException e) {
                // interrupted at the end of the test
            }
        });
        device.start();
        while (!m.worker.isActive())
            Thread.sleep(5);
    }

    /** CC 33, the frame's code and id, then data; an answer without data gets a byte more so it is complete. */
    static byte[] answer(byte[] frame, int... data) {
        byte[] a = new byte[4 + Math.max(1, data.length)];
        a[0] = (byte) 0xCC;
        a[1] = 0x33;
        a[2] = frame[2];
        a[3] = frame[3];
        // Each value is cast to byte, so only its low 8 bits are sent; firmwareDevice relies on
        // this when it passes sum shifted by 8, 16 and 24.
        for (int i = 0; i < data.length; i++)
            a[4 + i] = (byte) data[i];
        return a;
    }

    static Calibration calibration() {
        Calibration c = new Calibration();
        // One bias row serves both sensors: raw (110, 220, 330) minus it gives (100, 200, 300),
        // and raw (10, 20, 130) gives (0, 0, 100).
        c.bias = new double[][] {{10, 20, 30}};
        c.matrix = new double[][] {{1, 2, 0}, {0, 1, 0}, {0, 0, 2}};
        c.minX = 1;
        c.maxX = 2;
        c.minY = 3;
        c.maxY = 4;
        // The Z range is 1000 wide: (330 - 200) / 1000 * 100 = 13 and (130 - 200) / 1000 * 100 =
        // -7, so values below minZ go negative instead of being clamped.
        c.minZ = 200;
        c.maxZ = 1200;
        return c;
    }

    @Test
    public void settingsAndCalibrationsSurviveReloadAndCorrectSamples() {
        m.setScales(2.5, 97, 96, 103, 0.25);
        m.setIdentity("00:18:D7:00:00:01", "J-TIP 1");
        m.setMagneticSource(MagneticSource.MAG2_MINUS_MAG1);
        m.setSoundType(SoundType.SOUND_BY_DIFFERENCE);
        m.setAxisMode(AxisMode.XYZ2);
        m.setDifferentToneForNegative(true);
        m.setSquareSensitivity(true);
        // Returns false with no reader connected, yet the value is kept and saved, as
        // loaded.continuousMode shows.
        assertFalse(m.setContinuousMode((short) 2));
        Calibration[] c1 = new Calibration[7];
        Calibration[] c2 = new Calibration[7];
        // Only slot 1 of each seven-slot array is filled, matching the default position 1.
        c1[1] = calibration();
        c2[1] = calibration();
        m.setCalibration(c1, c2);

        // A second manager reads back what the first one saved.
        SmartTipManager loaded = new SmartTipManager();
        assertTrue(loaded.hasPort());
        assertEquals("J-TIP 1", loaded.name);
        assertEquals(MagneticSource.MAG2_MINUS_MAG1, loaded.magneticSource);
        assertEquals(SoundType.SOUND_BY_DIFFERENCE, loaded.soundType);
        assertEquals(AxisMode.XYZ2, loaded.axisMode);
        assertArrayEquals(new double[] {2.5, 97, 96, 103, 0.25}, new double[] {loaded.gain, loaded.referenceMag,
                loaded.minMag, loaded.maxMag, loaded.noToneLess}, 0);
        assertTrue(loaded.differentToneForNegative && loaded.squareSensitivity && !loaded.newSoundAlgorithm);
        assertEquals(2, loaded.continuousMode);
        Calibration c = loaded.calibration1[1];
        assertArrayEquals(new double[] {1, 2, 3, 4}, new double[] {c.minX, c.maxX, c.minY, c.maxY}, 0);
        assertTrue(loaded.hasValidCalibration());
        // Validity follows the current position: slot 2 is null, so the check fails there.
        loaded.position = 2;
        assertFalse(loaded.hasValidCalibration());
        loaded.position = 1;

        Measurement raw = new Measurement();
        raw.x1 = 110;
        raw.y1 = 220;
        raw.z1 = 330;
        raw.x2 = 10;
        raw.y2 = 20;
        raw.z2 = 130;
        // getCalibratedSample reads the worker's latest measurement, so a reader over null streams
        // serves only to hold raw.
        loaded.worker = new SerialReader(null, null);
        loaded.worker.setLatest(raw);
        // XYZ: (sample - bias) times the matrix, row by column
        Measurement xyz = loaded.getCalibratedSample();
        // The row vector times the matrix gives x = 100 * 1 = 100, y = 100 * 2 + 200 * 1 = 400 and
        // z = 300 * 2 = 600; sensor 2's (0, 0, 100) gives z = 200.
        assertArrayEquals(new short[] {100, 400, 600, 0, 0, 200},
                new short[] {xyz.x1, xyz.y1, xyz.z1, xyz.x2, xyz.y2, xyz.z2});
        // Z: raw z from minz..maxz to 0..100, x and y cleared
        loaded.axisMode = AxisMode.Z;
        Measurement z = loaded.getCalibratedSample();
        assertArrayEquals(new short[] {0, 0, 13, 0, 0, -7},
                new short[] {z.x1, z.y1, z.z1, z.x2, z.y2, z.z2});
    }

    @Test
    public void namesParseBackAndUnknownTextFallsBack() {
        StringBuilder names = new StringBuilder();
        for (MagneticSource s : MagneticSource.values()) {
            names.append(SmartTipManager.magneticSourceName(s)).append(' ');
            assertEquals(s, SmartTipManager.parseMagneticSource(SmartTipManager.magneticSourceName(s)));
        }
        for (SoundType s : SoundType.values()) {
            names.append(SmartTipManager.soundTypeName(s)).append(' ');
            assertEquals(s, SmartTipManager.parseSoundType(SmartTipManager.soundTypeName(s)));
        }
        for (AxisMode s : AxisMode.values()) {
            names.append(SmartTipManager.axisModeName(s)).append(' ');
            assertEquals(s, SmartTipManager.parseAxisMode(SmartTipManager.axisModeName(s)));
        }
        assertEquals("MAG1 MAG2 MAG2_PLUS_MAG1 MAG2_MINUS_MAG1 BYVALUE BYCHANGE BYDIFFERENCE Z XYZ1 XYZ2 ",
                names.toString());
        // Null, empty, unknown or differently cased text falls back instead of throwing; MAG1 and
        // SOUND_BY_VALUE are the first values, but the axis fallback is XYZ1, not the first value
        // Z.
        assertEquals(MagneticSource.MAG1, SmartTipManager.parseMagneticSource(null));
        assertEquals(MagneticSource.MAG1, SmartTipManager.parseMagneticSource("mag2"));
        assertEquals(SoundType.SOUND_BY_VALUE, SmartTipManager.parseSoundType(""));
        assertEquals(AxisMode.XYZ1, SmartTipManager.parseAxisMode("z"));
    }

    @Test
    public void settingsOutOfRangeAreNotSent() throws Exception {
        // Every frame is answered without data, so each accepted setting returns true.
        connect(f -> answer(f));
        assertFalse(m.setThreshold((short) 9));
        assertFalse(m.setThreshold((short) 101));
        assertFalse(m.setDisplayMode((short) -1));
        assertFalse(m.setDisplayMode((short) 4));
        assertFalse(m.selectPosition((short) -1));
        assertFalse(m.selectPosition((short) 8));
        // No frame goes out for a rejected value, and the defaults 50 and 1 stay as they were.
        assertEquals(0, frames.size());
        assertEquals(50, m.threshold);
        assertEquals(1, m.position);

        assertTrue(m.setThreshold((short) 10));
        assertTrue(m.setThreshold((short) 100));
        assertTrue(m.setDisplayMode((short) 0));
        assertTrue(m.setDisplayMode((short) 3));
        assertTrue(m.selectPosition((short) 0));
        assertTrue(m.selectPosition((short) 7));
        // Expected pairs of the 16-bit fields at offsets 6 and 8: 2, 5 or 1 for threshold, display
        // mode or position, then the value sent.
        int[][] sent = {{2, 10}, {2, 100}, {5, 0}, {5, 3}, {1, 0}, {1, 7}};
        for (int i = 0; i < sent.length; i++)
            assertArrayEquals(sent[i], new int[] {u16(frames.get(i), 6), u16(frames.get(i), 8)});
        assertEquals(100, m.threshold);
        assertEquals(7, m.position);
    }

    /**
     * Blocks to refuse before accepting; it counts down once per code-7 frame.
     */
    int refusals;
    /**
     * Starts the reported checksum at 1 instead of 0; the XOR then always differs in bit 0, so the
     * sum never matches.
     */
    boolean wrongSum;
    /**
     * Counts frames whose code is neither 7 nor 8.
     */
    int copies;
    /**
     * Device-side memory, zero until blocks are copied into it.
     */
    final byte[] flash = new byte[4096];

    /** Keeps accepted blocks at their offset and answers the checksum of what it kept. */
    byte[] firmwareDevice(byte[] f) {
        // Code 7 carries a block: a refusal answers 100, otherwise the 2048 bytes from offset 10
        // land at the offset held in the 16-bit field at byte 6, and 0 is answered.
        if (f[2] == 7) {
            if (refusals-- > 0)
                return answer(f, 100);
            System.arraycopy(f, 10, flash, u16(f, 6), 2048);
            return answer(f, 0);
        }
        if (f[2] == 8) {
            ByteBuffer kept = ByteBuffer.wrap(flash).order(ByteOrder.LITTLE_ENDIAN);
            int sum = wrongSum ? 1 : 0;
            // XORs the little-endian 32-bit words up to the length the frame asks for and answers
            // the result low byte first.
            for (int i = 0; i + 4 <= u16(f, 6); i += 4)
                sum ^= kept.getInt(i);
            return answer(f, sum, sum >> 8, sum >> 16, sum >> 24);
        }
        copies++;
        return answer(f);
    }

    @Test
    public void firmwareBlocksAreRetriedAndTheChecksumDecides() throws Exception {
        // 3000 bytes need two 2048-byte blocks, the second one mostly padding.
        byte[] image = new byte[3000];
        for (int i = 0; i < image.length; i++)
            image[i] = (byte) (i * 7 + 1);
        File file = new File(AppStorage.getSettingsFolder(), "fw.bin");
        Files.write(file.toPath(), image);
        connect(this::firmwareDevice);

        refusals = 5;
        // Five refusals of the first block end the upload after five frames, before any checksum
        // is asked for.
        assertFalse(m.uploadFirmware(file, null));
        assertEquals(5, frames.size());

        frames.clear();
        refusals = 1;
        assertTrue(m.uploadFirmware(file, null));
        int[] offsets = new int[3];
        for (int i = 0; i < 3; i++)
            offsets[i] = u16(frames.get(i), 6);
        // The refused block at offset 0 is sent again before the block at 2048.
        assertArrayEquals(new int[] {0, 0, 2048}, offsets);
        assertArrayEquals(image, Arrays.copyOf(flash, 3000));
        // The bytes past the image stay zero, so the second block's padding is zeros.
        assertArrayEquals(new byte[1096], Arrays.copyOfRange(flash, 3000, 4096));
        // Five more frames follow the matching checksum; copies was still 0 after the failed first
        // upload.
        assertEquals(5, copies);

        copies = 0;
        wrongSum = true;
        assertFalse(m.uploadFirmware(file, null));
        // With a wrong checksum none of those frames is sent.
        assertEquals(0, copies);
    }
}
