package com.sytetix.android.lib.service.app;

import android.content.Context;

/**
 * How the service reaches the app: each message goes to the app's handler as an
 * {@link android.os.Message} whose what is the code and whose obj is the payload.
 */
public interface SytetixAppCommunicator
{
	void enqueueMessageToApp(int code, Object obj);

	Context getAppContext();
}
