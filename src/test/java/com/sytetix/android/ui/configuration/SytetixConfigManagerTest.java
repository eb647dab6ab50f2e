/*
 * Checks which auto-configuration endpoint the app contacts after its MDM restriction changes.
 * Three loopback listeners stand in for the MDM endpoint, a second MDM endpoint and the last host
 * set. Each check puts a restriction bundle in place, broadcasts the restrictions-changed intent,
 * and runs the main looper so the app reacts. It then polls the listeners in a fixed order and
 * reports the first one that received a connection. The stored preferences set up before each
 * check decide whether the MDM value, the last host or neither is used.
 */
package com.sytetix.android.ui.configuration;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.sytetix.android.Device;
import com.sytetix.android.lib.service.SytetixSharedPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Which auto-configuration endpoint the app asks as its MDM restriction changes: the MDM one or the last one set. */
@RunWith(RobolectricTestRunner.class)
public class SytetixConfigManagerTest {

    /**
     * Three listeners on free loopback ports. The LinkedHashMap keeps insertion order, so polling
     * tries "mdm", then "newMdm", then "last".
     */
    private final Map<String, ServerSocket> endpoints = new LinkedHashMap<String, ServerSocket>();
    /** Held open, unanswered, so that no fetch fails and is repeated by HttpURLConnection. */
    private final List<Socket> asked = new ArrayList<Socket>();
    private Application app;
    private SytetixSharedPreferences prefs;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        prefs = SytetixSharedPreferences.getInstance();
        for (String name : new String[] {"mdm", "newMdm", "last"}) {
            ServerSocket endpoint = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
            // The 20 ms timeout makes accept throw instead of blocking. One round over three
            // listeners takes about 60 ms, so the 50 rounds in configureWithMdm wait roughly three
            // seconds before answering "none".
            endpoint.setSoTimeout(20);
            endpoints.put(name, endpoint);
        }
        // The stored host points at the "last" listener, which is the fallback the tests expect
        // whenever the MDM value is not taken.
        prefs.setAutoconfigHost(address("last"));
    }

    @After
    public void tearDown() throws IOException {
        for (Socket socket : asked) socket.close();
        for (ServerSocket endpoint : endpoints.values()) endpoint.close();
    }

    private String address(String name) {
        return "127.0.0.1:" + endpoints.get(name).getLocalPort();
    }

    /** The device manager gives the app the MDM restriction server_autoconfig; names the endpoint asked, or "none". */
    private String configureWithMdm(String mdmValue) {
        Bundle restrictions = new Bundle();
        restrictions.putString("server_autoconfig", mdmValue);
        // The restrictions are published through this static field. The broadcast below only
        // signals that they changed.
        Device.ManagedConfiguration.restrictions = restrictions;
        app.sendBroadcast(new Intent(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED));
        // The restrictions-changed receiver runs on the main looper, so nothing is fetched until
        // the looper is idled here.
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < 50; i++) {
            for (Map.Entry<String, ServerSocket> endpoint : endpoints.entrySet()) {
                try {
                    // The first listener that accepts a connection names the answer. Its socket
                    // goes into the list kept open until tearDown.
                    asked.add(endpoint.getValue().accept());
                    return endpoint.getKey();
                } catch (IOException e) {
                    // not this one
                }
            }
        }
        return "none";
    }

    @Test
    public void aValidMdmAddressIsUsedAndAnInvalidOneFallsBackToTheLastHost() throws IOException {
        assertEquals("mdm", configureWithMdm(address("mdm")));
        assertEquals("last", configureWithMdm("http://" + address("mdm")));
        assertEquals("last", configureWithMdm("not a host"));
    }

    @Test
    public void anOverridingOrManualConfigurationHoldsUntilTheMdmAddressChanges() throws IOException {
        prefs.setMdmServerAutoconfig(address("mdm"));
        // The stored MDM value already equals the one about to arrive, and the configuration type
        // says a config link set it. The unchanged MDM value therefore leaves the link's host in
        // charge.
        prefs.setConfigurationType(SytetixConfigManager.CONFIGURATION_TYPE_CONFIG_LINK);
        assertEquals("last", configureWithMdm(address("mdm")));

        prefs.setConfigurationType(SytetixConfigManager.CONFIGURATION_TYPE_MDM);
        prefs.setUseAutoConfig(false);
        // With the type set to MDM but auto-configuration switched off, the same unchanged value
        // makes no endpoint get asked.
        assertEquals("none", configureWithMdm(address("mdm")));

        // A different MDM address takes over despite both stored settings. Sending it a second
        // time still asks the new endpoint.
        assertEquals("newMdm", configureWithMdm(address("newMdm")));
        assertEquals("newMdm", configureWithMdm(address("newMdm")));
    }
}
