// Stand-in for Zebra's EMDK (a device SDK that no registry serves): only what MainActivity calls.
package com.symbol.emdk.barcode;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The built-in imager. It keeps its enabled and read-pending state, its config and its listeners,
 * and reports IDLE after enable and WAITING after read from a background thread, shortly after, as
 * the device does.
 * Decoded data reaches the DataListener from whoever plays the device's trigger.
 */
public class Scanner {

    public interface DataListener {
        void onData(ScanDataCollection scanDataCollection);
    }

    public interface StatusListener {
        void onStatus(StatusData statusData);
    }

    public enum TriggerType { HARD, SOFT_ALWAYS }

    /** The imager needs a moment before it reports a new state, as the device does. */
    private static final long STATUS_LATENCY_MS = 100;

    public TriggerType triggerType = TriggerType.HARD;

    private final ScannerInfo info;
    private final List<DataListener> dataListeners = new ArrayList<DataListener>();
    private final List<StatusListener> statusListeners = new ArrayList<StatusListener>();
    private final ExecutorService statusThread = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "emdk-status");
        t.setDaemon(true);
        return t;
    });
    private ScannerConfig config = new ScannerConfig();
    private boolean enabled;
    private boolean readPending;
    boolean released;

    Scanner(ScannerInfo info) {
        this.info = info;
    }

    public synchronized void addDataListener(DataListener listener) {
        dataListeners.add(listener);
    }

    public synchronized void removeDataListener(DataListener listener) {
        dataListeners.remove(listener);
    }

    public synchronized void addStatusListener(StatusListener listener) {
        statusListeners.add(listener);
    }

    public synchronized void removeStatusListener(StatusListener listener) {
        statusListeners.remove(listener);
    }

    public synchronized void enable() throws ScannerException {
        enabled = true;
        report(StatusData.ScannerStates.IDLE);
    }

    public synchronized void disable() {
        enabled = false;
        readPending = false;
    }

    public synchronized boolean isEnabled() {
        return enabled;
    }

    public synchronized boolean isReadPending() {
        return readPending;
    }

    public synchronized void read() throws ScannerException {
        if (!enabled) throw new ScannerException("Scanner is not enabled");
        readPending = true;
        report(StatusData.ScannerStates.WAITING);
    }

    public synchronized void cancelRead() {
        readPending = false;
    }

    public synchronized ScannerConfig getConfig() throws ScannerException {
        if (!enabled) throw new ScannerException("Scanner is not enabled");
        return config;
    }

    public synchronized void setConfig(ScannerConfig config) throws ScannerException {
        if (!enabled) throw new ScannerException("Scanner is not enabled");
        this.config = config;
    }

    public synchronized void release() {
        disable();
        released = true;
        dataListeners.clear();
        statusListeners.clear();
        statusThread.shutdown();
    }

    private void report(final StatusData.ScannerStates state) {
        final List<StatusListener> listeners = new ArrayList<StatusListener>(statusListeners);
        if (statusThread.isShutdown()) return;
        statusThread.execute(() -> {
            try {
                Thread.sleep(STATUS_LATENCY_MS);
            } catch (InterruptedException e) {
                return;
            }
            for (StatusListener l : listeners) l.onStatus(new StatusData(state, info.getFriendlyName()));
        });
    }
}
