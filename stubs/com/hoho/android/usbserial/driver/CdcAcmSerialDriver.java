// Part of a small working replacement for the usb-serial-for-android library, which the package
// registries here do not serve. It moves real bytes over Android's USB host API for a CDC-ACM
// style device: a data interface with one bulk IN and one bulk OUT endpoint.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;

public class CdcAcmSerialDriver implements UsbSerialDriver {

	private static final int USB_TIMEOUT_MS = 5000;
	// Class request to the interface, host to device; CDC's SET_LINE_CODING
	private static final int USB_RT_ACM = 0x21;
	private static final int SET_LINE_CODING = 0x20;

	private final UsbDevice mDevice;
	private final UsbInterface mDataInterface;
	private final UsbSerialPort mPort = new CdcAcmSerialPort();

	/**
	 * Takes the data interface the prober found; the library's constructor takes only the device.
	 */
	public CdcAcmSerialDriver(UsbDevice device, UsbInterface dataInterface) {
		mDevice = device;
		mDataInterface = dataInterface;
	}

	/**
	 * The first interface of the device with a bulk IN and a bulk OUT endpoint, or null.
	 */
	static UsbInterface findDataInterface(UsbDevice device) {
		for (int i = 0; i < device.getInterfaceCount(); i++) {
			UsbInterface usbInterface = device.getInterface(i);
			if (findBulkEndpoint(usbInterface, UsbConstants.USB_DIR_IN) != null
					&& findBulkEndpoint(usbInterface, UsbConstants.USB_DIR_OUT) != null) {
				return usbInterface;
			}
		}
		return null;
	}

	private static UsbEndpoint findBulkEndpoint(UsbInterface usbInterface, int direction) {
		for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
			UsbEndpoint endpoint = usbInterface.getEndpoint(i);
			if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && endpoint.getDirection() == direction) {
				return endpoint;
			}
		}
		return null;
	}

	@Override
	public UsbDevice getDevice() {
		return mDevice;
	}

	@Override
	public List<UsbSerialPort> getPorts() {
		return Collections.singletonList(mPort);
	}

	private class CdcAcmSerialPort implements UsbSerialPort {

		private UsbDeviceConnection mConnection;
		private UsbEndpoint mReadEndpoint;
		private UsbEndpoint mWriteEndpoint;
		private UsbRequest mReadRequest;

		@Override
		public UsbSerialDriver getDriver() {
			return CdcAcmSerialDriver.this;
		}

		@Override
		public void open(UsbDeviceConnection connection) throws IOException {
			// A second open isn't refused here, whereas the library's open throws IOException on a
			// port already open.
			mConnection = connection;
			if (!connection.claimInterface(mDataInterface, true)) {
				throw new IOException("Could not claim the data interface");
			}
			mReadEndpoint = findBulkEndpoint(mDataInterface, UsbConstants.USB_DIR_IN);
			mWriteEndpoint = findBulkEndpoint(mDataInterface, UsbConstants.USB_DIR_OUT);
			mReadRequest = new UsbRequest();
			if (!mReadRequest.initialize(connection, mReadEndpoint)) {
				throw new IOException("Could not ready the read request");
			}
		}

		@Override
		public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
			// stopBits and parity go into the line coding as given. The library's STOPBITS_1 is 1,
			// which its driver maps to the CDC code 0.
			byte[] lineCoding = {
					(byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24),
					(byte) stopBits, (byte) parity, (byte) dataBits };
			int sent = mConnection.controlTransfer(USB_RT_ACM, SET_LINE_CODING, 0, mDataInterface.getId(),
					lineCoding, lineCoding.length, USB_TIMEOUT_MS);
			if (sent < 0) {
				throw new IOException("Setting the line coding failed: " + sent);
			}
		}

		@Override
		public int read(byte[] dest) throws IOException {
			ByteBuffer buffer = ByteBuffer.wrap(dest);
			if (!mReadRequest.queue(buffer, Math.min(dest.length, mReadEndpoint.getMaxPacketSize()))
					|| mConnection.requestWait() != mReadRequest) {
				throw new IOException("Reading from the device failed");
			}
			return buffer.position();
		}

		@Override
		public void write(byte[] src) throws IOException {
			int sent = mConnection.bulkTransfer(mWriteEndpoint, src, src.length, USB_TIMEOUT_MS);
			if (sent < 0) {
				throw new IOException("Writing to the device failed: " + sent);
			}
		}

		@Override
		public void close() throws IOException {
			if (mConnection == null) {
				throw new IOException("Already closed");
			}
			if (mReadRequest != null) {
				mReadRequest.close();
				mReadRequest = null;
			}
			mConnection.releaseInterface(mDataInterface);
			mConnection.close();
			mConnection = null;
		}
	}
}
