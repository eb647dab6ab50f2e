package com.sytetix.android.lib.service.app;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;

import com.sytetix.android.lib.service.server.SytetixService;
import com.sytetix.protocol.vap.datamodel.AppInfo;
import com.sytetix.protocol.vap.datamodel.SytetixCaseInsensitiveString;
import com.sytetix.protocol.vap.message.LoginRequest;
import com.sytetix.protocol.vap.message.LogoutRequest;
import com.sytetix.protocol.vap.message.VapMessage;

import java.io.IOException;
import java.util.logging.Logger;

/**
 * The app's one way to the service: it binds to {@link SytetixService}, hands it the app's
 * handler for the messages that come back, and forwards the app's requests.
 */
public class SytetixServiceProxy
{
	private static Logger log = Logger.getLogger(SytetixServiceProxy.class.getName());

	private final Context context;
	private final Handler appHandler;
	private SytetixService service;

	private final ServiceConnection connection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			log.info("Connected to the Sytetix service");
			service = ((SytetixService.LocalBinder)binder).getService();
			service.setAppHandler(appHandler);
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			log.info("Disconnected from the Sytetix service");
			service = null;
		}
	};

	public SytetixServiceProxy(Context context, Handler appHandler)
	{
		this.context = context.getApplicationContext();
		this.appHandler = appHandler;
	}

	public void bind()
	{
		context.bindService(new Intent(context, SytetixService.class), connection, Context.BIND_AUTO_CREATE);
	}

	public void unbind()
	{
		if (service != null) service.setAppHandler(null);
		context.unbindService(connection);
		service = null;
	}

	public boolean isConnectedToService()
	{
		return service != null;
	}

	/** Connects the service to the configured server, once the configuration is there. */
	public void connectToServer()
	{
		if (service != null) service.connectToServer();
	}

	public void logIn(SytetixCaseInsensitiveString username, String password, AppInfo appInfo) throws IOException
	{
		send(new LoginRequest(username, password, null, appInfo));
	}

	public void logInWithSessionToken(SytetixCaseInsensitiveString username, String sessionToken, AppInfo appInfo) throws IOException
	{
		send(new LoginRequest(username, null, sessionToken, appInfo));
	}

	public void logOut() throws IOException
	{
		send(new LogoutRequest());
	}

	private void send(VapMessage m) throws IOException
	{
		SytetixService s = service;
		if (s == null) throw new IOException("Not connected to the Sytetix service");
		s.send(m);
	}
}
