// Part of a small working replacement for the usb-serial-for-android library, which the package
// registries here do not serve: only the members that MainActivity calls.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

import java.util.List;

/**
 * A driver for one attached USB serial device and its ports.
 */
public interface UsbSerialDriver {

	UsbDevice getDevice();

	List<UsbSerialPort> getPorts();
}
