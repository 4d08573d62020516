package com.lanretra.elacsubs.util;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Runs tasks one at a time on a single background thread.
 */
public class SerialExecutor implements Executor {

    private final Executor executor;

    public SerialExecutor(){
        this.executor = Executors.newSingleThreadExecutor();
    }

    @Override
    public void execute(Runnable runnable){
        // Tasks run in submission order on one thread, each finishing before the next starts.
        executor.execute(runnable);
    }
}
