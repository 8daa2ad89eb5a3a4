/*
 * Shows a five-row settings list for a controller and keeps the rows in step with its connection
 * and battery state. onStart builds the list, registers a broadcast receiver, subscribes to
 * battery callbacks from StateChangedReceiver and requests a HID host profile proxy. onStop closes
 * the proxy and unregisters the receiver. Row state comes from StateChangedReceiver at start, then
 * from broadcasts and the battery callback. Taps are routed by row id to the wizard, the help
 * screen, a power-off dialog or a legal dialog, and a static field keeps only the newest instance
 * alive.
 */
package com.velnenor.dualshockmanager.app;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHidHost;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import com.velnenor.dualshockmanager.R;
import com.velnenor.dualshockmanager.notifier.StateChangedReceiver;
import com.velnenor.dualshockmanager.wizard.DS4WizardActivity;

import java.util.ArrayList;
import java.util.List;

public class DualshockSettingsActivity extends ListActivity
        implements StateChangedReceiver.OnChangeBatteryStatusListener {
    /**
     * Row ids. ArrayAdapter reports an item's position as its id, so these values must match the
     * add order in setSettingListAdapter.
     */
    private final int TYPE_POWER_CONTROL = 0;
    private final int TYPE_BATTERY_LEVEL = 1;
    private final int TYPE_WIZARD        = 2;
    private final int TYPE_HELP          = 3;
    private final int TYPE_LEGAL_INFO    = 4;

    private static Boolean DBG = false;
    /**
     * Newest instance created, read and written under the class lock.
     */
    private static DualshockSettingsActivity sInstance = null;
    /**
     * When true, the next onStart finishes at once; onCreate resets it to false.
     */
    private static boolean sFinishFromChild = false;

    /**
     * Non-null only between registerReceiver and unregisterReceiver. The proxy callback checks it
     * to tell whether onStop has run.
     */
    private BroadcastReceiver mReceiver;
    /**
     * Set from the getProfileProxy callback, not by the call itself; closed and cleared in onStop.
     */
    private BluetoothHidHost mHidProfile;

    private ListAdapter mListAdapter;
    private List<ControllerItem> mListItems;

    private PowerControlItem mPowerControlItem;
    private WizardItem mWizardItem;
    private BatteryLevelItem mBatteryLevelItem;
    private HelpItem mHelpItem;
    private LegalInformationItem mLegalInformationItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (DBG)
            Log.d("ds4Setting", "onCreate()");

        // Only the most recently launched instance survives.
        // Finish the exist instance if another one is launched.
        synchronized(DualshockSettingsActivity.class) {
            if (DBG)
                Log.d("ds4Setting", "onCreate  : set sInstance to this");
            if (sInstance == null) {
                sInstance = this;

            } else if (sInstance != this) {
                if (DBG)
                    Log.d("ds4Setting", "onCreate  : finish exist instance");
                // The older instance is only finished here, so its own later onDestroy sees that
                // sInstance is not itself and leaves the new value alone.
                sInstance.finish();
                sInstance = this;
            }
        }

        // Any running wizard instance is sent back before this screen shows.
        if (DS4WizardActivity.getExistInstance() != null) {
            DS4WizardActivity.getExistInstance().doBack();
        }
        setContentView(com.android.internal.R.layout.preference_list_content_single);

        // Items are created once per activity and reused by every list rebuilt in onStart, so
        // their state survives a stop and start.
        mBatteryLevelItem = new BatteryLevelItem(TYPE_BATTERY_LEVEL, R.layout.item_battery);
        mPowerControlItem = new PowerControlItem(TYPE_POWER_CONTROL, R.layout.item_power, getListView().getContext());
        mWizardItem = new WizardItem(TYPE_WIZARD, R.layout.item_wizard);
        mHelpItem = new HelpItem(TYPE_HELP, R.layout.item_help);
        mLegalInformationItem = new LegalInformationItem(TYPE_LEGAL_INFO, R.layout.item_legal);

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // With Bluetooth off or no controller recorded, a launch from the wizard activity goes to
        // DS4WizardActivity and this screen closes. getCallingActivity is non-null only when this
        // activity was started for a result, so other launches carry on.
        if (BluetoothAdapter.STATE_ON != adapter.getState() || StateChangedReceiver.getBluetoothDevice() == null) {
            ComponentName componentName = getCallingActivity();
            if (componentName != null) {
                if (DBG)
                    Log.d("ds4Setting", "onCreate  : call from " + componentName.getClassName());
                if ("com.velnenor.dualshockmanager.wizard.DualshockWizardActivity".equals(componentName.getClassName())) {
                    startActivityForResult(
                            new Intent(getApplicationContext(), DS4WizardActivity.class),
                            0);
                    finish();
                }
            }
        }
        sFinishFromChild = false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (DBG)
            Log.d("ds4Setting", "onConfigurationChanged()");

        setContentView(com.android.internal.R.layout.preference_list_content_single);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (DBG)
            Log.d("ds4Setting", "onStart()");

        // Checked before anything is registered, so a finishing instance leaves no receiver or
        // listener behind.
        if (sFinishFromChild == true) {
            if (DBG)
                Log.d("ds4Setting", "           onStart  : finish from child");
            finish();
            return;
        }

        // Rebuilt on every start, so the new adapter attaches the existing items to fresh row
        // views.
        registerReceiver();
        setSettingListAdapter(0);

        // From here on, battery changes arrive in onChangeBatteryStatus.
        StateChangedReceiver.setChangeBatteryStatusListener(this);

        // The proxy arrives later through the callback, so the return value is not needed here.
        getHidProfile();

        // Initial row state: a recorded device counts as connected. Otherwise level -1 matches no
        // battery icon and the row shows not available.
        BluetoothDevice bd = StateChangedReceiver.getBluetoothDevice();
        if (bd != null) {
            mPowerControlItem.setConnectionState(true);

            Context c = getListView().getContext();
            int iconId = StateChangedReceiver.getBatteryIcon(c);
            mBatteryLevelItem.setBatteryLevel(iconId);

            mWizardItem.setConnectionState(true);
        } else {
            mPowerControlItem.setConnectionState(false);
            mBatteryLevelItem.setBatteryLevel(-1);

            mWizardItem.setConnectionState(false);
        }

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (DBG)
            Log.d("ds4Setting", "onNewIntent()");
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (DBG)
            Log.d("ds4Setting", "onResume()");
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();

        if (DBG)
            Log.d("ds4Setting", "onUserInteraction()");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (DBG) {
            Log.d("ds4Setting", "onSaveInstanceState()");
        }
    }

    @Override
    protected void onUserLeaveHint() {
        if (DBG)
            Log.d("ds4Setting", "onUserLeaveHint()");
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (DBG)
            Log.d("ds4Setting", "onPause()");
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (DBG)
            Log.d("ds4Setting", "onStop()");

        // The proxy is closed before unregistering. Once mReceiver is null, a late
        // onServiceConnected closes its own proxy instead of storing it.
        if (mHidProfile != null) {
            try {
                BluetoothAdapter.getDefaultAdapter().closeProfileProxy(BluetoothProfile.HID_HOST, mHidProfile);
                mHidProfile = null;
            } catch (Throwable t) {
                Log.w("ds4Setting", "Error cleaning up HID profile proxy.", t);
            }
        }
        unregisterReceiver();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (DBG)
            Log.d("ds4Setting", "onDestroy()");

        synchronized(DualshockSettingsActivity.class) {
            // A newer instance may already own sInstance, so it is cleared only while it still
            // points at this one.
            if (sInstance == this) {
                sInstance = null;
                if (DBG)
                    Log.d("ds4Setting", "onDestroy  : set sInstance to null");
            }
        }

        // After this, the null check on mBatteryLevelItem in onChangeBatteryStatus skips any late
        // update.
        mListAdapter = null;
        mLegalInformationItem = null;
        mHelpItem = null;
        mWizardItem = null;
        mPowerControlItem = null;
        mBatteryLevelItem = null;
    }

    private void registerReceiver() {
        // The null guard keeps repeated starts from registering twice.
        if (mReceiver == null) {
            mReceiver = new ServiceBroadcastReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.velnenor.ds4.action.DS4_CONNECTED");
            filter.addAction("com.velnenor.ds4.action.DS4_DISCONNECTED");
            filter.addAction("com.velnenor.ds4.action.DS4_CHARGING_STATE_CHANGED");
            filter.addAction("com.velnenor.ds4.action.DS4_BATTERY_STATE_CHANGED");
            filter.addAction("com.velnenor.ds4.extra.DS4_CHARGING_STATE");
            filter.addAction("com.velnenor.ds4.extra.DS4_BATTERY_STATE");

            // ServiceBroadcastReceiver has a branch only for the four action values; any other
            // action changes nothing there.
            registerReceiver(mReceiver, filter);
        }
    }

    private void unregisterReceiver() {
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
            mReceiver = null;
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // id is the list position, matched against the TYPE constants. The battery row has no
        // action, and a row that is itself clickable takes the tap before it reaches here.
        if (id == TYPE_WIZARD)
            launchWizard();
        if (id == TYPE_HELP) {
            Intent helpIntent = new Intent();
            helpIntent.setClass(getApplicationContext(), HelpActivity.class);
            startActivity(helpIntent);
        }
        if (id == TYPE_POWER_CONTROL)
            launchPowerOffDialog();
        if (id == TYPE_LEGAL_INFO)
            launchLegalInfoDialog();
    }

    private void launchWizard() {
        // Defaults to STATE_OFF when the device has no Bluetooth adapter; the wizard receives the
        // state as EXTRA_STATE.
        int state = BluetoothAdapter.STATE_OFF;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
            state = adapter.getState();
        }

        Intent intent = new Intent();
        intent.setClass(getApplicationContext(), DS4WizardActivity.class);
        intent.putExtra(BluetoothAdapter.EXTRA_STATE, state);
        startActivityForResult(intent, 0);
        finish();
    }

    private void launchPowerOffDialog() {
        AlertDialog.Builder ad = new AlertDialog.Builder(getListView().getContext());
        ad.setMessage(R.string.ps4_controller_strings_disconnected_dialog_txt);
        // Only OK disconnects the controller; cancel just dismisses the dialog.
        ad.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                turnOffController();
            }
        });
        ad.setNegativeButton(android.R.string.cancel, null);
        ad.show();
    }

    private void launchLegalInfoDialog() {
        AlertDialog.Builder ad = new AlertDialog.Builder(getListView().getContext());
        ad.setTitle(R.string.ps4_controller_strings_legal_title_txt);
        ad.setMessage(R.string.ps4_controller_strings_legal_txt);
        ad.setPositiveButton(R.string.ps4_controller_strings_close_txt, null);
        ad.show();
    }

    /**
     * Each call requests a new proxy, which replaces and closes the one held. The returned value
     * is the field as set by an earlier callback and may be null.
     */
    BluetoothHidHost getHidProfile() {
        BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();
        ba.getProfileProxy(getApplicationContext(),
                        new BluetoothProfile.ServiceListener() {
                    @Override
                    public void onServiceConnected(int profile,
                            BluetoothProfile proxy) {
                        if (mReceiver == null) {
                            // Arrived after onStop, which has nothing left to close it.
                            ba.closeProfileProxy(BluetoothProfile.HID_HOST, proxy);
                            return;
                        }
                        // A different proxy already held is closed before being replaced, so the
                        // earlier one is not left open.
                        if (mHidProfile != null && mHidProfile != proxy) {
                            ba.closeProfileProxy(BluetoothProfile.HID_HOST, mHidProfile);
                        }
                        mHidProfile = (BluetoothHidHost) proxy;
                    }

                    @Override
                    public void onServiceDisconnected(int profile) {
                        // do nothing
                    }
                }, BluetoothProfile.HID_HOST);

        return mHidProfile;
    }

    private void turnOffController() {
        // The check below uses whatever proxy is already held, because the one requested by this
        // call arrives later through the callback.
        getHidProfile();

        if (mHidProfile != null) {
            BluetoothDevice bd = StateChangedReceiver.getBluetoothDevice();
            if (bd != null) {
                mHidProfile.disconnect(bd);

            }
        }
    }

    /**
     * The add order fixes each row's position and therefore its id, and that id must line up with
     * the TYPE constants used in onListItemClick.
     */
    private void setSettingListAdapter(int id) {
        mListItems = new ArrayList<ControllerItem>();

        mListItems.add(mPowerControlItem);
        mListItems.add(mBatteryLevelItem);
        mListItems.add(mWizardItem);
        mListItems.add(mHelpItem);
        mListItems.add(mLegalInformationItem);

        mListAdapter = new ListAdapter (getListView().getContext(), mListItems);
        setListAdapter(mListAdapter);
    }

    @Override
    public void onChangeBatteryStatus(int charge, int battery) {
        if (mBatteryLevelItem != null) {
            Context c = getApplicationContext();
            if (c != null) {
                int iconId = StateChangedReceiver.getBatteryIcon(c);
                mBatteryLevelItem.setBatteryLevel(iconId);
            }
        }
    }

    /**
     * Returns the newest instance created, or null once that instance is destroyed.
     */
    public static DualshockSettingsActivity getExistInstance() {
        return sInstance;
    }

    @Override
    public boolean onNavigateUp() {
        finish();
        return true;
    }
    /**
     * Connect and charging broadcasts request a proxy and refresh the battery level. Battery
     * broadcasts refresh only the level, and all three mark the power and wizard rows connected. A
     * disconnect resets all three rows.
     */
    private class ServiceBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context ,Intent intent) {
            String action = intent.getAction();
            boolean connect = false;
            if (DBG)
                Log.v("ds4Setting", "onReceive() action:" + action);
            // The broadcast becomes the activity's current intent.
            setIntent(intent);
            if (intent != null) {
                if (("com.velnenor.ds4.action.DS4_CONNECTED").equals(action)) {
                    connect = true;
                    getHidProfile();
                    int iconId = StateChangedReceiver.getBatteryIcon(context);
                    mBatteryLevelItem.setBatteryLevel(iconId);
                } else if (("com.velnenor.ds4.action.DS4_DISCONNECTED").equals(action)) {
                    mPowerControlItem.setConnectionState(false);
                    mBatteryLevelItem.setBatteryLevel(-1);
                    mWizardItem.setConnectionState(false);
                } else if (("com.velnenor.ds4.action.DS4_CHARGING_STATE_CHANGED").equals(action)) {
                    connect = true;
                    getHidProfile();
                    int iconId = StateChangedReceiver.getBatteryIcon(context);
                    mBatteryLevelItem.setBatteryLevel(iconId);
                } else if (("com.velnenor.ds4.action.DS4_BATTERY_STATE_CHANGED").equals(action)) {
                    connect = true;
                    int iconId = StateChangedReceiver.getBatteryIcon(context);
                    mBatteryLevelItem.setBatteryLevel(iconId);
                }
            }

            if (connect == true) {
                mPowerControlItem.setConnectionState(true);
                mWizardItem.setConnectionState(true);
            }
        }
    }
}
