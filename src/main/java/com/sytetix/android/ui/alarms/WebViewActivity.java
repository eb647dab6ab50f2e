package com.sytetix.android.ui.alarms;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sytetix.android.ui.app.AbstractSytetixActivity;

import java.util.logging.Logger;

/**
 * Shows the web page of a link, such as an alarm choice's, inside the app. The link comes in the
 * intent; it is loaded once, so coming back to the screen keeps the page where it was, unless a
 * new link was handed over ({@link #overrideIgnoreLoad}).
 */
public class WebViewActivity extends AbstractSytetixActivity {

    private static Logger log = Logger.getLogger(WebViewActivity.class.getName());

    /** The link to show. */
    public static final String EXTRA_URL = "key.one.payload";

    private WebView webView;
    private boolean ignoreLoad;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        String url = getIntent().getStringExtra(EXTRA_URL);
        if (!ignoreLoad && url != null) {
            log.info("Loading " + url);
            webView.loadUrl(url);
            ignoreLoad = true;
        }
    }

    /** The next time the screen comes to the front, it loads the link of its intent. */
    public void overrideIgnoreLoad() {
        ignoreLoad = false;
    }
}
