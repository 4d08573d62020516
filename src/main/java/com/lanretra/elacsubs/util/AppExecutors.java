/*
 * Provides one shared set of executors: a serial one for background work, a ten-thread pool for
 * network calls, a single-thread one for disk and one that runs tasks on the main thread.
 * getInstance creates the set on its first call and returns that same set afterwards.
 */
package com.lanretra.elacsubs.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class AppExecutors {

    /**
     * Null until the first getInstance call builds it.
     */
    private static AppExecutors sInstance;
    private final Executor backgroundExecutor;
    private final Executor networkExecutor;
    private final Executor diskExecutor;
    private final Executor mainExecutor;

    private AppExecutors(Executor backgroundExecutor, Executor networkExecutor, Executor diskExecutor, Executor mainExecutor){
        this.backgroundExecutor = backgroundExecutor;
        this.networkExecutor = networkExecutor;
        this.diskExecutor = diskExecutor;
        this.mainExecutor = mainExecutor;
    }

    public static AppExecutors getInstance(){
        if(sInstance == null){
            sInstance = new AppExecutors(
                    new SerialExecutor(),
                    Executors.newFixedThreadPool(10),
                    Executors.newSingleThreadExecutor(),
                    new MainThreadExecutor());
        }
        return sInstance;
    }

    public Executor getBackgroundExecutor(){
        return backgroundExecutor;
    }
    public Executor getNetworkExecutor(){
        return networkExecutor;
    }
    public Executor getMainExecutor() {
        return mainExecutor;
    }

    private static class MainThreadExecutor implements Executor {
        /**
         * Bound to the main looper, so posted runnables run on the UI thread in posting order.
         */
        private Handler handler = new Handler(Looper.getMainLooper());
        @Override
        public void execute(Runnable runnable) {
            handler.post(runnable);
        }
    }
}
