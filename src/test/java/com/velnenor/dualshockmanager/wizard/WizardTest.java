/*
 * Drives the DS4 pairing wizard as the settings screen starts it, with Bluetooth's state as an
 * extra and settings as caller. It plays Bluetooth system broadcasts (device found, bond state,
 * pairing request, adapter state) alongside the controller service's reports. The wizard is
 * expected to turn Bluetooth on, discover, bond and then connect devices named as controllers, and
 * show a progress dialog while connecting. On failure or after its 90-second timer it searches
 * again; it also answers pairing requests. On stop it releases Bluetooth and turns it off again if
 * it turned it on and no controller connected.
 */
package com.velnenor.dualshockmanager.wizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.velnenor.dualshockmanager.AppHost;
import com.velnenor.dualshockmanager.R;
import com.velnenor.dualshockmanager.app.DualshockSettingsActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class WizardTest extends AppHost {
    /**
     * One key-down event reused for back-key tests; the wizard is expected to act on the down
     * event alone.
     */
    private static final KeyEvent BACK = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

    /** The wizard as the settings screen's wizard row starts it. */
    private ActivityController<DS4WizardActivity> open() {
        // The state is read before the start, so a test that turns Bluetooth off first makes the
        // wizard receive STATE_OFF.
        Intent intent = new Intent(app, DS4WizardActivity.class).putExtra(BluetoothAdapter.EXTRA_STATE, adapter.getState());
        return start(DS4WizardActivity.class, intent, DualshockSettingsActivity.class);
    }

    private void found(BluetoothDevice device) {
        send(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
    }

    /**
     * The broadcast carries no EXTRA_BOND_STATE, so the new state is only visible through the
     * device's getBondState, set here first.
     */
    private void bondState(BluetoothDevice device, int state, int variant) {
        shadowOf(device).setBondState(state);
        send(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, variant));
    }

    private BluetoothDevice pairingRequest(String name, int variant) {
        BluetoothDevice device = controller(name, BluetoothDevice.BOND_BONDING);
        // Sent ordered, as the system sends pairing requests; key 42 is what the DISPLAY_PIN case
        // expects back as "0042".
        app.sendOrderedBroadcast(new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, variant)
                .putExtra(BluetoothDevice.EXTRA_PAIRING_KEY, 42), null);
        idle();
        return device;
    }

    private void assertToast(int string) {
        assertEquals(app.getString(string), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void searchTurnsBluetoothOnDiscoversAndClosesBackToTheSettings() {
        shadowOf(adapter).setState(BluetoothAdapter.STATE_OFF);
        DS4WizardActivity wizard = open().get();
        // Exactly one underline span, expected on the tappable light bar text.
        Spanned link = (Spanned) ((TextView) wizard.findViewById(R.id.lightbar_txt)).getText();
        assertEquals(1, link.getSpans(0, link.length(), UnderlineSpan.class).length);
        assertEquals(View.VISIBLE, wizard.findViewById(R.id.close_button).getVisibility());
        // Opening with Bluetooth off turns it on and starts discovery at once; the toast waits for
        // ACTION_STATE_CHANGED.
        assertEquals(BluetoothAdapter.STATE_ON, adapter.getState());
        assertTrue(adapter.isDiscovering());
        assertNull(ShadowToast.getLatestToast());
        send(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
        assertToast(R.string.ps4_controller_strings_toast_bt_on_txt);

        // Close finishes the wizard and starts the settings screen again.
        wizard.findViewById(R.id.close_button).performClick();
        assertTrue(wizard.isFinishing());
        assertEquals(DualshockSettingsActivity.class.getName(),
                shadowOf(wizard).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void foundControllerIsBondedOrConnectedAndOtherNamesIgnored() {
        handOverHidProxy();
        DS4WizardActivity wizard = open().get();
        // A device with another name opens no dialog, and discovery keeps running.
        found(controller("Keyboard", BluetoothDevice.BOND_NONE));
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(adapter.isDiscovering());

        BluetoothDevice device = controller(CONTROLLER, BluetoothDevice.BOND_NONE);
        // With createBond succeeding, the found controller ends up bonded: the connecting dialog
        // shows, the close button hides and discovery stops.
        shadowOf(device).setCreatedBond(true);
        found(device);
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        assertEquals(app.getString(R.string.ps4_controller_strings_connecting_txt), shadowOf(progress).getMessage());
        assertEquals(View.GONE, wizard.findViewById(R.id.close_button).getVisibility());
        assertFalse(adapter.isDiscovering());
        assertEquals(BluetoothDevice.BOND_BONDED, device.getBondState());

        // An already bonded controller skips bonding and goes straight to the proxy's connect.
        BluetoothDevice bonded = controller(CONTROLLER, BluetoothDevice.BOND_BONDED);
        found(bonded);
        verify(hid).connect(bonded);
    }

    @Test
    public void bondStatesConfirmConnectOrFail() {
        handOverHidProxy();
        DS4WizardActivity wizard = open().get();
        BluetoothDevice device = controller(CONTROLLER, BluetoothDevice.BOND_NONE);
        found(device);
        // Bonding with the PIN variant has to be confirmed through setPairingConfirmation.
        bondState(device, BluetoothDevice.BOND_BONDING, BluetoothDevice.PAIRING_VARIANT_PIN);
        assertTrue(shadowOf(device).getPairingConfirmation());
        bondState(device, BluetoothDevice.BOND_BONDED, 0);
        verify(hid).connect(device);

        // Dropping back to BOND_NONE counts as failure: toast, dialog dismissed, close button back
        // and discovery restarted.
        bondState(device, BluetoothDevice.BOND_NONE, 0);
        assertToast(R.string.ps4_controller_strings_toast_connection_failed_txt);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(View.VISIBLE, wizard.findViewById(R.id.close_button).getVisibility());
        assertTrue(adapter.isDiscovering());
    }

    @Test
    public void pairingRequestsFromTheControllerAreAnswered() {
        open();
        // PIN gets "0000", DISPLAY_PIN gets the key 42 padded to four digits, both consent
        // variants are confirmed, and another name gets no pin.
        assertEquals("0000", new String(shadowOf(pairingRequest(CONTROLLER, BluetoothDevice.PAIRING_VARIANT_PIN)).getPin()));
        assertEquals("0042",
                new String(shadowOf(pairingRequest(CONTROLLER, BluetoothDevice.PAIRING_VARIANT_DISPLAY_PIN)).getPin()));
        assertTrue(shadowOf(pairingRequest(CONTROLLER, BluetoothDevice.PAIRING_VARIANT_CONSENT)).getPairingConfirmation());
        assertTrue(shadowOf(pairingRequest(CONTROLLER, BluetoothDevice.PAIRING_VARIANT_OOB_CONSENT)).getPairingConfirmation());
        BluetoothDevice other = pairingRequest("Keyboard", BluetoothDevice.PAIRING_VARIANT_PIN);
        assertNull(shadowOf(other).getPin());
    }

    @Test
    public void connectedPageFollowsTheController() {
        DS4WizardActivity wizard = open().get();
        BluetoothDevice device = controller(CONTROLLER, BluetoothDevice.BOND_BONDED);
        connected(device);
        assertEquals(View.VISIBLE, wizard.findViewById(R.id.connected_image).getVisibility());
        assertShows(R.string.ps4_controller_strings_connected_title_txt, wizard.findViewById(R.id.connected_title));
        assertShows(R.string.wizard_connected_desc_txt, wizard.findViewById(R.id.connected_desc));
        assertShows(R.string.ps4_controller_strings_close_txt, wizard.findViewById(R.id.close_button));

        // A disconnect rebuilds the search page, where connected_title no longer exists.
        disconnected();
        assertNull(wizard.findViewById(R.id.connected_title));
        assertTrue(wizard.findViewById(R.id.lightbar_txt).isShown());

        connect(device, 0, 5);
        // A wizard opened while a controller is connected starts on the connected page.
        assertTrue(open().get().findViewById(R.id.connected_title).isShown());
    }

    @Test
    public void connectingTimesOutAfterNinetySecondsAndSearchesAgain() {
        DS4WizardActivity wizard = open().get();
        // No created bond here, so bonding does not complete and only the timer can end the
        // attempt.
        found(controller(CONTROLLER, BluetoothDevice.BOND_NONE));
        assertFalse(adapter.isDiscovering());
        // Runs the task scheduled with a 90 000 ms period as if the time had passed; idle then
        // runs whatever it posts to the main thread.
        scheduled.get(90000L).run();
        idle();
        assertToast(R.string.ps4_controller_strings_toast_connection_failed_txt);
        assertEquals(View.VISIBLE, wizard.findViewById(R.id.close_button).getVisibility());
        assertTrue(adapter.isDiscovering());
    }

    @Test
    public void lightBarHelpIsAnAlertUprightAndAWideDialogSidewaysAcrossRotation() {
        ActivityController<DS4WizardActivity> controller = open();
        // Upright, tapping the text shows an AlertDialog with a Close positive button and no
        // custom close_button.
        controller.get().findViewById(R.id.lightbar_txt).performClick();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.ps4_controller_strings_lightbar_dialog_title_txt),
                shadowOf(alert).getTitle().toString());
        assertShows(R.string.ps4_controller_strings_close_txt, alert.getButton(DialogInterface.BUTTON_POSITIVE));
        assertNull(alert.findViewById(R.id.close_button));

        // Rotating to landscape replaces the alert with a plain dialog 94% of the screen width,
        // e.g. 1000 px gives 940 px; its own close_button dismisses it and clears
        // isExistHelpDialog.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertFalse(alert.isShowing());
        assertFalse(dialog instanceof AlertDialog);
        assertTrue(dialog.isShowing());
        assertEquals((int) (app.getResources().getDisplayMetrics().widthPixels * 0.94f),
                dialog.getWindow().getAttributes().width);
        dialog.findViewById(R.id.close_button).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertFalse(controller.get().isExistHelpDialog());
    }

    @Test
    @Config(qualifiers = "sw600dp-land")
    public void lightBarHelpIsAnAlertOnATabletSideways() {
        open().get().findViewById(R.id.lightbar_txt).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);
    }

    @Test
    public void backKeyRestartsTheSettingsOnlyWhenNoneIsOpen() {
        DS4WizardActivity wizard = open().get();
        // With no settings screen open, back finishes the wizard and starts settings; with one
        // already open it only finishes.
        wizard.dispatchKeyEvent(BACK);
        assertTrue(wizard.isFinishing());
        assertEquals(DualshockSettingsActivity.class.getName(),
                shadowOf(wizard).getNextStartedActivity().getComponent().getClassName());

        start(DualshockSettingsActivity.class, new Intent(app, DualshockSettingsActivity.class), null);
        wizard = open().get();
        wizard.dispatchKeyEvent(BACK);
        assertTrue(wizard.isFinishing());
        assertNull(shadowOf(wizard).getNextStartedActivity());
    }

    @Test
    public void stopReleasesBluetoothAndTurnsOffWhatItTurnedOn() {
        shadowOf(adapter).setState(BluetoothAdapter.STATE_OFF);
        handOverHidProxy();
        ActivityController<DS4WizardActivity> controller = open();
        // A bonded controller is found, so the wizard holds the proxy and its receiver when
        // stopped.
        found(controller(CONTROLLER, BluetoothDevice.BOND_BONDED));
        // Stop cancels discovery, unregisters the ACTION_FOUND receiver, closes the HID proxy, and
        // turns Bluetooth back off with a toast, since the wizard turned it on.
        controller.pause().stop();
        assertFalse(adapter.isDiscovering());
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(BluetoothDevice.ACTION_FOUND)));
        assertFalse(shadowOf(adapter).hasActiveProfileProxy(BluetoothProfile.HID_HOST));
        assertEquals(BluetoothAdapter.STATE_OFF, adapter.getState());
        assertToast(R.string.ps4_controller_strings_toast_bt_off_txt);

        shadowOf(adapter).setState(BluetoothAdapter.STATE_OFF);
        controller = open();
        // With a controller connected before stop, Bluetooth stays on even though the wizard
        // turned it on.
        connect(controller(CONTROLLER, BluetoothDevice.BOND_BONDED), 0, 5);
        controller.pause().stop();
        assertEquals(BluetoothAdapter.STATE_ON, adapter.getState());
    }
}
