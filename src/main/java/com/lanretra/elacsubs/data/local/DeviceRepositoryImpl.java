/*
 * Moves device and filter-band persistence off the main thread. Each operation queues a task on
 * the background executor that uses DeviceDao and FilterDao together, then reports through the
 * given callback. Only findDevice switches back to the main executor before calling back, while
 * insertDevice and saveDevice call back on the background thread. A single shared instance is
 * kept, built from the DAOs and executors passed on the first getInstance call.
 */
package com.lanretra.elacsubs.data.local;

import android.bluetooth.BluetoothDevice;

import com.lanretra.elacsubs.data.local.device.Device;
import com.lanretra.elacsubs.data.local.device.DeviceCallbacks;
import com.lanretra.elacsubs.data.local.device.DeviceDao;
import com.lanretra.elacsubs.data.local.filter.FilterDao;
import com.lanretra.elacsubs.util.AppExecutors;

public class DeviceRepositoryImpl implements DeviceCallbacks {

    private static volatile DeviceRepositoryImpl instance;

    private DeviceDao deviceDao;
    private FilterDao filterDao;
    private AppExecutors appExecutors;

    private DeviceRepositoryImpl(DeviceDao deviceDao, FilterDao filterDao, AppExecutors appExecutors) {
        this.deviceDao = deviceDao;
        this.filterDao = filterDao;
        this.appExecutors = appExecutors;
    }

    public static DeviceRepositoryImpl getInstance(DeviceDao deviceDao, FilterDao filterDao, AppExecutors appExecutors) {
        // Later calls return the first instance and ignore their arguments.
        if(instance == null) {
            instance = new DeviceRepositoryImpl(deviceDao, filterDao, appExecutors);
        }
        return instance;
    }

    @Override
    public void insertDevice(Device device, OnSuccess callback) {
        java.util.Objects.requireNonNull(device);

        Runnable task = new Runnable() {

            @Override
            public void run() {
                // A result of -1 means no device row went in, so its bands are not inserted.
                // onSuccess runs in both cases, still on the background thread.
                if (deviceDao.insert(device) != -1) {
                    filterDao.insert(device.getBands());
                }
                callback.onSuccess();
            }
        };

        appExecutors.getBackgroundExecutor().execute(task);
    }

    @Override
    public void saveDevice(Device device, OnSaved callback) {
        java.util.Objects.requireNonNull(device);

        Runnable task = new Runnable() {

            @Override
            public void run() {
                // Updates the device row, then its bands, as two separate DAO calls. Unlike
                // insertDevice, this method accepts a null callback.
                deviceDao.update(device);
                filterDao.update(device.getBands());
                if (callback != null) {
                    callback.onSaved();
                }
            }
        };

        appExecutors.getBackgroundExecutor().execute(task);
    }

    @Override
    public void findDevice(BluetoothDevice bluetoothDevice, OnResult callback) {
        Runnable task = new Runnable() {

            @Override
            public void run() {
                // Looks up the device by the Bluetooth address, matched against the unique
                // mac_address column. Bands are attached only when a row is found.
                final Device device = deviceDao.findByMacAddress(bluetoothDevice.getAddress());
                if (device != null) {
                    device.updateBands(filterDao.getByDeviceId(device.getUid()));
                }

                // Posts the result to the main executor, so the callback runs there. The device
                // variable is final so this inner task can capture it.
                appExecutors.getMainExecutor().execute(new Runnable() {

                    @Override
                    public void run() {
                        // An unknown address reports onNotFound; a known one reports
                        // onResult with its bands already loaded.
                        if (device == null) {
                            callback.onNotFound();
                        } else {
                            callback.onResult(device);
                        }
                    }
                });
            }
        };

        appExecutors.getBackgroundExecutor().execute(task);
    }
}
