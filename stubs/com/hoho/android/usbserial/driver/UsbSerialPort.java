// Part of a small working replacement for the usb-serial-for-android library, which the package
// registries here do not serve: only the members that MainActivity and the IO manager call.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDeviceConnection;

import java.io.IOException;

/**
 * One serial port of a USB serial device.
 */
public interface UsbSerialPort {

	/** One stop bit, as the CDC line coding writes it. */
	int STOPBITS_1 = 0;

	/** No parity, as the CDC line coding writes it. */
	int PARITY_NONE = 0;

	UsbSerialDriver getDriver();

	void open(UsbDeviceConnection connection) throws IOException;

	void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException;

	/**
	 * Waits for bytes from the device and returns how many were put at the start of dest.
	 */
	int read(byte[] dest) throws IOException;

	/**
	 * Takes no timeout here, unlike the library's write, which takes one.
	 */
	void write(byte[] src) throws IOException;

	void close() throws IOException;
}
