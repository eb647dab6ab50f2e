/*
 * Settings screen for the in-call notification volume and vibrate options. The spinner shows
 * labels from one resource array, and the stored value sits at the same position in a parallel int
 * array. onCreate selects the position of the stored volume. Each selection saves the value. Apart
 * from the first callback, which reports the initial selection, it also sends the value through
 * the proxy and plays a sample beep. The vibrate switch saves and sends its value at once, and the
 * close icon acts like Back.
 */
package com.sytetix.android.one.menu;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Switch;

import com.sytetix.android.R;
import com.sytetix.android.lib.storage.preference.PrefUpdateUtil;
import com.sytetix.android.ui.app.AbstractSytetixActivity;
import com.sytetix.android.ui.app.AbstractSytetixApplication;
import com.sytetix.android.ui.util.SytetixAudioManager;

public class InCallNotificationSettings extends AbstractSytetixActivity
        implements AdapterView.OnItemSelectedListener {
    /**
     * Set false after the first onItemSelected, so only that first callback skips sending the
     * value and playing the beep.
     */
    private boolean avoidFirstSelection = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_incall_notification_settings);
        Spinner spinner = (Spinner) findViewById(R.id.notification_volume);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                this, R.array.supported_notification_volumes,
                android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setSelection(getIndexFromNotificationVolumeValue());
        spinner.setOnItemSelectedListener(this);
        Switch vibrateSwitch = (Switch) findViewById(R.id.notification_vibrate);
        vibrateSwitch.setChecked(getSharedPrefs().getInCallNotificationVibrate());
        vibrateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                getSharedPrefs().setInCallNotificationVibrate(isChecked);
                PrefUpdateUtil.sendInCallNotificationVibrate(getProxy(), isChecked);
            }
        });
        ImageView close = (ImageView) findViewById(R.id.notification_close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    private int getIndexFromNotificationVolumeValue() {
        int val = getSharedPrefs().getInCallNotificationVolume();
        // Stays 0 if the stored value is not in the array. With values {0, 5, 10} and a stored 7,
        // the spinner shows the first entry.
        int idx = 0;
        int[] valArr = getResources().getIntArray(R.array.supported_notification_volumes_vals);
        for (int i = 0; i < valArr.length; i++) {
            if (valArr[i] == val) {
                idx = i;
                break;
            }
        }
        return idx;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        int[] valArr = getResources().getIntArray(R.array.supported_notification_volumes_vals);
        // position indexes the value array, so it must keep the same length and order as the label
        // array.
        int val = valArr[position];
        // This also runs on the first callback. A stored value missing from the array is therefore
        // overwritten with the first entry's value.
        getSharedPrefs().setInCallNotificationVolume(val);
        if (!avoidFirstSelection) {
            PrefUpdateUtil.sendInCallNotificationVolume(getProxy(), val);
            int highVol = getResources().getInteger(R.integer.notification_volume_high_val);
            // The beep lets the user hear the chosen level, scaled linearly against the configured
            // high value.
            AbstractSytetixApplication.getInstance().getSytetixAudioManager().startInfoAudioChannel(R.raw.beep_twice, SytetixAudioManager.scaleVolumeLinearly(val, highVol));
        }
        avoidFirstSelection = false;
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    protected Class<? extends AbstractSytetixActivity> getNextActivity(String trigger) {
        // Returns null for every trigger; this screen names no next activity.
        return null;
    }
}
