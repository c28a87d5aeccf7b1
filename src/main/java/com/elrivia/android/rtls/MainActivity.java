/*
 * Runs as a Unity player activity that reads comma-separated ASCII messages from the first USB
 * serial port it finds. It stores the decoded tag poses, distances, acceleration, anchor positions
 * and tag IO in static fields and exposes them as strings through public getters. Bytes arrive on
 * the io manager's executor thread through mListener and go to fillBuffer, which filters them into
 * data_msg. parseData then cuts out each '$'...'*' block, hands it to ASCII_Parse and dispatches
 * on the command field to one save method. onResume opens the port, starts the read loop and
 * pushes a fixed sample stream through the same listener; onPause stops reading, closes the port
 * and finishes the activity. Because the buffer, the decoded values and the port are static, they
 * outlive a single activity instance.
 */
package com.elrivia.android.rtls;

import android.content.Context;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;
import com.hoho.android.usbserial.util.SerialInputOutputManager;
import com.unity3d.player.UnityPlayerActivity;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MainActivity extends UnityPlayerActivity{
	// ******************* USER DEFINE Parameters *****************
	private static final boolean TRUE_FOR_APP = false;
	private static final boolean USE_USB = true;
	/**
	 * Not final. When true, each 10001 message for the own tag appends a CSV row to LOGFILE, and
	 * the first row of the process is preceded by a header written in overwrite mode.
	 */
	private static boolean LOGDATATOFILE = false;
	/**
	 * Relative paths, so File resolves them against the process's working directory. appendLog
	 * creates either file when it is missing.
	 */
	private static final String LOGFILE = "sdcard/logA0A1.dat";
	private static final String CALIBFILE = "sdcard/calibration.dat";

	// Parameters needed for parsing commands
	private static final int MAX_MESSAGE_LEN = 185;
	/**
	 * parseData only handles a '$'...'*' block whose filtered length, both ends included, is 19 to
	 * 185 bytes. For example "$,10001,1,0,0,0,0,0,0,0,*" is 25 bytes, and the 24-value 10006
	 * sample in onResume is 179. Scanning also stops once fewer than 19 stored bytes remain past
	 * the scan position.
	 */
	private static final int MIN_MESSAGE_LEN = 19;
	/**
	 * The length of data_msg. fillBuffer checks free space against this constant.
	 */
	private static final int MAX_MSG_BUFFER_LEN = 2500;  // size of the input buffer
	/**
	 * In a message such as "$,10001,0,..." the command 10001 is field 0 and the tag id 0 is field
	 * 1. Every payload field index below therefore starts at 2.
	 */
	private static final int TAGID_FIELD_LOC = 1;
	private static final int COMMAND_FIELD_LOC = 0;

	// ****************** FINAL COMMAND STRINGS AND PARAMETERS **********
	// Parameters for command parsing
	private static final byte MSG_START_CHAR = '$';
	/**
	 * Only digits and these four characters survive fillBuffer. Anything else, such as letters
	 * after '*', spaces or line breaks, is dropped before parsing.
	 */
	private static final byte MSG_END_CHAR = '*';
	private static final byte MSG_SPLIT_CHAR = ',';
	private static final byte NEGATIVE_SIGN  = '-';

	/**
	 * Matched with String.equals against field 0. A block whose command is none of these six is
	 * parsed and then ignored.
	 */
	private static final String DATA_OUTPUT_CMD  	    	   = "10001";
	private static final String ANCHOR_DIST_CMD       	       = "10002";
	private static final String TAG_DIST_CMD       			   = "10003";
	private static final String LIN_AXCEL_CMD        	       = "10004";
	private static final String ANCHOR_POSITION_CMD            = "10006";
	private static final String TAG_IO_CMD  	    	   	   = "10010";

	/**
	 * Field positions within a 10001 message. The values are kept as the raw text received, with
	 * no scaling.
	 */
	private static final int X_FIELD_LOC   					   = 2;
	private static final int Y_FIELD_LOC    				   = 3;
	private static final int Z_FIELD_LOC      				   = 4;
	private static final int RW_FIELD_LOC     				   = 5;
	private static final int RX_FIELD_LOC     				   = 6;
	private static final int RY_FIELD_LOC     				   = 7;
	private static final int RZ_FIELD_LOC  		     		   = 8;

	/**
	 * Field positions within a 10002 message. Only these seven distances are read, so any fields
	 * after field 8 are ignored.
	 */
	private static final int ANCHOR_DIST_0_1_LOC			   = 2;
	private static final int ANCHOR_DIST_0_2_LOC			   = 3;
	private static final int ANCHOR_DIST_0_3_LOC			   = 4;
	private static final int ANCHOR_DIST_1_2_LOC			   = 5;
	private static final int ANCHOR_DIST_1_4_LOC			   = 6;
	private static final int ANCHOR_DIST_2_5_LOC			   = 7;
	private static final int ANCHOR_DIST_0_4_LOC			   = 8;

    /**
     * Field positions within a 10003 message, one distance per anchor 0..7.
     */
    private static final int TAG_DIST_0_0_LOC				   = 2;
    private static final int TAG_DIST_0_1_LOC				   = 3;
    private static final int TAG_DIST_0_2_LOC				   = 4;
    private static final int TAG_DIST_0_3_LOC				   = 5;
    private static final int TAG_DIST_0_4_LOC				   = 6;
    private static final int TAG_DIST_0_5_LOC				   = 7;
    private static final int TAG_DIST_0_6_LOC				   = 8;
    private static final int TAG_DIST_0_7_LOC				   = 9;

    /**
     * Field positions within a 10004 message.
     */
    private static final int LINEAR_ACCEL_X_LOC				   = 2;
    private static final int LINEAR_ACCEL_Y_LOC				   = 3;
    private static final int LINEAR_ACCEL_Z_LOC				   = 4;
    private static final int CAL_STATUS_LOC					   = 5;

    /**
     * Within a 10006 message, anchor n has x, y and z at fields 2+3n, 3+3n and 4+3n. Anchor 7
     * therefore ends at field 25, and a full message carries 24 values.
     */
    private static final int ANCHOR_0_X_LOC				       = 2;
    private static final int ANCHOR_0_Y_LOC				       = 3;
    private static final int ANCHOR_0_Z_LOC				       = 4;
    private static final int ANCHOR_1_X_LOC				       = 5;
    private static final int ANCHOR_1_Y_LOC				       = 6;
    private static final int ANCHOR_1_Z_LOC				       = 7;
    private static final int ANCHOR_2_X_LOC				       = 8;
    private static final int ANCHOR_2_Y_LOC				       = 9;
    private static final int ANCHOR_2_Z_LOC				       = 10;
    private static final int ANCHOR_3_X_LOC				       = 11;
    private static final int ANCHOR_3_Y_LOC				       = 12;
    private static final int ANCHOR_3_Z_LOC				       = 13;
    private static final int ANCHOR_4_X_LOC				       = 14;
    private static final int ANCHOR_4_Y_LOC				       = 15;
    private static final int ANCHOR_4_Z_LOC				       = 16;
    private static final int ANCHOR_5_X_LOC				       = 17;
    private static final int ANCHOR_5_Y_LOC				       = 18;
    private static final int ANCHOR_5_Z_LOC				       = 19;
    private static final int ANCHOR_6_X_LOC				       = 20;
    private static final int ANCHOR_6_Y_LOC				       = 21;
    private static final int ANCHOR_6_Z_LOC				       = 22;
    private static final int ANCHOR_7_X_LOC				       = 23;
    private static final int ANCHOR_7_Y_LOC				       = 24;
    private static final int ANCHOR_7_Z_LOC				       = 25;

    /**
     * The 10010 message carries a tag id in field 1, like the other messages, so tag 0's IO value
     * sits at field 2.
     */
    private static final int TAG_IO_0_LOC                      = 2;
    private static final int TAG_IO_1_LOC                      = 3;
    private static final int TAG_IO_2_LOC                      = 4;
    private static final int TAG_IO_3_LOC                      = 5;
    private static final int TAG_IO_4_LOC                      = 6;
    private static final int TAG_IO_5_LOC                      = 7;
    private static final int TAG_IO_6_LOC                      = 8;
    private static final int TAG_IO_7_LOC                      = 9;
    private static final int TAG_IO_8_LOC                      = 10;
    private static final int TAG_IO_9_LOC                      = 11;
    private static final int TAG_IO_10_LOC                     = 12;
    private static final int TAG_IO_11_LOC                     = 13;
    private static final int TAG_IO_12_LOC                     = 14;
    private static final int TAG_IO_13_LOC                     = 15;
    private static final int TAG_IO_14_LOC                     = 16;
    private static final int TAG_IO_15_LOC                     = 17;



    //Anchor Distances
	static double a0a1;
	static double a0a2;
	static double a0a3;
	static double a1a2;
	static double a1a4;
	static double a2a5;
	static double a0a4;

	// Tag Distances
	static double t0a0;
	static double t0a1;
	static double t0a2;
	static double t0a3;
	static double t0a4;
	static double t0a5;
	static double t0a6;
	static double t0a7;

    // Linear Accel Data
	static double lax;
	static double lay;
	static double laz;

    // Anchor Positions
	static double a0x;
	static double a0y;
	static double a0z;
	static double a1x;
	static double a1y;
	static double a1z;
	static double a2x;
	static double a2y;
	static double a2z;
	static double a3x;
	static double a3y;
	static double a3z;
	static double a4x;
	static double a4y;
	static double a4z;
	static double a5x;
	static double a5y;
	static double a5z;
	static double a6x;
	static double a6y;
	static double a6z;
	static double a7x;
	static double a7y;
	static double a7z;

	private static final String TAG = MainActivity.class.getSimpleName();
	/**
	 * Static, so a port found by one activity instance is still set in the next. Only a failed
	 * open in onResume sets it back to null.
	 */
	private static UsbSerialPort sPort = null;

	/**
	 * Pose string of the tag whose id equals own_tagid. It is rebuilt on each 10001 message for
	 * that tag.
	 */
	private static String RTLSLocation   = "Unknown";

	/**
	 * One pose string per tag id 0..15. Each is replaced whole by saveRTLSData when a 10001
	 * message for that id arrives; ids outside 0..15 update none of them.
	 */
	private static String RTLSLocation_0 = "Unknown";
	private static String RTLSLocation_1 = "Unknown";
	private static String RTLSLocation_2 = "Unknown";
	private static String RTLSLocation_3 = "Unknown";
	private static String RTLSLocation_4 = "Unknown";
	private static String RTLSLocation_5 = "Unknown";
	private static String RTLSLocation_6 = "Unknown";
	private static String RTLSLocation_7 = "Unknown";
	private static String RTLSLocation_8 = "Unknown";
	private static String RTLSLocation_9 = "Unknown";
	private static String RTLSLocation_10 = "Unknown";
	private static String RTLSLocation_11 = "Unknown";
	private static String RTLSLocation_12 = "Unknown";
	private static String RTLSLocation_13 = "Unknown";
	private static String RTLSLocation_14 = "Unknown";
	private static String RTLSLocation_15 = "Unknown";

    /**
     * Set only by saveAnchorPositions. RTLSMeasurements is set only by saveTagDistances, and only
     * when all eight of its distances convert.
     */
    private static String AnchorLocation   = "Unknown";
	private static String RTLSMeasurements = "Unknown";
	private static String AnchorDists      = "Unknown";


	/**
	 * Latest pose fields of the own tag as raw text. The Save button and the optional position log
	 * read them.
	 */
	private static String x = "0";
	private static String y = "0";
    private static String z = "0";
	private static String rw = "0";
	private static String rx = "0";
	private static String ry = "0";
	private static String rz = "0";

	/**
	 * Pose fields of the most recent 10001 message for any tag. They are used only to build that
	 * tag's RTLSLocation_n string.
	 */
	private static String x1 = "0";
	private static String y1 = "0";
	private static String z1 = "0";
	private static String rw1 = "0";
	private static String rx1 = "0";
	private static String ry1 = "0";
	private static String rz1 = "0";

	/**
	 * Raw IO text per tag from the latest 10010 message. A tag's pose string picks up a new value
	 * only on that tag's next 10001 message, not at once.
	 */
	private static String tagio_0  = "0";
	private static String tagio_1  = "0";
	private static String tagio_2  = "0";
	private static String tagio_3  = "0";
	private static String tagio_4  = "0";
	private static String tagio_5  = "0";
	private static String tagio_6  = "0";
	private static String tagio_7  = "0";
	private static String tagio_8  = "0";
	private static String tagio_9  = "0";
	private static String tagio_10 = "0";
	private static String tagio_11 = "0";
	private static String tagio_12 = "0";
	private static String tagio_13 = "0";
	private static String tagio_14 = "0";
	private static String tagio_15 = "0";

	/**
	 * tagid is the id field of the latest 10001 message. own_tagid comes from field 1 of 10002,
	 * 10003, 10004 and 10006 messages and starts as "0", so until one of those arrives tag 0
	 * counts as the own tag.
	 */
	private static String tagid = "0";
	private static String own_tagid = "0";
	private static String own_tagio = "0";

	private UsbManager mUsbManager;

	/**
	 * A single worker thread. startIoManager runs the serial read loop on it, and onDestroy shuts
	 * it down.
	 */
	private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

	/**
	 * Non-null only between startIoManager and stopIoManager. CmdFindOnePtSlops uses this to
	 * decide whether it can send.
	 */
	private SerialInputOutputManager mSerialIoManager;

	/**
	 * Holds filtered bytes from index 0 up to idx_bytes. Every slot at or past idx_bytes must hold
	 * '.', which parseData uses as the end marker.
	 */
	private static byte[] data_msg = new byte[MAX_MSG_BUFFER_LEN];
	/**
	 * Number of valid bytes in data_msg, which is also the slot where the next filtered byte goes.
	 */
	private static int idx_bytes = 0;

	private static long startTime1 = 0;
	private static float deltaTime1 = 0;
	private static long startTime2 = 0;


	/**
	 * When appendToFile is false, the next log write first puts a header that overwrites LOGFILE.
	 * appendToCalibration plays the same part for CALIBFILE but starts true, so the first Save
	 * appends to any existing file without a header.
	 */
	private static boolean appendToFile = false;
	private static boolean appendToCalibration = true;


	public static final String PARAM_StartTm =  "StartTm";

	boolean new_position_read = false;
	boolean preferences_read = false;

	/**
	 * Reused for every block. parseData reads its data_parsed flag and fields right after each
	 * parse call, and the save methods read fields through get_field before the next block is
	 * parsed.
	 */
	ASCII_Parse parser = new ASCII_Parse();

	int star_location = 0;

	/**
	 * Scan positions inside data_msg, reset at the start of each parseData call.
	 */
	int msg_start  = 0;
	int msg_end    = 0;

	boolean isTimerRunning = true;

	/**
	 * Counts 10001 messages for tag 0 only.
	 */
	static long cnt_rx_messages = 0L;
	static Timer timer;

	static TextView tvX;
	static TextView tvY;
	static TextView tvZ;
	static TextView tvRW;
	static TextView tvRX;
	static TextView tvRY;
	static TextView tvRZ;
	static TextView tvUpdateHz;
	static TextView tvTAGID;
	static TextView tvAnchor0;
	static TextView tvAnchor1;
	static TextView tvAnchor2;
	static TextView tvAnchor3;
	static TextView tvAnchor4;
	static TextView tvAnchor5;
	static TextView tvAnchor6;
	static TextView tvAnchor7;
	static TextView tvA0A1;
	static TextView tvA0A2;
	static TextView tvA0A3;
	static TextView tvA0A4;
	static TextView tvA1A2;
	static TextView tvT0A0;
	static TextView tvT0A1;
	static TextView tvT0A2;
	static TextView tvT0A3;
	static TextView tvT0A4;
	static TextView tvT0A5;
	static TextView tvT0A6;
	static TextView tvT0A7;
	static EditText etSerial;
	static ToggleButton tglBtn;

	/**
	 * Appends one serial read to data_msg, keeping only characters a message can hold, then parses
	 * whatever is complete. Synchronized, as the reader thread and onResume's sample feed both
	 * call it.
	 */
	private synchronized void fillBuffer(byte[] data) {
		//save the data from a read into the buffer
		// EndFound starts false on every call, so skipping after a '*' does not carry over from
		// one read to the next.
		boolean EndFound = false;
		// A read larger than the free space, for example 300 bytes when idx_bytes is 2300, is
		// dropped whole. parseData still runs on what is already stored.
		if (data.length <= MAX_MSG_BUFFER_LEN - idx_bytes) {
			for (int i=0; i<data.length; i++) {
				// The check is on single raw bytes, so bytes of multibyte characters never pass.
				if ( ((data[i] >= '0') && (data[i] <= '9')) || (data[i] == MSG_START_CHAR) || (data[i] == MSG_END_CHAR) || (data[i] == MSG_SPLIT_CHAR) ||  (data[i] == NEGATIVE_SIGN) ) {
					if (data[i] == MSG_END_CHAR) {
						EndFound = true;
					}

					// After a '*', only another '*' or a '$' is stored, so within one read a kept
					// '*' is followed in data_msg by '$', '*' or the free '.' area. For
					// "...,*2F\n\r$,10001", the '2' is dropped though it is a digit, 'F' and the
					// line breaks fail the filter, and '$' is stored and clears EndFound.
					if ( EndFound && ((data[i] == MSG_END_CHAR) || (data[i] == MSG_START_CHAR)) ) {
                        data_msg[idx_bytes] = data[i]; idx_bytes++;
					} else if (!EndFound) {
						data_msg[idx_bytes] = data[i]; idx_bytes++;
					}

					if (data[i] == MSG_START_CHAR) {
						EndFound = false;
					}
				}
			}
		}
        // Runs under this method's lock, so parseData and the save methods never run on two
        // threads at once.
        parseData();
	}

	/**
	 * Takes each complete '$'...'*' block from data_msg in order, dispatches it by command, then
	 * compacts the buffer so an unfinished message starts at index 0. Example: with
	 * "$,10001,1,0,0,0,0,0,0,0,*$,10002..." stored, the first pass finds '$' at 0 and '*' at 24.
	 * It handles those 25 bytes and moves msg_start to 25, the next '$'.
	 */
	private void parseData() {

		msg_start  = 0;
		msg_end    = 0;
        // A tail shorter than MIN_MESSAGE_LEN is not scanned. It is kept as a leftover instead.
        while ( (idx_bytes - (msg_start)) >= MIN_MESSAGE_LEN ) {

        	// Find the first message block
            for (int i=msg_start; i<data_msg.length; i++) {
            	// Both searches run to the end of the array, past idx_bytes, where only '.' is
            	// stored. If no '$' is found, msg_start stays where it was.
            	if (data_msg[i] == MSG_START_CHAR) {
            		msg_start = i; break;
            	}
            }

        	// Find the end of message block
            for (int i=msg_start; i<data_msg.length; i++) {
            	// If no '*' is found, msg_end keeps its earlier value: 0, or the end of the
            	// previous block.
            	if (data_msg[i] == MSG_END_CHAR) {
                    msg_end = i; break;
            	}
            }


        	// If at the last message we also have to handle leftovers
            if ( (msg_end) <= (msg_start) ) {
				// Reached when no '*' follows msg_start, since msg_end then lies at or before
				// msg_start. The unfinished tail is left for the leftover step.
				break;
            }

        	// we can have up to a maximum of MAX_MESSAGE_LEN
        	int msg_len = (msg_end - msg_start) + 1;

            // A block of the wrong length is skipped without parsing, and msg_start still moves
            // past its '*'.
            if ( (msg_len <= MAX_MESSAGE_LEN) && (msg_len >= MIN_MESSAGE_LEN) ) {

            	// get the command and the fields
                try {
                    // Exceptions from the parser are only logged, and the dispatch below still
                    // reads data_parsed and fields.
                    parser.parse(data_msg, msg_start, msg_len);
                } catch (Exception e) {
                    Log.e(TAG, "parser Failed");
                    Log.e(TAG, "Exception: " + e);
                }

                // Process the incoming messages based on Command ID
                // ---> Data Output String
                if ( parser.data_parsed && (parser.fields[COMMAND_FIELD_LOC].equals(DATA_OUTPUT_CMD))) {
                    saveRTLSData();
				// ---> Anchor Distances String
                } else if ( parser.data_parsed && (parser.fields[COMMAND_FIELD_LOC].equals(ANCHOR_DIST_CMD))) {
                	saveAnchorDistances();
				// ---> Tag Distances String
                } else if ( parser.data_parsed && (parser.fields[COMMAND_FIELD_LOC].equals(TAG_DIST_CMD))) {
					saveTagDistances();
				// ---> Linear Axcel Data String
                } else if ( parser.data_parsed && (parser.fields[COMMAND_FIELD_LOC].equals(LIN_AXCEL_CMD))) {
                    saveLinearAxcel();
				// ---> Anchor Positions String
                } else if ( parser.data_parsed && (parser.fields[COMMAND_FIELD_LOC].equals(ANCHOR_POSITION_CMD))) {
					saveAnchorPositions();
				// ---> Tag IO String
                } else if ( parser.data_parsed && (parser.fields[COMMAND_FIELD_LOC].equals(TAG_IO_CMD))) {
					saveTagIO();
                }
            }

            // Move to next message position
            msg_start = msg_start + msg_len;
        } // end of while loop

        // handle leftovers
        if ( (msg_start > 0) &&  (data_msg[msg_start] == MSG_START_CHAR ) ) {

        	// leftover has to move to beginning of message
            int i=msg_start;
            // Reached when at least one block was consumed and the scan stopped on a '$'. The tail
            // from that '$' up to the first '.' is moved to the front. For example, a trailing
            // "$,10001,0,2771," becomes bytes 0..14 with idx_bytes 15, ready for the next read to
            // complete it.
            idx_bytes=0;
            // Stops at the first '.', which is the first slot past the valid data, or at the end
            // of a full buffer.
            while ( i < data_msg.length && data_msg[i] != '.' ) {
            	data_msg[idx_bytes] = data_msg[i]; idx_bytes++; i++;
            }

        	// fill the remaining bytes with "."
            for (i=idx_bytes; i<data_msg.length; i++) {
                // Restores the rule that every slot from idx_bytes on is '.'. Without it, old
                // bytes would be found again by the '$' and '*' searches and by the leftover copy.
                data_msg[i] = '.';
            }

        } else if ( msg_start != 0 ) {
        	// anything sent here is junk, since we couldnt construct a message
        	idx_bytes = 0;
            // Reached when msg_start moved but does not rest on a '$'. This includes the usual
            // case where every stored block was handled and msg_start equals idx_bytes, a '.'
            // slot, so the whole buffer is emptied.
            for (int i=0; i<data_msg.length; i++) {
                data_msg[i] = '.';
            }
		}

	}

	/**
	 * Handles a 10001 message. It stores the pose when the message is for the own tag, refreshes
	 * that tag's per-id string, and optionally logs a CSV row.
	 */
	private void saveRTLSData() {

		// tagid and own_tagid are compared as integers, so "03" matches "3". A message whose tag id
		// is not an integer (empty, or too long for an int) is skipped, and an own tag id that is
		// not one matches no tag.
		tagid = parser.get_field(TAGID_FIELD_LOC);
		int tagNumber;
		try {
			tagNumber = Integer.parseInt(tagid);
		} catch (NumberFormatException e) {
			Log.e(TAG, "saveRTLSData Failed");
			Log.e(TAG, "Exception: " + e);
			return;
		}
		boolean isOwnTag = false;
		try {
			isOwnTag = tagNumber == Integer.parseInt(own_tagid);
		} catch (NumberFormatException e) {
			Log.e(TAG, "saveRTLSData - own tag id is not an integer: " + own_tagid);
		}

		// save the data of the tag of interest
		if ( isOwnTag ) {

			x          = parser.get_field(X_FIELD_LOC);
			y          = parser.get_field(Y_FIELD_LOC);
			z          = parser.get_field(Z_FIELD_LOC);
			rw         = parser.get_field(RW_FIELD_LOC);
			rx         = parser.get_field(RX_FIELD_LOC);
			ry         = parser.get_field(RY_FIELD_LOC);
			rz         = parser.get_field(RZ_FIELD_LOC);


			// Update the Tag IO value
			switch( tagNumber ) {
			// Ids 0..15 pick their tagio value. Any other own id leaves own_tagio unchanged, so
			// io= shows the last value set.
			case 0:
				own_tagio = tagio_0;
				break;
			case 1:
				own_tagio = tagio_1;
				break;
			case 2:
				own_tagio = tagio_2;
				break;
			case 3:
				own_tagio = tagio_3;
				break;
			case 4:
				own_tagio = tagio_4;
				break;
			case 5:
				own_tagio = tagio_5;
				break;
			case 6:
				own_tagio = tagio_6;
				break;
			case 7:
				own_tagio = tagio_7;
				break;
			case 8:
				own_tagio = tagio_8;
				break;
			case 9:
				own_tagio = tagio_9;
				break;
			case 10:
				own_tagio = tagio_10;
				break;
			case 11:
				own_tagio = tagio_11;
				break;
			case 12:
				own_tagio = tagio_12;
				break;
			case 13:
				own_tagio = tagio_13;
				break;
			case 14:
				own_tagio = tagio_14;
				break;
			case 15:
				own_tagio = tagio_15;
				break;
			}

			// Values are joined exactly as get_field returned them, with no scaling, unlike the
			// distance and anchor values.
			RTLSLocation = "tagid=" + tagid + " x=" + x + " y=" + y + " z=" + z + " rw=" + rw + " rx=" + rx + " ry=" + ry + " rz=" + rz + " io=" + own_tagio;
			Log.d(TAG, "RTLSLocation = " + RTLSLocation);

			// Log the position data and the Linear Accel data
			if (!appendToFile && LOGDATATOFILE ) {
				String logmsg = "time,x,y,z,rw,rx,ry,rz,lax,lay,laz";
				appendLog(logmsg, appendToFile, LOGFILE);
				appendToFile = true;
			}
			// lax, lay and laz are the latest 10004 values, joined here with this pose in one row.
			if ( LOGDATATOFILE) {
				startTime2 = System.currentTimeMillis();
				String logmsg = startTime2 + "," + x +","+ y +","+ z +","+ rw +","+ rx +","+ ry +","+ rz + "," + lax +","+ lay +","+ laz;
				appendLog(logmsg, appendToFile, LOGFILE);
				appendToFile = true;
			}
		}
		// Read for every tag, own or not, before the per-id string is chosen below.
		x1 = parser.get_field(X_FIELD_LOC);
		y1 = parser.get_field(Y_FIELD_LOC);
		z1 = parser.get_field(Z_FIELD_LOC);
		rw1 = parser.get_field(RW_FIELD_LOC);
		rx1 = parser.get_field(RX_FIELD_LOC);
		ry1 = parser.get_field(RY_FIELD_LOC);
		rz1 = parser.get_field(RZ_FIELD_LOC);

		// Update the RTLS location for the update tagid
		if (tagNumber == 0) {
			RTLSLocation_0 = "tagid=" + tagid + " x=" + x1 + " y=" + y1 + " z=" + z1 + " rw=" + rw1 + " rx=" + rx1 + " ry=" + ry1 + " rz=" + rz1 + " io0=" + tagio_0;
			// Only tag 0 updates are counted.
			cnt_rx_messages += 1;
		} else if (tagNumber == 1) {
			RTLSLocation_1 = "tagid=" + tagid + " x=" + x1 + " y=" + y1 + " z=" + z1 + " rw=" + rw1 + " rx=" + rx1 + " ry=" + ry1 + " rz=" + rz1 + " io1=" + tagio_1;
        } else if (tagNumber == 2) {
        	RTLSLocation_2 = "tagid=" + tagid + " x=" + x1 + " y=" + y1 + " z=" + z1 + " rw=" + rw1 + " rx=" + rx1 + " ry=" + ry1 + " rz=" + rz1 + " io2=" + tagio_2;
        } else if (tagNumber == 3) {
        	RTLSLocation_3 = "tagid=" + tagid + " x=" + x1 + " y=" + y1 + " z=" + z1 + " rw=" + rw1 + " rx=" + rx1 + " ry=" + ry1 + " rz=" + rz1 + " io3=" + tagio_3;
        } else if (tagNumber == 4) {
        	RTLSLocation_4 = "tagid=" + tagid + " x=" + x1 + " y=" + y1 + " z=" + z1 + " rw=" + rw1 + " rx=" + rx1 + " ry=" + ry1 + " rz=" + rz1 + " io4=" + tagio_4;
        } else if (tagNumber == 5) {
        	RTLSLocation_5 = "tagid=" + tagid + " x=" + x1 + " y=" + y1 + " z=" + z1 + " rw=" + rw1 + " rx=" + rx1 + " ry=" + ry1 + " rz=" + rz1 + " io5=" + tagio_5;
        } else if (tagNumber == 6) {
        	RTLSLocation_6 = "tagid=" + tagid + " x=" + x1 + " y=" + y1 + " z=" + z1 + " rw=" + rw1 + " rx=" + rx1 + " ry=" + ry1 + " rz=" + rz1 + " io6=" + tagio_6;
        } else if (tagNumber == 7) {
        	RTLSLocation_7 = "tagid=" + tagid + " x=" + x1 + " y=" + y1 + " z=" + z1 + " rw=" + rw1 + " rx=" + rx1 + " ry=" + ry1 + " rz=" + rz1 + " io7=" + tagio_7;
        } else if (tagNumber == 8) {
        	RTLSLocation_8 = "tagid=" + tagid + " x=" + x1 + " y=" + y1 + " z=" + z1 + " rw=" + rw1 + " rx=" + rx1 + " ry=" + ry1 + " rz=" + rz1 + " io8=" + tagio_8;
        } else if (tagNumber == 9) {
        	RTLSLocation_9 = "tagid=" + tagid + " x=" + x1 + " y=" + y1 + " z=" + z1 + " rw=" + rw1 + " rx=" + rx1 + " ry=" + ry1 + " rz=" + rz1 + " io9=" + tagio_9;
        } else if (tagNumber == 10) {
        	RTLSLocation_10 = "tagid=" + tagid + " x=" + x1 + " y=" + y1 + " z=" + z1 + " rw=" + rw1 + " rx=" + rx1 + " ry=" + ry1 + " rz=" + rz1 + " io10=" + tagio_10;
        } else if (tagNumber == 11) {
        	RTLSLocation_11 = "tagid=" + tagid + " x=" + x1 + " y=" + y1 + " z=" + z1 + " rw=" + rw1 + " rx=" + rx1 + " ry=" + ry1 + " rz=" + rz1 + " io11=" + tagio_11;
        } else if (tagNumber == 12) {
        	RTLSLocation_12 = "tagid=" + tagid + " x=" + x1 + " y=" + y1 + " z=" + z1 + " rw=" + rw1 + " rx=" + rx1 + " ry=" + ry1 + " rz=" + rz1 + " io12=" + tagio_12;
        } else if (tagNumber == 13) {
        	RTLSLocation_13 = "tagid=" + tagid + " x=" + x1 + " y=" + y1 + " z=" + z1 + " rw=" + rw1 + " rx=" + rx1 + " ry=" + ry1 + " rz=" + rz1 + " io13=" + tagio_13;
        } else if (tagNumber == 14) {
        	RTLSLocation_14 = "tagid=" + tagid + " x=" + x1 + " y=" + y1 + " z=" + z1 + " rw=" + rw1 + " rx=" + rx1 + " ry=" + ry1 + " rz=" + rz1 + " io14=" + tagio_14;
		} else if (tagNumber == 15) {
			RTLSLocation_15 = "tagid=" + tagid + " x=" + x1 + " y=" + y1 + " z=" + z1 + " rw=" + rw1 + " rx=" + rx1 + " ry=" + ry1 + " rz=" + rz1 + " io15=" + tagio_15;
		}
	}

    /**
     * Handles a 10002 message. It takes field 1 as the new own tag id, then converts seven
     * distances divided by 1000, so "3705" becomes about 3.705.
     */
    private void saveAnchorDistances() {

    	// Get the tag id
		own_tagid = parser.get_field(TAGID_FIELD_LOC);

		// Distances between anchors
		String rawAnchorDist0to1 = parser.get_field(ANCHOR_DIST_0_1_LOC);
		String rawAnchorDist0to2 = parser.get_field(ANCHOR_DIST_0_2_LOC);
		String rawAnchorDist0to3 = parser.get_field(ANCHOR_DIST_0_3_LOC);
		String rawAnchorDist1to2 = parser.get_field(ANCHOR_DIST_1_2_LOC);
		String rawAnchorDist1to4 = parser.get_field(ANCHOR_DIST_1_4_LOC);
		String rawAnchorDist2to5 = parser.get_field(ANCHOR_DIST_2_5_LOC);
		String rawAnchorDist0to4 = parser.get_field(ANCHOR_DIST_0_4_LOC);

		// Convert the anchor distance to double and save for future use
		try {
			// The division is done in float and then widened to double, so values carry float
			// rounding. The assignments run in order: if one field fails to convert, the ones
			// before it are already updated and the rest keep their old values.
			a0a1 = Float.valueOf(rawAnchorDist0to1)/1000;
			a0a2 = Float.valueOf(rawAnchorDist0to2)/1000;
			a0a3 = Float.valueOf(rawAnchorDist0to3)/1000;
			a1a2 = Float.valueOf(rawAnchorDist1to2)/1000;
			a1a4 = Float.valueOf(rawAnchorDist1to4)/1000;
			a2a5 = Float.valueOf(rawAnchorDist2to5)/1000;
			a0a4 = Float.valueOf(rawAnchorDist0to4)/1000;
		} catch (Exception e) {
			Log.e(TAG, "saveAnchorDistances Failed");
			Log.e(TAG, "Exception: " + e);
		}

    }

	/**
	 * Handles a 10003 message. It sets own_tagid, then stores eight tag-to-anchor distances
	 * divided by 1000, so "5792" becomes about 5.792.
	 */
	private void saveTagDistances() {

		// Get the tag id
		own_tagid = parser.get_field(TAGID_FIELD_LOC);

		// Tag to different anchor distances
        String rawTagDist0to0 = parser.get_field(TAG_DIST_0_0_LOC);
        String rawTagDist0to1 = parser.get_field(TAG_DIST_0_1_LOC);
	    String rawTagDist0to2 = parser.get_field(TAG_DIST_0_2_LOC);
	    String rawTagDist0to3 = parser.get_field(TAG_DIST_0_3_LOC);
	    String rawTagDist0to4 = parser.get_field(TAG_DIST_0_4_LOC);
	    String rawTagDist0to5 = parser.get_field(TAG_DIST_0_5_LOC);
	    String rawTagDist0to6 = parser.get_field(TAG_DIST_0_6_LOC);
	    String rawTagDist0to7 = parser.get_field(TAG_DIST_0_7_LOC);

	    // Convert the tag distance to double and save for future use
	    try {
	    	t0a0 = Float.valueOf(rawTagDist0to0)/1000;
		    t0a1 = Float.valueOf(rawTagDist0to1)/1000;
		    t0a2 = Float.valueOf(rawTagDist0to2)/1000;
		    t0a3 = Float.valueOf(rawTagDist0to3)/1000;
		    t0a4 = Float.valueOf(rawTagDist0to4)/1000;
		    t0a5 = Float.valueOf(rawTagDist0to5)/1000;
		    t0a6 = Float.valueOf(rawTagDist0to6)/1000;
		    t0a7 = Float.valueOf(rawTagDist0to7)/1000;

			// Reached only if all eight conversions succeed. Otherwise RTLSMeasurements keeps its
			// last text, even though some t0aN values may already have changed.
			RTLSMeasurements = "tagid=" + own_tagid + " t0a0=" + t0a0 + " t0a1=" + t0a1 + " t0a2=" + t0a2 + " t0a3=" + t0a3 + " t0a4=" + t0a4 + " t0a5=" + t0a5 +" t0a6=" + t0a6 + " t0a7=" + t0a7;
	    } catch (Exception e) {
	    	Log.e(TAG, "saveTagDistances Failed");
		    Log.e(TAG, "Exception: " + e);
	    }

	}

    /**
     * Handles a 10004 message. It sets own_tagid and stores three acceleration values divided by
     * 100, so "-500" becomes -5.0.
     */
    private void saveLinearAxcel() {

		// Get the tag id
		own_tagid = parser.get_field(TAGID_FIELD_LOC);

		// Linear acceleration values
        String rawLinearAccelX = parser.get_field(LINEAR_ACCEL_X_LOC);
        String rawLinearAccelY = parser.get_field(LINEAR_ACCEL_Y_LOC);
	    String rawLinearAccelZ = parser.get_field(LINEAR_ACCEL_Z_LOC);

	    // Convert the linear acceleration to double and save for future use
	    try {
	    	lax = Float.valueOf(rawLinearAccelX)/100;
	    	lay = Float.valueOf(rawLinearAccelY)/100;
	    	laz = Float.valueOf(rawLinearAccelZ)/100;
	    } catch (Exception e) {
	    	Log.e(TAG, "saveLinearAxcel Failed");
		    Log.e(TAG, "Exception: " + e);
	    }

	}

	/**
	 * Handles a 10006 message. It sets own_tagid, converts 24 coordinates divided by 1000, and
	 * rebuilds AnchorLocation whether or not the conversion succeeded.
	 */
	private void saveAnchorPositions() {

		// Get the tag id
		own_tagid = parser.get_field(TAGID_FIELD_LOC);

		String rawAnchor0X = parser.get_field(ANCHOR_0_X_LOC);
		String rawAnchor0Y = parser.get_field(ANCHOR_0_Y_LOC);
		String rawAnchor0Z = parser.get_field(ANCHOR_0_Z_LOC);
		String rawAnchor1X = parser.get_field(ANCHOR_1_X_LOC);
		String rawAnchor1Y = parser.get_field(ANCHOR_1_Y_LOC);
		String rawAnchor1Z = parser.get_field(ANCHOR_1_Z_LOC);
		String rawAnchor2X = parser.get_field(ANCHOR_2_X_LOC);
		String rawAnchor2Y = parser.get_field(ANCHOR_2_Y_LOC);
		String rawAnchor2Z = parser.get_field(ANCHOR_2_Z_LOC);
		String rawAnchor3X = parser.get_field(ANCHOR_3_X_LOC);
		String rawAnchor3Y = parser.get_field(ANCHOR_3_Y_LOC);
		String rawAnchor3Z = parser.get_field(ANCHOR_3_Z_LOC);
		String rawAnchor4X = parser.get_field(ANCHOR_4_X_LOC);
		String rawAnchor4Y = parser.get_field(ANCHOR_4_Y_LOC);
		String rawAnchor4Z = parser.get_field(ANCHOR_4_Z_LOC);
		String rawAnchor5X = parser.get_field(ANCHOR_5_X_LOC);
		String rawAnchor5Y = parser.get_field(ANCHOR_5_Y_LOC);
		String rawAnchor5Z = parser.get_field(ANCHOR_5_Z_LOC);
		String rawAnchor6X = parser.get_field(ANCHOR_6_X_LOC);
		String rawAnchor6Y = parser.get_field(ANCHOR_6_Y_LOC);
		String rawAnchor6Z = parser.get_field(ANCHOR_6_Z_LOC);
		String rawAnchor7X = parser.get_field(ANCHOR_7_X_LOC);
		String rawAnchor7Y = parser.get_field(ANCHOR_7_Y_LOC);
		String rawAnchor7Z = parser.get_field(ANCHOR_7_Z_LOC);

		// Convert the anchor positions to double and save for future use
		try {
			// For "-10000" this gives -10.0, which the formatting below prints as "-10.0", or
			// "-10,0" under a locale that uses a comma.
			a0x = Float.valueOf(rawAnchor0X)/1000;
			a0y = Float.valueOf(rawAnchor0Y)/1000;
			a0z = Float.valueOf(rawAnchor0Z)/1000;

			a1x = Float.valueOf(rawAnchor1X)/1000;
			a1y = Float.valueOf(rawAnchor1Y)/1000;
			a1z = Float.valueOf(rawAnchor1Z)/1000;

			a2x = Float.valueOf(rawAnchor2X)/1000;
			a2y = Float.valueOf(rawAnchor2Y)/1000;
			a2z = Float.valueOf(rawAnchor2Z)/1000;

			a3x = Float.valueOf(rawAnchor3X)/1000;
			a3y = Float.valueOf(rawAnchor3Y)/1000;
			a3z = Float.valueOf(rawAnchor3Z)/1000;

			a4x = Float.valueOf(rawAnchor4X)/1000;
			a4y = Float.valueOf(rawAnchor4Y)/1000;
			a4z = Float.valueOf(rawAnchor4Z)/1000;

			a5x = Float.valueOf(rawAnchor5X)/1000;
		    a5y = Float.valueOf(rawAnchor5Y)/1000;
		    a5z = Float.valueOf(rawAnchor5Z)/1000;

		    a6x = Float.valueOf(rawAnchor6X)/1000;
		    a6y = Float.valueOf(rawAnchor6Y)/1000;
		    a6z = Float.valueOf(rawAnchor6Z)/1000;

		    a7x = Float.valueOf(rawAnchor7X)/1000;
		    a7y = Float.valueOf(rawAnchor7Y)/1000;
		    a7z = Float.valueOf(rawAnchor7Z)/1000;

		} catch (Exception e) {
			// On failure every raw field is logged, so the one that did not convert can be found.
			Log.e(TAG, "saveAnchorPositions Failed");
			Log.e(TAG, "Exception: " + e);
			Log.e(TAG, "str_a0x = " + rawAnchor0X);
			Log.e(TAG, "str_a0y = " + rawAnchor0Y);
			Log.e(TAG, "str_a0z = " + rawAnchor0Z);
			Log.e(TAG, "str_a1x = " + rawAnchor1X);
			Log.e(TAG, "str_a1y = " + rawAnchor1Y);
			Log.e(TAG, "str_a1z = " + rawAnchor1Z);
			Log.e(TAG, "str_a2x = " + rawAnchor2X);
			Log.e(TAG, "str_a2y = " + rawAnchor2Y);
			Log.e(TAG, "str_a2z = " + rawAnchor2Z);
			Log.e(TAG, "str_a3x = " + rawAnchor3X);
			Log.e(TAG, "str_a3y = " + rawAnchor3Y);
			Log.e(TAG, "str_a3z = " + rawAnchor3Z);
			Log.e(TAG, "str_a4x = " + rawAnchor4X);
			Log.e(TAG, "str_a4y = " + rawAnchor4Y);
			Log.e(TAG, "str_a4z = " + rawAnchor4Z);
			Log.e(TAG, "str_a5x = " + rawAnchor5X);
			Log.e(TAG, "str_a5y = " + rawAnchor5Y);
			Log.e(TAG, "str_a5z = " + rawAnchor5Z);
			Log.e(TAG, "str_a6x = " + rawAnchor6X);
			Log.e(TAG, "str_a6y = " + rawAnchor6Y);
			Log.e(TAG, "str_a6z = " + rawAnchor6Z);
			Log.e(TAG, "str_a7x = " + rawAnchor7X);
			Log.e(TAG, "str_a7y = " + rawAnchor7Y);
			Log.e(TAG, "str_a7z = " + rawAnchor7Z);
		}




		// Built even when parsing failed, from whatever values are current. "%.1f" rounds to one
		// decimal and uses the default locale's decimal separator. Stored whole, so that a getter
		// called meanwhile never returns a part of it.
		String location = "a0x=" + String.format("%.1f", a0x) + " a0y=" + String.format("%.1f", a0y) + " a0z=" + String.format("%.1f", a0z);
		location = location + " a1x=" + String.format("%.1f", a1x) + " a1y=" + String.format("%.1f", a1y) + " a1z=" + String.format("%.1f", a1z);
		location = location + " a2x=" + String.format("%.1f", a2x) + " a2y=" + String.format("%.1f", a2y) + " a2z=" + String.format("%.1f", a2z);
		location = location + " a3x=" + String.format("%.1f", a3x) + " a3y=" + String.format("%.1f", a3y) + " a3z=" + String.format("%.1f", a3z);
		location = location + " a4x=" + String.format("%.1f", a4x) + " a4y=" + String.format("%.1f", a4y) + " a4z=" + String.format("%.1f", a4z);
		location = location + " a5x=" + String.format("%.1f", a5x) + " a5y=" + String.format("%.1f", a5y) + " a5z=" + String.format("%.1f", a5z);
		location = location + " a6x=" + String.format("%.1f", a6x) + " a6y=" + String.format("%.1f", a6y) + " a6z=" + String.format("%.1f", a6z);
		location = location + " a7x=" + String.format("%.1f", a7x) + " a7y=" + String.format("%.1f", a7y) + " a7z=" + String.format("%.1f", a7z);
		AnchorLocation = location;

	}

    /**
     * Handles a 10010 message by storing the raw IO text of tags 0..15 from fields 2..17. It does
     * not change own_tagid.
     */
    private void saveTagIO() {
    	// With the sample "$,10010,3,2,1,0,...", tagio_0 becomes "2" and tagio_1 becomes "1".
    	// Field 1, here 3, is not read.
    	tagio_0  = parser.get_field(TAG_IO_0_LOC);
    	tagio_1  = parser.get_field(TAG_IO_1_LOC);
    	tagio_2  = parser.get_field(TAG_IO_2_LOC);
    	tagio_3  = parser.get_field(TAG_IO_3_LOC);
    	tagio_4  = parser.get_field(TAG_IO_4_LOC);
    	tagio_5  = parser.get_field(TAG_IO_5_LOC);
    	tagio_6  = parser.get_field(TAG_IO_6_LOC);
    	tagio_7  = parser.get_field(TAG_IO_7_LOC);
    	tagio_8  = parser.get_field(TAG_IO_8_LOC);
    	tagio_9  = parser.get_field(TAG_IO_9_LOC);
    	tagio_10 = parser.get_field(TAG_IO_10_LOC);
    	tagio_11 = parser.get_field(TAG_IO_11_LOC);
    	tagio_12 = parser.get_field(TAG_IO_12_LOC);
    	tagio_13 = parser.get_field(TAG_IO_13_LOC);
    	tagio_14 = parser.get_field(TAG_IO_14_LOC);
    	tagio_15 = parser.get_field(TAG_IO_15_LOC);
    }

	protected static void startTimer() {
	}


	public static Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
		}
	};


	/**
	 * Finds USB serial drivers, picks a port, overlays the calibration controls and fills data_msg
	 * with '.'. The fill must happen before parseData first runs.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.d(TAG, "Serial onCreate - Called");
		mUsbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
		int i = 0;
		List<UsbSerialDriver> drivers = UsbSerialProber.getDefaultProber().findAllDrivers(mUsbManager);

		final List<UsbSerialPort> result = new ArrayList<>();

		for (final UsbSerialDriver driver : drivers) {
			final List<UsbSerialPort> ports = driver.getPorts();
			String logmsg = String.format("+ %s: %s port%s", driver, ports.size(), ports.size() == 1 ? "" : "s");
			Log.d(TAG, logmsg);
			result.addAll(ports);

			// just getting the first port here
			sPort = result.get(0);
			Toast.makeText(this, String.format(
					"+ %s: %s port%s",
					result.get(i).getClass().getSimpleName(),
					ports.size(),
					ports.size() == 1 ? "" : "s"), Toast.LENGTH_LONG).show();
			i++;
		}


		// The calibration controls go on top of Unity's player
		addContentView(getLayoutInflater().inflate(R.layout.calibration, null),
				new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		// The text typed here becomes the serial column of each calibration row.
		etSerial = findViewById(R.id.etSerial);
		findViewById(R.id.btnSave).setOnClickListener(handleSave);
		findViewById(R.id.btnClear).setOnClickListener(handleClearData);

		// initialize msg_data with "."
		for (int i1 = 0; i1 < data_msg.length; i1++) {
			// Sets up the rule that every slot past idx_bytes is '.'. parseData's leftover copy
			// relies on it to find the end of the stored data.
			data_msg[i1] = '.';
		}


	}

	/**
	 * Appends one CSV row to CALIBFILE with 22 columns that match the header. The row holds the
	 * time in milliseconds, the typed serial, own_tagid, the own tag's raw pose, four anchor
	 * distances and eight tag distances.
	 */
	private View.OnClickListener handleSave = new View.OnClickListener() {
		public void onClick(View v) {
			// Log the position data & calibration data
			if (!appendToCalibration) {
				// Only after Clear: the header is written with append false, which empties the
				// file before the row below is appended.
				String logmsg = "time,serial,tagid,x,y,z,RW,RX,RY,RZ,A0A1,A0A2,A0A3,A1A2,T0A0,T0A1,T0A2,T0A3,T0A4,T0A5,T0A6,T0A7";
				appendLog(logmsg, appendToCalibration, CALIBFILE);
				appendToCalibration = true;
			}
			startTime2 = System.currentTimeMillis();
			String logmsg = startTime2 + "," + etSerial.getText() + "," + own_tagid + "," + x + "," + y + "," + z + "," + rw + "," + rx + "," + ry + "," + rz + "," + a0a1 + "," + a0a2 + "," + a0a3 + "," + a1a2 + "," +  t0a0 + "," + t0a1 + "," + t0a2 + "," + t0a3 + "," + t0a4 + "," + t0a5 + "," + t0a6 + "," + t0a7 ;
			appendLog(logmsg, appendToCalibration, CALIBFILE);
		}
	};

	/**
	 * Only lowers the flag. The file is emptied on the next Save, not at once.
	 */
	private View.OnClickListener handleClearData = new View.OnClickListener() {
		public void onClick(View v) {
			appendToCalibration = false;
		}
	};


	/**
	 * Called by the io manager on the executor thread for each read, and by onResume on the main
	 * thread. Both paths meet in the synchronized fillBuffer.
	 */
	private final SerialInputOutputManager.Listener mListener =
			new SerialInputOutputManager.Listener() {

				// Only logs. The read loop has ended, and nothing here restarts it.
				@Override
				public void onRunError(Exception e) {
					Log.e(TAG, "Serial - mListener Runner stopped ->" + e);

				}

				@Override
				public void onNewData(final byte[] data) {
					fillBuffer(data);
				}

			};


	/**
	 * Stops the read loop before closing the port, then finishes the activity, so each pause ends
	 * this instance. sPort stays set though closed.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		stopIoManager();
		if (sPort != null) {
			try {
				sPort.close();
				Log.d(TAG, "Serial onPause - close port");
			} catch (IOException e) {
				Log.d(TAG, "Serial onPause - IOException");
			}
		}
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Lets this instance's reader thread end; the next instance has an executor of its own.
		mExecutor.shutdown();
	}

	/**
	 * Opens and configures sPort when one is set, restarts the read loop, then pushes the sample
	 * stream through mListener. With no port it still feeds the sample stream. If opening or setup
	 * fails, it returns early and skips both.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		Log.d(TAG, "Serial onResume - Resumed, port=" + sPort);

		if (sPort == null) {
			Log.e(TAG, "Serial onResume - No Serial Device");
		} else {
			final UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
			// openDevice returns null when the device cannot be opened, for example without USB
			// permission.
			final UsbDeviceConnection connection = usbManager.openDevice(sPort.getDriver().getDevice());
			if (connection == null) {
				Log.e(TAG, "Serial onResume - Opening Device Failed");
				return;
			}

			try {
				// 115000 baud, 8 data bits, no parity, 1 stop bit
				sPort.open(connection);
				sPort.setParameters(115000, 8, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_NONE);
				Log.d(TAG, "Serial onResume - Port Opened at 115000-8-N-1");
			} catch (IOException e) {
				Log.e(TAG, "Serial onResume - Error setting up device: " + e.getMessage(), e);
				try {
					sPort.close();
					Log.d(TAG, "Serial onResume - close port");
				} catch (IOException e2) {
					Log.d(TAG, "Serial onResume - IOException");
				}
				// Later onResume calls then skip the open attempt until onCreate sets a port
				// again.
				sPort = null;
				return;
			}

			Log.d(TAG, "Serial onResume - Serial device: " + sPort.getClass().getSimpleName());
		}
		// Stops any earlier read loop first, so at most one loop runs for this activity.
		onDeviceStateChange();

		// Feed a fixed set of sample messages through the listener
		String testString = "$,10001,0,2771,-5222,7917,8816,3998,-1200,-1217,*2F\n\r";
		testString = testString + "$,10001,1,0,0,0,0,0,0,0,*2F\n\r";
		testString = testString + "$,10001,2,3771,-4222,8917,8816,3998,-1200,-1217,*3F\n\r";
		testString = testString + "$,10001,3,4771,-3222,9917,8816,3998,-1200,-1217,*4F\n\r";
		testString = testString + "$,10002,3,3705,4630,3391,2767,3705,4630,3391,2767,*33\n\r";
		testString = testString + "$,10003,3,5792,5181,7952,8706,5792,5181,7952,8706,*3C\n\r";
		testString = testString + "$,10004,3,-500,-400,-200,3,*4D\n\r";
		testString = testString + "$,10006,3,-10000,-20000,-30000,-40000,-50000,-60000,-70000,-80000,-90000,-10000,-20000,-30000,-10000,-20000,-30000,-40000,-50000,-60000,-70000,-80000,-90000,-10000,-20000,-30000,*44\n\r";
		testString = testString + "$,10010,3,2,1,0,0,0,0,0,0,0,0,0,0,0,0,0,0,*4D\n\r";
		testString = testString + "$,10001,0,2771,-5222,7917,8816,3998,-1200,-1217,*2F\n\r";
		testString = testString + "$,10001,1,0,0,0,0,0,0,0,*2F\n\r";
		testString = testString + "$,10001,2,3771,-4222,8917,8816,3998,-1200,-1217,*3F\n\r";
		testString = testString + "$,10001,3,4771,-3222,9917,8816,3998,-1200,-1217,*4F\n\r";
		testString = testString + "$,10002,3,3705,4630,3391,2767,3705,4630,3391,2767,*33\n\r";
		testString = testString + "$,10003,3,5792,5181,7952,8706,5792,5181,7952,8706,*3C\n\r";
		testString = testString + "$,10004,3,-500,-400,-200,3,*4D\n\r";
		testString = testString + "$,10006,3,-10000,-20000,-30000,-40000,-50000,-60000,-70000,-80000,-90000,-10000,-20000,-30000,-10000,-20000,-30000,-40000,-50000,-60000,-70000,-80000,-90000,-10000,-20000,-30000,*44\n\r";
		testString = testString + "$,10010,3,1,2,0,0,0,0,0,0,0,0,0,0,0,0,0,0,*4D\n\r";
		testString = testString + "$,10001,0,2771,-5222,7917,8816,3998,-1200,";

		// getBytes uses the default charset. Every character here is ASCII, so each becomes one
		// byte.
		mListener.onNewData(testString.getBytes());
	}

	/**
	 * Nulling the field marks that no loop is running, which both startIoManager's callers and
	 * CmdFindOnePtSlops rely on.
	 */
	private void stopIoManager() {
		if (mSerialIoManager != null) {
			Log.i(TAG, "Serial - Stopping io manager ..");
			mSerialIoManager.stop();
			mSerialIoManager = null;
		}
	}

	/**
	 * Creates a new io manager bound to sPort and mListener and runs its loop on mExecutor's one
	 * thread. With no port nothing starts, and mSerialIoManager stays null.
	 */
	private void startIoManager() {
		if (sPort != null) {
			Log.i(TAG, "Serial - Starting io manager ..");
			mSerialIoManager = new SerialInputOutputManager(sPort, mListener);
			mExecutor.submit(mSerialIoManager);
		}
	}

	private void onDeviceStateChange() {
		stopIoManager();
		startIoManager();
	}

	//------------------------------------------------------------------------
	// All the getters from a given tag
	//------------------------------------------------------------------------

	public String getRTLSUpdate() {
		// Each getter returns the last string stored, without locking. The save methods replace
		// whole String objects, so a reader gets one complete string, either the old one or the
		// new one.
		return RTLSLocation;
	}

	public String getRTLSUpdate_0() {
		return RTLSLocation_0;
	}

	public String getRTLSUpdate_1() {
		return RTLSLocation_1;
	}

	public String getRTLSUpdate_2() {
		return RTLSLocation_2;
	}

	public String getRTLSUpdate_3() {
		return RTLSLocation_3;
	}

	public String getRTLSUpdate_4() {
		return RTLSLocation_4;
	}

	public String getRTLSUpdate_5() {
		return RTLSLocation_5;
	}

	public String getRTLSUpdate_6() {
		return RTLSLocation_6;
	}

	public String getRTLSUpdate_7() {
		return RTLSLocation_7;
	}

	public String getRTLSUpdate_8() {
		return RTLSLocation_8;
	}

	public String getRTLSUpdate_9() {
		return RTLSLocation_9;
	}

	public String getRTLSUpdate_10() {
		return RTLSLocation_10;
	}

	public String getRTLSUpdate_11() {
		return RTLSLocation_11;
	}

	public String getRTLSUpdate_12() {
		return RTLSLocation_12;
	}

	public String getRTLSUpdate_13() {
		return RTLSLocation_13;
	}

	public String getRTLSUpdate_14() {
		return RTLSLocation_14;
	}

	public String getRTLSUpdate_15() {
		return RTLSLocation_15;
	}


	public String getTAGID() {
		// The raw field 1 text of the latest 10002, 10003, 10004 or 10006 message, or "0" before
		// any has arrived.
		return own_tagid;
	}

	public String getAnchorLocation() {
		return AnchorLocation;
	}

	public String getRTLSMeasurements() {
		return RTLSMeasurements;
	}

	// Sends command 20100 to the device
	public String CmdFindOnePtSlops() {
		// Framed like the incoming messages, '$' through '*', and followed by CR LF.
		String command = "$,20100,123456,0,*\r\n";

		// No io manager runs when no device was opened, or after a pause: nothing is sent.
		if (mSerialIoManager == null) {
			Log.e(TAG, "CmdFindOnePtSlops - No Serial Device");
			return "CommandNotSent";
		}

		try {
			// writeAsync queues the bytes for the io manager's thread, which startIoManager
			// started.
			mSerialIoManager.writeAsync(command.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		// Returned once the bytes were queued.
		return "CommandSent";
	}

	//------------------------------------------------------------------------
    // Helper functions to log calibration data and Linear Accel data
	//------------------------------------------------------------------------
	public void appendLog(String text, boolean append, String filename){
		// Opens the file, writes one line and closes it on every call, so each row is handed to
		// the file as soon as close returns. Errors are only printed and never reach the caller.
		File logFile = new File(filename);
		if (!logFile.exists()) {
			try {
				// If creating the file fails, the error is printed and the write below is still
				// tried.
				logFile.createNewFile();
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		try {
			// append selects between appending to and overwriting the file
			BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, append));
			buf.append(text);
			// newLine writes the platform line separator after the text.
			buf.newLine();
			buf.close();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}

}
