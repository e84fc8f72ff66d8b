/*
 * Stand-in for the phone's alarm service. MicroEmulator's own PushRegistryImpl refuses every alarm;
 * this class, first on the class path, takes its place: it records one alarm time per MIDlet class
 * and returns the previous one (0 when there was none), as PushRegistry.registerAlarm does on a
 * phone. No MIDlet is woken.
 */
package org.microemu.microedition.io;

import java.util.HashMap;
import java.util.Map;

import org.microemu.microedition.Implementation;

public class PushRegistryImpl implements PushRegistryDelegate, Implementation {

	private static final Map<String, Long> alarms = new HashMap<String, Long>();

	public static synchronized long getAlarm(String midlet) {
		Long time = alarms.get(midlet);
		return time == null ? 0 : time.longValue();
	}

	public synchronized long registerAlarm(String midlet, long time) {
		long previous = getAlarm(midlet);
		alarms.put(midlet, Long.valueOf(time));
		return previous;
	}

	public void registerConnection(String connection, String midlet, String filter) {
	}

	public boolean unregisterConnection(String connection) {
		return false;
	}

	public String[] listConnections(boolean available) {
		return new String[0];
	}

	public String getMIDlet(String connection) {
		return null;
	}

	public String getFilter(String connection) {
		return null;
	}
}
