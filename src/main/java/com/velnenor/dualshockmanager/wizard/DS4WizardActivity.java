/*
 * Runs a full-screen wizard that finds a Bluetooth device named "Wireless Controller", bonds with
 * it and connects it over the HID host profile, showing a search fragment while scanning and a
 * connected fragment once linked. The broadcast receiver sends adapter, discovery, bonding and
 * pairing events, plus the app's own connected and disconnected actions, to handler methods. Those
 * handlers move the static mState through IDLE, SEARCHING, CONNECTING and CONNECTED by calling
 * doSearching, doConnecting and doConnected. Discovery runs as a loop: each scan that ends with no
 * device chosen starts another. Two timers post back through Handlers to limit how long a
 * connection attempt may take and to re-check the link just after resume. Much of the state is
 * static, so it outlives one activity instance.
 */
package com.velnenor.dualshockmanager.wizard;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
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
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import com.velnenor.dualshockmanager.R;
import com.velnenor.dualshockmanager.app.DualshockSettingsActivity;
import com.velnenor.dualshockmanager.notifier.StateChangedReceiver;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class DS4WizardActivity extends FragmentActivity {
	/**
	 * Gates the debug logs; the error log for an unexpected bond state in onPairingStateChanged is
	 * written regardless.
	 */
	private static Boolean DBG = false;

	/**
	 * Set to the newest instance in onCreate; onDestroy clears it only while it still points at
	 * the instance being destroyed.
	 */
	private static DS4WizardActivity sInstance = null;
	/**
	 * Provides the view context for the progress dialog and the fallback view for the help dialog;
	 * rebuilt with each new search screen and set to null by doConnected.
	 */
	private static SearchFragment mSearchFragment = null;
	private static SearchFragment mSearchPortraitFragment = null;
	private static SearchFragment mSearchLandscapeFragment = null;
	private static ConnectedFragment mConnectedFragment = null;
	/**
	 * Last orientation read in onCreate or onConfigurationChanged; launchHelpDialog reads the
	 * configuration itself if this is still undefined.
	 */
	public static int mOrientation = Configuration.ORIENTATION_UNDEFINED;
	private static Dialog mHelpDialog = null;
	/**
	 * Both timers are daemon timers, so their threads do not keep the process alive; each Handler
	 * is created next to its timer so the timer task can post work back to the thread that started
	 * it.
	 */
	private static Timer mConnectingTimer = null;
	private static Timer mResumeCheckTimer = null;
	private static Handler mConnectingHandler = null;
	private static Handler mResumeCheckHandler = null;

	/**
	 * Reset to IDLE by onCreate and onStart; otherwise changed only by doSearching, doConnecting
	 * and doConnected.
	 */
	private static WizardState mState = WizardState.IDLE;

	public enum WizardState {
		IDLE, SEARCHING, CONNECTING, CONNECTED
	}

	/**
	 * True only when onStart switched Bluetooth on itself; onStop then switches it back off if no
	 * controller is connected.
	 */
	private Boolean mBluetoothForceOn = false;
	private BluetoothAdapter mBluetoothAdapter = null;
	private BluetoothHidHost mHidProfile = null;
	private BluetoothDevice mDS4Device = null;
	private ProgressDialog mConnectingProgress = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (DBG) Log.d("ds4Wizard", "onCreate()");

		synchronized (DS4WizardActivity.class) {
			if (sInstance == null) {
				sInstance = this;
			} else if (sInstance != this) {
				// when exist same process still had made DS4WizardActiity,
				// must finish it and make restart it.
				if (DBG) Log.d("ds4Wizard", "DS4WizardActiity close exist sInstance.");
				// An older registered instance is finished through doBack before this one takes
				// its place.
				sInstance.doClose();
				sInstance = this;
			}
		}

		if (DBG) Log.d("ds4Wizard", "initialize Orientation "
				+ ((getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
						? "LANDSCAPE" : "PORTRAIT") + "(" + getResources().getConfiguration().orientation + ")");
		mOrientation = getResources().getConfiguration().orientation;

		// Static values left by an earlier instance are reset so each new wizard starts idle, with
		// no remembered device and no help dialog.
		mDS4Device = null;
		mState = WizardState.IDLE;
		mHelpDialog = null;

		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		mSearchFragment = new SearchFragment();
		transaction.replace(android.R.id.content, mSearchFragment);
		// commitAllowingStateLoss lets the transaction commit even after the activity state has
		// been saved, where a plain commit would throw.
		transaction.commitAllowingStateLoss();
	}

	@Override
	public void onStart() {
		super.onStart();
		if (DBG) Log.d("ds4Wizard", "onStart()");

		// Fetched again on each start because onStop sets it to null.
		if (mBluetoothAdapter == null) {
			mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		}

		final IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
		filter.addAction(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		filter.addAction("com.velnenor.ds4.action.DS4_CONNECTED");
		filter.addAction("com.velnenor.ds4.action.DS4_DISCONNECTED");
		// Registered here and unregistered in onStop, so broadcasts are handled only while the
		// activity is started.
		registerReceiver(mDeviceFoundReceiver, filter);

		if (BluetoothAdapter.STATE_ON != mBluetoothAdapter.getState()) {
			mBluetoothForceOn = true;
			// enable returns at once; when the adapter reaches STATE_ON, the ACTION_STATE_CHANGED
			// broadcast starts searching through the receiver.
			mBluetoothAdapter.enable();
		}

		// The device held by StateChangedReceiver decides whether onResume shows the search screen
		// or the connected screen.
		if (StateChangedReceiver.getBluetoothDevice() == null) {
			if (DBG) Log.d("ds4Wizard", "onStart : DS4 not connecte");
			mDS4Device = null;
			mState = WizardState.IDLE;
		} else {
			if (DBG) Log.d("ds4Wizard", "onStart : Connected for DS4");
			mDS4Device = StateChangedReceiver.getBluetoothDevice();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (DBG) Log.d("ds4Wizard", "onResume()");

		// Starts about half a second of polling that corrects the screen if the link changed while
		// the activity was paused.
		startResumeCheck();

		// With no device: CONNECTING re-enters doConnecting, which restores the progress dialog
		// and restarts the timeout; CONNECTED redraws the connected screen; any other state starts
		// searching. With a device, the connected screen is shown unless a connection is still in
		// progress.
		if (mDS4Device == null) {
			if (mState == WizardState.CONNECTING) {
				doConnecting();
			} else if (mState == WizardState.CONNECTED) {
				doConnected();
			} else {
				if (DBG) Log.d("ds4Wizard", "onResume  : not connected");
				doSearching();
			}
		} else if (mState != WizardState.CONNECTING) {
			doConnected();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (DBG) Log.d("ds4Wizard", "onConfigurationChanged()");

		mOrientation = getResources().getConfiguration().orientation;
		if (DBG) {
			if (mOrientation == Configuration.ORIENTATION_PORTRAIT) {
				Log.d("ds4Wizard", "change Orientation to PORTRAIT");
			}
			if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
				Log.d("ds4Wizard", "change Orientation to LANDSCAPE");
			}
		}

		Bundle bundle = new Bundle();
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		WizardFragment fragment = null;
		// A new fragment is built only for search-type states and CONNECTED. Any old portrait or
		// landscape search fragment is removed first so just one is kept for the new orientation.
		if ((mState == WizardState.SEARCHING) || (mState == WizardState.CONNECTING)) {
			if (DBG) Log.d("ds4Wizard", "  : create SearchFragment ...");
			if (mSearchPortraitFragment != null) {
				ft.remove(mSearchPortraitFragment);
				mSearchPortraitFragment = null;
			}
			if (mSearchLandscapeFragment != null) {
				ft.remove(mSearchLandscapeFragment);
				mSearchLandscapeFragment = null;
			}

			if (mOrientation == Configuration.ORIENTATION_PORTRAIT) {
				if (DBG) Log.d("ds4Wizard", "  :   Portrait");
				mSearchPortraitFragment = new SearchFragment();
				mSearchPortraitFragment.setArguments(bundle);
				mSearchFragment = mSearchPortraitFragment;
			} else if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
				if (DBG) Log.d("ds4Wizard", "                        :   Landscape");
				mSearchLandscapeFragment = new SearchFragment();
				mSearchLandscapeFragment.setArguments(bundle);
				mSearchFragment = mSearchLandscapeFragment;
			}
			fragment = mSearchFragment;
		} else if (mState == WizardState.CONNECTED) {
			if (DBG) Log.d("ds4Wizard", "  : create ConnectedFragment ...");

			// The connected fragment is also recreated, so its layout follows the new orientation.
			ft.remove(mConnectedFragment);
			mConnectedFragment = new ConnectedFragment();
			mConnectedFragment.setArguments(bundle);
			fragment = mConnectedFragment;
		}

		ft.replace(android.R.id.content, fragment);
		ft.commitAllowingStateLoss();

		// Dismisses the help dialog but keeps the reference, so isExistHelpDialog still reports
		// true after rotation.
		suspendHelpDialog();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (DBG) Log.d("ds4Wizard", "onKeyDown() kc = " + keyCode);

		boolean ret = false;
		// Back runs doBack, which finishes the activity, and the method then returns false; other
		// keys get the default handling.
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				doBack();
				break;
			default:
				ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	@Override
	public void onStop() {
		super.onStop();
		if (DBG) Log.d("ds4Wizard", "onStop()");

		// The timeout must not fire while stopped, because its task calls doSearching.
		stopConnectingTimer();

		if (mBluetoothAdapter.isDiscovering()) {
			mBluetoothAdapter.cancelDiscovery();
		}
		unregisterReceiver(mDeviceFoundReceiver);
		// Bluetooth is switched off only if this wizard switched it on and StateChangedReceiver
		// reports no connected controller, so an active controller link stays up.
		if (mBluetoothForceOn && (StateChangedReceiver.getBluetoothDevice() == null)) {
			mBluetoothAdapter.disable();
			mBluetoothForceOn = false;
			Toast.makeText(getApplicationContext(), R.string.ps4_controller_strings_toast_bt_off_txt, Toast.LENGTH_LONG).show();
		}
		// Releases the HID proxy obtained through getProfileProxy.
		if (mHidProfile != null) {
			mBluetoothAdapter.closeProfileProxy(BluetoothProfile.HID_HOST, mHidProfile);
			mHidProfile = null;
		}
		mBluetoothAdapter = null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (DBG) Log.d("ds4Wizard", "onDestroy()");

		synchronized (DS4WizardActivity.class) {
			// A newer instance may already have replaced this one in onCreate, so only its own
			// registration is cleared.
			if (sInstance == this) {
				sInstance = null;
			}
		}
	}

	/**
	 * Returns to the search screen: cancels the timeout, drops the progress dialog, forgets the
	 * device and starts the next discovery round.
	 */
	private void doSearching() {
		if (DBG) Log.d("ds4Wizard", "doSearching()");
		stopConnectingTimer();

		if (mConnectingProgress != null) {
			if (mConnectingProgress.isShowing()) {
				mConnectingProgress.hide();
				mConnectingProgress.dismiss();
			}
			mConnectingProgress = null;
		}

		mDS4Device = null;
		startDiscovery();
		// The fragment is replaced only when entering from another state, so the repeated calls
		// made by the discovery loop keep the same search fragment.
		if (mState != WizardState.SEARCHING) {
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			mSearchFragment = new SearchFragment();
			ft.replace(android.R.id.content, mSearchFragment);
			ft.commitAllowingStateLoss();
		}
		mState = WizardState.SEARCHING;
	}

	private void doConnecting() {
		if (DBG) Log.d("ds4Wizard", "doConnecting()");

		// The state is set first so resume checks and onResume treat the wizard as busy;
		// showProgress needs mSearchFragment to have a view.
		mState = WizardState.CONNECTING;
		showProgress();
		closeHelpDialog();

		// Discovery is stopped before bonding or connecting starts.
		if (mBluetoothAdapter.isDiscovering()) {
			mBluetoothAdapter.cancelDiscovery();
		}

		mSearchFragment.onConnecting();
		startConnectingTimer();
	}

	// Connecting TimeOut Timer start(90sec)
	private void startConnectingTimer() {
		stopConnectingTimer();
		mConnectingTimer = new Timer(true);
		mConnectingHandler = new Handler();
		// First fires 90000 ms after the start. The doSearching it calls stops this timer, so each
		// connection attempt gets at most one timeout.
		mConnectingTimer.scheduleAtFixedRate(
				new TimerTask() {
					public void run() {
						// Posting through the Handler runs the toast and fragment work on the
						// thread that started the timer instead of on the timer thread.
						mConnectingHandler.post(new Runnable() {
							@Override
							public void run() {
								if (DBG) Log.d("ds4Wizard", "mConnectingTimer.run() toast posting and reStart searching");
								Toast.makeText(getApplicationContext(),
										R.string.ps4_controller_strings_toast_connection_failed_txt, Toast.LENGTH_LONG).show();
								doSearching();
							}
						});
					}
				}, 90000, 90000);
	}

	// Connecting TimeOut Timer stop
	private void stopConnectingTimer() {
		if (mConnectingTimer != null) {
			mConnectingTimer.cancel();
			mConnectingTimer = null;
		}
	}

	// Connection status check after resume
	private void startResumeCheck() {
		stopResumeCheckTimer();
		mResumeCheckTimer = new Timer(true);
		mResumeCheckHandler = new Handler();
		// Runs every 50 ms. The counter rises before the test, so ticks 1 to 9 do the check (about
		// 0.45 s) and tick 10 stops the timer, which resets the counter to 0.
		mResumeCheckTimer.scheduleAtFixedRate(
				new TimerTask() {
					public void run() {
						mResumeCheckHandler.post(new Runnable() {
							@Override
							public void run() {
								if (DBG) Log.d("ds4Wizard", "** ResumeCheck checking connect info (" + mResumeCheckCounter + ")");
								mResumeCheckCounter++;
								if (mResumeCheckCounter < 10) {
									BluetoothDevice ds4current = StateChangedReceiver.getBluetoothDevice();
									// Compares the current device with the remembered one by
									// reference. The check is skipped while CONNECTING so a
									// pairing in progress is not cut off.
									if (ds4current != mDS4Device && mState != WizardState.CONNECTING) {
										if (StateChangedReceiver.getBluetoothDevice() == null) {
											if (DBG) Log.d("ds4Wizard", "**** ResumeCheck DS4 not connect");
											mDS4Device = null;
											doSearching();
										} else {
											if (DBG) Log.d("ds4Wizard", "**** ResumeCheck Connected for DS4");
											mDS4Device = StateChangedReceiver.getBluetoothDevice();
											doConnected();
										}
									}
								} else {
									if (DBG) Log.d("ds4Wizard", "** ResumeCheck stop ResumeCheckTimer");
									stopResumeCheckTimer();
								}
							}
						});
					}
				}, 50, 50);	// 10*0.05=0.5sec
	}
	/**
	 * Static; only stopResumeCheckTimer resets it, and startResumeCheck calls that first, so each
	 * resume begins counting from 0.
	 */
	static int mResumeCheckCounter = 0;

	// Connection status check stop
	private void stopResumeCheckTimer() {
		if (mResumeCheckTimer != null) {
			mResumeCheckTimer.cancel();
			mResumeCheckTimer = null;
			mResumeCheckCounter = 0;
		}
	}

	/**
	 * Reached from broadcasts, bond events, resume checks and onResume. Each call builds a fresh
	 * ConnectedFragment and removes any search fragment.
	 */
	private void doConnected() {
		mState = WizardState.CONNECTED;

		stopConnectingTimer();

		if (mConnectingProgress != null) {
			if (mConnectingProgress.isShowing()) {
				mConnectingProgress.hide();
				mConnectingProgress.dismiss();
			}
			mConnectingProgress = null;
		}

		closeHelpDialog();

		if (mBluetoothAdapter.isDiscovering()) {
			mBluetoothAdapter.cancelDiscovery();
		}

		if (mConnectedFragment != null) {
			mConnectedFragment = null;
		}

		Bundle bundle = new Bundle();
		mConnectedFragment = new ConnectedFragment();
		mConnectedFragment.setArguments(bundle);

		FragmentTransaction ft = getFragmentManager().beginTransaction();
		ft.replace(android.R.id.content, mConnectedFragment);
		// After this, mSearchFragment stays null until doSearching, onCreate or a rotation in a
		// search state creates a new one.
		if (mSearchFragment != null) {
			ft.remove(mSearchFragment);
			mSearchFragment = null;
		}
		ft.commitAllowingStateLoss();
	}

	private void startDiscovery() {
		// Discovery is requested only while the adapter is on; otherwise the STATE_ON broadcast
		// calls doSearching later. A running scan is cancelled instead, and the DISCOVERY_FINISHED
		// that follows calls doSearching again to start a fresh scan.
		if (BluetoothAdapter.STATE_ON == mBluetoothAdapter.getState()) {
			if (mBluetoothAdapter.isDiscovering()) {
				if (DBG) Log.d("ds4Wizard", "startDiscovery() current discover canceling.");
				mBluetoothAdapter.cancelDiscovery();
			} else {
				if (DBG) Log.d("ds4Wizard", "startDiscovery()");
				mBluetoothAdapter.startDiscovery();
			}
		}
	}

	/**
	 * Handles the app's own connected and disconnected actions. On connect, the device in the
	 * extra is adopted only when none is remembered yet.
	 */
	protected void onDS4StateChanged(BroadcastReceiver receiver, Intent intent) {
		final String action = intent.getAction();
		if ("com.velnenor.ds4.action.DS4_CONNECTED".equals(action)) {
			if (DBG) Log.d("ds4Wizard", "onDS4StateChanged() DS4 connected");

			if (null == mDS4Device) {
				mDS4Device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			}
			doConnected();
		} else if ("com.velnenor.ds4.action.DS4_DISCONNECTED".equals(action)) {
			if (DBG) Log.d("ds4Wizard", "onDS4StateChanged() DS4 disconnected");
			mDS4Device = null;
			doSearching();
		}
	}

	/**
	 * The name test is done on the literal, so a device with no name never matches. The progress
	 * dialog appears before bonding. An unbonded device continues through
	 * ACTION_BOND_STATE_CHANGED; a bonded one asks for the HID proxy, whose listener connects
	 * mDS4Device.
	 */
	protected void onDeviceFound(BroadcastReceiver receiver, Intent intent) {
		final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
		if ("Wireless Controller".equals(device.getName())) {
			mDS4Device = device;
			doConnecting();
			if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
				mDS4Device.createBond();
				if (DBG) Log.d("ds4Wizard",
						"unbond device get " + device.getAddress() + ":" + device.getName());
			} else {
				if (DBG) Log.d("ds4Wizard", " got bonded DS4, go connecting");
				mBluetoothAdapter.getProfileProxy(
						getApplicationContext(), mServiceListener, BluetoothProfile.HID_HOST);
			}
		}
	}

	protected void onPairingStateChanged(BroadcastReceiver receiver, Intent intent) {
		final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
		// Bond changes of devices other than the controller are ignored.
		if (!isDS4Device(device)) return;
		switch (device.getBondState()) {
			case 0: {
				if (DBG) Log.d("ds4Wizard", "onPairingStateChanged() DS4 bond success");
				doConnected();
				break;
			}
			case BluetoothDevice.BOND_BONDING: {
				if (DBG) Log.d("ds4Wizard", "onPairingStateChanged() DS4 bonding");
				// For PIN and passkey variants the pairing is confirmed automatically.
				// abortBroadcast keeps the ordered broadcast from reaching later receivers.
				int bondType = intent.getIntExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, Integer.MIN_VALUE);
				if (DBG) Log.d("ds4Wizard", "  : bondType<" + bondType + ">");
				switch (bondType) {
					case BluetoothDevice.PAIRING_VARIANT_PIN:
					case BluetoothDevice.PAIRING_VARIANT_PASSKEY:
					case BluetoothDevice.PAIRING_VARIANT_PASSKEY_CONFIRMATION: {
						device.setPairingConfirmation(true);
						receiver.abortBroadcast();
						break;
					}
					default: {
						if (DBG) Log.d("ds4Wizard", "onPairingStateChanged() other incomming pairing");
						// For any other variant, a controller that starts bonding while none is
						// remembered is adopted and the wizard enters the connecting phase.
						if (null == mDS4Device) {
							if (DBG) Log.d("ds4Wizard", "  : incoming pairing from DS4");
							mDS4Device = device;
							doConnecting();
						}
						break;
					}
				}
				break;
			}
			case BluetoothDevice.BOND_BONDED: {
				if (DBG) Log.d("ds4Wizard", "onPairingStateChanged() DS4 BONDED : exist bonded device connect");
				// Once bonded, the HID proxy is requested; mServiceListener then connects the
				// device.
				mBluetoothAdapter.getProfileProxy(
						getApplicationContext(), mServiceListener, BluetoothProfile.HID_HOST);
				break;
			}
			// Bonding ended without a bond: the device is forgotten, failure is reported and the
			// search starts again.
			case BluetoothDevice.BOND_NONE: {
				if (DBG) Log.d("ds4Wizard", "onReceive() BOND_NONE");
				mDS4Device = null;
				Toast.makeText(getApplicationContext(), R.string.ps4_controller_strings_toast_connection_failed_txt, Toast.LENGTH_LONG).show();
				if (mConnectingProgress != null) {
					if (mConnectingProgress.isShowing()) {
						mConnectingProgress.hide();
						mConnectingProgress.dismiss();
					}
					mConnectingProgress = null;
				}
				doSearching();
				break;
			}
			default: {
				Log.e("ds4Wizard", "onPairingStateChanged() nothing function route.");
				break;
			}
		}
	}

	/**
	 * Answers pairing requests from the controller without user input; variants not listed are
	 * left untouched.
	 */
	protected void onIncomingPairing(BroadcastReceiver receiver, Intent intent) {
		final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
		if (DBG) Log.d("ds4Wizard", "onIncomingPairing()" + device.getAddress());
		int type = intent.getIntExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, Integer.MIN_VALUE);
		int pin = intent.getIntExtra(BluetoothDevice.EXTRA_PAIRING_KEY, Integer.MIN_VALUE);
		if (device != null && isDS4Device(device)) {
			switch (type) {
				case BluetoothDevice.PAIRING_VARIANT_PIN:
					// For a PIN request the PIN is 0, which "%04d" turns into "0000". DISPLAY_PIN
					// uses the key from the intent, so 42 becomes "0042".
					pin = 0;
					// fall through
				case BluetoothDevice.PAIRING_VARIANT_DISPLAY_PIN:
					byte[] pinBytes = BluetoothDevice.convertPinToBytes(String.format(Locale.US, "%04d", pin));
					device.setPin(pinBytes);
					receiver.abortBroadcast();
					break;
				case BluetoothDevice.PAIRING_VARIANT_PASSKEY_CONFIRMATION:
				case BluetoothDevice.PAIRING_VARIANT_CONSENT:
				case BluetoothDevice.PAIRING_VARIANT_DISPLAY_PASSKEY:
					device.setPairingConfirmation(true);
					receiver.abortBroadcast();
					break;
				case BluetoothDevice.PAIRING_VARIANT_OOB_CONSENT:
					device.setPairingConfirmation(true);
					receiver.abortBroadcast();
					break;
			}
		}
	}

	private boolean isDS4Device(BluetoothDevice device) {
		// BluetoothDevice.equals compares hardware addresses; a device also matches by name alone
		// when no device is remembered yet.
		return device.equals(mDS4Device) || "Wireless Controller".equals(device.getName());
	}

	/**
	 * Routes each registered action to its handler, passing itself so handlers can abort ordered
	 * broadcasts.
	 */
	private final BroadcastReceiver mDeviceFoundReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (DBG) Log.v("ds4Wizard", "onReceive() action:" + action);

			if ("com.velnenor.ds4.action.DS4_CONNECTED".equals(action)) {
				onDS4StateChanged(this, intent);
			} else if ("com.velnenor.ds4.action.DS4_DISCONNECTED".equals(action)) {
				onDS4StateChanged(this, intent);
			} else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
				onPairingStateChanged(this, intent);
			} else if (BluetoothDevice.ACTION_PAIRING_REQUEST.equals(intent.getAction())) {
				onIncomingPairing(this, intent);
			} else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
				// Reads the adapter's current state instead of the intent's extra. When the
				// adapter is on, searching starts; the toast appears only if the wizard switched
				// it on.
				if (mBluetoothAdapter.getState() == BluetoothAdapter.STATE_ON) {
					if (mBluetoothForceOn) {
						Toast.makeText(getApplicationContext(), R.string.ps4_controller_strings_toast_bt_on_txt, Toast.LENGTH_LONG).show();
					}
					if (DBG) Log.d("ds4Wizard", "BT on receive");

					doSearching();
				} else if (mBluetoothAdapter.getState() == BluetoothAdapter.STATE_OFF) {
					// Once the adapter is off, onStop no longer tries to switch it off.
					if (mBluetoothForceOn) {
						mBluetoothForceOn = false;
					}
				}
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
				if (DBG) Log.d("ds4Wizard", "onReceive() ACTION_DISCOVERY_FINISHED");
				// A finished scan with no device chosen starts the next round. If discovery is
				// still active it is cancelled first, and the DISCOVERY_FINISHED that follows
				// calls doSearching. After a device is chosen, no new scan starts.
				if (null == mDS4Device) {
					if (mBluetoothAdapter.isDiscovering()) {
						mBluetoothAdapter.cancelDiscovery();
					} else {
						doSearching();
					}
				}
			} else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				onDeviceFound(this, intent);
			}
		}
	};

	private BluetoothProfile.ServiceListener mServiceListener = new BluetoothProfile.ServiceListener() {

		@Override
		public void onServiceDisconnected(int profile) {
			if (DBG) Log.d("ds4Wizard", "BluetoothProfile.ServiceListener.onServiceDisconnected()");
			// The proxy reference is dropped so onStop does not try to close it.
			mHidProfile = null;
		}

		@Override
		public void onServiceConnected(int profile, BluetoothProfile proxy) {
			synchronized(this) {
				switch (profile) {
					case BluetoothProfile.HID_HOST: {
						if (DBG) Log.d("ds4Wizard", "onServiceConnected() HID profile found to connect");
						// The proxy is kept so onStop can close it; the result of connect is only
						// logged.
						mHidProfile = (BluetoothHidHost) proxy;
						if (mHidProfile.connect(mDS4Device)) {
							if (DBG) Log.d("ds4Wizard", "HidProfile.connect() true");
						} else {
							if (DBG) Log.d("ds4Wizard", "HidProfile.connect() false");
						}
						break;
					}
					default: {
						if (DBG) Log.e("ds4Wizard", "onSearviceConnected() nothing function route.");
						break;
					}
				}
			}
		}
	};

	/**
	 * Stays true after suspendHelpDialog, because only closeHelpDialog and the cancel listener
	 * clear the reference.
	 */
	public boolean isExistHelpDialog() {
		return mHelpDialog != null;
	}

	public void closeHelpDialog() {
		if (DBG) Log.d("ds4Wizard", "closeHelpDialog()");
		if (mHelpDialog != null) {
			mHelpDialog.dismiss();
			mHelpDialog = null;
		}
	}

	/**
	 * Unlike closeHelpDialog, this keeps mHelpDialog set after dismissing it.
	 */
	public void suspendHelpDialog() {
		if (DBG) Log.d("ds4Wizard", "suspendHelpDialog()");
		if ( mHelpDialog != null ) {
			mHelpDialog.dismiss();
		}
	}

	/**
	 * Replaces any open help dialog. A null view falls back to the search fragment's view, so a
	 * search fragment with a view must exist.
	 */
	public void launchHelpDialog(View view) {
		if (mOrientation == Configuration.ORIENTATION_UNDEFINED) {
			mOrientation = getResources().getConfiguration().orientation;
		}
		if (DBG) Log.d("ds4Wizard", "launchHelpDialog() Orientation "
				+ ((mOrientation == Configuration.ORIENTATION_LANDSCAPE) ? "LANDSCAPE" : "PORTRAIT")
				+ "(" + mOrientation + ")");

		if (mHelpDialog != null) {
			mHelpDialog.dismiss();
			mHelpDialog = null;
		}

		if (null == view) {
			if (DBG) Log.d("ds4Wizard", "argument view is null, use mSearchFragment.getView()");
			view = mSearchFragment.getView();
		}

		Context context = view.getContext();
		LayoutInflater inflater = LayoutInflater.from(context);
		View helpDialogLayout;
		if (isTablet()) {
			helpDialogLayout = inflater.inflate(R.layout.item_help_dialog_tablet, null);
		} else {
			helpDialogLayout = inflater.inflate(R.layout.item_help_dialog, null);
		}
		// Portrait screens and tablets get an AlertDialog with a close button. Landscape phones
		// get a plain Dialog whose width is 94% of the screen, for example 1080 px becomes 1015 px
		// after truncation.
		if ((mOrientation == Configuration.ORIENTATION_PORTRAIT) || isTablet()) {
			AlertDialog.Builder ad = new AlertDialog.Builder(context);
			ad.setTitle(R.string.ps4_controller_strings_lightbar_dialog_title_txt);
			ad.setView(helpDialogLayout);
			ad.setPositiveButton(R.string.ps4_controller_strings_close_txt, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Log.d("ds4Wizard", "HelpDialog.onClick() for Portrait");
					if (mHelpDialog != null) {
						mHelpDialog.cancel();
					}
				}
			});
			mHelpDialog = ad.show();

		} else {
			DisplayMetrics metrics = getResources().getDisplayMetrics();
			int width = (int) (metrics.widthPixels * 0.94f);

			Dialog dialog = new Dialog(context);
			dialog.setContentView(helpDialogLayout);
			dialog.setTitle(R.string.ps4_controller_strings_lightbar_dialog_title_txt);
			dialog.setCanceledOnTouchOutside(true);
			dialog.setCancelable(true);
			mHelpDialog = dialog;

			// The landscape layout may lack close_button; in that case the dialog closes only by
			// touching outside it or pressing back.
			Button btn = (Button) helpDialogLayout.findViewById(R.id.close_button);
			if (btn != null) {
				btn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if (DBG) Log.d("ds4Wizard", "HelpDialog.onClick() for Landscape");
						if (mHelpDialog != null) {
							mHelpDialog.cancel();
						}
					}
				});
			}

			WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();
			wmlp.width = width;
			dialog.getWindow().setAttributes(wmlp);
			dialog.show();
		}
		// Set after either branch; each close button calls cancel, which runs this listener and
		// clears the reference.
		mHelpDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (DBG) Log.d("ds4Wizard", "HelpDialog.onCancel()");
				mHelpDialog = null;
			}
		});
	}

	/**
	 * Creates the dialog only once; it can't be cancelled by the user, so it closes only through
	 * doSearching, doConnected or the BOND_NONE path. It needs mSearchFragment to have a view.
	 */
	public void showProgress() {
		if (mConnectingProgress == null) {
			mConnectingProgress = new ProgressDialog(mSearchFragment.getView().getContext());
			mConnectingProgress.setMessage(getString(R.string.ps4_controller_strings_connecting_txt));
			mConnectingProgress.setCancelable(false);
			mConnectingProgress.show();
		}
	}

	public boolean doBack() {
		// When no settings activity is running and this wizard was started by the settings class
		// or by this package, settings is reopened before the wizard finishes. In every case the
		// wizard finishes.
		if (DualshockSettingsActivity.getExistInstance() == null) {
			ComponentName cName = getCallingActivity();
			if (cName != null
					&& (("com.velnenor.dualshockmanager.app.DualshockSettingsActivity".equals(cName
							.getClassName())) || ("com.velnenor.dualshockmanager".equals(cName.getPackageName())))) {
				if (DBG) Log.d("ds4Wizard", "doBack() start setting");
				startSettings();
			} else {
				if (DBG) Log.d("ds4Wizard", "doBack() back to selecter");
			}
		}

		finish();
		return true;
	}

	private void doClose() {
		// Used by onCreate to finish an older registered instance.
		doBack();
	}

	public void startSettings() {
		startActivityForResult(new Intent(getApplicationContext(), DualshockSettingsActivity.class), 0);
	}

	public static DS4WizardActivity getInstance() {
		synchronized(DS4WizardActivity.class) {
			if (sInstance == null) {
				// Returns the registered instance, constructing one directly if none is
				// registered.
				sInstance = new DS4WizardActivity();
			}
		}
		return sInstance;
	}

	public static DS4WizardActivity getExistInstance() {
		return sInstance;
	}

	public static boolean isTablet() {
		// Reads the is_tablet resource through sInstance, so an instance must be registered.
		return sInstance.getApplicationContext().getResources().getBoolean(R.bool.is_tablet);
	}
}
