/*
 * An analytics action that records a named variable set to an int. The name is serialized as a UTF
 * string followed by a 4-byte int, and readContent restores the fields in that same order.
 */
package com.welronix.system.analytics.concrete.action;

import com.welronix.util.ExtendedDataInputStream;
import com.welronix.util.ExtendedDataOutputStream;

import java.io.IOException;

public class SetVariableAction extends AnalyticsAction
{
	private String name;
	private int value;
	
	public SetVariableAction()
	{
		super(ACTION_SET_VARIABLE);
	}
	
	public SetVariableAction(String variable, int value)
	{
		this();
		this.name = variable;
		this.value = value;
	}
	
	@Override
	protected Object readContent(ExtendedDataInputStream in) throws IOException
	{
		name = in.readUTF();
		value = in.readInt();
		return null;
	}

	@Override
	protected Object writeContent(ExtendedDataOutputStream out, Long timestamp) throws IOException
	{
		out.writeUTF(name);
		out.writeInt(value);
		return null;
	}

	@Override
	public String toString()
	{
		return "SetVariable: " + name + " to " + value;
	}

	@Override
	protected long checkContent(Object info)
	{
		// Java's % keeps the sign of the value, so a value of -50 adds -6; a null name contributes
		// 321 in place of hashCode/5.
		return (name != null ? name.hashCode()/5 : 321) + value%44;
	}

}
