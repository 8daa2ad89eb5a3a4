/*
 * Drives the settings screen through its five list rows by position: 0 connection, 1 battery, 2
 * wizard, 3 help, 4 legal. Taps are faked as touch events at a row's centre, and the controller
 * service's reports are played before or after opening. The tests check texts, icons, enabled
 * states, dialogs and which activities start. Started with the chooser as calling activity and no
 * controller connected, the screen is expected to forward to the wizard and finish, whatever
 * Bluetooth's state.
 */
package com.velnenor.dualshockmanager.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.velnenor.dualshockmanager.AppHost;
import com.velnenor.dualshockmanager.R;
import com.velnenor.dualshockmanager.wizard.DS4WizardActivity;
import com.velnenor.dualshockmanager.wizard.DualshockWizardActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

public class SettingsTest extends AppHost {
    /**
     * A plain intent without extras; open starts it with no calling activity.
     */
    private final Intent intent = new Intent(app, DualshockSettingsActivity.class);

    private DualshockSettingsActivity open() {
        return start(DualshockSettingsActivity.class, intent, null).get();
    }

    private static View row(DualshockSettingsActivity settings, int position) {
        // Child index matches position only while every row is on screen with no scrolling, as it
        // is for these five rows.
        return settings.getListView().getChildAt(position);
    }

    /** A finger's tap on the row's middle, as the list receives it. */
    private static void tapRow(DualshockSettingsActivity settings, int position) {
        ListView list = settings.getListView();
        View row = list.getChildAt(position);
        // Horizontal centre of the list and vertical centre of the row in list coordinates, e.g. a
        // row with top 100 and height 80 is hit at y 140.
        float x = list.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // Down and up 50 ms apart at one point, a short tap the ListView treats as a click on that
        // row rather than a long press.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Moves the looper clock on a second so the ListView's delayed press and click handling
        // runs before the test asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void opensWithFiveRowsAndNoControllerRefusesTheConnectionRow() {
        DualshockSettingsActivity settings = open();
        assertEquals(5, settings.getListView().getChildCount());
        assertShows(R.string.ps4_controller_strings_not_connected_title_txt,
                settings.findViewById(R.id.item_connection_info_title));
        assertShows(R.string.ps4_controller_strings_not_connected_desc_txt, settings.findViewById(R.id.connection_info_desc));
        assertShows(R.string.ps4_controller_strings_battery_na_txt, settings.findViewById(R.id.battery_desc_text));
        assertShows(R.string.wizard_title_txt, row(settings, 2));
        assertShows(R.string.help_title_txt, row(settings, 3));
        assertShows(R.string.ps4_controller_strings_legal_title_txt, row(settings, 4));

        // Without a controller the connection row opens no dialog.
        tapRow(settings, 0);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void connectionRowAsksAndDisconnectsOnOkOnly() {
        BluetoothDevice device = controller(CONTROLLER, BluetoothDevice.BOND_BONDED);
        // The reports arrive before the screen opens, so the screen has to show the state already
        // stored rather than wait for a report.
        connect(device, 0, 5);
        handOverHidProxy();
        DualshockSettingsActivity settings = open();
        assertShows(R.string.ps4_controller_strings_connected_title_txt, settings.findViewById(R.id.item_connection_info_title));
        assertShows(R.string.ps4_controller_strings_connected_desc_txt, settings.findViewById(R.id.connection_info_desc));

        tapRow(settings, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.ps4_controller_strings_disconnected_dialog_txt),
                shadowOf(dialog).getMessage().toString());
        // Cancel closes the dialog without disconnecting; the next tap gets a fresh dialog whose
        // OK disconnects exactly the reported device.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        verify(hid, never()).disconnect(any());

        tapRow(settings, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        verify(hid).disconnect(device);
    }

    @Test
    public void batteryRowFollowsLevelChargingAndDisconnect() {
        connect(controller(CONTROLLER, BluetoothDevice.BOND_BONDED), 0, 0);
        DualshockSettingsActivity settings = open();
        View battery = row(settings, 1);
        View text = settings.findViewById(R.id.battery_desc_text);
        ImageView icon = settings.findViewById(R.id.battery_image_icon);
        // Each entry: level sent, expected text, expected list icon, e.g. 2 is low, 5 medium, 9
        // high.
        int[][] levels = {
            {0, R.string.ps4_controller_strings_battery_empty_txt, R.drawable.ps4_controller_battery_empty_list_icn},
            {2, R.string.ps4_controller_strings_battery_low_txt, R.drawable.ps4_controller_battery_low_list_icn},
            {5, R.string.ps4_controller_strings_battery_medium_txt, R.drawable.ps4_controller_battery_medium_list_icn},
            {9, R.string.ps4_controller_strings_battery_high_txt, R.drawable.ps4_controller_battery_high_list_icn},
        };
        for (int[] expected : levels) {
            level(expected[0]);
            assertShows(expected[1], text);
            assertEquals(expected[2], shadowOf(icon.getDrawable()).getCreatedFromResId());
            assertTrue(battery.isEnabled());
        }
        // Charging 1 overrides the level's text and icon.
        charging(1);
        assertShows(R.string.ps4_controller_strings_battery_charging_txt, text);
        assertEquals(R.drawable.ps4_controller_battery_charging_list_icn, shadowOf(icon.getDrawable()).getCreatedFromResId());

        charging(0);
        // Level 11 is outside the known range: the text falls back to n/a, the icon is hidden and
        // the row is disabled.
        level(11);
        assertShows(R.string.ps4_controller_strings_battery_na_txt, text);
        assertEquals(View.INVISIBLE, icon.getVisibility());
        assertFalse(battery.isEnabled());

        level(7);
        // A valid level followed by a disconnect: the disconnect wins and both rows go back to not
        // connected.
        disconnected();
        assertShows(R.string.ps4_controller_strings_battery_na_txt, text);
        assertFalse(battery.isEnabled());
        assertShows(R.string.ps4_controller_strings_not_connected_title_txt,
                settings.findViewById(R.id.item_connection_info_title));
    }

    @Test
    public void wizardRowStartsTheWizardOnlyWithoutController() {
        DualshockSettingsActivity settings = open();
        tapRow(settings, 2);
        Intent wizard = shadowOf(settings).getNextStartedActivity();
        assertEquals(DS4WizardActivity.class.getName(), wizard.getComponent().getClassName());
        // The wizard receives Bluetooth's current state as EXTRA_STATE; -1 only shows up if that
        // extra is missing.
        assertEquals(BluetoothAdapter.STATE_ON, wizard.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1));
        assertTrue(settings.isFinishing());

        connect(controller(CONTROLLER, BluetoothDevice.BOND_BONDED), 0, 5);
        settings = open();
        // With a controller connected the wizard row is disabled, so tapping it starts nothing and
        // the screen stays open.
        assertFalse(row(settings, 2).isEnabled());
        tapRow(settings, 2);
        assertNull(shadowOf(settings).getNextStartedActivity());
        assertFalse(settings.isFinishing());
    }

    @Test
    public void helpRowOpensHelpThatItsButtonCloses() {
        DualshockSettingsActivity settings = open();
        tapRow(settings, 3);
        Intent intent = shadowOf(settings).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), intent.getComponent().getClassName());
        // Started by hand from the captured intent, because Robolectric records startActivity
        // calls without launching anything.
        HelpActivity help = start(HelpActivity.class, intent, null).get();
        View close = help.findViewById(R.id.close_button);
        // The help text is expected as the first child of the close button's parent.
        assertShows(R.string.help_txt, ((ViewGroup) close.getParent()).getChildAt(0));
        close.performClick();
        assertTrue(help.isFinishing());
    }

    @Test
    public void legalRowShowsTheLegalDialog() {
        tapRow(open(), 4);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.ps4_controller_strings_legal_title_txt), shadowOf(dialog).getTitle().toString());
        assertEquals(app.getString(R.string.ps4_controller_strings_legal_txt), shadowOf(dialog).getMessage().toString());
        assertShows(R.string.ps4_controller_strings_close_txt, dialog.getButton(DialogInterface.BUTTON_POSITIVE));
    }

    @Test
    public void handsOffToTheWizardFromTheChooserWithoutBluetoothOrController() {
        // Bluetooth off but no chooser as caller: the screen stays, so the hand-off depends on the
        // calling activity.
        shadowOf(adapter).setState(BluetoothAdapter.STATE_OFF);
        assertFalse(open().isFinishing());
        // For both OFF and ON, the chooser as caller with no controller makes the screen forward
        // to the wizard and finish.
        for (int state : new int[] {BluetoothAdapter.STATE_OFF, BluetoothAdapter.STATE_ON}) {
            shadowOf(adapter).setState(state);
            DualshockSettingsActivity settings = start(DualshockSettingsActivity.class, intent, DualshockWizardActivity.class).get();
            assertEquals(DS4WizardActivity.class.getName(),
                    shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
            assertTrue(settings.isFinishing());
        }

        // Once a controller is connected, the same chooser start keeps the screen open and starts
        // nothing.
        connect(controller(CONTROLLER, BluetoothDevice.BOND_BONDED), 0, 5);
        DualshockSettingsActivity settings = start(DualshockSettingsActivity.class, intent, DualshockWizardActivity.class).get();
        assertFalse(settings.isFinishing());
        assertNull(shadowOf(settings).getNextStartedActivity());
    }

    @Test
    public void openingAgainFinishesTheOlderScreenAndSendsTheWizardBack() {
        // Opening settings again finishes the older settings screen and the open wizard, leaving
        // only the newest screen.
        DualshockSettingsActivity first = open();
        DS4WizardActivity wizard = start(DS4WizardActivity.class, new Intent(app, DS4WizardActivity.class), null).get();
        DualshockSettingsActivity second = open();
        assertTrue(first.isFinishing());
        assertTrue(wizard.isFinishing());
        assertFalse(second.isFinishing());
    }
}
