package com.sytetix.android.ui.interapp.actions;

import android.net.Uri;

import com.sytetix.android.lib.service.SytetixSharedPreferences;
import com.sytetix.protocol.util.StringUtil;

/**
 * A CONFIG link: the VAP server to use, set by hand,
 * sytetix://config?vap_host=HOST&vap_port=PORT. The port may be left out.
 */
public class ConfigActionInfo extends ActionInfo {

    private final String serverHost;
    private final int serverPort;

    ConfigActionInfo(Uri uri) {
        super(Action.CONFIG, uri);
        serverHost = getParameter(uri, SytetixSharedPreferences.VAP_HOST);
        int port;
        try {
            port = Integer.parseInt(getParameter(uri, SytetixSharedPreferences.VAP_PORT));
        } catch (NumberFormatException e) {
            port = 0;
        }
        serverPort = port;
    }

    public String getServerHost() {
        return serverHost;
    }

    /** The port, or 0 when the link gives none or no number. */
    public int getServerPort() {
        return serverPort;
    }

    @Override
    public String getMissingParameter() {
        return StringUtil.isNullOrEmpty(serverHost) ? SytetixSharedPreferences.VAP_HOST : null;
    }
}
