/*
 * Base class for runnable tasks that hold a cancelled flag, which starts false, and a cancelable
 * callback.
 */
package com.quadarix.mapssdk;

import java.util.concurrent.atomic.AtomicBoolean;

abstract class CancelableTask implements Runnable {

    private final AtomicBoolean    cancelled = new AtomicBoolean(false);
    MPSDKHandler.CancelableCallback callback;

    public CancelableTask() {
    }

    @Override
    public abstract void run();


}
