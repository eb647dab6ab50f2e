/*
 * Drives the in-call screen: it binds the call controls, keypad and status text, reports each tap
 * to the hosting activity through Listener, and takes state updates back through its public
 * methods. The activity must implement Listener, and fade animations are loaded on attach because
 * onCreateView uses them. Bluetooth headset events arrive through BluetoothReceiver and switch the
 * audio button between speaker and audio-route modes. When the screen follows an incoming-call
 * screen, the hangup button starts shifted to where that screen's accept button sat and slides
 * back to centre after the fragment fades in; it stays disabled until then.
 */
package com.sytetix.android.one.voice;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.cocosw.bottomsheet.BottomSheet;
import com.sytetix.android.R;
import com.sytetix.android.one.app.SytetixOneApplication;
import com.sytetix.android.one.voice.controls.KeypadListener;
import com.sytetix.android.one.voice.controls.KeypadView;
import com.sytetix.android.one.voice.controls.VoiceCtrlsView;
import com.sytetix.android.ui.app.AbstractSytetixActivity;
import com.sytetix.android.ui.util.AnimationHelper;
import com.sytetix.sip.DTMF;

import java.util.logging.Logger;

public class InCallFragment extends Fragment implements View.OnClickListener, KeypadListener, View.OnLongClickListener, BluetoothReceiver.BluetoothNotification{
	private static Logger log = Logger.getLogger(InCallFragment.class.getName());
	/**
	 * Argument key for the remote party's name, read in onCreateView when no name was buffered in
	 * display.
	 */
	public static final String DISPLAY_KEY = "display";
	private Listener listener;
	private View view;
	private LinearLayout hangupLayout;
	private Button hangupButton;
	private KeypadView keypadView;
	private ViewSwitcher viewSwitcher;
	private TextView displayText;
	/**
	 * Holds a name passed to displayBPartyName before the view exists; onCreateView prefers it
	 * over the argument.
	 */
	private String display;
	private TextView statusText;
	private LinearLayout hideKeypadLayout;
	private ImageButton holdButton;
	private ImageButton muteButton;
	private TextView speakerTextView;
	private ImageButton speakerButton;
	private ImageButton keypadCallButton;
	private ImageButton transferButton;
	private TextView transferButtonText;
	private TextView switchToHomeText;
	private LinearLayout swapCallsLayout;
	private ImageButton swapCallsButton;
	/**
	 * Every digit typed during this fragment's life is appended here and never cleared, so the
	 * keypad display keeps the whole sequence.
	 */
	private String dtmfDisplay = "";
	/**
	 * True while the keypad is showing in place of the call controls; toggled only by
	 * switchDisplayType.
	 */
	private boolean isDtmfMode = false;
	private static final int FADE_DURATION = 750;
	private Animation inAnimation;
	private Animation outAnimation;
	private BluetoothController bluetoothController;
	BottomSheet bootomSheet;
	/**
	 * While true, enableHangupButton ignores requests to enable the button, so the hangup button
	 * cannot be tapped mid-slide.
	 */
	private boolean isTransitioningFromIncomingCall;
	private LinearLayout hangupButtonParent;
	/**
	 * Pixel offset applied to the hangup button at layout time; the slide back to centre starts
	 * from this value.
	 */
	private float translationToMatchPreviousFragmentAcceptButton;

	/**
	 * Item ids for the audio-route sheet; its click listener receives them as which.
	 */
	private static final int ID_BLUETOOTH_OPTION = 1;
	private static final int ID_PHONE_OPTION = 2;
	private static final int ID_SPEAKER_OPTION = 3;

	private static final float ENABLED_ALPHA_VAL = 1.0f;
	private static final float DISABLE_ALPHA_VAL = 0.5f;

	public interface Listener {
		boolean onTransferButtonClicked();

		String getDisplayName();

		void onSwitchToHomeButtonClicked();

		void sendDtmf(DTMF tone);

		boolean onHangupButtonClicked();

		boolean onSpeakerButtonClicked();

		boolean onSwapButtonClicked();

		boolean shouldShowSwapButton();

		boolean onMuteButtonClicked();

		void onHoldButtonClicked();

		void onKeypadToggleClicked();

		void onPhoneButtonClicked();

		void onBluetoothButtonClicked();

		void onStartMetricsButtonClicked();
	}

	/**
	 * Reroutes audio to the new headset and turns the speaker button into the audio-route button,
	 * whose tap opens the route sheet.
	 */
	public void onDeviceConnected() {
		bluetoothController.reconnectAudio();
		speakerButton.setImageResource(R.drawable.von_voice_incall_bluetooth_button_a);
		speakerTextView.setText(getString(R.string.voice_call_ctrl_audio));

	}

	/**
	 * Restores the plain speaker button only if no headset remains connected, so dropping one of
	 * several devices keeps the route sheet.
	 */
	public void onDeviceDisconnected() {
		if(!bluetoothController.isBluetoothHeadsetConnected()){
			speakerButton.setImageResource(R.drawable.von_voice_incall_speaker_button2x);
			speakerTextView.setText(getString(R.string.voice_call_ctrl_speaker));
			bluetoothController.stopBluetoothSco();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Registers with a static registry; onDestroy removes it, so the two calls must stay
		// paired.
		BluetoothReceiver.addListener(this);
		bluetoothController= SytetixOneApplication.getInstance().getBluetoothController();
		view = inflater.inflate(R.layout.fragment_in_call, container, false);
		// Inflated with the hangup row only for layout params and not attached; switchDisplayType
		// adds and removes it.
		hideKeypadLayout = (LinearLayout) inflater.inflate(R.layout.voice_hide_keypad_layout, (ViewGroup) view.findViewById(R.id.voice_hang_up_row), false);
		displayText = (TextView) view.findViewById(R.id.voice_bparty_full_name);
		statusText = (TextView) view.findViewById(R.id.voice_call_status);
		hangupLayout = (LinearLayout) view.findViewById(R.id.voice_hang_up_row);
		keypadView = (KeypadView) view.findViewById(R.id.voice_ctrl_view_switcher_keypad);
		hangupButton = (Button) view.findViewById(R.id.voice_end_call);
		viewSwitcher = (ViewSwitcher) view.findViewById(R.id.voice_control_view_switcher);
		VoiceCtrlsView ctrlsView = (VoiceCtrlsView) view.findViewById(R.id.voice_ctrl_view_switcher_ctrls);
		speakerButton = (ImageButton) ctrlsView.findViewById(R.id.voice_controls_speaker);
		speakerTextView = (TextView) ctrlsView.findViewById(R.id.voice_controls_speaker_text);
		speakerButton.setOnClickListener(this);
		if (bluetoothController.isBluetoothHeadsetConnected()) {
			speakerButton.setImageResource(R.drawable.von_voice_incall_bluetooth_button_a);
			speakerTextView.setText(getString(R.string.voice_call_ctrl_audio));
		}
		// A name set through displayBPartyName before the view existed wins over the creation
		// argument.
		display = display != null ? display : getArguments().getString(DISPLAY_KEY);
		displayText.setText(display);
		// Hangup starts disabled; enableHangupButton or enableEstablishedCallButtons turns it on
		// once the call allows it.
		enableButton(hangupButton, false);
		hangupButton.setOnClickListener(this);

		keypadView.setKeypadListener(this);

		hideKeypadLayout.findViewById(R.id.voice_hide_keypad).setOnClickListener(this);

		// inAnimation and outAnimation were loaded in onAttach, which runs before this method, so
		// they are never null here.
		inAnimation.setDuration(FADE_DURATION);
		// Delaying the fade-in by the full fade duration makes the incoming panel appear only
		// after the outgoing one has faded out over 750 ms, so the two never overlap.
		inAnimation.setStartOffset(FADE_DURATION);
		outAnimation.setDuration(FADE_DURATION);

		viewSwitcher.setInAnimation(inAnimation);
		viewSwitcher.setOutAnimation(outAnimation);

		ctrlsView.findViewById(R.id.voice_controls_keypad).setOnClickListener(this);

		// Inflated but not attached; showSwapCallsButton decides when it enters the hangup row.
		swapCallsLayout = (LinearLayout) inflater.inflate(R.layout.voice_swap_calls_layout, hangupLayout, false);
		swapCallsButton = (ImageButton) swapCallsLayout.findViewById(R.id.voice_swap_calls);
		enableSwapCallsButton(false);
		swapCallsButton.setOnClickListener(this);

		holdButton = (ImageButton) ctrlsView.findViewById(R.id.voice_controls_hold);
		enableHoldButton(false);
		holdButton.setOnClickListener(this);

		keypadCallButton = (ImageButton) ctrlsView.findViewById(R.id.voice_controls_keypad);

		// The keypad is usable from the start unless the shared preference asks to keep it
		// disabled until the call connects.
		enableButton(keypadCallButton, !((AbstractSytetixActivity) getActivity()).getSharedPrefs().getVoiceDisableKeypadUntilConnected());
		keypadCallButton.setOnClickListener(this);

		muteButton = (ImageButton) ctrlsView.findViewById(R.id.voice_controls_mute);
		muteButton.setOnClickListener(this);
		enableButton(muteButton, false);

		transferButton = (ImageButton) ctrlsView.findViewById(R.id.voice_controls_transfer);
		enableButton(transferButton, false);
		transferButton.setOnClickListener(this);
		transferButtonText = (TextView) ctrlsView.findViewById(R.id.voice_controls_transfer_text);

		switchToHomeText = (TextView) view.findViewById(R.id.voice_switch_to_vlt_home_text);
		switchToHomeText.setOnClickListener(this);

		view.findViewById(R.id.voice_controls_call_metrics).setOnLongClickListener(this);

		// The flag must be set through setTransitioningFromIncomingCall before the view is created
		// for the button to start shifted.
		if (isTransitioningFromIncomingCall) {
			moveHangupButtonToMatchPreviousFragment();
		}
		return view;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The cast doubles as a check that the host implements Listener; failure is rethrown
			// with a clearer message.
			listener = (Listener) activity;
			inAnimation = AnimationUtils.loadAnimation(activity, android.R.anim.fade_in);
			outAnimation = AnimationUtils.loadAnimation(activity, android.R.anim.fade_out);
		} catch (ClassCastException cce) {
			throw new ClassCastException(activity.toString() + " must implement InCallFragment listener");
		}
	}

	@Override
	public void onDestroy() {
		BluetoothReceiver.removeListener(this);
		super.onDestroy();
	}

	@Override
	public void onClick(View view) {
		// The keypad toggle and the hide-keypad button share one listener call; transfer, speaker,
		// hangup and swap set their button state from the boolean the listener returns.
		switch (view.getId()) {
		case R.id.voice_controls_mute:
			listener.onMuteButtonClicked();
			break;
		case R.id.voice_controls_hold:
			listener.onHoldButtonClicked();
			break;
		case R.id.voice_hide_keypad:
		case R.id.voice_controls_keypad:
			listener.onKeypadToggleClicked();
			break;
		case R.id.voice_controls_transfer:
			transferButton.setSelected(listener.onTransferButtonClicked());
			break;
		case R.id.voice_controls_speaker:
			// With a headset there are three routes, so a sheet lets the user choose; without one
			// the button simply toggles speaker on or off.
			if (bluetoothController.isBluetoothHeadsetConnected()) {
				showBottomSheet();
			} else {
				speakerButton.setSelected(listener.onSpeakerButtonClicked());
			}
			break;
		case R.id.voice_end_call:
			// A true result means hangup is under way, so the button is disabled to stop repeated
			// taps.
			boolean hangingUp = listener.onHangupButtonClicked();
			enableButton(hangupButton, !hangingUp);
			break;
		case R.id.voice_swap_calls:
			boolean swapping = listener.onSwapButtonClicked();
			enableButton(swapCallsButton, swapping);
			break;
		case R.id.voice_switch_to_vlt_home_text:
			listener.onSwitchToHomeButtonClicked();
			break;
		default:
			break;
		}
	}

	private void showBottomSheet() {
		// Each item's icon is set on the speaker button before the listener is told, so the button
		// shows the chosen route at once.
		BottomSheet.Builder sheetBuilder = new BottomSheet.Builder(getActivity(), R.style.BottomSheet_MyStyleDialog);
		sheetBuilder.sheet(ID_BLUETOOTH_OPTION,
					getResources().getDrawable(R.drawable.bluetooth_audio_pressed),
					getString(R.string.voice_call_ctrl_bluetooth))
					.sheet(ID_PHONE_OPTION,
					getResources().getDrawable(R.drawable.phone_in_talk_pressed),
					getString(R.string.voice_call_ctrl_phone))
					.sheet(ID_SPEAKER_OPTION,
					getResources().getDrawable(R.drawable.volume_up_pressed),
					getString(R.string.voice_call_ctrl_speaker))
					.listener(new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == ID_BLUETOOTH_OPTION) {
							 speakerButton.setImageResource(R.drawable.von_voice_incall_bluetooth_button_a);
							 listener.onBluetoothButtonClicked();
						} else if (which == ID_PHONE_OPTION) {
							speakerButton.setImageResource(R.drawable.von_voice_incall_phoneaudio_button_a);
							listener.onPhoneButtonClicked();
						} else if (which == ID_SPEAKER_OPTION) {
							speakerButton.setImageResource(R.drawable.von_voice_incall_speaker_button2x);
							listener.onSpeakerButtonClicked();
						}
					}
				});      bootomSheet = sheetBuilder.build();
		// Items 0, 1 and 2 are Bluetooth, phone and speaker, in the order the sheet is built in;
		// the current route is checked, judged as setAudioButton does.
		AudioManager audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
		bootomSheet.getMenu().getItem(audioManager.isSpeakerphoneOn() ? 2 : bluetoothController.isBluetoothScoOn() ? 0 : 1).setChecked(true);
		bootomSheet.show();
	}

	@Override
	public boolean onLongClick(View view) {
		// Only the metrics control has this handler; returning true consumes the long press so no
		// click follows.
		if (view.getId() == R.id.voice_controls_call_metrics) {
			listener.onStartMetricsButtonClicked();
		}
		return true;
	}

	@Override
	public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
		// Only the fade-in transition gets the custom animator that also slides the hangup button;
		// null leaves every other transition to the default.
		if (nextAnim == R.animator.call_fade_in) {
			return fadeFragmentInAndMoveHangupButton();
		}
		return null;
	}

	@Override
	public void keyPressed(int keypad, int key) {
		DTMF dtmf;
		String keyString;
		// Keys 0 to 9 map to their digit tones, 10 to star and 11 to pound; for example keys 1
		// then 10 send TONE_1 and TONE_S and make the display "1*".
		switch (key) {
		case 0:
			dtmf = DTMF.TONE_0;
			keyString = Integer.toString(key);
			break;
		case 1:
			dtmf = DTMF.TONE_1;
			keyString = Integer.toString(key);
			break;
		case 2:
			dtmf = DTMF.TONE_2;
			keyString = Integer.toString(key);
			break;
		case 3:
			dtmf = DTMF.TONE_3;
			keyString = Integer.toString(key);
			break;
		case 4:
			dtmf = DTMF.TONE_4;
			keyString = Integer.toString(key);
			break;
		case 5:
			dtmf = DTMF.TONE_5;
			keyString = Integer.toString(key);
			break;
		case 6:
			dtmf = DTMF.TONE_6;
			keyString = Integer.toString(key);
			break;
		case 7:
			dtmf = DTMF.TONE_7;
			keyString = Integer.toString(key);
			break;
		case 8:
			dtmf = DTMF.TONE_8;
			keyString = Integer.toString(key);
			break;
		case 9:
			dtmf = DTMF.TONE_9;
			keyString = Integer.toString(key);
			break;
		case 10:
			dtmf = DTMF.TONE_S;
			keyString = "*";
			break;
		case 11:
			dtmf = DTMF.TONE_P;
			keyString = "#";
			break;
		default:
			// Unknown key codes send no tone and leave the display unchanged.
			log.severe("Invalid key code received.");
			return;
		}
		listener.sendDtmf(dtmf);
		// The display text is overwritten with the digit sequence whichever mode the screen is in.
		dtmfDisplay += keyString;
		if (dtmfDisplay.length() <= 0) {
			displayText.setText(getString(R.string.phone_display_empty_string));
		} else {
			displayText.setText(dtmfDisplay);
		}
	}

	public void switchDisplayType() {
		// Mode flips before updateDisplay so the text and ellipsizing match the new mode.
		isDtmfMode = !isDtmfMode;
		updateDisplay(listener.getDisplayName());
		if (isDtmfMode) {
			viewSwitcher.showNext();
			// The hide-keypad button takes the swap button's place in the hangup row while the
			// keypad is open.
			hangupLayout.addView(hideKeypadLayout);
			showSwapCallsButton(false);
		} else {
			viewSwitcher.showPrevious();
			// Removal comes before showSwapCallsButton, which refuses to add the swap button while
			// the hide-keypad layout is still in the row.
			hangupLayout.removeView(hideKeypadLayout);
			showSwapCallsButton(listener.shouldShowSwapButton());
		}
	}

	public void updateDisplay(String displayableName) {
		if (isDtmfMode) {
			// Truncating at the start keeps the most recent digits visible when the sequence is
			// longer than the field; names truncate at the end instead.
			displayText.setEllipsize(TextUtils.TruncateAt.START);
			if (dtmfDisplay.length() <= 0) {
				displayText.setText(getString(R.string.phone_display_empty_string));
			} else {
				displayText.setText(dtmfDisplay);
			}
		} else {
			displayText.setEllipsize(TextUtils.TruncateAt.END);
			displayBPartyName(displayableName);
		}
	}

	public void displayBPartyName(String displayableName) {
		// Before onCreateView the text view is null, so the name is kept for onCreateView to show.
		if (displayText == null) {
			display = displayableName;
		} else {
			displayText.setText(displayableName);
		}
	}

	public void enableTransferButton(boolean enable) {
		enableButton(transferButton, enable);
	}

	public void selectTransferButton(boolean selected) {
		transferButton.setSelected(selected);
	}

	public void enableHangupButton(boolean enable) {
		// Disabling always applies; enabling is skipped during the incoming-call slide and redone
		// by animateHangupButtonBackToCenter when the slide ends.
		if (!enable || !isTransitioningFromIncomingCall) {
			enableButton(hangupButton, enable);
		}
	}

	public boolean isHangupButtonEnabled() {
		return hangupButton.isEnabled();
	}

	public void selectHoldButton(boolean selected) {
		holdButton.setSelected(selected);
	}

	public void enableHoldButton(boolean enable) {
		enableButton(holdButton, enable);
	}

	public void selectMuteButton(boolean selected) {
		// Guards a call arriving before onCreateView has found the mute button.
		if (muteButton != null) {
			muteButton.setSelected(selected);
		}
	}

	public void showSwitchBanner() {
		switchToHomeText.setVisibility(View.VISIBLE);
	}

	public void showCompleteTransferButton(boolean show) {
		if (show) {
			transferButton.setBackgroundResource(R.drawable.selector_voice_call_transfer_bg);
			// The same button switches between starting and completing a transfer by swapping
			// background and label.
			transferButtonText.setText(getString(R.string.voice_call_ctrl_transfer_complete));
		} else {
			transferButton.setBackgroundResource(R.drawable.selector_voice_control_keypad_bg);
			transferButtonText.setText(getString(R.string.voice_call_ctrl_transfer));
		}
	}

	public void showSwapCallsButton(boolean show) {
		// The swap button is only added while the hide-keypad layout is absent, since both sit in
		// the hangup row, and only once.
		if (show && hangupLayout.findViewById(hideKeypadLayout.getId()) == null && swapCallsLayout.getParent() == null) {
			hangupLayout.addView(swapCallsLayout);
		} else if (!show && hangupLayout.findViewById(swapCallsLayout.getId()) != null) {
			hangupLayout.removeView(swapCallsLayout);
		}
	}

	public void enableSwapCallsButton(boolean enable) {
		enableButton(swapCallsButton, enable);
	}

	/**
	 * Only speaker and hold lose their selection; mute and transfer keep theirs.
	 */
	public void unHighlightControlButtons() {
		speakerButton.setSelected(false);
		holdButton.setSelected(false);
	}

	public void showWaitingForReconnection() {
		// getString and getResources need the fragment attached, so detached calls do nothing.
		if (isAdded()) {
			// Only the first space-separated word of the shown text is used; a single-word text is
			// used whole.
			String[] names = displayText.getText().toString().split(" ", 2);
			statusText.setText(getString(R.string.voice_call_wifi_off, names[0]));
			// Uses a separate text size that showCallDuration later resets.
			statusText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.voice_call_status_wifi_off_text_size));
		}
	}

	public boolean isKeypadShowing() {
		if (hangupLayout == null) {
			return false;
		}
		// The keypad counts as showing exactly while the hide-keypad layout sits in the hangup
		// row.
		return hangupLayout.findViewById(hideKeypadLayout.getId()) != null;
	}

	/**
	 * A disabled button is also made non-clickable and drawn at half opacity.
	 */
	private void enableButton(View button, boolean enable) {
		if (enable) {
			button.setClickable(true);
			button.setEnabled(true);
			button.setAlpha(ENABLED_ALPHA_VAL);
		} else {
			button.setClickable(false);
			button.setEnabled(false);
			button.setAlpha(DISABLE_ALPHA_VAL);
		}
	}

	public void setTransitioningFromIncomingCall(boolean isTransitioningFromIncomingCall) {
		this.isTransitioningFromIncomingCall = isTransitioningFromIncomingCall;
	}

	private void moveHangupButtonToMatchPreviousFragment() {
		// The parent is widened to match its container so a button translated outside its normal
		// bounds is not clipped.
		hangupButtonParent = (LinearLayout) view.findViewById(R.id.voice_end_call_layout);
		changeHangupButtonParentToAllowVisibleTranslation(true);
		ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// Layout may run before the parent has a width; the offset is computed once on the
				// first pass with a real width, then the listener removes itself.
				if (hangupButtonParent.getWidth() > 0) {
					translationToMatchPreviousFragmentAcceptButton = calculateTranslation(hangupButtonParent.getWidth());
					hangupButton.setTranslationX(translationToMatchPreviousFragmentAcceptButton);
					removeOnGlobalLayoutListener(hangupButtonParent, this);
				}
			}
		};
		hangupButtonParent.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
	}

	private float calculateTranslation(int layoutWidth) {
		// With a 1080 px parent, a 144 px button and 48 px padding this gives 540 - 48 - 72 = 420
		// px, so the button, centred at rest, ends 48 px from the right edge.
		int half = layoutWidth / 2;
		int buttonWidth = getResources().getDimensionPixelSize(R.dimen.voice_ctrl_button_size);
		float halfButtonWidth = buttonWidth / 2f;
		int padding = getResources().getDimensionPixelSize(R.dimen.voice_slider_start_end_padding);
		return half - padding - halfButtonWidth;
	}

	private void changeHangupButtonParentToAllowVisibleTranslation(boolean allow) {
		// Stays null unless the incoming-call transition ran, so the call is then a no-op.
		if (hangupButtonParent != null) {
			ViewGroup.LayoutParams layoutParams = hangupButtonParent.getLayoutParams();
			layoutParams.width = allow ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT;
			hangupButtonParent.setLayoutParams(layoutParams);
		}
	}

	@NonNull
	private Animator fadeFragmentInAndMoveHangupButton() {
		Animator animator = AnimatorInflater.loadAnimator(getActivity(), R.animator.call_fade_in);
		animator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				// After the fade finishes the slide waits 200 ms before starting.
				view.postDelayed(new Runnable() {
					@Override
					public void run() {
						animateHangupButtonBackToCenter();
					}
				}, 200);
			}
		});
		return animator;
	}

	private void animateHangupButtonBackToCenter() {
		// Slides the button from the stored offset back to zero over 150 ms.
		ObjectAnimator translationXAnimator = AnimationHelper.getTranslationXAnimator(hangupButton, translationToMatchPreviousFragmentAcceptButton, 0, 150);
		translationXAnimator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				// The flag is cleared before enableHangupButton, which would otherwise ignore the
				// request to enable.
				changeHangupButtonParentToAllowVisibleTranslation(false);
				isTransitioningFromIncomingCall = false;
				enableHangupButton(true);
			}
		});
		translationXAnimator.start();
	}

	public static void removeOnGlobalLayoutListener(View v, ViewTreeObserver.OnGlobalLayoutListener listener) {
		v.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
	}

	public void showRinging() {
		statusText.setText(getString(R.string.voice_call_ringing));
	}

	public void showCallDuration(String time) {
		if (isAdded()) {
			// Resets the size changed by showWaitingForReconnection so the duration shows at
			// normal size.
			statusText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.voice_call_status_text_size));
			statusText.setText(time);
		}
	}

	/**
	 * Swap and speaker are left alone; swap is managed by showSwapCallsButton and
	 * enableSwapCallsButton.
	 */
	public void enableEstablishedCallButtons() {
		enableButton(muteButton, true);
		enableButton(keypadCallButton, true);
		enableTransferButton(true);
		enableHoldButton(true);
		enableHangupButton(true);
	}

	public void setAudioButton(AudioManager audioManager) {
		// With a headset the icon follows the live route, checked as speakerphone, then Bluetooth
		// SCO, then the phone earpiece.
		if (bluetoothController.isBluetoothHeadsetConnected()) {
			speakerTextView.setText(getString(R.string.voice_call_ctrl_audio));
			if (audioManager.isSpeakerphoneOn()) {
				speakerButton.setImageResource(R.drawable.von_voice_incall_speaker_button2x);
			} else {
				if (bluetoothController.isBluetoothScoOn()) {
					speakerButton.setImageResource(R.drawable.von_voice_incall_bluetooth_button_a);
				} else {
					speakerButton.setImageResource(R.drawable.von_voice_incall_phoneaudio_button_a);
				}
			}
		} else {
			// Without a headset only the speaker-on case is applied; otherwise the button keeps
			// its current look.
			if (audioManager.isSpeakerphoneOn()) {
				speakerButton.setImageResource(R.drawable.von_voice_incall_speaker_button2x);
				speakerTextView.setText(getString(R.string.voice_call_ctrl_speaker));
			}
		}
	}
}
