/*
 * Base class for the Robolectric tests. Before each test it swaps every java.util.Timer for a
 * Mockito mock that records scheduled tasks, grants the manifest's requested permissions, turns
 * the shadow Bluetooth adapter on and sends a disconnect report. Subclasses build fake controllers
 * with controller and start screens through start, which closeActivities closes afterwards. They
 * play the controller service's reports with the helpers, each of which idles the main looper so
 * receivers have run before the next assertion.
 */
package com.velnenor.dualshockmanager;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockConstruction;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHidHost;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.mockito.MockedConstruction;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Joins the app as its host does: installs it (grants the manifest's permissions), starts its
 * activities by their intents, sends the controller service's broadcasts and touches views.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHost {
    /**
     * Joined with a report name, e.g. ACTION + "DS4_CONNECTED", to build the service's broadcast
     * actions and extra keys.
     */
    protected static final String ACTION = "com.velnenor.ds4.action.";
    protected static final String EXTRA = "com.velnenor.ds4.extra.";
    /**
     * Name given to fake controllers; WizardTest shows that other names such as "Keyboard" get no
     * pairing.
     */
    protected static final String CONTROLLER = "Wireless Controller";

    protected final Application app = RuntimeEnvironment.getApplication();
    protected final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * A mock, so tests can verify connect and disconnect calls; the app only reaches it once
     * handOverHidProxy installs it as the adapter's HID host proxy.
     */
    protected final BluetoothHidHost hid = mock(BluetoothHidHost.class);
    private final List<ActivityController<?>> started = new ArrayList<>();
    /** The clock: each java.util.Timer's task by its period, run only when a test says so. */
    protected final Map<Long, TimerTask> scheduled = new HashMap<>();
    /**
     * Open for the whole test so every Timer built meanwhile is a mock; closed after each test to
     * restore real construction.
     */
    private MockedConstruction<Timer> timers;
    /**
     * Counter behind controller's addresses, so each fake device in one test gets its own address.
     */
    private int devices;

    @Before
    public void install() throws Exception {
        // Each mocked Timer's scheduleAtFixedRate stores its task under its period, the third
        // argument, instead of running it; a test runs it by hand, e.g.
        // scheduled.get(90000L).run(). Two tasks with the same period overwrite each other.
        timers = mockConstruction(Timer.class, (timer, context) -> doAnswer(call -> {
            scheduled.put(call.getArgument(2), call.getArgument(0));
            return null;
        }).when(timer).scheduleAtFixedRate(any(TimerTask.class), anyLong(), anyLong()));
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions);
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        // The receiver keeps the controller in static fields: forget what a former test left.
        disconnected();
    }

    @After
    public void closeActivities() {
        for (ActivityController<?> c : started) {
            c.close();
        }
        timers.close();
    }

    /**
     * Builds the activity and, if given, records caller as its calling activity before setup runs
     * create, start and resume, so the value is already there during those callbacks.
     */
    protected <T extends Activity> ActivityController<T> start(Class<T> type, Intent intent, Class<?> caller) {
        ActivityController<T> c = Robolectric.buildActivity(type, intent);
        if (caller != null) {
            shadowOf(c.get()).setCallingActivity(new android.content.ComponentName(app, caller));
        }
        started.add(c);
        return c.setup();
    }

    protected BluetoothDevice controller(String name, int bondState) {
        // The counter is pre-incremented and printed as two hex digits: a test's first device is
        // 00:11:22:33:44:01, its second ...:02.
        BluetoothDevice device = adapter.getRemoteDevice(String.format("00:11:22:33:44:%02X", ++devices));
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(bondState);
        return device;
    }

    protected void handOverHidProxy() {
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HID_HOST, hid);
    }

    protected void send(Intent intent) {
        // Idling right after delivery means every registered receiver has handled the broadcast
        // before the caller asserts.
        app.sendBroadcast(intent);
        idle();
    }

    /** The controller service's reports. */
    protected void connected(BluetoothDevice device) {
        send(new Intent(ACTION + "DS4_CONNECTED").putExtra(BluetoothDevice.EXTRA_DEVICE, device));
    }

    protected void disconnected() {
        send(new Intent(ACTION + "DS4_DISCONNECTED"));
    }

    protected void charging(int state) {
        send(new Intent(ACTION + "DS4_CHARGING_STATE_CHANGED").putExtra(EXTRA + "DS4_CHARGING_STATE", state));
    }

    protected void level(int level) {
        send(new Intent(ACTION + "DS4_BATTERY_STATE_CHANGED").putExtra(EXTRA + "DS4_BATTERY_STATE", level));
    }

    /**
     * Sends all three reports, the connect first; NotifierTest expects the notification only once
     * all three have arrived.
     */
    protected void connect(BluetoothDevice device, int charging, int level) {
        connected(device);
        charging(charging);
        level(level);
    }

    protected void assertShows(int string, View text) {
        // Compares only the text, so any TextView subclass such as a Button works; any other view
        // throws ClassCastException.
        assertEquals(app.getString(string), ((TextView) text).getText().toString());
    }

    protected static void idle() {
        // Runs the tasks already due on the main looper without moving its clock forward.
        shadowOf(getMainLooper()).idle();
    }
}
