package com.sytetix.android.ui.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import com.sytetix.android.ui.app.AbstractSytetixActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PermissionRequestManagerTest {

    /** Asks camera after storage is granted, as the splash's permission chain does. */
    public static class ChainActivity extends AbstractSytetixActivity {
        final List<String> calls = new ArrayList<>();

        @Override
        public void onStoragePermissionGranted() {
            calls.add("storage granted");
            PermissionRequestManager.askCameraPermission(this);
        }

        @Override
        public void onCameraPermissionGranted() {
            calls.add("camera granted");
        }

        @Override
        public void onCameraPermissionDenied() {
            calls.add("camera denied");
        }

        @Override
        public void managePermissionRequestDismissal() {
            calls.add("dismissed");
        }
    }

    private ChainActivity activity() {
        return Robolectric.buildActivity(ChainActivity.class).get();
    }

    @Test
    public void heldPermissionsAnswerAtOnceSoTheChainMovesOn() {
        ChainActivity activity = activity();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);

        PermissionRequestManager.askStoragePermission(activity);

        assertEquals(Arrays.asList("storage granted", "camera granted"), activity.calls);
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void missingPermissionIsRequestedAndItsAnswerReachesTheCallbacks() {
        ChainActivity activity = activity();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        PermissionRequestManager.askStoragePermission(activity);

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.CAMERA}, request.requestedPermissions);
        assertEquals(Arrays.asList("storage granted"), activity.calls);

        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[0]);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});

        assertEquals(Arrays.asList("storage granted", "dismissed", "camera denied", "camera granted"), activity.calls);
    }
}
