/*
 * Lets the tests play the USB serial device. attach registers the device with the UsbManager
 * shadow, and openDevice keeps the connection the app opens in a static field. send, received and
 * assertSoon work on that connection, so send and received need the app to have opened the device
 * first.
 */
package com.elrivia.android.rtls;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.function.Supplier;

/**
 * The USB serial device, stood in for by Robolectric's USB shadows (robolectric.properties makes
 * this the shadow of UsbManager, so that it sees the connection the app opens): one CDC data
 * interface with a bulk IN and a bulk OUT endpoint. attach() before MainActivity starts; after
 * the start, send() is what the device sends and received() what the app wrote to it.
 */
@Implements(UsbManager.class)
public class StandInDevice extends ShadowUsbManager {
	/** Each read asks for one packet, so each send of up to this many bytes is one read. */
	static final int MAX_PACKET = 64;

	/**
	 * volatile, so a connection set in openDevice is seen by the helpers on the test thread,
	 * whatever thread set it.
	 */
	private static volatile UsbDeviceConnection opened;

	@Implementation
	@Override
	protected UsbDeviceConnection openDevice(UsbDevice device) {
		opened = super.openDevice(device);
		return opened;
	}

	static void attach() {
		// 0x81 sets the USB direction bit, so it is the IN endpoint, and 0x01 is OUT. Both are
		// bulk, as CdcAcmSerialDriver.findDataInterface requires.
		UsbEndpoint in = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, MAX_PACKET, 0);
		UsbEndpoint out = new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, MAX_PACKET, 0);
		UsbInterface data = new UsbInterface(0, 0, "data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
		data.setEndpoints(new Parcelable[] {in, out});
		UsbConfiguration config = new UsbConfiguration(1, "c", 0, 0);
		config.setInterfaces(new Parcelable[] {data});
		UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1234, 0x5678, 0, 0, 0, "m", "p", "1",
				new UsbConfiguration[] {config}, "sn", false, false, false, false, false)
				.build(new IUsbSerialReader.Default());
		UsbManager usbManager = RuntimeEnvironment.getApplication().getSystemService(UsbManager.class);
		// true gives the app permission for the device, so it can open the device without asking.
		shadowOf(usbManager).addOrUpdateUsbDevice(device, true);
	}

	/** Sends text, filled with '\n' to whole packets as the device's reads are. */
	static void send(String text) {
		byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
		// Rounds up to whole packets: 20 bytes make one packet of 64, and 179 bytes make three
		// packets, 192 bytes.
		int packets = (bytes.length + MAX_PACKET - 1) / MAX_PACKET;
		byte[] padded = Arrays.copyOf(bytes, packets * MAX_PACKET);
		// streamRules expects the app to ignore this '\n' filler, even inside a message split over
		// two sends.
		Arrays.fill(padded, bytes.length, padded.length, (byte) '\n');
		shadowOf(opened).writeIncomingData(padded);
	}

	/** Waits up to five seconds for len bytes that the app wrote to the device, and returns those that came. */
	static String received(int len) throws IOException, InterruptedException {
		InputStream stream = shadowOf(opened).getOutgoingDataStream();
		// Polls every 50 ms, at most 100 times. What is available after that is returned even if
		// shorter than len, so the caller's assert shows what came.
		for (int i = 0; i < 100 && stream.available() < len; i++) {
			Thread.sleep(50);
		}
		return new String(stream.readNBytes(stream.available()), StandardCharsets.US_ASCII);
	}

	/** Waits up to five seconds for the reader thread to make value give expected. */
	static <T> void assertSoon(T expected, Supplier<T> value) throws InterruptedException {
		for (int i = 0; i < 100 && !expected.equals(value.get()); i++) {
			Thread.sleep(50);
		}
		// Runs once more after the wait, so a timeout fails showing both values; expected must not
		// be null, since equals is called on it.
		assertEquals(expected, value.get());
	}
}
