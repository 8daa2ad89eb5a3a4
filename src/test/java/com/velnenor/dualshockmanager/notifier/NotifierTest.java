/*
 * Checks the ongoing notification posted with id 1, and the receiver's static state, by playing
 * the controller service's connected, charging and level reports through AppHost. The notification
 * is expected only once all three have arrived with their extras. Its small icon follows level and
 * charging, its content intent opens the settings screen, and its single action opens
 * DisconnectDialogActivity for the reported device. A disconnect report cancels it and clears the
 * state, so a new connection has to deliver all three again.
 */
package com.velnenor.dualshockmanager.notifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;

import com.velnenor.dualshockmanager.AppHost;
import com.velnenor.dualshockmanager.R;
import com.velnenor.dualshockmanager.app.DualshockSettingsActivity;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class NotifierTest extends AppHost {
    private final BluetoothDevice device = controller("Wireless Controller", BluetoothDevice.BOND_BONDED);

    private Notification posted() {
        // Null while nothing is posted under id 1 or after it has been cancelled.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
    }

    @Test
    public void notificationIsPostedOnceAllIsKnownAndFollowsTheLevel() {
        connect(device, 0, 5);
        Notification n = posted();
        // The ongoing flag keeps the user from swiping the notification away.
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(app.getString(R.string.ps4_controller_strings_notification_connected_title_txt),
                n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(app.getString(R.string.ps4_controller_strings_notification_connected_summary_txt),
                n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(R.drawable.ps4_controller_battery_medium_status_bar_icn, n.getSmallIcon().getResId());
        assertEquals(DualshockSettingsActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals(app.getString(R.string.ps4_controller_strings_notification_disconnected_action_txt),
                n.actions[0].title.toString());
        Intent disconnect = shadowOf(n.actions[0].actionIntent).getSavedIntent();
        assertEquals(DisconnectDialogActivity.class.getName(), disconnect.getComponent().getClassName());
        // The action's intent carries the reported device, so the dialog disconnects the right
        // one.
        assertEquals(device, disconnect.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));

        // Level 9 moves to the high icon, then charging 1 overrides the level icon.
        level(9);
        assertEquals(R.drawable.ps4_controller_battery_high_status_bar_icn, posted().getSmallIcon().getResId());
        charging(1);
        assertEquals(R.drawable.ps4_controller_battery_charging_status_bar_icn, posted().getSmallIcon().getResId());
    }

    @Test
    public void whicheverReportComesLastPostsTheNotificationButNotWithoutItsExtra() {
        List<Intent> reports = Arrays.asList(
                new Intent(ACTION + "DS4_CONNECTED").putExtra(BluetoothDevice.EXTRA_DEVICE, device),
                new Intent(ACTION + "DS4_CHARGING_STATE_CHANGED").putExtra(EXTRA + "DS4_CHARGING_STATE", 0),
                new Intent(ACTION + "DS4_BATTERY_STATE_CHANGED").putExtra(EXTRA + "DS4_BATTERY_STATE", 5));
        // Each report in turn is held back until last. The others go first, then its action with
        // no extra, then the full report. For the level report: connected and charging 0 post
        // nothing, an empty level report still posts nothing, and the full one posts.
        for (Intent last : reports) {
            for (Intent report : reports) {
                if (report != last) {
                    send(report);
                }
            }
            assertNull(posted());
            send(new Intent(last.getAction()));
            assertNull(last.getAction(), posted());
            send(last);
            assertNotNull(posted());
            // Clears the state before the next ordering.
            disconnected();
        }
    }

    @Test
    public void disconnectCancelsAndForgetsEverything() {
        connect(device, 0, 5);
        disconnected();
        assertNull(posted());
        assertNull(StateChangedReceiver.getBluetoothDevice());
        // After a disconnect, connected plus charging is not enough; the level has to be reported
        // again.
        connected(device);
        assertNull(posted());
        charging(0);
        assertNull(posted());
    }

    @Test
    public void levelBoundariesPickTheIcon() {
        connect(device, 0, 0);
        // Both edges of each band: 0 empty, 1 to 3 low, 4 to 6 medium, 7 to 10 high.
        int[][] icons = {
            {0, R.drawable.ps4_controller_battery_empty_status_bar_icn},
            {1, R.drawable.ps4_controller_battery_low_status_bar_icn},
            {3, R.drawable.ps4_controller_battery_low_status_bar_icn},
            {4, R.drawable.ps4_controller_battery_medium_status_bar_icn},
            {6, R.drawable.ps4_controller_battery_medium_status_bar_icn},
            {7, R.drawable.ps4_controller_battery_high_status_bar_icn},
            {10, R.drawable.ps4_controller_battery_high_status_bar_icn},
        };
        for (int[] icon : icons) {
            level(icon[0]);
            assertEquals("level " + icon[0], icon[1], posted().getSmallIcon().getResId());
        }
        level(11);
        // 11 lies past the range, so getBatteryIcon returns -1.
        assertEquals(-1, StateChangedReceiver.getBatteryIcon(app));
    }

    @Test
    public void listenerIsCalledAtOnceAndOnEachChange() {
        List<String> calls = new ArrayList<>();
        // The listener gets charging and level; its first call comes on registration as -1/-1,
        // since install's disconnect left nothing known.
        StateChangedReceiver.setChangeBatteryStatusListener((charging, level) -> calls.add(charging + "/" + level));
        connect(device, 0, 5);
        level(8);
        // Unregistered because the listener is static and would otherwise outlive this test.
        StateChangedReceiver.setChangeBatteryStatusListener(null);
        assertEquals(Arrays.asList("-1/-1", "0/5", "0/8"), calls);
    }

    @Test
    public void disconnectDialogDisconnectsOnOkOnlyAndTakesTheProxyOnlyWhileResumed() {
        connect(device, 0, 5);
        // The action's saved intent, started here the way tapping the action would start it.
        Intent intent = shadowOf(posted().actions[0].actionIntent).getSavedIntent();
        handOverHidProxy();
        ActivityController<DisconnectDialogActivity> cancelled = start(DisconnectDialogActivity.class, intent, null);
        // button2 is the negative button: cancelling disconnects nothing, and pausing must release
        // the HID proxy.
        cancelled.get().findViewById(android.R.id.button2).performClick();
        idle();
        cancelled.pause();
        verify(hid, never()).disconnect(any());
        assertFalse(shadowOf(adapter).hasActiveProfileProxy(BluetoothProfile.HID_HOST));

        handOverHidProxy();
        ActivityController<DisconnectDialogActivity> dialog = start(DisconnectDialogActivity.class, intent, null);
        assertEquals(app.getString(R.string.ps4_controller_strings_disconnected_dialog_txt),
                ((android.widget.TextView) dialog.get().findViewById(android.R.id.message)).getText().toString());
        // The pause releases the proxy; a fresh one is handed over, and the resumed dialog has to
        // take it again before OK can disconnect.
        dialog.pause();
        handOverHidProxy();
        dialog.resume().get().findViewById(android.R.id.button1).performClick();
        idle();
        verify(hid).disconnect(device);
    }
}
