/*
 * A keypad dialer that builds a number from key presses and either starts an outgoing call with it
 * or, while a transfer is in progress, uses it as the transfer target. Keys append to
 * displayedNumber, which is shown formatted and controls whether the delete button is visible. The
 * call button calls checkMicPermissionAndMakeCall. makeCallWithPermissionGranted validates the
 * number, then either transfers blind or starts a call, which is tagged for attended transfer in
 * that mode, and finishes on success. If the call being transferred ends first, the screen closes.
 * When opened for an inter-app action, cancel can open that action's cancel URI instead of only
 * finishing.
 */
package com.sytetix.android.one.voice;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sytetix.android.R;
import com.sytetix.android.lib.storage.voice.VoiceCallUser;
import com.sytetix.android.lib.voice.VoiceInfoManager;
import com.sytetix.android.one.util.VoiceHelper;
import com.sytetix.android.one.voice.controls.KeypadListener;
import com.sytetix.android.one.voice.controls.KeypadView;
import com.sytetix.android.ui.app.AbstractSytetixActivity;
import com.sytetix.android.ui.util.AnalyticsUtil;
import com.sytetix.android.ui.util.SytetixTextFormatUtil;
import com.sytetix.sip.SIPCallId;

import java.io.Serializable;
import java.util.Properties;
import java.util.logging.Logger;

public class PhoneDialerActivity extends AbstractSytetixActivity implements View.OnClickListener, KeypadListener {
    private static Logger log = Logger.getLogger(PhoneDialerActivity.class.getName());

    /**
     * Unformatted dialed characters. Starts empty, grows by one key in displayDigit and shrinks by
     * one in removeDigit.
     */
    private String displayedNumber = "";

    private TextView phoneDisplayText;
    private ImageButton callButton;
    private ImageButton deleteButton;
    /**
     * The call being transferred, captured at creation. onCallFinished compares its id with each
     * finished call.
     */
    private SIPCallId transferCall;
    private LinearLayout mCtrlsRow;
    /**
     * True when an inter-app action was present at creation. It only affects the cancel button and
     * is cleared once a call or transfer goes ahead.
     */
    private boolean mShouldCancelAction;


    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getVoiceInfo().transferringCall()) {
            transferCall = getVoiceInfo().getTransferredCall();
        }

        // Applied only when the extra is a Boolean. A missing extra or one of another type leaves
        // canDisplayLockScreen as the superclass set it.
        Serializable possibleLockScreenIndicator = super.getExtraSerializableData();
        if (possibleLockScreenIndicator != null && possibleLockScreenIndicator instanceof Boolean) {
            canDisplayLockScreen = ((Boolean) possibleLockScreenIndicator);
        }

        setContentView(R.layout.activity_phone_dialer);

        phoneDisplayText = (TextView) findViewById(R.id.phone_dialer_dial_display);
        callButton = (ImageButton) findViewById(R.id.phone_dialer_answer);

        // During a blind transfer the call button shows the forward drawable.
        if (getVoiceInfo().transferringCall() &&
                (getVoiceInfo().getTransferType() == VoiceInfoManager.TransferType.BLIND_TRANSFER)) {
            callButton.setBackgroundResource(R.drawable.selector_voice_forward);
        }
        callButton.setOnClickListener(this);

        deleteButton = (ImageButton) findViewById(R.id.phone_dialer_delete);
        deleteButton.setOnClickListener(this);

        KeypadView keypadView = (KeypadView) findViewById(R.id.phone_dialer_keypad_view);
        keypadView.setKeypadListener(this);
        
        mCtrlsRow = (LinearLayout) findViewById(R.id.phone_dialer_buttons);
        // With the maximum number of calls active, the call button starts out disabled. It is the
        // same button as callButton, found through the controls row.
        if (getVoiceInfo().maxCallsReached()) {
            ImageButton callButton = (ImageButton) mCtrlsRow.findViewById(R.id.phone_dialer_answer);
            callButton.setEnabled(false); // disable this button since the maximum number of calls is active
        }

        setupActionBar();
        handleInterAppAction();
    }

    /**
     * While a transfer is in progress, both the return-to-call banner and showing active events on
     * resume are suppressed.
     */
    @Override
    public boolean shouldShowReturnToCallBanner() {
        return !getVoiceInfo().transferringCall();
    }

    @Override
    public boolean canDisplayActiveEventsOnResume() {
        return !getVoiceInfo().transferringCall();
    }

    /**
     * Only "voice.trigger" maps to VoiceActivity; any other trigger throws.
     */
    @Override
    protected Class<? extends AbstractSytetixActivity> getNextActivity(final String trigger) {
        if (trigger.equals("voice.trigger")) {
            return VoiceActivity.class;
        }
        throw new RuntimeException("Unsupported activity change trigger: " + trigger);
    }

    /**
     * Drops the last character if there is one and redraws the display. "123" becomes "12"; "1"
     * becomes "" and hides delete. An empty number just redraws.
     */
    private void removeDigit() {
        if (displayedNumber.length() > 0) {
            displayedNumber = displayedNumber.substring(0, displayedNumber.length() - 1);
        }

        phoneDisplayText.setText(SytetixTextFormatUtil.getFormattedPhoneNumber(displayedNumber));

        if (displayedNumber.length() == 0) {
            deleteButton.setVisibility(View.GONE);
        }
    }

    /**
     * Delete becomes visible after any append of non-empty text.
     */
    private void displayDigit(final String digit) {
        displayedNumber += digit;

        phoneDisplayText.setText(SytetixTextFormatUtil.getFormattedPhoneNumber(displayedNumber));

        if (displayedNumber.length() > 0) {
            deleteButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // show nothing on menu
        return true;
    }

    private void handleInterAppAction() {
    	if (getInterAppActionInfo() != null) {
    		mShouldCancelAction = true;
    	}
        
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.phone_dialer_answer:
                checkMicPermissionAndMakeCall();
                break;
            case R.id.phone_dialer_delete:
                removeDigit();
                break;
            // Opens the inter-app cancel URI when an action was present at creation and it yields
            // a non-null URI; otherwise the screen simply finishes.
            case R.id.ab_phone_dialer_cancel:
            	if (mShouldCancelAction && getInterAppActionInfo().createCancelUri() != null) {
            		openUri(getInterAppActionInfo().createCancelUri());
            	} else {
            		finish();
            	}
            	
                break;

        }
    }

    /**
     * Records a "Call Transferred" event with Keypad as the lookup and the style as Attended or
     * Blind.
     */
    private void analyticsTrackCallTransfer(boolean attendedTransfer) {
        Properties p = new Properties();
        p.put("transferLookup", "Keypad");
        p.put("transferStyle", attendedTransfer ? "Attended" : "Blind");

        AnalyticsUtil.trackEvent("Call Transferred", p);
    }

    /**
     * Checks run in order: empty number, the user's own extension, then the transfer target equal
     * to the transferred party. Each failure shows a toast and keeps the screen open.
     */
    @Override
    public void makeCallWithPermissionGranted() {
        if (displayedNumber.length() == 0) {
            toastShort(getString(R.string.invalid_phone_number));
            return;
        }

        if (super.getSytetixApp().getLoggedInUser().getExtension().equals(displayedNumber)) {
            toastShort(getString(R.string.voice_calling_self));
            return;
        }

        if (getVoiceInfo().transferringCall()) {
            String transferredParty = getVoiceInfo().getTransferredParty();
            if (transferredParty != null && displayedNumber.equals(transferredParty)) {
                toastShort(getString(R.string.voice_call_transfer_loop_error));
                return;
            }
        }

        // A transfer of any type other than attended is done directly here. Every other case
        // starts an outgoing call.
        if (getVoiceInfo().transferringCall() &&
                getVoiceInfo().getTransferType() != VoiceInfoManager.TransferType.ATTENDED_TRANSFER) {
            transferCall(displayedNumber);
            analyticsTrackCallTransfer(false);
        } else {
            VoiceCallUser vcu = VoiceHelper.createVoiceCallUser(this, displayedNumber);
            // Checks only the transfer type. An attended transfer carries the transferred call's
            // id on the new call and is tracked as a transfer rather than as a keypad call.
            if (getVoiceInfo().getTransferType() == VoiceInfoManager.TransferType.ATTENDED_TRANSFER) {
                vcu.setAttendedTransferSipCallId(getVoiceInfo().getTransferredCall());
                analyticsTrackCallTransfer(true);
            } else {
                Properties p = new Properties();
                p.put("numberDialed", displayedNumber);

                AnalyticsUtil.trackEvent("Call Initiated Via Keypad", p);
            }
            vcu.setCallBy(VoiceCallUser.CallByField.CALL_BY_PHONE);

            boolean callStartSuccess = startOutgoingCall(vcu, false);
            
            // When the call cannot start, the screen stays open with the button enabled so the
            // user can retry.
            if (!callStartSuccess) {
                return; // don't kill the activity if we can't call right now
            } 
        }
        

        // disable button once clicked so the user can't start multiple calls by tapping it repeatedly
        callButton.setEnabled(false);
        mShouldCancelAction = false;
        finish();
    }

    /**
     * Numbers 1 to 9 append that digit. For keypad type 2, 0 gives plus and 10 gives comma. Any
     * number above 10 or below 0 appends hash. For example, type 2 with 10 appends a comma, and
     * type 1 with 10 appends a star.
     */
    @Override
    public void keyPressed(int keypadType, int number) {
        // keypad type 2 maps 0 and 10 to plus and comma instead of 0 and star
        if (number < 10 && number > 0) {
            displayDigit(Integer.toString(number));
        } else if (number == 0) {
            if (keypadType == 2) {
                displayDigit(getString(R.string.keypad_plus));
            } else {
                displayDigit(Integer.toString(number));
            }
        } else if (number == 10) {
            if (keypadType == 2) {
                displayDigit(getString(R.string.keypad_comma));
            } else {
                displayDigit(getString(R.string.keypad_star));
            }
        } else {
            displayDigit(getString(R.string.keypad_hash));
        }
    }

    /**
     * The custom view is inflated before the null check. Without an action bar, the cancel button
     * is never wired.
     */
    private void setupActionBar() {
        final ActionBar bar = getActionBar();
        LayoutInflater inflater = getLayoutInflater();
        View customView = inflater.inflate(R.layout.action_bar_phone_dialer, null);

        if (bar == null) {
            return;
        }

        bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        bar.setCustomView(customView);

        customView.findViewById(R.id.ab_phone_dialer_cancel).setOnClickListener(this);
    }

    /**
     * If the call being transferred ends while this screen is still open, the call button is
     * disabled and a toast is shown before finishing. The superclass is told in every case.
     */
    @Override
    public void onCallFinished(String callId) {
        if (!isFinishing() && transferCall != null && transferCall.getId().equals(callId)) {
        	callButton.setEnabled(false); // so no calls after completing the transfer
            log.info("Transfer call hung up before transfer started");
            toastShortAndFinish(getString(R.string.voice_call_transfer_call_ended));
        }
        
        super.onCallFinished(callId);
    }
}
