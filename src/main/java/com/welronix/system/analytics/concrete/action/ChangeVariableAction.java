/*
 * Action recording a named variable changed by an integer amount, stored as a UTF string followed
 * by an int, with no check info.
 */
package com.welronix.system.analytics.concrete.action;

import com.welronix.util.ExtendedDataInputStream;
import com.welronix.util.ExtendedDataOutputStream;

import java.io.IOException;

public class ChangeVariableAction extends AnalyticsAction {
	private String name;
	private int change;

	public ChangeVariableAction() {
		super(ACTION_CHANGE_VARIABLE);
	}

	public ChangeVariableAction(String name, int change) {
		this();
		this.name = name;
		this.change = change;
	}

	@Override
	protected Object readContent(ExtendedDataInputStream stream) throws IOException {
		name = stream.readUTF();
		change = stream.readInt();
		return null;
	}

	@Override
	protected Object writeContent(ExtendedDataOutputStream stream, Long baseTimestamp) throws IOException {
		stream.writeUTF(name);
		stream.writeInt(change);
		return null;
	}

	@Override
	public String toString() {
		return "ChangeVariable: " + name + " to " + change;
	}

	@Override
	protected long checkContent(Object checkInfo) {
		// Example: change 40 adds 40 % 17 = 6; Java's remainder keeps the sign, so -40 adds -6. A
		// null name contributes 234.
		return ((name != null) ? name.hashCode() / 5 : 234) + change % 17;
	}

}
