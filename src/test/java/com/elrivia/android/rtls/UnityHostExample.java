/*
 * Runs, in one test, the path a host app takes from start to pause, and prints what each getter
 * returns instead of asserting it. The only check waits for the anchor message. As the reader
 * handles sends in order, the position and distance messages are in by then.
 */
package com.elrivia.android.rtls;

import static com.elrivia.android.rtls.StandInDevice.assertSoon;
import static com.elrivia.android.rtls.StandInDevice.send;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The hosts' part, and no more: Android launches MainActivity with a USB serial device attached,
 * the device sends a few messages, and a Unity script reads the getters and sends a command.
 * Run it with: mvn -B -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

	@Test
	public void run() throws Exception {
		// The device is attached before the activity starts, because the activity looks for it as
		// it starts.
		StandInDevice.attach();
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();

		// What the device sends: tag 3 at a new position, its distances and the anchors
		send("$,10001,3,1500,-2500,1000,9990,10,-20,30,*5C\r\n");
		send("$,10003,3,2100,2200,2300,2400,0,0,0,0,*1D\r\n");
		// Anchor values are thousandths: a1's x, 5000, is what the check below reads as a1x=5.0.
		send("$,10006,3,0,0,0,5000,0,0,5000,5000,0,0,5000,0,0,0,0,0,0,0,0,0,0,0,0,0,*0E\r\n");
		assertSoon(true, () -> activity.getAnchorLocation().startsWith("a0x=0.0 a0y=0.0 a0z=0.0 a1x=5.0"));

		// What a Unity script reads
		System.out.println("getRTLSUpdate()       = " + activity.getRTLSUpdate());
		System.out.println("getRTLSUpdate_0()     = " + activity.getRTLSUpdate_0());
		System.out.println("getRTLSUpdate_1()     = " + activity.getRTLSUpdate_1());
		System.out.println("getRTLSUpdate_2()     = " + activity.getRTLSUpdate_2());
		System.out.println("getRTLSUpdate_3()     = " + activity.getRTLSUpdate_3());
		System.out.println("getTAGID()            = " + activity.getTAGID());
		System.out.println("getAnchorLocation()   = " + activity.getAnchorLocation());
		System.out.println("getRTLSMeasurements() = " + activity.getRTLSMeasurements());

		System.out.println("CmdFindOnePtSlops()   = " + activity.CmdFindOnePtSlops());
		// The device streams on, and the reader writes the command after its next read
		send("$,10001,3,1500,-2500,1000,9990,10,-20,30,*5C\r\n");
		// received waits for the 20 bytes of the command line; the line already ends in CR LF, so
		// print adds no newline.
		System.out.print("the device received  : " + StandInDevice.received(20));

		// With no @After here, the test pauses the activity itself, which closes the port.
		controller.pause();
		System.out.println("paused, finishing     = " + activity.isFinishing());
	}
}
