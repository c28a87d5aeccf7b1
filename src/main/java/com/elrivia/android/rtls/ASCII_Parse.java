/*
 * Splits a framed message into string fields that callers read back by index. Each parse resets
 * data_parsed, and it replaces the fields whenever the text has a '$' and ends in '*'.
 */
package com.elrivia.android.rtls;

/**
 * Splits one "$,...,*" message into its comma-separated fields. In "$,10001,3,4771,*" field 0 is
 * "10001", field 1 is "3" and field 2 is "4771"; the last ',' comes just before the '*'.
 */
public class ASCII_Parse {
	/**
	 * True when the last call to parse found a message with at least one field.
	 */
	public boolean data_parsed = false;
	/**
	 * Starts empty, so get_field gives "" before any message; a rejected message leaves the
	 * previous fields here.
	 */
	public String[] fields = new String[0];

	/**
	 * Parses data[start] .. data[start + len - 1], which runs from a '$' to a '*'. When a partial
	 * message ran into a complete one, the text holds more than one '$', and only the fields
	 * after the last '$' are kept.
	 */
	public void parse(byte[] data, int start, int len) {
		data_parsed = false;
		String msg = new String(data, start, len);
		int begin = msg.lastIndexOf('$');
		if (begin < 0 || !msg.endsWith("*")) {
			return;
		}
		// The text between "$," and "*" holds the fields; split drops the empty one after the last ','
		String body = msg.substring(begin + 1, msg.length() - 1);
		// Drops the ',' after '$': "$,10001,3,*" gives body "10001,3," and then the fields "10001"
		// and "3".
		if (body.startsWith(",")) {
			body = body.substring(1);
		}
		fields = body.split(",");
		data_parsed = fields.length > 0 && !fields[0].isEmpty();
	}

	/**
	 * Returns field n of the last message, or "" when that message has fewer fields.
	 */
	public String get_field(int n) {
		if (n < fields.length) {
			return fields[n];
		}
		return "";
	}
}
