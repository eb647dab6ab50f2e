/*
 * Checks that the config and autoconfig links another app opens can configure a fresh install that
 * has no managed configuration. The config link gives a direct server address, and the app must
 * reach the login screen without turning on auto-configuration. The autoconfig link then points at
 * the stub server's HTTP port, which fills in the SIP settings and records a link as the source of
 * the configuration.
 */
package com.sytetix.android.ui.interapp;

import com.sytetix.android.Device;
import com.sytetix.android.StubbedApp;
import com.sytetix.android.lib.service.SytetixSharedPreferences;
import com.sytetix.android.one.session.SytetixOneLoginActivity;
import com.sytetix.android.ui.app.AbstractSytetixApplication;
import com.sytetix.android.ui.configuration.SytetixConfigManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
/** Another app's CONFIG and AUTOCONFIG links. */
public class InterappActionsTest {

    @Test
    public void theConfigAndAutoconfigLinksOfAnotherAppConfigureTheApp() throws Exception {
        // The stubbed app is built by hand and stopped in finally, because these checks need a
        // device without managed configuration.
        StubbedApp stubbed = new StubbedApp();
        try {
            // no managed configuration: the launcher waits for one
            Device device = stubbed.device;
            SytetixSharedPreferences prefs = SytetixSharedPreferences.getInstance();
            device.launch();
            device.settle(0.5);
            // Half a second after launch, no login screen may show while configuration is missing.
            assertFalse(device.current() instanceof SytetixOneLoginActivity);
            device.open("sytetix://config?vap_host=127.0.0.1&vap_port=" + stubbed.server.getVapPort());
            device.until(SytetixOneLoginActivity.class);
            assertEquals(AbstractSytetixApplication.ServerConnectionState.READY, stubbed.app.getServerConnectionState());
            assertFalse(prefs.shouldUseAutoConfig());
            // A direct server address sets no SIP host; only auto-configuration fills it in.
            assertNull(prefs.getSharedPrefs().getString("sip_host", null));
            device.open("sytetix://autoconfig?server=127.0.0.1:" + stubbed.server.getHttpPort());
            // The SIP host appears once the auto-configuration fetch from the stub server has been
            // applied.
            device.until(() -> prefs.getSharedPrefs().getString("sip_host", null) != null);
            assertTrue(prefs.shouldUseAutoConfig());
            assertEquals(SytetixConfigManager.CONFIGURATION_TYPE_CONFIG_LINK, prefs.getConfigurationType());
            device.until(SytetixOneLoginActivity.class);
        } finally {
            stubbed.stop();
        }
    }
}
