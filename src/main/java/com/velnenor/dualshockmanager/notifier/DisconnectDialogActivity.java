/*
 * Shows a confirmation dialog for the Bluetooth device passed in the launching intent's
 * EXTRA_DEVICE extra. When OK is tapped, it disconnects that device through the HID host profile.
 * The profile proxy arrives asynchronously after each onResume and is released in onPause, so
 * mHidProfile is non-null only from a callback received while resumed until the next pause.
 */
package com.velnenor.dualshockmanager.notifier;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHidHost;
import android.bluetooth.BluetoothProfile;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

import com.android.internal.app.AlertActivity;
import com.android.internal.app.AlertController;
import com.velnenor.dualshockmanager.R;

public class DisconnectDialogActivity extends AlertActivity implements DialogInterface.OnClickListener {
    private BluetoothDevice mDevice;
    /**
     * Default adapter, used both to request and to close the HID host proxy.
     */
    private BluetoothAdapter mAdapter;
    /**
     * Null until the proxy callback runs while the activity is resumed, and null again after
     * onPause closes it.
     */
    private BluetoothHidHost mHidProfile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get BluetoothDevice to hid device profile
        mDevice = getIntent().getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        mAdapter = BluetoothAdapter.getDefaultAdapter();

        // Setup dialog
        final AlertController.AlertParams p = mAlertParams;
        p.mMessage = getString(R.string.ps4_controller_strings_disconnected_dialog_txt);
        p.mPositiveButtonText = getString(android.R.string.ok);
        p.mPositiveButtonListener = this;
        p.mNegativeButtonText = getString(android.R.string.cancel);
        p.mNegativeButtonListener = this;
        setupAlert();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The listener can fire after onResume has returned, so the proxy cannot be used straight
        // after this call.
        mAdapter.getProfileProxy(this, new BluetoothProfile.ServiceListener() {
            @Override
            public void onServiceConnected(int profile, BluetoothProfile proxy) {
                if (isResumed()) {
                    mHidProfile = (BluetoothHidHost)proxy;
                } else {
                    // Arrived after onPause, which has nothing left to close it.
                    mAdapter.closeProfileProxy(BluetoothProfile.HID_HOST, proxy);
                }
            }

            @Override
            public void onServiceDisconnected(int profile) {
            }
        }, BluetoothProfile.HID_HOST);
    }

    public void onPause() {
        super.onPause();
        if (mHidProfile != null) {
            try {
                // The proxy is requested in onResume and released here.
                mAdapter.closeProfileProxy(BluetoothProfile.HID_HOST, mHidProfile);
                // Reached only when closing did not throw; if it throws, the old proxy stays in
                // the field.
                mHidProfile = null;
            } catch (Throwable t) {
                Log.w("ds4ReceiverDialog", "Error cleaaning up HID profile proxy.", t);
            }
        }
    }

    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
        case DialogInterface.BUTTON_POSITIVE:
            // Disconnect DualShock 4
            if (mHidProfile != null) {
                // An OK tap before the proxy has arrived does nothing here.
                mHidProfile.disconnect(mDevice);
            }
            break;

        // Cancel has no action of its own here.
        default:
            break;
        }
    }
}
