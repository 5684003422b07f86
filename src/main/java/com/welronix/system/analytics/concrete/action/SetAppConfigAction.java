/*
 * An analytics action that carries a single app-config ID. The ID is written with writeUnsignedInt
 * and read back with readUnsignedInt. The no-argument constructor leaves the ID at zero until
 * readContent fills it from the stream.
 */
package com.welronix.system.analytics.concrete.action;

import com.welronix.util.ExtendedDataInputStream;
import com.welronix.util.ExtendedDataOutputStream;

import java.io.IOException;

public class SetAppConfigAction extends AnalyticsAction
{
	private long appConfigID;
	
	public SetAppConfigAction()
	{
		super(ACTION_SET_APP_CONFIG);
	}
	
	public SetAppConfigAction(long appConfigID)
	{
		this();
		this.appConfigID = appConfigID;
	}
	
	public long getAppConfigID()
	{
		return appConfigID;
	}
	
	@Override
	protected Object readContent(ExtendedDataInputStream in) throws IOException
	{
		appConfigID = in.readUnsignedInt();
		return null;
	}

	@Override
	protected Object writeContent(ExtendedDataOutputStream out, Long timestamp) throws IOException
	{
		out.writeUnsignedInt(appConfigID);
		return null;
	}

	@Override
	public String toString()
	{
		return "SetAppConfig: appConfigID=" + appConfigID;
	}

	@Override
	protected long checkContent(Object info)
	{
		// The result depends only on the ID, taken modulo 34; for example, an ID of 100 gives 32.
		return appConfigID%34;
	}

}
