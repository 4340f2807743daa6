package de.renvozo.libraries;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * The Bluetooth link to the KDC scanner: an RFCOMM socket (serial port profile) that is opened on
 * one thread and read on another. Everything it learns goes to the handler:
 * what=1 a new state in arg1, what=2 arg1 bytes read in obj, what=5 no connection, what=6 connection lost.
 */
public class BluetoothChatService {
	public static final int STATE_NONE = 0;
	public static final int STATE_CONNECTING = 2;
	public static final int STATE_CONNECTED = 3;

	public static final int MESSAGE_STATE_CHANGE = 1;
	public static final int MESSAGE_READ = 2;
	public static final int MESSAGE_CONNECTION_FAILED = 5;
	public static final int MESSAGE_CONNECTION_LOST = 6;

	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private final Handler handler;
	private final boolean debug;
	private int state = STATE_NONE;
	private BluetoothSocket socket;
	private Thread connectThread;
	private Thread readThread;

	public BluetoothChatService(Handler handler, boolean debug) {
		this.handler = handler;
		this.debug = debug;
	}

	public synchronized int getState() {
		return state;
	}

	private synchronized void setState(int newState) {
		if (debug) MyUtils.myLog("BluetoothChatService", "state " + state + " -> " + newState);
		state = newState;
		handler.obtainMessage(MESSAGE_STATE_CHANGE, newState, -1).sendToTarget();
	}

	/**
	 * Drops any link and connects to the device on a thread of its own; once connected, a second
	 * thread reads from it.
	 */
	public synchronized void connect(final BluetoothDevice device) {
		stop();
		setState(STATE_CONNECTING);
		connectThread = new Thread(new Runnable() {
			public void run() {
				BluetoothSocket s = null;
				try {
					s = device.createRfcommSocketToServiceRecord(SPP_UUID);
					s.connect();
				} catch (IOException e) {
					closeQuietly(s);
					synchronized (BluetoothChatService.this) {
						if (connectThread != Thread.currentThread()) return;
						state = STATE_NONE;
					}
					handler.obtainMessage(MESSAGE_CONNECTION_FAILED).sendToTarget();
					return;
				}
				connected(s);
			}
		});
		connectThread.start();
	}

	private synchronized void connected(final BluetoothSocket s) {
		if (connectThread != Thread.currentThread()) {
			closeQuietly(s);
			return;
		}
		connectThread = null;
		socket = s;
		readThread = new Thread(new Runnable() {
			public void run() {
				byte[] buffer = new byte[1024];
				try {
					InputStream in = s.getInputStream();
					int count;
					while ((count = in.read(buffer)) != -1) {
						handler.obtainMessage(MESSAGE_READ, count, -1, Arrays.copyOf(buffer, count)).sendToTarget();
					}
				} catch (IOException e) {
					if (debug) MyUtils.myLog("BluetoothChatService", "read: " + e);
				}
				synchronized (BluetoothChatService.this) {
					if (readThread != Thread.currentThread()) return;
					readThread = null;
					closeQuietly(socket);
					socket = null;
					state = STATE_NONE;
				}
				handler.obtainMessage(MESSAGE_CONNECTION_LOST).sendToTarget();
			}
		});
		setState(STATE_CONNECTED);
		readThread.start();
	}

	/**
	 * Sends the bytes to the scanner; does nothing while not connected.
	 */
	public void write(byte[] out) {
		BluetoothSocket s;
		synchronized (this) {
			if (state != STATE_CONNECTED) return;
			s = socket;
		}
		try {
			OutputStream os = s.getOutputStream();
			os.write(out);
			os.flush();
		} catch (IOException e) {
			if (debug) MyUtils.myLog("BluetoothChatService", "write: " + e);
		}
	}

	/**
	 * Ends the connection and both threads.
	 */
	public synchronized void stop() {
		connectThread = null;
		readThread = null;
		closeQuietly(socket);
		socket = null;
		state = STATE_NONE;
	}

	private static void closeQuietly(BluetoothSocket s) {
		if (s == null) return;
		try {
			s.close();
		} catch (IOException e) {
			// already closed
		}
	}
}
