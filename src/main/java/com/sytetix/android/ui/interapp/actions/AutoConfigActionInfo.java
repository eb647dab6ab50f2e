/*
 * Holds an AUTOCONFIG link's server parameter, and reports "server" as missing so that the link is
 * refused before it runs.
 */
package com.sytetix.android.ui.interapp.actions;

import android.net.Uri;

import com.sytetix.protocol.util.StringUtil;

/**
 * An AUTOCONFIG link: the auto-configuration server to configure from,
 * sytetix://autoconfig?server=HOST[:PORT].
 */
public class AutoConfigActionInfo extends ActionInfo {

    public static final String SERVER = "server";

    private final String server;

    AutoConfigActionInfo(Uri uri) {
        super(Action.AUTOCONFIG, uri);
        server = getParameter(uri, SERVER);
    }

    public String getServer() {
        return server;
    }

    @Override
    public String getMissingParameter() {
        return StringUtil.isNullOrEmpty(server) ? SERVER : null;
    }
}
