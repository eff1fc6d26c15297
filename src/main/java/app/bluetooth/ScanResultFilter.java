package app.bluetooth;

/**
 * Single-method predicate over a DiscoveredDevice; the implementation decides what passes.
 */
public interface ScanResultFilter {
    boolean accept(DiscoveredDevice device);
}
