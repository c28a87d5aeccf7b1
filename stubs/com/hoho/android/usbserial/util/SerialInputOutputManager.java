// Part of a small working replacement for the usb-serial-for-android library, which the package
// registries here do not serve: only the members that MainActivity calls.
package com.hoho.android.usbserial.util;

import com.hoho.android.usbserial.driver.UsbSerialPort;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * Runs on its own thread: writes what writeAsync queued, reads the port and hands what was read
 * to the listener, until stop().
 */
public class SerialInputOutputManager implements Runnable {

	public interface Listener {
		void onNewData(byte[] data);

		void onRunError(Exception e);
	}

	private static final int BUFFER_SIZE = 4096;

	private final UsbSerialPort mPort;
	private final Listener mListener;
	private final ByteArrayOutputStream mWriteBuffer = new ByteArrayOutputStream();
	private volatile boolean mStopped = false;

	public SerialInputOutputManager(UsbSerialPort port, Listener listener) {
		mPort = port;
		mListener = listener;
	}

	public void writeAsync(byte[] data) {
		synchronized (mWriteBuffer) {
			// The queue grows without bound here; the library's write buffer has a fixed size.
			mWriteBuffer.write(data, 0, data.length);
		}
	}

	public void stop() {
		mStopped = true;
	}

	@Override
	public void run() {
		// Running twice isn't refused here; the library's run throws IllegalStateException when it
		// is already running.
		byte[] readBuffer = new byte[BUFFER_SIZE];
		try {
			while (!mStopped) {
				byte[] outgoing;
				synchronized (mWriteBuffer) {
					outgoing = mWriteBuffer.toByteArray();
					mWriteBuffer.reset();
				}
				if (outgoing.length > 0) {
					mPort.write(outgoing);
				}
				int len = mPort.read(readBuffer);
				if (len > 0 && !mStopped) {
					mListener.onNewData(Arrays.copyOf(readBuffer, len));
				}
			}
		} catch (Exception e) {
			// Closing the port under a stopped manager ends its read: that is no error
			if (!mStopped) {
				mListener.onRunError(e);
			}
		}
	}
}
