package com.welronix.util;

import java.util.Map;

/**
 * What NotificationCenter delivers to its observers: the notification's name, the object that
 * posted it (the sender, which may be null) and a dictionary of extra information.
 */
public class Notification {
	private final String name;
	private final Object object;
	private final Dictionary userInfo;

	public Notification(String name, Object object) {
		this(name, object, null);
	}

	/**
	 * A Dictionary is kept as it is and any other map is wrapped, not copied. Without user info
	 * the notification carries the empty dictionary, so getUserInfo never returns null.
	 */
	@SuppressWarnings("unchecked")
	public Notification(String name, Object object, Map<String, ?> userInfo) {
		this.name = name;
		this.object = object;
		if (userInfo == null) {
			this.userInfo = Dictionary.EMPTY_DICTIONARY;
		} else if (userInfo instanceof Dictionary) {
			this.userInfo = (Dictionary) userInfo;
		} else {
			this.userInfo = Dictionary.wrap(userInfo);
		}
	}

	public String getName() {
		return name;
	}

	/**
	 * Returns the sender.
	 */
	public Object getObject() {
		return object;
	}

	public Dictionary getUserInfo() {
		return userInfo;
	}

	@Override
	public String toString() {
		return "Notification " + name + " from " + object + " " + userInfo;
	}
}
