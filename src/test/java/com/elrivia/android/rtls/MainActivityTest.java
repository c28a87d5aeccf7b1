/*
 * Drives MainActivity under Robolectric with StandInDevice as its USB serial device. Each test
 * attaches the device, starts the activity and feeds it device text through send. It then checks
 * the getters, toasts, bytes written back and files under sdcard. The activity handles the bytes
 * on a reader thread, so checks after a send go through assertSoon, and later checks rely on
 * messages being handled in the order sent. Every test ends with pause, which closes the port.
 */
package com.elrivia.android.rtls;

import static com.elrivia.android.rtls.StandInDevice.assertSoon;
import static com.elrivia.android.rtls.StandInDevice.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	@Before
	public void start() {
		// As a phone has /sdcard, the tests' working directory has sdcard
		new File("sdcard").mkdirs();
		// attach must come before setup: the activity looks for the port as it starts, and the
		// first test's toast counts the one port it found.
		StandInDevice.attach();
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
	}

	@After
	public void pause() {
		controller.pause();
	}

	@Test
	public void startFindsThePortOpensItAndFeedsTheSamples() {
		// No send comes before these checks, so they show what the activity holds once setup
		// returns.
		assertEquals("+ CdcAcmSerialPort: 1 port", ShadowToast.getTextOfLatestToast());
		assertEquals("3", activity.getTAGID());
		assertEquals("tagid=3 x=4771 y=-3222 z=9917 rw=8816 rx=3998 ry=-1200 rz=-1217 io=0", activity.getRTLSUpdate());
		assertEquals("tagid=0 x=2771 y=-5222 z=7917 rw=8816 rx=3998 ry=-1200 rz=-1217 io0=2", activity.getRTLSUpdate_0());
		assertTrue(activity.getAnchorLocation().startsWith("a0x=-10.0 a0y=-20.0 a0z=-30.0 a1x=-40.0"));
		assertTrue(activity.getRTLSMeasurements().startsWith("tagid=3 t0a0=5.79"));
	}

	@Test
	public void liveMessagesChangeTheGetters() throws Exception {
		send("$,10001,3,1234,-2345,3456,100,200,300,400,*1A\r\n");
		send("$,10001,12,7,8,9,10,11,12,13,*1B\r\n");
		assertSoon("tagid=12 x=7 y=8 z=9 rw=10 rx=11 ry=12 rz=13 io12=0", activity::getRTLSUpdate_12);
		// Checked plainly after waiting on the later tag-12 message, since the reader handles both
		// messages in order.
		assertEquals("tagid=3 x=1234 y=-2345 z=3456 rw=100 rx=200 ry=300 rz=400 io=0", activity.getRTLSUpdate());

		// 179 bytes: three reads
		send("$,10006,4,1000,2000,3000,-1000,-2000,-3000,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,500,*\r\n");
		// Anchor fields are thousandths, in x, y, z order for anchors 0 to 7: 1000 shows as 1.0,
		// and the last value, 500, shows as a7z=0.5.
		assertSoon("a0x=1.0 a0y=2.0 a0z=3.0 a1x=-1.0 a1y=-2.0 a1z=-3.0 a2x=0.0 a2y=0.0 a2z=0.0 a3x=0.0 a3y=0.0 a3z=0.0"
				+ " a4x=0.0 a4y=0.0 a4z=0.0 a5x=0.0 a5y=0.0 a5z=0.0 a6x=0.0 a6y=0.0 a6z=0.0 a7x=0.0 a7y=0.0 a7z=0.5",
				activity::getAnchorLocation);
		assertEquals("4", activity.getTAGID());

		// IO shows with the tag's next position: a tag id, then the IO of tags 0..15
		send("$,10010,4,0,0,0,0,6,0,0,0,0,0,0,0,0,0,0,0,*\r\n");
		send("$,10001,4,1,1,1,1,1,1,1,*\r\n");
		// In the 10010 message the IO list starts after the tag id, so its fifth value, 6, belongs
		// to tag 4 and shows as io=6.
		assertSoon("tagid=4 x=1 y=1 z=1 rw=1 rx=1 ry=1 rz=1 io=6", activity::getRTLSUpdate);
	}

	@Test
	public void streamRules() throws Exception {
		// A partial message followed by a complete one keeps the complete one
		send("$,10001,8,1,2,3,");
		send("$,10001,8,9,9,9,9,9,9,9,*\r\n");
		// The first send has no '*', so it waits for more; the next '$' starts over, as
		// ASCII_Parse keeps only the fields after the last '$'.
		assertSoon("tagid=8 x=9 y=9 z=9 rw=9 rx=9 ry=9 rz=9 io8=0", activity::getRTLSUpdate_8);

		// A message split over two reads is joined
		send("$,10001,5,11,22,");
		send("33,44,55,66,77,*\r\n");
		assertSoon("tagid=5 x=11 y=22 z=33 rw=44 rx=55 ry=66 rz=77 io5=0", activity::getRTLSUpdate_5);

		// Checksum digits, CR and LF after '*' are dropped, so the next message's start is kept
		send("$,10001,6,1,2,3,4,5,6,7,*2F\r\n$,10001,7,1,");
		send("2,3,4,5,6,7,*\r\n");
		assertSoon("tagid=7 x=1 y=2 z=3 rw=4 rx=5 ry=6 rz=7 io7=0", activity::getRTLSUpdate_7);

		// A message shorter than MIN_MESSAGE_LEN is skipped, and the next one is still dispatched
		send("$,10010,9,*\r\n$,10001,0,5,5,5,5,5,5,5,*\r\n");
		assertSoon("tagid=0 x=5 y=5 z=5 rw=5 rx=5 ry=5 rz=5 io0=1", activity::getRTLSUpdate_0);

		// A tag id that is not an integer skips the message, and as the own tag's it matches no tag
		send("$,10004,,-100,200,300,3,*\r\n$,10001,,1,2,3,4,5,6,7,*\r\n");
		send("$,10001,11,4,4,4,4,4,4,4,*\r\n");
		assertSoon("tagid=11 x=4 y=4 z=4 rw=4 rx=4 ry=4 rz=4 io11=0", activity::getRTLSUpdate_11);
	}

	@Test
	public void commandReachesTheDevice() throws Exception {
		assertEquals("CommandSent", activity.CmdFindOnePtSlops());
		// The io manager writes after its next read
		send("$,10001,9,0,0,0,0,0,0,0,*\r\n");
		// The command line "$,20100,123456,0,*" is 18 characters, and CR LF make the 20 bytes that
		// received waits for.
		assertEquals("$,20100,123456,0,*\r\n", StandInDevice.received(20));
	}

	@Test
	public void calibrationSaveAndClear() throws Exception {
		File calibration = new File("sdcard/calibration.dat");
		Files.write(calibration.toPath(), "old rows\n".getBytes());
		send("$,10002,3,1000,2000,3000,4000,0,0,0,*\r\n");
		send("$,10003,3,500,250,125,1000,1500,2000,2500,3000,*\r\n");
		// Distances are thousandths too: 500 becomes 0.5 and 3000 becomes 3.0.
		String measured = "tagid=3 t0a0=0.5 t0a1=0.25 t0a2=0.125 t0a3=1.0 t0a4=1.5 t0a5=2.0 t0a6=2.5 t0a7=3.0";
		assertSoon(measured, activity::getRTLSMeasurements);
		((EditText) activity.findViewById(R.id.etSerial)).setText("SN42");

		// Clear drops the old row written above, so after two saves the file holds a header and
		// two rows.
		activity.findViewById(R.id.btnClear).performClick();
		activity.findViewById(R.id.btnSave).performClick();
		activity.findViewById(R.id.btnSave).performClick();

		List<String> lines = Files.readAllLines(calibration.toPath());
		assertEquals(3, lines.size());
		assertEquals("time,serial,tagid,x,y,z,RW,RX,RY,RZ,A0A1,A0A2,A0A3,A1A2,T0A0,T0A1,T0A2,T0A3,T0A4,T0A5,T0A6,T0A7", lines.get(0));
		String[] row = lines.get(2).split(",");
		assertEquals(22, row.length);
		// No position message came in this test, so the row carries tag 3's start-up position.
		// A0A1 to A1A2 are the 10002 values 1000 to 4000, in thousandths.
		assertEquals("SN42,3,4771,-3222,9917,8816,3998,-1200,-1217,1.0,2.0,3.0,4.0",
				String.join(",", List.of(row).subList(1, 14)));
		assertEquals("0.5,0.25,0.125,1.0,1.5,2.0,2.5,3.0", String.join(",", List.of(row).subList(14, 22)));
	}

	@Test
	public void positionLog() throws Exception {
		File log = new File("sdcard/logA0A1.dat");
		log.delete();
		Field logToFile = MainActivity.class.getDeclaredField("LOGDATATOFILE");
		logToFile.setAccessible(true);
		// LOGDATATOFILE is static, so it outlives this test; the finally block sets it back so
		// later tests don't write the log.
		logToFile.set(null, true);
		try {
			send("$,10004,3,-100,200,300,3,*\r\n");
			send("$,10001,3,10,20,30,40,50,60,70,*\r\n");
			send("$,10001,3,11,21,31,41,51,61,71,*\r\n");
			// Three lines means the header and one row for each 10001 message. The 10004 values
			// -100, 200, 300 end every row as -1.0, 2.0, 3.0, in hundredths.
			assertSoon(3, () -> log.exists() ? lines(log).size() : 0);
			List<String> lines = lines(log);
			assertEquals("time,x,y,z,rw,rx,ry,rz,lax,lay,laz", lines.get(0));
			assertTrue(lines.get(1).endsWith(",10,20,30,40,50,60,70,-1.0,2.0,3.0"));
			assertTrue(lines.get(2).endsWith(",11,21,31,41,51,61,71,-1.0,2.0,3.0"));
			assertEquals(11, lines.get(2).split(",").length);
		} finally {
			logToFile.set(null, false);
		}
	}

	@Test
	public void pauseStopsTheReaderAndClosesThePort() {
		controller.pause();
		// Pausing finishes the activity, and after it the command call returns CommandNotSent.
		assertTrue(activity.isFinishing());
		assertEquals("CommandNotSent", activity.CmdFindOnePtSlops());
		// The read request went with the port
		assertThrows(IllegalStateException.class, () -> send("$,10001,3,0,0,0,0,0,0,0,*\r\n"));
	}

	/**
	 * Wraps IOException so the helper can sit inside the Supplier passed to assertSoon, whose get
	 * can't throw checked exceptions.
	 */
	private static List<String> lines(File file) {
		try {
			return Files.readAllLines(file.toPath());
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
}
