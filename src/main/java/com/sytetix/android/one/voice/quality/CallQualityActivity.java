/*
 * Shows live quality metrics for one SIP call and keeps them current by polling. A delayed Handler
 * runnable asks the proxy for call stats at the interval picked in the action-bar spinner. Answers
 * arrive as local broadcasts and become handleVapMessage calls. There they are completed with call
 * duration, Wi-Fi details and media time, then passed to the adapter. A hang-up response, the back
 * button or onDestroy cancels the pending poll.
 */
package com.sytetix.android.one.voice.quality;

import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ExpandableListView;
import android.widget.Spinner;

import com.sytetix.android.R;
import com.sytetix.android.lib.voice.SytetixWifiInfo;
import com.sytetix.android.lib.voice.VoiceCallStats;
import com.sytetix.android.lib.voice.VoiceResponse;
import com.sytetix.android.ui.app.AbstractSytetixActivity;
import com.sytetix.sip.SIPCallId;

import java.io.Serializable;

public class CallQualityActivity extends AbstractSytetixActivity implements AdapterView.OnItemSelectedListener, View.OnClickListener {

  private SIPCallId callId;

  CallQualityAdapter mCallMetricsAdapter;
  private Handler mCallStatsUpdateTimer = new Handler();

  private Runnable mCallStatsUpdateRun = null;
  /**
   * Polling intervals indexed by spinner position, so position 2 selects 3000; a spinner position
   * above 4 has no interval here.
   */
  private int[] updateTimes = {1000, 2000, 3000, 4000, 5000};
  private int currentUpdateTimeout = updateTimes[0];

  ExpandableListView mExpandableListView = null;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_voice_call_metrics);

    callId = (SIPCallId) getExtraSerializableData();

    setupActionBar();

    setupUpdateHandler();
    // The first poll is only posted, not run, so the adapter exists before any stats can come back
    // on this thread.
    mCallMetricsAdapter = new CallQualityAdapter(getApplicationContext());

    // Stats and hang-up responses reach this screen through this receiver, which stays registered
    // until onDestroy.
    LocalBroadcastManager.getInstance(this).registerReceiver(mBReceiver, new IntentFilter("com.sytetix.library.VoiceReqs"));
  }

  @Override
  protected void onDestroy() {
    LocalBroadcastManager.getInstance(this).unregisterReceiver(mBReceiver);
    // However the screen closes, the polling stops with it.
    mCallStatsUpdateTimer.removeCallbacks(mCallStatsUpdateRun);

    super.onDestroy();
  }

  private void setupActionBar() {
    ActionBar actionBar = getActionBar();
    View layout = getLayoutInflater().inflate(R.layout.action_bar_call_metrics, null);

    // Without an action bar, the back button and refresh spinner are never wired, so polling keeps
    // the first interval.
    if (actionBar == null) {
      return;
    } else {
      actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
      actionBar.setCustomView(layout);
    }

    View button = layout.findViewById(R.id.ab_call_metrics_back_button);
    button.setOnClickListener(this);

    Spinner spinner = (Spinner) findViewById(R.id.ab_call_metrics_refresh_spinner);
    ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
          R.array.call_metrics_refresh_array, R.layout.call_metrics_spinner_layout);
    adapter.setDropDownViewResource(R.layout.call_metrics_spinner_layout);
    spinner.setAdapter(adapter);
    spinner.setOnItemSelectedListener(this);
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.ab_call_metrics_back_button:
        // The back button ends the call itself, not just this screen, and then stops polling
        // before finishing.
        getProxy().voiceHangCall(callId);

        mCallStatsUpdateTimer.removeCallbacks(mCallStatsUpdateRun);

        finish();
        break;

      default:
        break;
    }
  }

  private void setupUpdateHandler() {
    // Each run sends one stats request and then calls this method again. That builds a fresh
    // runnable, stores it in mCallStatsUpdateRun and posts it, so polling repeats until
    // removeCallbacks cancels the latest stored runnable.
    mCallStatsUpdateRun = new Runnable() {
      @Override
      public void run() {
        getProxy().voiceRequestCallStats(callId);

        setupUpdateHandler();
      }
    };

    mCallStatsUpdateTimer.postDelayed(mCallStatsUpdateRun, currentUpdateTimeout);
  }

  @Override
  public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

    if (mCallStatsUpdateTimer != null) {
      // Cancelling first keeps a single polling chain; otherwise the old runnable would keep
      // reposting itself beside the new one.
      mCallStatsUpdateTimer.removeCallbacks(mCallStatsUpdateRun);
    }

    currentUpdateTimeout = updateTimes[pos];

    setupUpdateHandler();
  }

  @Override
  public void onNothingSelected(AdapterView<?> parent) {

  }

  private BroadcastReceiver mBReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      int msgType = intent.getIntExtra("voiceMsgType", 1);
      String dstId = intent.getStringExtra("voiceDstId");


      // Only type 3 messages with a destination id go on, and a missing type reads as 1 and is
      // dropped. They are handed over with code 401, which handleVapMessage treats as a voice
      // response.
      if (dstId != null && msgType == 3) {
        Serializable reqRsp = intent.getSerializableExtra("voiceStackRsp");
        handleVapMessage(401, reqRsp);
      }
    }

  };

  @Override
  protected Class<? extends AbstractSytetixActivity> getNextActivity(String dstAct) {
    return null;
  }

  @Override
  public void handleVapMessage(int backendMsg, Object reqRsp) {
    super.handleVapMessage(backendMsg, reqRsp);

    if (backendMsg == 401) {
      VoiceResponse voiceResponse = (VoiceResponse) reqRsp;

      switch (voiceResponse.getRespType()) {
        case VR_CALL_HANG_UP:

          mCallStatsUpdateTimer.removeCallbacks(mCallStatsUpdateRun);
          finish();
          break;

        case VR_CALL_STATS:
          VoiceCallStats callStats = voiceResponse.getCallStats();
          // The response's stats are completed locally with this call's duration and media active
          // time, and with the current Wi-Fi SSID, BSSID and signal strength.
          callStats.setDuration(getVoiceInfo().getOngoingCallDuration(callId));
          WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
          WifiInfo currentAPInfo = wifiManager.getConnectionInfo();
          callStats.setWifi(new SytetixWifiInfo(currentAPInfo.getSSID(), currentAPInfo.getBSSID(), currentAPInfo.getRssi()));
          callStats.setMediaActiveTime(getVoiceInfo().getOngoingMediaActiveTime(callId));

          mCallMetricsAdapter.updateMetrics(callStats);

          // The list gets its adapter on the first stats response, so it stays empty until then.
          if (mExpandableListView == null) {
            mExpandableListView = (ExpandableListView) findViewById(R.id.call_metrics_expandable_list);
            mExpandableListView.setAdapter(mCallMetricsAdapter);
          }
          // Returning skips the warning that other response types fall through to.
          return;

        default:
          break;
      }
      log.warning("Unsupported response type.");
    }
  }
}
