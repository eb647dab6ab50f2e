/*
 * Shows the incoming-call screen for one caller, fills a name line and a "role - unit" line from
 * the caller's assignments, and collects the user's answer. When no other call is ongoing, a
 * CallSlider reports accept or decline through onActivate. Otherwise the slider row is hidden and
 * three buttons report end-and-answer, end, or hold-and-answer through onClick. Each choice is
 * passed to the Listener, and the userResponded flag then makes both input paths ignore further
 * taps. A looping shake animation on the call image runs from view creation until a decline swaps
 * it for a hangup animation or the view is destroyed.
 */
package com.sytetix.android.one.voice;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.app.Activity;
import android.app.Fragment;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sytetix.android.R;
import com.sytetix.android.lib.storage.voice.VoiceCallUser;
import com.sytetix.android.lib.voice.VoiceInfoManager;
import com.sytetix.android.one.voice.controls.CallSlider;
import com.sytetix.android.ui.app.AbstractSytetixApplication;
import com.sytetix.android.ui.util.AnimationHelper;
import com.sytetix.android.ui.util.PermissionRequestManager;
import com.sytetix.android.ui.widgets.ActivationArea;
import com.sytetix.android.util.ImageCacheManager;
import com.sytetix.protocol.util.StringUtil;
import com.sytetix.protocol.vap.datamodel.Assignment;
import com.sytetix.protocol.vap.datamodel.DirectoryObject;
import com.sytetix.protocol.vap.datamodel.Location;

import java.util.HashSet;
import java.util.logging.Logger;

public class IncomingCallFragment extends Fragment implements CallSlider.ActivationListener, View.OnClickListener {
    /**
     * Argument key: onCreateView reads a VoiceCallUser serialized under it, so the fragment must
     * be created with arguments that hold one.
     */
    public static final String BPARTY_KEY = "bParty";

    /**
     * Rotation of 135 degrees handed to AnimationHelper.getHangupAnimation when a decline is
     * played.
     */
    private static final float ROTATE_SO_IMAGE_IS_LEVEL = 45f + 90f;

    private static Logger log = Logger.getLogger(IncomingCallFragment.class.getName());

    private View view;
    private TextView nameText, infoText;

    private AnimatorSet shakeAnimation;
    private Listener listener;
    private Activity activity;

    /**
     * Set once a choice has been passed on. onActivate and onClick return early while it is true,
     * so neither reports another choice.
     */
    private boolean userResponded;


    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        Bundle args = getArguments();
        VoiceCallUser bParty = (VoiceCallUser) args.getSerializable(BPARTY_KEY);

        view = inflater.inflate(R.layout.fragment_incoming_call, container, false);

        nameText = (TextView) view.findViewById(R.id.voice_incoming_bparty_full_name);
        infoText = (TextView) view.findViewById(R.id.voice_incoming_caller_info);
        // Must run after view, nameText and infoText are assigned, because it writes into both
        // texts and uses view for strings and the photo.
        displayIncomingInformation(bParty);

        // The ongoing-call count picks the controls: zero gives the slider, and any other count
        // gives the three second-call buttons.
        boolean thisIsFirstIncomingCall = VoiceInfoManager.getInstance().getNumOngoingCalls() == 0;

        if (thisIsFirstIncomingCall) {
            setupFirstIncomingCall();
        } else {
            setupSecondIncomingCall();
        }

        // Runs in both modes, so the slider's activation areas are wired even when the slider row
        // is hidden.
        configureCallSliderTolerances();

        View iv = view.findViewById(R.id.voice_incoming_call_animation);
        // Only on API level 19 exactly is the animated image drawn on a hardware layer.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
            iv.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }
        // Keeps looping until playHangupAnimation or onDestroyView stops it.
        shakeAnimation = AnimationHelper.getLoopingShakeAnimation(iv);
        shakeAnimation.start();
        
        return view;
    }

    @Override
    public void onDestroyView() {
        // The looping shake ends with the view it turns, however the call was answered.
        shakeAnimation.cancel();
        super.onDestroyView();
    }

    /**
     * Sets the slider's minimum threshold to 0.80 and makes the accept and decline activation
     * areas delegate to the slider's matching knobs.
     */
    private void configureCallSliderTolerances() {
        CallSlider slider = (CallSlider) view.findViewById(R.id.voice_incoming_slider);
        slider.setMinimumThreshold(.80f);

        ActivationArea aaAccept = (ActivationArea) view.findViewById(R.id.activation_area_accept);
        ActivationArea aaDecline = (ActivationArea) view.findViewById(R.id.activation_area_decline);

        aaAccept.setDelegateView(slider.getAcceptKnob());
        aaDecline.setDelegateView(slider.getDeclineKnob());
    }

    /**
     * Keeps the activity for the avatar load and casts it to Listener. An activity that does not
     * implement Listener fails here with a ClassCastException naming the requirement. setListener
     * can later replace the listener.
     */
    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);

        try {
            this.activity = activity;
            listener = (Listener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement IncomingCallFragment.listener");
        }
    }

    /**
     * Sets the name, then builds the info line from the caller's assignments, then loads a 240 by
     * 240 avatar thumbnail when the caller has an avatar.
     */
    public void displayIncomingInformation(final VoiceCallUser bParty) {
        nameText.setText(bParty.getDisplayName());

        String mainRole = "";
        String unitName = "";
        HashSet<String> roleNames = new HashSet<String>();
        HashSet<DirectoryObject> units = new HashSet<DirectoryObject>();
        // Assignments without a role are skipped. Each remaining one adds its role name to a set,
        // and adds its target to the unit set when that target is a Location whose subtype is
        // "unit". Repeated role names therefore count once.
        for (Assignment assignment : bParty.getSafeAssignments()) {
            if (assignment.getRole() == null) {
                continue;
            }
            roleNames.add(assignment.getRole().getDisplayName());

            String subType = null;
            if (assignment.getTarget() instanceof Location) {
                subType = ((Location) assignment.getTarget()).getSubtype();
            }

            if (subType != null && subType.equals("unit")) {
                units.add(assignment.getTarget());
            }
        }

        // With no roles, the role part is a single space and the unit part is the department,
        // giving for example " - Radiology".
        if (roleNames.size() == 0) {
            unitName = bParty.getUserDepartmentName();
            mainRole = " ";
        } else {
            mainRole = bParty.getUserMainRoleName();
            // With roles, the main role name is used, and the unit depends on how many units were
            // found. With several units, the default unit wins when its object id matches one of
            // them; otherwise the department is used. For example, units A and B with default B
            // give "Nurse - B".
            if (units.size() > 1) { // check if default one belongs to
                DirectoryObject defaultUnit = bParty.getDefaultUnit();
                if (defaultUnit != null) {
                    boolean isContained = false;
                    for (DirectoryObject obj : units) {
                        if (obj.getObjId().equals(defaultUnit.getObjId())) {
                            isContained = true;
                            break;
                        }
                    }
                    if (isContained) {
                        unitName = defaultUnit.getDisplayName();
                    }
                    // Also falls back to the department when a matching default unit has a null or
                    // empty display name.
                    if (StringUtil.isNullOrEmpty(unitName)) {
                        unitName = bParty.getUserDepartmentName(); // if default one does not include in all units, show department name.
                    }
                } else {
                    unitName = bParty.getUserDepartmentName();
                }
            } else if (units.size() == 1) {
                unitName = units.iterator().next().getDisplayName(); // display only one unit under this cases
            } else {
                unitName = bParty.getUserDepartmentName(); // if roles/units without type "unit"
            }
        }

        // A null role or unit becomes the no_display_name string. An empty string is kept as it
        // is.
        mainRole = (mainRole == null) ? view.getContext().getString(R.string.no_display_name) : mainRole;
        unitName = (unitName == null) ? view.getContext().getString(R.string.no_display_name) : unitName;

        StringBuilder sb = new StringBuilder();
        sb.append(mainRole);
        sb.append(" - ");
        sb.append(unitName);

        infoText.setText(sb.toString());

        if (bParty.getAvatar() != null) {
            ImageView imageView = (ImageView) view.findViewById(R.id.voice_incoming_photo);

            // Uses the activity stored in onAttach, which runs before onCreateView.
            ImageCacheManager.getInstance().loadThumbBitmap(
                    activity,
                    bParty.getAvatar().getUrl(),
                    imageView,
                    240,
                    240,
                    0
            );
        }
    }

    /**
     * Only the first-call mode registers this fragment with the slider. In second-call mode the
     * hidden slider never calls onActivate.
     */
    private void setupFirstIncomingCall() {
        log.fine("First incoming call");
        CallSlider slider = (CallSlider)view.findViewById(R.id.voice_incoming_slider);
        slider.setActivationListener(this);
    }

    /**
     * Hides the slider row, shows the second-call controls row and sends all three buttons to
     * onClick.
     */
    protected void setupSecondIncomingCall() {
        log.info("Second incoming call");
        RelativeLayout slider = (RelativeLayout)view.findViewById(R.id.rl_activity_incoming_call_slider);
        slider.setVisibility(View.GONE);

        RelativeLayout controls = (RelativeLayout)view.findViewById(R.id.voice_second_incoming_controls_row);
        controls.setVisibility(View.VISIBLE);

        Button endAndAnswer = (Button) controls.findViewById(R.id.second_incoming_end_and_answer);
        endAndAnswer.setOnClickListener(this);

        Button endCall = (Button) controls.findViewById(R.id.second_incoming_end_call);
        endCall.setOnClickListener(this);

        Button holdAndAnswer = (Button) controls.findViewById(R.id.second_incoming_hold_and_answer);
        holdAndAnswer.setOnClickListener(this);
    }

    /**
     * Accept checks the microphone permission first. With it, the call is answered at once.
     * Without it, the slider is reset and permission is requested, and userResponded stays false
     * so the slider can be used again.
     */
    @Override
    public void onActivate(CallSlider.ActivationType type) {
        if (userResponded) {
            return;
        }

        switch (type) {
            case ACCEPTED:
                if (PermissionRequestManager.hasMicrophonePermission(getCurrentActivity())) {
                    answerCallWithPermissionGranted();
                } else {
                    CallSlider slider = (CallSlider) view.findViewById(R.id.voice_incoming_slider);
                    slider.reset();

                    PermissionRequestManager.askMicrophonePermission(getCurrentActivity());
                }
                break;
            // Decline sets the flag at once, but the listener hears incomingCallDeclined only when
            // the hangup animation ends.
            case DECLINED:
                userResponded = true;// don't listen for further input from user
                playHangupAnimation();
                break;
            default:
                break;
        }
    }

    /**
     * Falls back to the application's current activity when getActivity returns null, such as
     * while the fragment is detached.
     */
    private Activity getCurrentActivity() {
        Activity activity = getActivity();
        if (activity != null) {
            return activity;
        }else {
            return AbstractSytetixApplication.getInstance().getCurrentActivity();
        }
    }

    /**
     * Listeners are removed before end() so that ending the shake fires none of its callbacks. The
     * same image is then turned by the hangup animation, whose end reports the decline.
     */
    private void playHangupAnimation() {
        shakeAnimation.removeAllListeners();
        shakeAnimation.end();
        shakeAnimation.cancel();

        View v = view.findViewById(R.id.voice_incoming_call_animation);
        AnimatorSet hangupAnim = AnimationHelper.getHangupAnimation(v, ROTATE_SO_IMAGE_IS_LEVEL);

        hangupAnim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(final Animator animation) {
                listener.incomingCallDeclined();
            }
        });

        hangupAnim.start();
    }

    /**
     * The tapped view is made non-clickable before the switch. An id outside the three cases is
     * still disabled but leaves userResponded false.
     */
    @Override
    public void onClick(final View v) {
        if (userResponded) {
            return;
        }
        
        v.setClickable(false);

        switch (v.getId()) {
            case R.id.second_incoming_end_and_answer:
                userResponded = true;// don't listen for further input from user
                listener.incomingSecondCallEndAndAnswer();
                break;
            case R.id.second_incoming_end_call:
                userResponded = true;// don't listen for further input from user
                listener.incomingCallDeclined();
                break;
            case R.id.second_incoming_hold_and_answer:
                userResponded = true;// don't listen for further input from user
                listener.incomingSecondCallHoldAndAnswer();
                break;
        }
    }

    /**
     * Public entry that skips the userResponded check. It swaps the slider for the connecting
     * indicator, sets the flag and reports acceptance.
     */
    public void answerCallWithPermissionGranted() {
        view.findViewById(R.id.voice_incoming_slider).setVisibility(View.INVISIBLE);
        view.findViewById(R.id.voice_connecting).setVisibility(View.VISIBLE);
        userResponded = true;// don't listen for further input from user
        listener.incomingCallAccepted();
    }

    /**
     * Replaces the listener taken from the activity in onAttach.
     */
    public void setListener(final Listener listener) {
        this.listener = listener;
    }

    /**
     * Implemented by the host. Accept and decline come from the slider, decline also from the end
     * button, and the two second-call methods from the end-and-answer and hold-and-answer buttons.
     */
    public static interface Listener {
        void incomingCallAccepted();

        void incomingCallDeclined();

        void incomingSecondCallEndAndAnswer();

        void incomingSecondCallHoldAndAnswer();

    }
}
