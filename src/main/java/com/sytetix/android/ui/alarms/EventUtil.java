package com.sytetix.android.ui.alarms;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.sytetix.android.R;
import com.sytetix.android.lib.storage.alarm.Alarm;
import com.sytetix.android.ui.app.AbstractSytetixActivity;
import com.sytetix.android.ui.app.AbstractSytetixApplication;
import com.sytetix.android.ui.interapp.actions.Action;
import com.sytetix.android.ui.interapp.actions.ActionInfo;
import com.sytetix.protocol.vap.message.WctpReply;
import com.sytetix.protocol.vap.message.WctpStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * An alarm's reply choices, and what goes to the server about an alarm: the read receipt and the
 * reply. Both go out under the msg_key of the alarm's request, which is what the server's ack
 * carries back and what the alarm manager matches the ack against.
 */
public class EventUtil {

    private static Logger log = Logger.getLogger(EventUtil.class.getName());

    /** Separates a choice's text from its link, as in "Open chart|https://ehr.example/chart/12". */
    public static final String CHOICE_LINK_SEPARATOR = "|";

    private static final String URI_SCHEME_HTTP = "http";
    private static final String URI_SCHEME_HTTPS = "https";

    /**
     * One reply choice of an alarm: the text shown and sent as the reply, and the link the choice
     * opens, if any.
     */
    public static class Choice {
        private final String text;
        private final String actionUri;

        Choice(String text, String actionUri) {
            this.text = text;
            this.actionUri = actionUri;
        }

        public String getText() {
            return text;
        }

        /** The link the choice opens, or null. */
        public String getActionUri() {
            return actionUri;
        }
    }

    private EventUtil() {
    }

    /**
     * The alarm's choices in the order the request gives them. A choice written "TEXT|LINK" opens
     * the link when chosen; a choice calling through the app (a sytetix://voice link) is left out
     * when the app has no voice. An alarm that offers no choice gets one to acknowledge it, so
     * that every alarm can be answered.
     */
    public static List<Choice> getChoices(Context context, boolean hasVoiceSupport, Alarm alarm) {
        List<Choice> choices = new ArrayList<Choice>();
        List<String> offered = alarm.getRequest().getChoices();
        if (offered != null) {
            for (String choice : offered) {
                int separator = choice.indexOf(CHOICE_LINK_SEPARATOR);
                String text = separator < 0 ? choice : choice.substring(0, separator).trim();
                String uri = separator < 0 ? null : choice.substring(separator + 1).trim();
                if (!hasVoiceSupport && uri != null && isAction(uri, Action.VOICE)) {
                    continue;
                }
                choices.add(new Choice(text, uri));
            }
        }
        if (choices.isEmpty()) {
            choices.add(new Choice(context.getString(R.string.alarm_choice_acknowledge), null));
        }
        return choices;
    }

    /** Whether the link is the app's forced logout (sytetix://logout?force=true). */
    public static boolean isForcedLogoutUri(String uri) {
        ActionInfo info = uri != null ? ActionInfo.createFromUri(Uri.parse(uri)) : null;
        return info != null && info.isForcedLogout();
    }

    private static boolean isAction(String uri, Action action) {
        return ActionInfo.createFromUri(Uri.parse(uri)).getAction() == action;
    }

    /**
     * Opens a chosen link: a web link in the app's web view screen (the one already open takes
     * the new link), any other through the app, which runs its own links and hands the rest to
     * the app that handles them.
     */
    public static void handleChoiceUri(AbstractSytetixActivity activity, String uri) {
        AbstractSytetixApplication app = AbstractSytetixApplication.getInstance();
        Uri link = Uri.parse(uri);
        if (URI_SCHEME_HTTP.equalsIgnoreCase(link.getScheme()) || URI_SCHEME_HTTPS.equalsIgnoreCase(link.getScheme())) {
            Context context = activity != null ? activity : app;
            Intent intent = new Intent(context, app.getWebViewActivityClass());
            intent.putExtra(WebViewActivity.EXTRA_URL, uri);
            AbstractSytetixActivity webView = app.getWebViewActivity();
            if (webView != null) {
                ((WebViewActivity) webView).overrideIgnoreLoad();
                webView.bringMeToFront(intent);
            } else {
                if (activity == null) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                context.startActivity(intent);
            }
        } else {
            log.info("Opening alarm link " + uri);
            app.openUri(link, false);
        }
    }

    /** Tells the server that the user read the alarm; acknowledged as 301. */
    public static void sendReadReceiptForAlarm(Alarm alarm) {
        WctpStatus status = new WctpStatus(alarm.getId(), WctpStatus.Status.READ);
        status.setMsgKey(alarm.getRequest().getMsgKey());
        AbstractSytetixApplication.getProxy().sendWctpStatus(status);
    }

    /** Sends the user's choice as the alarm's reply; acknowledged as 304. */
    public static void sendAlarmResponse(Context context, Alarm alarm, Choice choice) {
        WctpReply reply = new WctpReply(alarm.getId(), choice.getText());
        reply.setMsgKey(alarm.getRequest().getMsgKey());
        log.info("Replying '" + choice.getText() + "' to alarm " + alarm.getId());
        AbstractSytetixApplication.getProxy().sendWctpReply(reply);
    }
}
