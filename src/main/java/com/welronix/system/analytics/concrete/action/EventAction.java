/*
 * Action for a named event with string parameters, stored as the name, a one-byte parameter count,
 * then key and value strings. A null value is written as the literal text "null". To keep real
 * strings apart from it, writeContent adds one leading slash to values made of slashes followed by
 * "null", and readContent removes it.
 */
package com.welronix.system.analytics.concrete.action;

import com.welronix.util.ExtendedDataInputStream;
import com.welronix.util.ExtendedDataOutputStream;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class EventAction extends AnalyticsAction {
	private String name;
	private Map<String, String> parms;

	public EventAction() {
		super(ACTION_EVENT);
	}

	public EventAction(String name, Map<String, String> parms) {
		this();
		this.name = name;
		this.parms = parms;
	}

	@Override
	protected Object readContent(ExtendedDataInputStream stream) throws IOException {
		name = stream.readUTF();
		int numberOfParms = stream.readUnsignedByte();
		// An existing map is reused and added to; with zero parameters the map is left as it was.
		if (numberOfParms > 0 && parms == null) {
			parms = new HashMap<String, String>(numberOfParms);
		}
		for (int i = 0; i < numberOfParms; i++) {
			String key = stream.readUTF();
			String value = stream.readUTF();
			// Example: a stored "null" reads back as null, "/null" as "null", and "//null" as
			// "/null".
			if (checkForNull(value)) {
				if (value.startsWith("/")) {
					value = value.substring(1);
				} else {
					value = null;
				}
			}
			parms.put(key, value);
		}
		return null;
	}

	@Override
	protected Object writeContent(ExtendedDataOutputStream stream, Long baseTimestamp) throws IOException {
		stream.writeUTF(name);
		// The count is written as one byte and read back unsigned, so up to 255 parameters
		// round-trip.
		stream.writeByte((parms != null) ? parms.size() : 0);
		if (parms != null) {
			for (String key : parms.keySet()) {
				String value = parms.get(key);
				stream.writeUTF(key);
				if (value != null) {
					// A real "null" or "/null" gains a slash, so the reader cannot mistake it for
					// a null value.
					if (checkForNull(value)) {
						value = "/" + value;
					}
					stream.writeUTF(value);
				} else {
					stream.writeUTF("null");
				}
			}
		}
		return null;
	}

	@Override
	public String toString() {
		return "Event: " + name + " parms=" + parms;
	}

	@Override
	protected long checkContent(Object checkInfo) {
		// A null name contributes 71 and a null map contributes 72.
		return ((name != null) ? name.hashCode() / 7 : 71) + ((parms != null) ? parms.hashCode() / 8 : 72);
	}

	// Return true if the string ends in the word "null" preceded by zero or more /, like "null", "/null", "//null",
	// etc.
	private static boolean checkForNull(String value) {
		// Example: "xnull" fails at 'x'; "null" has no prefix, so the loop never runs and it
		// matches.
		if (value.endsWith("null")) {
			for (int i = 0; i < value.length() - 4; i++) {
				if (value.charAt(i) != '/') {
					return false;
				}
			}
			return true;
		}
		return false;
	}

	public Map<String, String> unitTestGetParms() {
		return parms;
	}

}
