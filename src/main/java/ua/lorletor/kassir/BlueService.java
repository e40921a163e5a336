package ua.lorletor.kassir;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.UUID;

/**
 * Bluetooth SPP (RFCOMM) link to the barcode scanner. It waits for the scanner to connect (start)
 * or connects to the chosen device (connect), reports its state to the home screen's Handler and
 * sends every scanned line as a BARCODE_COME broadcast with the extra "barcode".
 */
public class BlueService {

	// Serial Port Profile
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	// States, as KassirMainActivity's Handler reads them from arg1
	public static final int STATE_NONE = 0;
	public static final int STATE_LISTEN = 1;
	public static final int STATE_CONNECTING = 2;
	public static final int STATE_CONNECTED = 3;

	// KassirMainActivity.MESSAGE_STATE_CHANGE, MESSAGE_TOAST and TOAST
	private static final int MESSAGE_STATE_CHANGE = 1;
	private static final int MESSAGE_TOAST = 5;
	private static final String TOAST = "toast";

	private final Context mContext;
	private final Handler mHandler;
	private final BluetoothAdapter mAdapter;
	private LinkThread mAcceptThread, mConnectThread, mConnectedThread;
	private int mState = STATE_NONE;

	public BlueService(Context context, Handler handler) {
		mContext = context;
		mHandler = handler;
		mAdapter = BluetoothAdapter.getDefaultAdapter();
	}

	public synchronized int getState() {
		return mState;
	}

	private synchronized void setState(int state) {
		mState = state;
		mHandler.obtainMessage(MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
	}

	private void toast(String text) {
		Message msg = mHandler.obtainMessage(MESSAGE_TOAST);
		Bundle b = new Bundle();
		b.putString(TOAST, text);
		msg.setData(b);
		mHandler.sendMessage(msg);
	}

	/** Waits for the scanner to connect to the phone. */
	public synchronized void start() {
		mConnectThread = cancel(mConnectThread);
		mConnectedThread = cancel(mConnectedThread);
		if (mAcceptThread == null) {
			mAcceptThread = new AcceptThread();
			mAcceptThread.start();
		}
		setState(STATE_LISTEN);
	}

	/** Connects to the scanner chosen in DeviceListActivity. */
	public synchronized void connect(BluetoothDevice device) {
		mConnectThread = cancel(mConnectThread);
		mConnectedThread = cancel(mConnectedThread);
		mConnectThread = new ConnectThread(device);
		mConnectThread.start();
		setState(STATE_CONNECTING);
	}

	private synchronized void connected(BluetoothSocket socket) {
		mAcceptThread = cancel(mAcceptThread);
		mConnectThread = cancel(mConnectThread);
		mConnectedThread = cancel(mConnectedThread);
		mConnectedThread = new ConnectedThread(socket);
		mConnectedThread.start();
		setState(STATE_CONNECTED);
	}

	public synchronized void stop() {
		mAcceptThread = cancel(mAcceptThread);
		mConnectThread = cancel(mConnectThread);
		mConnectedThread = cancel(mConnectedThread);
		setState(STATE_NONE);
	}

	private LinkThread cancel(LinkThread t) {
		if (t != null)
			t.cancel();
		return null;
	}

	/** A thread that owns one socket; cancel closes it and so ends the thread's wait. */
	private abstract class LinkThread extends Thread {
		Closeable mSocket;

		void cancel() {
			try {
				if (mSocket != null)
					mSocket.close();
			} catch (IOException e) {
			}
		}
	}

	private class AcceptThread extends LinkThread {
		@Override
		public void run() {
			BluetoothSocket socket;
			try {
				BluetoothServerSocket server = mAdapter.listenUsingRfcommWithServiceRecord("BlueService", SPP_UUID);
				mSocket = server;
				socket = server.accept();
				server.close();
			} catch (IOException e) {
				return;
			}
			synchronized (BlueService.this) {
				// a stop or another connection came first
				if (mAcceptThread != this) {
					try {
						socket.close();
					} catch (IOException e) {
					}
					return;
				}
				mAcceptThread = null;
				connected(socket);
			}
		}
	}

	private class ConnectThread extends LinkThread {
		private final BluetoothDevice mDevice;

		ConnectThread(BluetoothDevice device) {
			mDevice = device;
		}

		@Override
		public void run() {
			mAdapter.cancelDiscovery();
			BluetoothSocket socket;
			try {
				socket = mDevice.createRfcommSocketToServiceRecord(SPP_UUID);
				mSocket = socket;
				socket.connect();
			} catch (IOException e) {
				cancel();
				synchronized (BlueService.this) {
					if (mConnectThread != this)
						return;
					mConnectThread = null;
					toast("Не удалось подключить сканер");
					BlueService.this.start();
				}
				return;
			}
			synchronized (BlueService.this) {
				if (mConnectThread != this)
					return;
				mConnectThread = null;
				connected(socket);
			}
		}
	}

	/** Reads the scanner's lines; each one is a barcode. */
	private class ConnectedThread extends LinkThread {
		private final BluetoothSocket mSock;

		ConnectedThread(BluetoothSocket socket) {
			mSock = socket;
			mSocket = socket;
		}

		@Override
		public void run() {
			try {
				BufferedReader in = new BufferedReader(new InputStreamReader(mSock.getInputStream()));
				String line;
				while ((line = in.readLine()) != null) {
					if (line.length() > 0)
						mContext.sendBroadcast(new Intent("BARCODE_COME").putExtra("barcode", line));
				}
			} catch (IOException e) {
			}
			synchronized (BlueService.this) {
				// closed by stop or by a new connection: nothing was lost
				if (mConnectedThread != this)
					return;
				mConnectedThread = null;
				toast("Связь со сканером потеряна");
				BlueService.this.start();
			}
		}
	}
}
