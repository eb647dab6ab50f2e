package com.sytetix.android.lib.service.server;

import android.content.ComponentName;

import java.io.Serializable;

/**
 * How the app wants {@link SytetixService} to run: given to it as an extra of the start intent.
 * When the user removes the app's task, the service can broadcast the restart action, to the
 * named receiver where implicit broadcasts don't reach manifest receivers.
 */
public class SytetixServiceRunConfiguration implements Serializable
{
	public final static String RESTART_ACTION = "android.intent.action.service.RESTART_SYTETIX";

	private final String appName;
	private boolean sendRestartBroadcastOnTaskRemoved;
	private ComponentName restartBroadcastComponentName;

	public SytetixServiceRunConfiguration(String appName)
	{
		this.appName = appName;
	}

	public String getAppName()	{	return appName;	}

	public boolean isSendRestartBroadcastOnTaskRemoved()	{	return sendRestartBroadcastOnTaskRemoved;	}
	public void setSendRestartBroadcastOnTaskRemoved(boolean send)	{	this.sendRestartBroadcastOnTaskRemoved = send;	}

	public ComponentName getRestartBroadcastComponentName()	{	return restartBroadcastComponentName;	}
	public void setRestartBroadcastComponentName(ComponentName name)	{	this.restartBroadcastComponentName = name;	}
}
