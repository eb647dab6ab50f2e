package com.sytetix.android.ui.util;

import java.util.Properties;
import java.util.logging.Logger;

/**
 * The app's usage events. There is no analytics service: each event is only logged, with what
 * would be sent.
 */
public class AnalyticsUtil {

    private static Logger log = Logger.getLogger(AnalyticsUtil.class.getName());

    public static void trackEvent(String event) {
        trackEvent(event, new Properties());
    }

    /** An event with one property. */
    public static void trackEvent(String event, String key, String value) {
        Properties properties = new Properties();
        properties.put(key, value);
        trackEvent(event, properties);
    }

    public static void trackEvent(String event, Properties properties) {
        log.info("Analytics event \"" + event + "\" " + properties);
    }

    /** A link from another app was opened. */
    public static void trackExternalDeepLinkOpened(String uri) {
        trackEvent("External Deep Link Opened", "uri", uri);
    }
}
