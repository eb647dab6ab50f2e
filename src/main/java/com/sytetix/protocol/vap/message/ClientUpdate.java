package com.sytetix.protocol.vap.message;

import com.sytetix.protocol.vap.datamodel.AppInfo;
import com.sytetix.protocol.vap.datamodel.PushData;

/**
 * Tells the server the client's application and its push data. Acknowledged by an {@link Ack}.
 */
public class ClientUpdate extends VapMessage
{
	private AppInfo app_info;
	private PushData push_data;

	public ClientUpdate()
	{
	}

	public ClientUpdate(AppInfo appInfo, PushData pushData)
	{
		this.app_info = appInfo;
		this.push_data = pushData;
	}
}
