// Stand-in for Zebra's EMDK (a device SDK that no registry serves): only what MainActivity calls.
package com.symbol.emdk.barcode;

import java.util.ArrayList;
import java.util.List;

/** Offers the device's one built-in scanner, "2D Barcode Imager". */
public class BarcodeManager {

    public interface ScannerConnectionListener {
        void onConnectionChange(ScannerInfo scannerInfo, ConnectionState connectionState);
    }

    public enum ConnectionState { CONNECTED, DISCONNECTED }

    private final ScannerInfo imager = new ScannerInfo("2D Barcode Imager");
    private final List<ScannerConnectionListener> connectionListeners = new ArrayList<ScannerConnectionListener>();
    private Scanner scanner;

    /**
     * Listeners are only stored here and never called, unlike the EMDK, which tells them when a
     * scanner connects or disconnects.
     */
    public synchronized void addConnectionListener(ScannerConnectionListener listener) {
        if (!connectionListeners.contains(listener)) connectionListeners.add(listener);
    }

    public synchronized void removeConnectionListener(ScannerConnectionListener listener) {
        connectionListeners.remove(listener);
    }

    public List<ScannerInfo> getSupportedDevicesInfo() {
        List<ScannerInfo> devices = new ArrayList<ScannerInfo>();
        devices.add(imager);
        return devices;
    }

    public synchronized Scanner getDevice(ScannerInfo info) {
        if (!imager.getFriendlyName().equals(info.getFriendlyName())) return null;
        if (scanner == null || scanner.released) scanner = new Scanner(imager);
        return scanner;
    }

    public synchronized void release() {
        if (scanner != null) scanner.release();
        scanner = null;
        connectionListeners.clear();
    }
}
