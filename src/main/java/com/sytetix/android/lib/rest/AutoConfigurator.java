/*
 * Fetches the configuration as JSON over HTTP and writes it to the shared preferences, then tells
 * the listener on the main thread. start() runs fetch() on its own thread; fetch() builds the URL,
 * requires HTTP 200, parses the body as a JSON object and passes it to store(). fetch() returns
 * null on success or the error's text, which start() wraps in an ErrorReport with code 108.
 */
package com.sytetix.android.lib.rest;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sytetix.android.lib.service.SytetixSharedPreferences;
import com.sytetix.android.lib.system.ErrorReport;
import com.sytetix.protocol.util.ExceptionUtil;
import com.sytetix.protocol.vap.datamodel.LicensedCapabilities;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Fetches the app's configuration from the auto-configuration endpoint over HTTP
 * (GET http://HOST:PORT/autoconfig?client_type=TYPE) and stores it in
 * {@link SytetixSharedPreferences}: the VAP server's host and port, the supported features and
 * each setting. The host may name its own port ("host:port"). The listener hears the outcome on
 * the main thread; a failure is error 108.
 */
public class AutoConfigurator
{
	private static Logger log = Logger.getLogger(AutoConfigurator.class.getName());

	public final static int AUTOCONFIG_ERROR = 108;
	private final static int TIMEOUT_MILLIS = 10000;

	public interface Listener
	{
		void autoConfigured();

		void autoConfigurationFailed(ErrorReport error);
	}

	private final String host;
	private final LicensedCapabilities.ClientType clientType;
	private final int port;
	private final Listener listener;

	public AutoConfigurator(String host, LicensedCapabilities.ClientType clientType, int port, Listener listener)
	{
		this.host = host;
		this.clientType = clientType;
		this.port = port;
		this.listener = listener;
	}

	/** Fetches and stores the configuration in the background. */
	public void start()
	{
		final Handler main = new Handler(Looper.getMainLooper());
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				// Network I/O stays on this worker thread. Only the listener call is posted to the
				// main looper.
				final String error = fetch();
				main.post(new Runnable()
				{
					@Override
					public void run()
					{
						if (error == null) listener.autoConfigured();
						else listener.autoConfigurationFailed(new ErrorReport(AUTOCONFIG_ERROR, error, true));
					}
				});
			}
		}, "autoconfig").start();
	}

	/** Fetches and stores the configuration; returns null, or what went wrong. */
	private String fetch()
	{
		// A host containing a colon is taken to carry its own port, and the port field is then
		// ignored. For example, "cfg" with port 80 becomes "cfg:80", while "cfg:8080" stays as it
		// is.
		String address = host.contains(":") ? host : host + ":" + port;
		HttpURLConnection c = null;
		try
		{
			URL url = new URL("http://" + address + "/autoconfig?client_type=" + clientType);
			log.info("Auto-configuring from " + url);
			c = (HttpURLConnection)url.openConnection();
			c.setConnectTimeout(TIMEOUT_MILLIS);
			c.setReadTimeout(TIMEOUT_MILLIS);
			// Any status other than 200, a redirect included, counts as a failure, and the body is
			// not read.
			if (c.getResponseCode() != HttpURLConnection.HTTP_OK)
			{
				return "HTTP " + c.getResponseCode() + " from " + url;
			}
			JsonObject config;
			try (Reader in = new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8))
			{
				config = JsonParser.parseReader(in).getAsJsonObject();
			}
			store(config);
			return null;
		}
		catch (IOException | RuntimeException e)
		{
			// Catching RuntimeException as well turns malformed JSON, a missing "features",
			// "vap_host" or "vap_port" key, or a non-numeric feature into the returned error text.
			log.warning("Auto-configuration failed: " + ExceptionUtil.toString(e));
			return e.toString();
		}
		finally
		{
			// Runs on every path, including the early return for a non-200 status.
			if (c != null) c.disconnect();
		}
	}

	private void store(JsonObject config)
	{
		StringBuilder features = new StringBuilder();
		// Feature numbers are joined with commas, so [3, 7] becomes "3,7"; isFeatureSupported
		// splits this string again.
		for (JsonElement f : config.getAsJsonArray("features"))
		{
			if (features.length() > 0) features.append(',');
			features.append(f.getAsInt());
		}
		SharedPreferences.Editor editor = SytetixSharedPreferences.getInstance().getSharedPrefs().edit()
				.putString(SytetixSharedPreferences.VAP_HOST, config.get("vap_host").getAsString())
				.putInt(SytetixSharedPreferences.VAP_PORT, config.get("vap_port").getAsInt())
				.putString(SytetixSharedPreferences.FEATURES, features.toString());
		if (config.has("settings"))
		{
			for (Map.Entry<String, JsonElement> setting : config.getAsJsonObject("settings").entrySet())
			{
				JsonElement v = setting.getValue();
				// Primitives are stored as plain text (true becomes "true"), while arrays and
				// objects are stored as JSON text.
				editor.putString(setting.getKey(), v.isJsonPrimitive() ? v.getAsString() : v.toString());
			}
		}
		// Reached only after every required key has been read, so a failure earlier in store()
		// writes nothing at all.
		editor.apply();
	}
}
