/*
 * Gives each Robolectric test a freshly started app and helpers that act on it as a user would.
 * startFresh clears the app's singletons by reflection, turns on Bluetooth and GPS, and then
 * builds the repository. startDiscovery and open push screens onto the screens deque, and back
 * pops them. connect, settle and waitFor run the main looper and wait on the background executor,
 * so work the app posts between steps is done before a test checks state. Helpers that read
 * screens.getLast() need a screen opened first, normally by startDiscovery.
 */
package com.lanretra.elacsubs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.lanretra.elacsubs.data.DeviceRepository;
import com.lanretra.elacsubs.data.ble.BleConnectionManager;
import com.lanretra.elacsubs.data.local.Database;
import com.lanretra.elacsubs.data.local.DeviceRepositoryImpl;
import com.lanretra.elacsubs.data.local.device.Device;
import com.lanretra.elacsubs.standin.SubwooferStandIn;
import com.lanretra.elacsubs.util.AppExecutors;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

/**
 * Runs the app as the launcher starts it: Bluetooth and GPS on, the app's singletons built afresh
 * for each test, screens opened from the intents the app sends.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected Application app;
    protected DeviceRepository repository;
    /** The open screens, the top one last. */
    protected final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();

    @Before
    public void startFresh() throws Exception {
        // AppExecutors is cleared too, so getInstance calls later in the test build new executors,
        // and settle and onDisk use those.
        for (Class<?> c : new Class<?>[]{DeviceRepository.class, BleConnectionManager.class,
                DeviceRepositoryImpl.class, Database.class, AppExecutors.class}) {
            forget(c);
        }
        app = RuntimeEnvironment.getApplication();
        // Bluetooth and the GPS provider are turned on before any screen starts, so the screens
        // find both enabled.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        repository = DeviceRepository.getInstance(app);
    }

    /** Drops the class's singleton (a database is closed first), so the next getInstance builds a new one. */
    protected static void forget(Class<?> singleton) throws IllegalAccessException {
        for (Field f : singleton.getDeclaredFields()) {
            // Only static fields whose declared type is the class itself are reset. A singleton
            // held in a field typed as an interface or a supertype is left as it is.
            if (Modifier.isStatic(f.getModifiers()) && f.getType() == singleton) {
                f.setAccessible(true);
                if (f.get(null) instanceof Database) ((Database) f.get(null)).close();
                f.set(null, null);
            }
        }
    }

    /** Starts the launcher activity and answers its location request as the user would. */
    protected DiscoveryActivity startDiscovery(boolean allowLocation) {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Checks that the manifest's launcher is DiscoveryActivity, so tests start where the user
        // does.
        assertEquals(DiscoveryActivity.class.getName(), launch.getComponent().getClassName());
        // setup() takes the activity through create, start and resume and makes it visible.
        ActivityController<DiscoveryActivity> controller = Robolectric.buildActivity(DiscoveryActivity.class, launch).setup();
        screens.add(controller);
        DiscoveryActivity activity = controller.get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // There is no request when the app asked for no permission.
        if (request != null) {
            // A new int array is all zeros, and PERMISSION_GRANTED is 0, so the results already
            // read as granted when allowLocation is true. Denying fills the array with
            // PERMISSION_DENIED.
            int[] results = new int[request.requestedPermissions.length];
            if (allowLocation) {
                // The grant is also made on the shadow application, so later permission checks by
                // the app agree with the results passed on.
                shadowOf(app).grantPermissions(request.requestedPermissions);
            } else {
                java.util.Arrays.fill(results, PackageManager.PERMISSION_DENIED);
            }
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        }
        idle();
        return activity;
    }

    /** A stand-in subwoofer of the given model (an index into the service UUIDs) in range. */
    protected SubwooferStandIn subwoofer(String address, String name, int model) {
        // Model 0 is the first UUID; an index past the end of the array throws.
        return new SubwooferStandIn(address, name, BleConnectionManager.serviceUuids[model]);
    }

    /**
     * Advertises the subwoofer and waits until the app has connected it, read its name and taken
     * every setting it asks for on connecting ("01D0" is the last).
     */
    protected void connect(SubwooferStandIn subwoofer, String name) {
        subwoofer.advertise();
        waitFor(() -> repository.getStates().get(subwoofer.getDevice()) != null
                && name.equals(repository.getStates().get(subwoofer.getDevice()).getName())
                && repository.getDevices().contains(subwoofer.getDevice())
                && subwoofer.valueOf("01D0").getStringValue().equals(repository.getStates().get(subwoofer.getDevice()).getIpAddress()));
        // settle then lets the database step and the screen update that follow the last answer
        // finish.
        settle();
    }

    /** Starts discovery, connects the subwoofer and taps its row, as the user opens Setup. */
    protected SetupActivity openSetup(SubwooferStandIn subwoofer, String name) {
        startDiscovery(true);
        connect(subwoofer, name);
        // tapDevice reads screens.getLast(), which is the discovery screen just pushed by
        // startDiscovery.
        tapDevice(subwoofer);
        return open(SetupActivity.class);
    }

    /** Opens a connected stand-in's Setup from its discovery row, then the screen of the given Setup row. */
    protected <T extends Activity> T openSetupRow(SubwooferStandIn subwoofer, String name, int row, Class<T> screen) {
        tap(openSetup(subwoofer, name).findViewById(R.id.sub_control_list), row);
        return open(screen);
    }

    /** Taps the subwoofer's row in the discovery list. */
    protected void tapDevice(SubwooferStandIn subwoofer) {
        ListView list = screens.getLast().get().findViewById(R.id.discovery_list);
        for (int p = 1; p < list.getCount(); p++) {
            // Rows are matched by MAC address, because the listed name can differ from the
            // advertised one.
            if (((Device) list.getItemAtPosition(p)).getMacAddress().equals(subwoofer.getDevice().getAddress())) {
                tap(list, p);
                return;
            }
        }
        fail("device not listed");
    }

    /** Clicks a laid-out row as a tap does. */
    protected void tap(ListView list, int position) {
        // The bound row view and its id are passed, as a real tap would pass them, so click
        // listeners that read the view see the laid-out row.
        list.performItemClick(row(list, position), position, list.getItemIdAtPosition(position));
    }

    /** The row at the position, scrolled into view and laid out. */
    protected View row(ListView list, int position) {
        // setSelection takes effect once the looper runs layout, so idle comes before the children
        // are read.
        list.setSelection(position);
        idle();
        // getChildAt counts only the rows on screen. Position 8 with first visible position 5 is
        // child 3.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** Lets the app take what the device has sent so far: the database step, then the screen. */
    protected void settle() {
        idle();
        AtomicBoolean done = new AtomicBoolean();
        // The marker task is queued on the background executor behind work already there. Its flag
        // is set from a main-looper post, and waitFor's idle calls run that post.
        AppExecutors.getInstance().getBackgroundExecutor().execute(() -> new Handler(Looper.getMainLooper()).post(() -> done.set(true)));
        waitFor(done::get);
    }

    /** Touches the laid-out slider's track at the given fraction of its range and lets go, as a finger would. */
    protected void touch(View slider, float fraction) {
        // x is the left padding plus the given fraction of the track between the paddings. For
        // example, 0.7 on a 200-wide slider with 10 padding on each side gives 10 + 180 × 0.7 =
        // 136.
        float x = slider.getPaddingLeft() + (slider.getWidth() - slider.getPaddingLeft() - slider.getPaddingRight()) * fraction;
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // Down and then up at the same point, at half the slider's height, so it registers as
            // a single tap on the track.
            slider.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, slider.getHeight() / 2f, 0));
        }
    }

    /** Runs the database work on the app's background executor, after the work queued before it: Room refuses the main thread. */
    protected static <T> T onDisk(Callable<T> work) throws Exception {
        FutureTask<T> task = new FutureTask<>(work);
        AppExecutors.getInstance().getBackgroundExecutor().execute(task);
        // get blocks the test thread until the task has run. An exception thrown by the work comes
        // back wrapped in an ExecutionException.
        return task.get();
    }

    /** Pauses the top screen and opens the activity it started, which must be of the given class. */
    protected <T extends Activity> T open(Class<T> expected) {
        ActivityController<? extends Activity> top = screens.getLast();
        // getNextStartedActivity takes the intent off the recorded list, so each started activity
        // is opened at most once.
        Intent intent = shadowOf(top.get()).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        // Pause the old screen, create the new one, then stop the old one: the order Android uses
        // when one activity starts another.
        top.pause();
        ActivityController<T> controller = Robolectric.buildActivity(expected, intent).setup();
        top.stop();
        screens.add(controller);
        idle();
        return controller.get();
    }

    /** Closes the top screen as Back does and resumes the one below. */
    protected void back() {
        // finish comes first, so the activity is marked as finishing before its controller runs
        // pause, stop and destroy.
        screens.getLast().get().finish();
        screens.removeLast().pause().stop().destroy();
        // restart and then resume is the path by which a stopped activity comes back.
        screens.getLast().restart().resume();
        idle();
    }

    /** Runs the main looper, letting the background executor's work arrive, until the condition holds. */
    protected void waitFor(BooleanSupplier condition) {
        // Up to 1000 rounds of idle plus a 10 ms sleep, about ten seconds in all. The sleep gives
        // background threads time to move on.
        for (int i = 0; i < 1000; i++) {
            idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("condition not met in time");
    }

    protected void idle() {
        // Runs the tasks that are due on the main looper now.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** True when a visible view under root shows exactly this text. */
    protected static boolean shows(View root, String text) {
        // A hidden view hides its whole subtree from the match.
        if (root.getVisibility() != View.VISIBLE) return false;
        // contentEquals compares the characters of the CharSequence, so styled text matches by its
        // characters.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return true;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                if (shows(((ViewGroup) root).getChildAt(i), text)) return true;
            }
        }
        return false;
    }
}
