/*
 * Keeps one Room database per process, stored in the file DeviceData.db, and hands out the device
 * and filter DAOs from it. Callers reach it through getDatabase.
 */
package com.lanretra.elacsubs.data.local;

import android.arch.persistence.room.Room;
import android.arch.persistence.room.RoomDatabase;
import android.content.Context;

import com.lanretra.elacsubs.data.local.device.DeviceDao;
import com.lanretra.elacsubs.data.local.filter.FilterDao;

/**
 * Room local storage {@link Database} object. This class is entry point
 * for database.
 */

public abstract class Database extends RoomDatabase {

    private static final Object lock = new Object();
    private static Database instance;

    public static Database getDatabase(Context context) {
        synchronized (lock) {
            if (instance == null) {
                // Built only on the first call, while holding the lock. With destructive fallback,
                // a stored schema version that has no migration path is dropped and rebuilt, and
                // its rows are lost.
                instance = Room.databaseBuilder(context, Database.class, "DeviceData.db")
                        .fallbackToDestructiveMigration()
                        .build();
            }
            return instance;
        }
    }

    public abstract DeviceDao deviceDao();

    public abstract FilterDao filterDao();
}
