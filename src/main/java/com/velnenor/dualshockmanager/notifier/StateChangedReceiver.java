/*
 * Tracks the connection, charging and battery state of a controller from four custom broadcasts
 * and keeps an ongoing status-bar notification in step with it. The state sits in static fields,
 * so it survives between onReceive calls whichever receiver instance handles them. The
 * notification is posted, and the registered listener told, only once the device and both state
 * values are known. A disconnect broadcast cancels the notification and resets everything to
 * unknown. The notification opens the settings screen and offers a disconnect action that launches
 * DisconnectDialogActivity with the current device.
 */
package com.velnenor.dualshockmanager.notifier;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velnenor.dualshockmanager.R;

public class StateChangedReceiver extends BroadcastReceiver {
    public interface OnChangeBatteryStatusListener {
        /**
         * Receives the raw charging and battery values, either of which may be -1 when not yet
         * known.
         */
        void onChangeBatteryStatus(int chargingStatus, int batteryStatus);
    };

    private static BluetoothDevice mDevice;
    /**
     * -1 means unknown; getBatteryIcon treats 1 as charging.
     */
    private static int mChargingState = -1;
    /**
     * -1 means unknown; values 0 to 10 map to an icon in getBatteryIcon.
     */
    private static int mBatteryState = -1;
    /**
     * Single listener slot: setting a new one replaces the old, and null stops callbacks.
     */
    static OnChangeBatteryStatusListener mBatteryListener;

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        if ("com.velnenor.ds4.action.DS4_CONNECTED".equals(action)) {
            // Storing the device alone shows nothing until both state broadcasts have also
            // arrived, in any order.
            mDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (mDevice != null && mChargingState != -1 && mBatteryState != -1) {
                showNotification(context);
                callOnChangeBatteryStatus();
            }
        } else if ("com.velnenor.ds4.action.DS4_DISCONNECTED".equals(action)) {
            cancelNotification(context);
            mDevice = null;
            // Reset so that a later connect waits for fresh state values instead of showing stale
            // ones.
            mChargingState = -1;
            mBatteryState = -1;
        } else if ("com.velnenor.ds4.action.DS4_CHARGING_STATE_CHANGED".equals(action)) {
            // A missing extra stores -1, which skips the update and leaves any existing
            // notification as it was.
            mChargingState = intent.getIntExtra("com.velnenor.ds4.extra.DS4_CHARGING_STATE", -1);
            if (mChargingState != -1 && mBatteryState != -1 && mDevice != null) {
                showNotification(context);
                callOnChangeBatteryStatus();
            }
        } else if ("com.velnenor.ds4.action.DS4_BATTERY_STATE_CHANGED".equals(action)) {
            mBatteryState = intent.getIntExtra("com.velnenor.ds4.extra.DS4_BATTERY_STATE", -1);
            if (mBatteryState != -1 && mChargingState != -1 && mDevice != null) {
                showNotification(context);
                callOnChangeBatteryStatus();
            }
        }
    }

    /**
     * Charging state 1 takes priority over the battery level. Otherwise level 0 is empty, 1 to 3
     * low, 4 to 6 medium and 7 to 10 high, and any other value gives -1. For example, charging 0
     * with battery 5 yields the medium icon.
     */
    public static int getBatteryIcon(Context context) {
        int resId = -1;

        // Show battery level icon
        if (mChargingState == 1) {
            resId = R.drawable.ps4_controller_battery_charging_status_bar_icn;
        } else {
            switch (mBatteryState) {
            case 0:
                resId = R.drawable.ps4_controller_battery_empty_status_bar_icn;
                break;

            case 1:
            case 2:
            case 3:
                resId = R.drawable.ps4_controller_battery_low_status_bar_icn;
                break;

            case 4:
            case 5:
            case 6:
                resId = R.drawable.ps4_controller_battery_medium_status_bar_icn;
                break;

            case 7:
            case 8:
            case 9:
            case 10:
                resId = R.drawable.ps4_controller_battery_high_status_bar_icn;
                break;

            default:
                break;

            }
        }

        return resId;
    }

    private void showNotification(Context context) {
        Intent intent = new Intent();
        intent.setClassName("com.velnenor.dualshockmanager",
                "com.velnenor.dualshockmanager.app.DualshockSettingsActivity");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Both PendingIntents use request code 0 but target different components, so they stay
        // separate. FLAG_UPDATE_CURRENT refreshes the disconnect intent's device extra on every
        // post.
        final PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        Intent disconnectIntent = new Intent(context, DisconnectDialogActivity.class);
        disconnectIntent.putExtra(BluetoothDevice.EXTRA_DEVICE, mDevice);
        final PendingIntent disconnectPendingIntent = PendingIntent.getActivity(context, 0,
                disconnectIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        final Notification.Builder notification = new Notification.Builder(context);
        notification.setTicker(context.getResources().getString(
                R.string.ps4_controller_strings_notification_connected_title_txt));
        notification.setContentTitle(context.getResources().getString(
                R.string.ps4_controller_strings_notification_connected_title_txt));
        notification.setContentText(context.getResources().getString(
                R.string.ps4_controller_strings_notification_connected_summary_txt));

        // Show battery level icon
        int resId = getBatteryIcon(context);
        // With an unmapped battery value, no small icon is set.
        if (resId > -1) {
            notification.setSmallIcon(resId);
        }
        notification.setContentIntent(pendingIntent);
        notification.setWhen(0L);
        // Ongoing keeps the notification from being swiped away while the controller is connected.
        notification.setOngoing(true);

        // Add disconnect action button
        notification.addAction(
                0,
                context.getResources().getString(
                        R.string.ps4_controller_strings_notification_disconnected_action_txt),
                disconnectPendingIntent);

        final Notification n = notification.build();
        final NotificationManager nm = (NotificationManager)context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Fixed id 1 makes each post replace the previous notification, and cancelNotification
        // removes it by the same id.
        nm.notify(1, n);
    }

    void cancelNotification(Context context) {
        final NotificationManager nm = (NotificationManager)context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(1);
    }

    public static BluetoothDevice getBluetoothDevice() {
        return mDevice;
    }

    public static void setChangeBatteryStatusListener(OnChangeBatteryStatusListener listener) {
        mBatteryListener = listener;
        // The new listener is called at once with the current values, which may still be -1.
        callOnChangeBatteryStatus();
    }

    private static void callOnChangeBatteryStatus() {
        if (mBatteryListener != null) {
            mBatteryListener.onChangeBatteryStatus(mChargingState, mBatteryState);
        }
    }
}
