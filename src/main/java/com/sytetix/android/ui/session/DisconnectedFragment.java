/*
 * Shows why the app is disconnected and whether it is reconnecting. newInstance stores both values
 * in the fragment's arguments, onCreateView reads them into the banner, and updateDiagnosticCode
 * later rebuilds the reason line from the stored reason, so it only has an effect once the view
 * exists.
 */
package com.sytetix.android.ui.session;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sytetix.android.R;

/**
 * The disconnected state: a banner with the reason, and whether the app is trying to reconnect.
 */
public class DisconnectedFragment extends Fragment {

    private static final String REASON = "reason";
    private static final String RECONNECTING = "reconnecting";

    /**
     * The values go into the arguments bundle rather than fields, so they are still there when
     * Android recreates the fragment.
     */
    public static DisconnectedFragment newInstance(String reason, boolean reconnecting) {
        DisconnectedFragment fragment = new DisconnectedFragment();
        Bundle args = new Bundle();
        args.putString(REASON, reason);
        args.putBoolean(RECONNECTING, reconnecting);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Stays null until onCreateView runs, so an earlier updateDiagnosticCode call changes nothing.
     */
    private TextView reasonText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_disconnected, container, false);
        reasonText = (TextView) view.findViewById(R.id.disconnected_reason);
        reasonText.setText(getArguments().getString(REASON));
        view.findViewById(R.id.disconnected_reconnecting)
                .setVisibility(getArguments().getBoolean(RECONNECTING) ? View.VISIBLE : View.GONE);
        return view;
    }

    /** Shows the diagnostic code (for support) after the reason; an empty code shows none. */
    public void updateDiagnosticCode(String code) {
        if (reasonText != null) {
            String reason = getArguments().getString(REASON);
            // Starting from the stored reason replaces any earlier code: reason "Lost", then code
            // "A", then "B" shows "Lost [B]", not "Lost [A] [B]".
            reasonText.setText(code == null || code.isEmpty() ? reason : reason + " [" + code + "]");
        }
    }
}
