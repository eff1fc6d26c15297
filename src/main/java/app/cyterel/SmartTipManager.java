/*
 * Drives a device over a Bluetooth connection. It keeps settings and per-position calibrations in
 * an INI file, sends parameter commands and firmware through a background reader, and calibrates
 * the latest measurement. The constructor loads the INI file, and each setter that changes a
 * persisted field rewrites the whole file through saveSettings, so loadSettings, saveSettings and
 * readCalibration must agree on section and key names. Commands need the SerialReader that
 * setupStreams creates and disconnect shuts down; without it sendCommand reports no reply and the
 * sample getters return null. Both calibration arrays are indexed by the selected position, which
 * hasValidCalibration and getCalibratedSample share.
 */
package app.cyterel;

import android.util.Log;

import app.bluetooth.BluetoothConnection;
import app.storage.AppStorage;
import app.storage.IniBase;
import app.storage.IniFile;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class SmartTipManager extends BluetoothConnection {

    /**
     * Gives the INI text for a MagneticSource, the inverse of parseMagneticSource, so a saved
     * value reads back unchanged. A null argument makes the switch throw NullPointerException, and
     * the trailing empty string is reached only by a constant without a case.
     */
    public static String magneticSourceName(MagneticSource a) {
        switch (a) {
            case MAG1:
                return "MAG1";

            case MAG2:
                return "MAG2";

            case MAG2_PLUS_MAG1:
                return "MAG2_PLUS_MAG1";

            case MAG2_MINUS_MAG1:
                return "MAG2_MINUS_MAG1";

        }

        return "";
    }

    /**
     * Null and unknown text both fall back to MAG1, so a damaged or missing value never throws.
     * The comparison is exact and case-sensitive, so "mag1" gives MAG1 only by falling through.
     */
    public static MagneticSource parseMagneticSource(String a) {
        if (a != null) {
            if (a.equals("MAG1")) {
                return MagneticSource.MAG1;
            }

            if (a.equals("MAG2")) {
                return MagneticSource.MAG2;
            }

            if (a.equals("MAG2_PLUS_MAG1")) {
                return MagneticSource.MAG2_PLUS_MAG1;
            }

            if (a.equals("MAG2_MINUS_MAG1")) {
                return MagneticSource.MAG2_MINUS_MAG1;
            }

        }
        return MagneticSource.MAG1;
    }

    /**
     * Saved names differ from the constant names, e.g. SOUND_BY_CHANGE is written as BYCHANGE, so
     * Enum.valueOf cannot replace this pair of methods.
     */
    public static String soundTypeName(SoundType a) {
        switch (a) {
            case SOUND_BY_VALUE:
                return "BYVALUE";

            case SOUND_BY_CHANGE:
                return "BYCHANGE";

            case SOUND_BY_DIFFERENCE:
                return "BYDIFFERENCE";

        }

        return "";

    }

    /**
     * Null, empty or unknown text gives SOUND_BY_VALUE. loadSettings relies on this by passing an
     * empty default when the key is absent.
     */
    public static SoundType parseSoundType(String a) {
        if (a != null) {
            if (a.equals("BYVALUE")) {
                return SoundType.SOUND_BY_VALUE;
            }

            if (a.equals("BYCHANGE")) {
                return SoundType.SOUND_BY_CHANGE;
            }

            if (a.equals("BYDIFFERENCE")) {
                return SoundType.SOUND_BY_DIFFERENCE;
            }

        }
        return SoundType.SOUND_BY_VALUE;
    }

    /**
     * Falls back to XYZ1 for null or unknown text, matching the field's initial value and the
     * default in loadSettings.
     */
    public static AxisMode parseAxisMode(String a) {
        if (a != null) {
            if (a.equals("Z")) {
                return AxisMode.Z;
            }

            if (a.equals("XYZ1")) {
                return AxisMode.XYZ1;
            }

            if (a.equals("XYZ2")) {
                return AxisMode.XYZ2;
            }

        }

        return AxisMode.XYZ1;
    }

    /**
     * Here the saved names equal the constant names. As in the other name methods, null throws
     * NullPointerException from the switch.
     */
    public static String axisModeName(AxisMode a) {
        switch (a) {
            case Z:
                return "Z";

            case XYZ1:
                return "XYZ1";

            case XYZ2:
                return "XYZ2";
        }

        return "";
    }

    /**
     * The single shared manager, created lazily by getInstance; volatile makes the assigned
     * reference visible to other threads.
     */
    private static volatile SmartTipManager instance = null;

    /**
     * Per-position calibrations applied to the x1/y1/z1 readings (calibration2 to x2/y2/z2),
     * indexed by position. loadSettings fills indices 1 to 6 and leaves index 0 null.
     */
    Calibration[] calibration1;
    Calibration[] calibration2;
    /**
     * Index into both calibration arrays, set by selectPosition. It is not persisted, so each new
     * instance starts at 1.
     */
    int position = 1;
    int continuousMode;
    /**
     * Changed only when setThreshold accepts a value in 10..100, and never written to the INI
     * file.
     */
    int threshold = 50;
    boolean differentToneForNegative = false;
    boolean squareSensitivity = false;
    boolean newSoundAlgorithm = false;
    SoundType soundType = SoundType.SOUND_BY_VALUE;

    /**
     * Scale values loaded from the Values section and replaced together by setScales; referenceMag
     * is saved under the key 0Mag.
     */
    double gain = 1;
    double referenceMag = 100;
    double minMag = 90;
    double maxMag = 107;
    double noToneLess = 0;

    String address;
    String name;

    /**
     * Background reader created by setupStreams and cleared by disconnect. Null means no link, and
     * sendCommand, isReady and both sample getters check for it first.
     */
    SerialReader worker;

    public enum SoundType {
        SOUND_BY_VALUE,
        SOUND_BY_CHANGE,
        SOUND_BY_DIFFERENCE,
    }

    public enum MagneticSource {
        MAG1,
        MAG2,
        MAG2_PLUS_MAG1,
        MAG2_MINUS_MAG1,
    }

    public enum AxisMode {

        Z,

        XYZ1,

        XYZ2,
    }

    /**
     * Used only when no settings file exists; otherwise loadSettings replaces it.
     */
    MagneticSource magneticSource = MagneticSource.MAG2_PLUS_MAG1;

    /**
     * Synchronized so that two first callers cannot build two instances, each of which would read
     * the settings file in its constructor.
     */
    public static synchronized SmartTipManager getInstance() {
        if (instance == null) {
            instance = new SmartTipManager();
        }
        return instance;
    }

    public SmartTipManager() {
        loadSettings();
    }

    public MagneticSource getMagneticSource() {
        return magneticSource;
    }

    /**
     * Sends a PlainCommand and reads the first two reply bytes as a big-endian value, e.g. 0x01
     * 0x02 gives 258. No reply within 1500 ms, or fewer than two bytes, gives 0. The & 0xff keeps
     * bytes above 0x7F from turning negative.
     */
    public int readVersion() {
        int result = 0;
        PlainCommand cmd = new PlainCommand();
        ReceivedChunk resp = sendCommand(cmd, 1500);

        if (!resp.noReply && resp.data != null && resp.data.length >= 2) {
            result = 256 * (resp.data[0] & 0xff) + (resp.data[1] & 0xff);
        }

        return result;
    }

    /**
     * True only when a colon appears after the first character, e.g. "AA:BB" finds it at index 2.
     * A null, empty or colon-first address gives false.
     */
    public boolean hasPort() {
        return address != null && address.indexOf(":") > 0;
    }

    /**
     * Both sensor sets need a valid calibration at the current position. Position 0 after
     * loadSettings, or 7 with the 7-entry arrays, finds no entry and gives false.
     */
    public boolean hasValidCalibration() {
        Calibration calibr1 = null;
        if (calibration1 != null && position < calibration1.length) {
            calibr1 = calibration1[position];
        }

        Calibration calibr2 = null;
        if (calibration2 != null && position < calibration2.length) {
            calibr2 = calibration2[position];
        }

        return calibr1 != null && calibr1.isValid() && calibr2 != null && calibr2.isValid();
    }

    public boolean isDifferentToneForNegative() {
        return this.differentToneForNegative;
    }

    public boolean isReady() {
        // without a worker there is nothing to wait for
        boolean result = true;
        if (worker != null) {
            result = worker.isIdle();
        }

        return result;
    }

    /**
     * Leaves every field at its initial value when the file is missing. Otherwise each absent key
     * takes the default passed here, so the Values fields keep their current values.
     */
    void loadSettings() {
        File fileName = settingsFile();
        if (fileName.exists()) {
            IniFile conf = new IniFile();
            conf.loadFrom(fileName);

            address = conf.getString("General", "Address", "");
            name = conf.getString("General", "Name", "");

            // When the file exists but lacks this key, MAG1 is used rather than the field's
            // initial MAG2_PLUS_MAG1.
            magneticSource = parseMagneticSource(conf.getString("Source", "MagneticSource", "MAG1"));
            axisMode = parseAxisMode(conf.getString("Source", "AxisMode", "XYZ1"));

            soundType = parseSoundType(conf.getString("SoundType", "SoundType", ""));

            gain = conf.getDouble("Values", "gain", gain);
            referenceMag = conf.getDouble("Values", "0Mag", referenceMag);
            minMag = conf.getDouble("Values", "minMag", minMag);
            maxMag = conf.getDouble("Values", "maxMag", maxMag);
            noToneLess = conf.getDouble("Values", "noToneLess", noToneLess);

            differentToneForNegative = conf.getBoolean("Settings", "DifferentToneForNegative", false);
            squareSensitivity = conf.getBoolean("Settings", "SquareSensitivity", false);
            newSoundAlgorithm = conf.getBoolean("Settings", "NewSoundAlgorithm", false);
            continuousMode = conf.getInt("Settings", "ContinuousMode", 0);

            calibration1 = new Calibration[7]; // it works with positions from 1 to (count - 1)
            calibration2 = new Calibration[7];

            // readCalibration always returns an object, so indices 1 to 6 become non-null even
            // when a section is absent; that calibration's fields are then NaN.
            for (int i = 1; i < calibration1.length; i++) {
                calibration1[i] = readCalibration(conf, "Calibration1_" + i);
                calibration2[i] = readCalibration(conf, "Calibration2_" + i);
            }
        }
    }

    /**
     * Returns left times right, or null when left's column count differs from right's row count.
     * Both arrays need at least one row, since left[0] and right[0] are read first.
     * getCalibratedSample uses it as 1x3 times 3x3, giving a 1x3 result.
     */
    public double[][] multiplyMatrix(double[][] left, double[][] right) {
        int aRows = left.length;
        int aCols = left[0].length;
        int bRows = right.length;
        int bCols = right[0].length;

        if (aCols != bRows) {
            return null;
        }

        double[][] C = new double[aRows][bCols];
        for (int i = 0; i < aRows; i++) {
            for (int j = 0; j < bCols; j++) {
                C[i][j] = 0.00000;
            }
        }

        for (int i = 0; i < aRows; i++) { // aRow
            for (int j = 0; j < bCols; j++) { // bColumn
                for (int k = 0; k < aCols; k++) { // aColumn
                    // Example: row (1,2,3) times the identity gives (1,2,3); times a matrix whose
                    // first column is (2,0,0), C[0][0] becomes 2.
                    C[i][j] += left[i][k] * right[k][j];
                }
            }
        }
        return C;
    }

    /**
     * Sizes the array from file.length(), cast to int, and fills it with one read call. An
     * IOException is printed and the array is still returned.
     */
    byte[] readFile(File file) {
        byte[] result = new byte[(int) file.length()];

        BufferedInputStream inStream = null;
        try {

            inStream = new BufferedInputStream(AppStorage.openInputStream(file));
            inStream.read(result);
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (inStream != null) {
            try {
                inStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Rebuilds the whole INI text from the fields, overwrites the file, and returns the result of
     * writeText.
     */
    public boolean saveSettings() {
        File fileName = settingsFile();

        String buf =
                "[General]\nAddress=" + address + "\nName=" + name + "\n\n";

        buf = buf + "[SoundType]\nSoundType=" + soundTypeName(soundType) + "\n\n";
        buf = buf + "[Source]\nMagneticSource=" + magneticSourceName(magneticSource)
                + "\nAxisMode=" + axisModeName(axisMode) + "\n\n";

        buf = buf + "[Values]\ngain=" + gain + "\n0Mag=" + referenceMag + "\nminMag=" + minMag
                + "\nmaxMag=" + maxMag + "\nnoToneLess=" + noToneLess + "\n\n";

        // Booleans are written as 1 or 0 and read back through IniFile.getBoolean.
        buf = buf + "[Settings]\nDifferentToneForNegative=" + (differentToneForNegative ? "1" : "0")
                + "\nSquareSensitivity=" + (squareSensitivity ? "1" : "0")
                + "\nNewSoundAlgorithm=" + (newSoundAlgorithm ? "1" : "0")
                + "\nContinuousMode=" + continuousMode
                + "\n\n";

        // position is from 1 to (count - 1)
        if (calibration1 != null) {
            // A null entry, such as index 0 or an unset position, adds an empty string through
            // calibrationSection, so that section is absent from the file.
            for (int i = 1; i < calibration1.length; i++) {
                buf = buf + calibrationSection("Calibration1_" + i, calibration1[i]);
            }
        }

        if (calibration2 != null) {
            for (int i = 1; i < calibration2.length; i++) {
                buf = buf + calibrationSection("Calibration2_" + i, calibration2[i]);
            }
        }

        return AppStorage.writeText(fileName, buf);
    }

    @Override
    public void disconnect() {
        // Closes the base connection first, then stops the reader and drops it, so later commands
        // report no reply instead of reaching the stopped reader.
        super.disconnect();
        if (worker != null) {
            worker.shutdown();
            worker = null;
        }
    }

    /**
     * Updates the five scale fields in memory only. They reach the file with the next saveSettings
     * call, for example from another setter.
     */
    public void setScales(double gain, double referenceMagPercent,
                          double minMagPercent, double maxMagPercent, double noToneLess) {
        this.gain = gain;
        this.referenceMag = referenceMagPercent;
        this.minMag = minMagPercent;
        this.maxMag = maxMagPercent;
        this.noToneLess = noToneLess;
    }

    /**
     * loadSettings and saveSettings both find JTip.ini through this, inside the AppStorage
     * settings folder.
     */
    File settingsFile() {
        File storageFolder = AppStorage.getSettingsFolder();
        return new File(storageFolder, "JTip.ini");
    }

    @Override
    public boolean setupStreams() {

        boolean result = super.setupStreams();

        // The reader is built on the streams the base class has just set up, then started. Its
        // creation does not depend on result.
        worker = new SerialReader(inputStream, outputStream);
        worker.start();


        return result;
    }

    /**
     * Accepts modes 0 to 3 and sends them as parameter 5. Any other mode returns false without
     * sending.
     */
    public boolean setDisplayMode(short mode) {
        boolean result = false;
        if (mode >= 0 && mode <= 3) {
            result = sendParamCommand((short) 5, mode);
        }

        return result;
    }

    /**
     * Always returns true, so callers cannot use it to detect a missing device.
     */
    public boolean ping() {
        PlainAltCommand cmd = new PlainAltCommand();
        // the reply is not checked
        sendCommand(cmd, 1500);

        return true;
    }

    /**
     * Returns whether saving succeeded. The new address and name stay in memory even if it did
     * not.
     */
    public boolean setIdentity(String aAddress, String aName) {
        this.address = aAddress;
        this.name = aName;

        return saveSettings();
    }

    public void setAxisMode(AxisMode mode) {
        this.axisMode = mode;
        saveSettings();
    }

    /**
     * Replaces both arrays by reference and saves. Positions are written from index 1 to length -
     * 1, so index 0 of the given arrays is never saved.
     */
    public void setCalibration(Calibration[] aCalibr1, Calibration[] aCalibr2) {
        this.calibration1 = aCalibr1;
        this.calibration2 = aCalibr2;

        saveSettings();
    }

    /** Sets the calibrations of one position and saves them beside the other positions. */
    public void setCalibration(int aPosition, Calibration aCalibr1, Calibration aCalibr2) {
        // Both arrays are created only when the first is null. aPosition must lie within 0 to 6 to
        // fit the 7-entry arrays.
        if (calibration1 == null) {
            calibration1 = new Calibration[7];
            calibration2 = new Calibration[7];
        }
        calibration1[aPosition] = aCalibr1;
        calibration2[aPosition] = aCalibr2;

        saveSettings();
    }

    /**
     * Stores and saves the mode before sending parameter 6, so the saved value changes even when
     * the device does not reply.
     */
    public boolean setContinuousMode(short mode) {
        continuousMode = mode;
        saveSettings();

        return sendParamCommand((short) 6, mode);
    }

    public void setDifferentToneForNegative(boolean value) {
        differentToneForNegative = value;
        saveSettings();
    }

    /**
     * Sends parameter 4 as 1 or 0. The flag is not kept in a field or saved.
     */
    public boolean setReversed(boolean reversed) {
        return sendParamCommand((short) 4, reversed ? (short) 1 : (short) 0);
    }

    /**
     * Out-of-range values such as 5 or 150 return false, send no command and leave threshold
     * unchanged.
     */
    public boolean setThreshold(short aThreshold) {
        boolean result = false;
        if (aThreshold >= 10 && aThreshold <= 100) {
            threshold = aThreshold;
            result = sendParamCommand((short) 2, aThreshold);
        }
        return result;
    }

    public void setNewSoundAlgorithm(boolean newSoundAlgorithm) {
        this.newSoundAlgorithm = newSoundAlgorithm;
        saveSettings();
    }

    /**
     * Success means any reply within 1000 ms; the reply bytes are not inspected.
     */
    boolean sendParamCommand(short paramId, short paramValue) {
        return !sendCommand(new ShortPairCommand(paramId, paramValue), 1000).noReply;
    }

    /**
     * Accepts 0 to 7 and sends it as parameter 1. position is set before sending, so it changes
     * even when no reply comes.
     */
    public boolean selectPosition(short aPosition) {
        boolean result = false;
        if (aPosition >= 0 && aPosition <= 7) {
            position = aPosition;
            result = sendParamCommand((short) 1, aPosition);
        }

        return result;
    }

    public void setSoundType(SoundType aSoundType) {
        soundType = aSoundType;
        saveSettings();
    }

    public void setMagneticSource(MagneticSource aMagneticSource) {
        magneticSource = aMagneticSource;
        saveSettings();
    }

    public void setSquareSensitivity(boolean aSquareSensitivity) {
        squareSensitivity = aSquareSensitivity;
        saveSettings();
    }

    /**
     * The returned chunk's noReply flag is true when no reply arrived: no worker, no pending
     * command from the worker, or the waiter was still marked waiting after the timeout.
     */
    ReceivedChunk sendCommand(PacketCommand aCommand, int aTimeoutMillis) {
        // Starts as no reply with no data, and is returned as it is when there is no worker or no
        // pending command.
        ReceivedChunk result = new ReceivedChunk(null, true);

        if (worker == null) {
            result.noReply = true;
            return result;
        }

        PendingCommand waitObj = worker.sendCommand(aCommand, aTimeoutMillis);
        if (waitObj == null) {
            return result;
        }

        ReceivedChunk chunk;
        // Holding waitObj's monitor while checking waiting and calling wait lets wait release it
        // while blocked. response and waiting are then read under the same lock.
        synchronized (waitObj) {
            try {
                // an answer can come before the wait begins
                if (waitObj.waiting)
                    waitObj.wait(aTimeoutMillis);
            } catch (InterruptedException e) {
                // An interrupt ends the wait early. The chunk is still built from waitObj's
                // current state, so it reports no reply if waiting is still set.
                e.printStackTrace();
            }

            // waiting still true after the timeout becomes the chunk's noReply flag.
            chunk = new ReceivedChunk(waitObj.response, waitObj.waiting);
        }

        return chunk;
    }

    public double getReferenceMag() {
        return referenceMag;
    }

    public String getAddress() {
        return address;
    }

    public AxisMode getAxisMode() {
        return axisMode;
    }

    public int getContinuousMode() {
        return continuousMode;
    }

    public double getGain() {
        return gain;
    }

    public double getMaxMag() {
        return maxMag;
    }

    /**
     * Returns the reader's latest Measurement without calibration, or null when there is no
     * worker.
     */
    public Measurement getLatestSample() {
        Measurement rawSample = null;

        if (worker != null) {
            rawSample = worker.getLatest();
        }
        return rawSample;
    }

    public double getMinMag() {
        return minMag;
    }

    public String getName() {
        return name;
    }

    public double getNoToneLess() {
        return noToneLess;
    }

    /**
     * Applies the current position's calibrations by writing into the Measurement that getLatest
     * returned. In Z mode it then rescales the raw z readings to each calibration's minZ..maxZ
     * range. Each sensor set is left as read when its calibration is missing or not valid.
     */
    public Measurement getCalibratedSample() {
        Measurement en = null;
        if (worker != null) {
            en = worker.getLatest();
            if (en != null) {
                // Keep the raw Z readings before the calibration below overwrites z1 and
                // z2. Z mode scales from these raw values.
                double srcZ1 = en.z1;
                double srcZ2 = en.z2;

                Calibration calibr1 = null;
                if (calibration1 != null && position < calibration1.length) {
                    calibr1 = calibration1[position];
                }

                Calibration calibr2 = null;
                if (calibration2 != null && position < calibration2.length) {
                    calibr2 = calibration2[position];
                }

                if (calibr1 != null && calibr1.isValid()) {
                    double[][] coord1 = new double[1][3];
                    coord1[0] = new double[3];
                    // Subtract the stored biasx, biasy and biasz row, then multiply the 1x3 row by
                    // the 3x3 matrix. Results are truncated toward zero into shorts.
                    coord1[0][0] = en.x1 - calibr1.bias[0][0];
                    coord1[0][1] = en.y1 - calibr1.bias[0][1];
                    // Example: biases (10, 20, 30) and an identity matrix turn raw (110, 120, 130)
                    // into (100, 100, 100).
                    coord1[0][2] = en.z1 - calibr1.bias[0][2];

                    // multiplyMatrix returns null only when the matrix does not have three
                    // rows. The sample is then left uncalibrated.
                    double[][] result = multiplyMatrix(coord1, calibr1.matrix);
                    if (result != null) {
                        // Casting a double to short narrows through int, so 40000.0 becomes -25536
                        // and NaN becomes 0.
                        en.x1 = (short) result[0][0];
                        en.y1 = (short) result[0][1];
                        en.z1 = (short) result[0][2];
                    }
                }

                // The same steps for the second set, with calibr2's bias and matrix.
                if (calibr2 != null && calibr2.isValid()) {
                    double[][] coord2 = new double[1][3];
                    coord2[0] = new double[3];
                    coord2[0][0] = en.x2 - calibr2.bias[0][0];
                    coord2[0][1] = en.y2 - calibr2.bias[0][1];
                    coord2[0][2] = en.z2 - calibr2.bias[0][2];

                    double[][] result = multiplyMatrix(coord2, calibr2.matrix);
                    if (result != null) {
                        en.x2 = (short) result[0][0];
                        en.y2 = (short) result[0][1];
                        en.z2 = (short) result[0][2];
                    }
                }
                // Z mode discards x and y and maps the raw z to a share of the calibration range.
                // For example, minZ 100, maxZ 300 and raw 200 give 100 * 100 / 200 = 50. Readings
                // outside the range give values below 0 or above 100.
                if (axisMode == AxisMode.Z) {
                    if (calibr1 != null && calibr1.isValid()) {
                        en.x1 = 0;
                        en.y1 = 0;
                        double div = calibr1.maxZ - calibr1.minZ;
                        // A range narrower than 1e-7 gives 0 instead of dividing by nearly zero.
                        if (Math.abs(div) > 0.0000001) {
                            en.z1 = (short) ((100.0 * (srcZ1 - calibr1.minZ)) / div);
                        } else {
                            en.z1 = 0;
                        }
                    }

                    if (calibr2 != null && calibr2.isValid()) {
                        en.x2 = 0;
                        en.y2 = 0;
                        double div = calibr2.maxZ - calibr2.minZ;
                        if (Math.abs(div) > 0.0000001) {
                            en.z2 = (short) ((100.0 * (srcZ2 - calibr2.minZ)) / div);
                        } else {
                            en.z2 = 0;
                        }
                    }
                }
            }
        }

        return en;
    }

    public SoundType getSoundType() {
        return soundType;
    }

    /**
     * Loaded, saved and read like the other settings; XYZ1 applies only when no settings file
     * exists.
     */
    AxisMode axisMode = AxisMode.XYZ1;

    /**
     * Sends the file in 2048-byte blocks, asks the device for a checksum of the received size and,
     * on a match, sends the finishing command. Returns true only when every byte was read, the
     * checksums agreed and a reply arrived. A missing file returns false before the listener hears
     * anything; otherwise onStatus gets the result at the end.
     */
    public boolean uploadFirmware(File file, StatusListener aListener) {
        boolean result = false;

        if (!file.exists()) {
            return false;
        }

        int totalSize = (int) file.length();

        int readBytes = 0;
        int bufSize = 2048;
        byte[] buffer = new byte[bufSize];

        BufferedInputStream inStream = null;
        try {

            inStream = new BufferedInputStream(AppStorage.openInputStream(file));

            if (aListener != null) {
                readBytes = 0;
                aListener.onProgress(1);
                // onError carries this progress message as well as errors.
                aListener.onError("Firmware loading...");
            }

            int offset = 0;
            int lastBytesRead = 0;
            do {
                lastBytesRead = inStream.read(buffer);
                if (lastBytesRead > 0) {
                    // A short last read leaves old bytes in the buffer, so the tail is zeroed
                    // before the full buffer goes to DataBlockCommand.
                    for (int i = lastBytesRead; i < bufSize; i++) {
                        buffer[i] = 0;
                    }

                    readBytes += lastBytesRead;

                    boolean ok = false;
                    // Up to five tries per block; a reply whose first byte is below 100 accepts
                    // it. resp[0] is a signed byte, so raw values 0x80 to 0xFF read as negative
                    // and also pass.
                    for (int z = 0; z < 5; z++) {
                        ReceivedChunk rawResp = sendCommand(new DataBlockCommand(buffer, offset), 2000);
                        if (rawResp != null) {
                            byte[] resp = rawResp.data;
                            if (resp != null && resp.length > 0) {
                                int resultCode = resp[0];
                                if (resultCode < 100) {
                                    // offset only advances after the device accepts the block.
                                    // It is therefore the offset of the next block, e.g. 0, 2048,
                                    // 4096.
                                    offset += lastBytesRead;
                                    ok = true;
                                    break;
                                }
                            }
                        }
                    }

                    // A block refused five times ends the loop, so later blocks are never read.
                    if (!ok) {
                        break;
                    }

                    if (aListener != null) {
                        int percent = 0;
                        if (totalSize > 0) {
                            // Example: a 5000-byte file reports 40 after the first block (100 *
                            // 2048 / 5000) and 100 after the last.
                            percent = 100 * readBytes / totalSize;
                        }
                        aListener.onProgress(percent);
                    }
                }
            } while (lastBytesRead != -1);

        } catch (IOException e) {
            // an I/O error ends the upload; the size check below then reports failure
        }

        if (inStream != null) {
            try {
                inStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Verification needs readBytes to equal the file size, which an I/O error or a refusal
        // before the last block prevents.
        if (totalSize > 0 && totalSize == readBytes) {
            byte[] fileData = readFile(file);
            if (fileData != null && fileData.length == totalSize) {
                // The local checksum comes from a second full read of the file.
                int checksum1 = computeChecksum(fileData, fileData.length);

                int checksum2 = 0;
                boolean compareResult = false;
                boolean ok = false;
                // The first reply with data ends these tries whether or not the checksums match. A
                // reply shorter than four bytes makes readLittleEndianInt throw.
                for (int z = 0; z < 5; z++) {
                    ReceivedChunk rawResp = sendCommand(new IntValueCommand(totalSize), 2000);
                    if (rawResp != null) {
                        byte[] resp = rawResp.data;
                        if (resp != null) {
                            checksum2 = readLittleEndianInt(resp, 0);
                            Log.d("SMARTTIP", "checksum1=" + checksum1);
                            Log.d("SMARTTIP", "checksum2=" + checksum2);

                            compareResult = checksum1 == checksum2;
                            Log.d("SMARTTIP", "result=" + compareResult);
                            ok = true;
                            break;
                        }
                    }
                }

                if (ok && compareResult) {
                    result = true;

                    // This loop has no break, so the command is sent five times. Its replies are
                    // only logged and do not change result.
                    for (int z = 0; z < 5; z++) {
                        ReceivedChunk rawResp = sendCommand(new IntValueAltCommand(totalSize), 2000);
                        if (rawResp != null) {
                            byte[] resp = rawResp.data;
                            if (resp != null) {
                                Log.d("SMARTTIP", "CmdCopyFirmware returns=" + resp);
                            }
                        }
                    }
                }
            }
        }

        if (aListener != null) {
            // Called once for each upload that found the file, with the final result.
            aListener.onStatus(result);
        }

        return result;
    }

    /**
     * Reads four bytes from startIndex, least significant first, e.g. 0x01 0x02 0x00 0x00 gives
     * 513. Fewer than four bytes from startIndex makes arraycopy throw.
     */
    int readLittleEndianInt(byte[] data, int startIndex) {
        byte[] intBytes = new byte[4];
        System.arraycopy(data, startIndex, intBytes, 0, 4);
        ByteBuffer buffer = ByteBuffer.wrap(intBytes);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        return buffer.getInt();
    }

    String calibrationSection(String sectionName, Calibration calibr) {
        // Keys must match readCalibration.
        if (calibr != null && calibr.bias != null && calibr.matrix != null) {
            return "[" + sectionName + "]\nbiasx=" + calibr.bias[0][0] + "\nbiasy=" + calibr.bias[0][1] + "\nbiasz=" + calibr.bias[0][2]
                    + "\nmat00=" + calibr.matrix[0][0] + "\nmat01=" + calibr.matrix[0][1] + "\nmat02=" + calibr.matrix[0][2]
                    + "\nmat10=" + calibr.matrix[1][0] + "\nmat11=" + calibr.matrix[1][1] + "\nmat12=" + calibr.matrix[1][2]
                    + "\nmat20=" + calibr.matrix[2][0] + "\nmat21=" + calibr.matrix[2][1] + "\nmat22=" + calibr.matrix[2][2]
                    + "\nminx=" + calibr.minX + "\nmaxx=" + calibr.maxX
                    + "\nminy=" + calibr.minY + "\nmaxy=" + calibr.maxY
                    + "\nminz=" + calibr.minZ + "\nmaxz=" + calibr.maxZ
                    + "\n\n";
        }

        // A null calibration, bias or matrix gives no section at all, so readCalibration later
        // fills that position with NaN.
        return "";
    }

    /**
     * Always returns a new Calibration. Each key missing from the section becomes NaN, which is
     * also what a section omitted by calibrationSection yields.
     */
    Calibration readCalibration(IniFile conf, String sectionName) {
        Calibration result = new Calibration();

        result.bias = new double[1][3];
        result.bias[0] = new double[3];
        result.bias[0][0] = conf.getDouble(sectionName, "biasx", Double.NaN);
        result.bias[0][1] = conf.getDouble(sectionName, "biasy", Double.NaN);
        result.bias[0][2] = conf.getDouble(sectionName, "biasz", Double.NaN);

        result.matrix = new double[3][3];
        result.matrix[0] = new double[3];
        result.matrix[1] = new double[3];
        result.matrix[2] = new double[3];

        result.matrix[0][0] = conf.getDouble(sectionName, "mat00", Double.NaN);
        result.matrix[0][1] = conf.getDouble(sectionName, "mat01", Double.NaN);
        result.matrix[0][2] = conf.getDouble(sectionName, "mat02", Double.NaN);

        result.matrix[1][0] = conf.getDouble(sectionName, "mat10", Double.NaN);
        result.matrix[1][1] = conf.getDouble(sectionName, "mat11", Double.NaN);
        result.matrix[1][2] = conf.getDouble(sectionName, "mat12", Double.NaN);

        result.matrix[2][0] = conf.getDouble(sectionName, "mat20", Double.NaN);
        result.matrix[2][1] = conf.getDouble(sectionName, "mat21", Double.NaN);
        result.matrix[2][2] = conf.getDouble(sectionName, "mat22", Double.NaN);

        result.minX = conf.getDouble(sectionName, "minx", Double.NaN);
        result.maxX = conf.getDouble(sectionName, "maxx", Double.NaN);

        result.minY = conf.getDouble(sectionName, "miny", Double.NaN);
        result.maxY = conf.getDouble(sectionName, "maxy", Double.NaN);

        result.minZ = conf.getDouble(sectionName, "minz", Double.NaN);
        result.maxZ = conf.getDouble(sectionName, "maxz", Double.NaN);

        return result;
    }

    /**
     * XORs the buffer as little-endian 32-bit words, e.g. bytes 01 00 00 00 02 00 00 00 give 1 XOR
     * 2 = 3. The last count % 4 bytes are left out, and count must not exceed buf.length.
     */
    public int computeChecksum(byte[] buf, int count) {
        int result = 0;

        int n = count / 4;
        for (int i = 0; i < n; i++) {
            result ^= readLittleEndianInt(buf, i * 4) & 0xffffffff;
        }

        return result & 0xffffffff;
    }

}
