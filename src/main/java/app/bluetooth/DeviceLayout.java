package app.bluetooth;

/**
 * List row layout used by DeviceScanner when useCustomLayout is true.
 */
public final class DeviceLayout {
    // Идентификатор разметки элемента списка устройств
    public static final int layoutId = R.layout.device_row;
}
