// Part of a small working replacement for the usb-serial-for-android library, which the package
// registries here do not serve: only the members that MainActivity calls.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the attached devices that can serve as a serial port.
 */
public class UsbSerialProber {

	public static UsbSerialProber getDefaultProber() {
		return new UsbSerialProber();
	}

	/**
	 * One driver for each attached device that has an interface with a bulk IN and a bulk OUT
	 * endpoint.
	 */
	public List<UsbSerialDriver> findAllDrivers(UsbManager usbManager) {
		List<UsbSerialDriver> drivers = new ArrayList<>();
		for (UsbDevice device : usbManager.getDeviceList().values()) {
			// Any device with bulk IN and OUT endpoints qualifies here; the library matches known
			// vendor and product ids.
			UsbInterface dataInterface = CdcAcmSerialDriver.findDataInterface(device);
			if (dataInterface != null) {
				drivers.add(new CdcAcmSerialDriver(device, dataInterface));
			}
		}
		return drivers;
	}
}
