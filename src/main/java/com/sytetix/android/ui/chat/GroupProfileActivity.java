package com.sytetix.android.ui.chat;

import com.sytetix.android.ui.app.AbstractSytetixActivity;

/**
 * The profile of a group conversation. The app opens none yet; a user profile's text button
 * closes one left open.
 */
public class GroupProfileActivity extends AbstractSytetixActivity {
}
