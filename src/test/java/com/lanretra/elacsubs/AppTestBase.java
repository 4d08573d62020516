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
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanretra.elacsubs.data.DeviceRepository;
import com.lanretra.elacsubs.data.ble.BleConnectionManager;
import com.lanretra.elacsubs.data.local.Database;
import com.lanretra.elacsubs.data.local.DeviceRepositoryImpl;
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
        for (Class<?> c : new Class<?>[]{DeviceRepository.class, BleConnectionManager.class,
                DeviceRepositoryImpl.class, Database.class, AppExecutors.class}) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) && f.getType() == c) {
                    f.setAccessible(true);
                    if (f.get(null) instanceof Database) ((Database) f.get(null)).close();
                    f.set(null, null);
                }
            }
        }
        app = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        repository = DeviceRepository.getInstance(app);
    }

    /** Starts the launcher activity and answers its location request as the user would. */
    protected DiscoveryActivity startDiscovery(boolean allowLocation) {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(DiscoveryActivity.class.getName(), launch.getComponent().getClassName());
        ActivityController<DiscoveryActivity> controller = Robolectric.buildActivity(DiscoveryActivity.class, launch).setup();
        screens.add(controller);
        DiscoveryActivity activity = controller.get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request != null) {
            int[] results = new int[request.requestedPermissions.length];
            if (allowLocation) {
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
        return new SubwooferStandIn(address, name, BleConnectionManager.serviceUuids[model]);
    }

    /** Advertises the subwoofer and waits until the app has connected it and read its name. */
    protected void connect(SubwooferStandIn subwoofer, String name) {
        subwoofer.advertise();
        waitFor(() -> repository.getStates().get(subwoofer.getDevice()) != null
                && name.equals(repository.getStates().get(subwoofer.getDevice()).getName())
                && repository.getDevices().contains(subwoofer.getDevice()));
    }

    /** Pauses the top screen and opens the activity it started, which must be of the given class. */
    protected <T extends Activity> T open(Class<T> expected) {
        ActivityController<? extends Activity> top = screens.getLast();
        Intent intent = shadowOf(top.get()).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        top.pause();
        ActivityController<T> controller = Robolectric.buildActivity(expected, intent).setup();
        top.stop();
        screens.add(controller);
        idle();
        return controller.get();
    }

    /** Runs the main looper, letting the background executor's work arrive, until the condition holds. */
    protected void waitFor(BooleanSupplier condition) {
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
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** True when a visible view under root shows exactly this text. */
    protected static boolean shows(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) return false;
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return true;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                if (shows(((ViewGroup) root).getChildAt(i), text)) return true;
            }
        }
        return false;
    }
}
