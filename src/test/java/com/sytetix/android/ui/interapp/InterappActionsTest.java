package com.sytetix.android.ui.interapp;

import android.net.Uri;

import com.sytetix.android.Device;
import com.sytetix.android.StubbedApp;
import com.sytetix.android.lib.service.SytetixSharedPreferences;
import com.sytetix.android.lib.storage.directory.DirectoryCache;
import com.sytetix.android.one.session.SytetixOneLoginActivity;
import com.sytetix.android.ui.app.AbstractSytetixApplication;
import com.sytetix.android.ui.configuration.SytetixConfigManager;
import com.sytetix.android.lib.storage.directory.DirectoryNode;
import com.sytetix.android.ui.interapp.actions.*;
import com.sytetix.android.ui.interapp.actions.actionhandler.DefaultActionStrategy;
import com.sytetix.android.ui.interapp.actions.actionhandler.VoiceActionStrategy;
import com.sytetix.android.ui.interapp.actions.actionlisteners.VoiceStrategyListener;
import com.sytetix.protocol.util.JsonUtil;
import com.sytetix.protocol.vap.datamodel.SytetixCaseInsensitiveString;
import com.sytetix.protocol.vap.datamodel.User;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class InterappActionsTest {

    /** Records what a strategy asks of its listener. */
    static class Listener implements VoiceStrategyListener {
        final List<String> heard = new ArrayList<>();
        public void onActionStrategySettings(ActionSettings s) { heard.add("settings"); }
        public void onActionStrategyError(Uri uri) { heard.add("error " + uri.getQueryParameter("errorCode")); }
        public boolean onVoiceStrategyActionUser(DirectoryNode user) { heard.add("user " + user.getUsername()); return true; }
        public boolean onVoiceStrategyActionCallNumber(String number) { heard.add("number " + number); return true; }
        public boolean onVoiceStrategyActionAnswerCall(VoiceActionInfo info) { heard.add("answer " + info.getUuid() + " " + info.getNumber() + " " + info.getName()); return true; }
        public boolean onVoiceStrategyActionDialer() { heard.add("dialer"); return true; }
    }

    private static ActionInfo parse(String link) {
        return ActionInfo.createFromUri(Uri.parse(link));
    }

    @After
    public void tearDown() {
        DirectoryCache.getDirectory().clear();
    }

    @Test
    public void linksParseIntoTheirActions() {
        assertEquals("caller://done", parse("sytetix://config?vap_host=10.0.0.5&x-success=caller%3A%2F%2Fdone").getXSuccess());

        ActionInfo logout = parse("sytetix://logout?force=true&fastForce=true&x-success=caller://out");
        assertTrue(logout.isForcedLogout());
        assertTrue(logout.getSettings().isFastForceAction());
        logout.resetXCallbacks();
        assertFalse(logout.getSettings().hasSuccessUri());
        assertFalse(parse("sytetix://logout").isForcedLogout());

        VoiceActionInfo call = (VoiceActionInfo) parse("sytetix://voice?number=5551234&mode=modal");
        assertFalse(call.isAnswerCall());
        assertEquals("5551234", call.getNumber());
        assertEquals(ActionSettings.RunMode.MODAL, call.getSettings().getMode());
        VoiceActionInfo answer = (VoiceActionInfo) parse("sytetix://voice?uuid=c1&callerIdNumber=1002&callerIdName=Bob");
        assertTrue(answer.isAnswerCall());
        assertEquals("1002", answer.getNumber());
        assertEquals("Bob", answer.getName());

        assertEquals(Action.VOICE_HISTORY, parse("sytetix://voice-history").getAction());
        assertEquals(Action.UNKNOWN, parse("sytetix://bogus").getAction());
        assertEquals(Action.UNKNOWN, parse("https://example.com/voice?number=1").getAction());
    }

    @Test
    public void theConfigAndAutoconfigLinksOfAnotherAppConfigureTheApp() throws Exception {
        StubbedApp stubbed = new StubbedApp();
        try {
            // no managed configuration: the launcher waits for one
            Device device = stubbed.device;
            SytetixSharedPreferences prefs = SytetixSharedPreferences.getInstance();
            device.launch();
            device.settle(0.5);
            assertFalse(device.current() instanceof SytetixOneLoginActivity);
            device.open("sytetix://config?vap_host=127.0.0.1&vap_port=" + stubbed.server.getVapPort());
            device.until(SytetixOneLoginActivity.class);
            assertEquals(AbstractSytetixApplication.ServerConnectionState.READY, stubbed.app.getServerConnectionState());
            assertFalse(prefs.shouldUseAutoConfig());
            assertNull(prefs.getSharedPrefs().getString("sip_host", null));
            device.open("sytetix://autoconfig?server=127.0.0.1:" + stubbed.server.getHttpPort());
            device.until(() -> prefs.getSharedPrefs().getString("sip_host", null) != null);
            assertTrue(prefs.shouldUseAutoConfig());
            assertEquals(SytetixConfigManager.CONFIGURATION_TYPE_CONFIG_LINK, prefs.getConfigurationType());
            device.until(SytetixOneLoginActivity.class);
        } finally {
            stubbed.stop();
        }
    }

    @Test
    public void aRefusedActionAnswersTheCallerOnce() {
        Listener listener = new Listener();
        DefaultActionStrategy<Listener> strategy = new DefaultActionStrategy<>(listener);
        ActionInfo noHost = parse("sytetix://config?vap_port=7000&x-error=caller://err");
        assertFalse(strategy.executeAction(noHost));
        assertFalse(strategy.executeAction(noHost));
        assertFalse(strategy.executeAction(parse("sytetix://bogus?x-error=caller://err")));
        assertTrue(strategy.executeAction(parse("sytetix://logout")));
        assertTrue(strategy.executeAction(null));
        assertEquals("[error 2, error 1, settings]", listener.heard.toString());
    }

    @Test
    public void voiceLinksCallTakeOrDialButNeverOneself() {
        User alice = new JsonUtil(JsonUtil.VAP_DATE_FORMAT).getClassFromJsonString("{\"obj_id\":{\"obj_type\":\"user\",\"id\":\"u1\"},"
                + "\"username\":\"alice\",\"domain\":\"sytetix.local\",\"extension\":\"1001\"}", User.class);
        DirectoryCache.getDirectory().setLoggedInUser(alice);
        Listener listener = new Listener();
        VoiceActionStrategy strategy = new VoiceActionStrategy(listener, new SytetixCaseInsensitiveString("Alice"), "sytetix.local");

        assertTrue(strategy.executeAction(parse("sytetix://voice?number=5551234")));
        assertTrue(strategy.executeAction(parse("sytetix://voice?uuid=c1&callerIdNumber=1002&callerIdName=Bob")));
        assertTrue(strategy.executeAction(parse("sytetix://voice")));
        assertFalse(strategy.executeAction(parse("sytetix://voice?number=1001&x-error=caller://err")));
        assertTrue(new VoiceActionStrategy(listener, new SytetixCaseInsensitiveString("bob"), "sytetix.local")
                .executeAction(parse("sytetix://voice?number=1001")));
        assertEquals("[settings, number 5551234, settings, answer c1 1002 Bob, settings, dialer, settings, error 3, settings, user alice]",
                listener.heard.toString());
    }
}
