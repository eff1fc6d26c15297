package app.bluetooth;

/**
 * Single-method predicate over a DeviceEntry; the implementation decides what passes.
 */
public interface ScanResultFilter {
    boolean accept(DeviceEntry device);
}
