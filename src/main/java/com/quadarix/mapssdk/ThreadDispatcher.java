package com.quadarix.mapssdk;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;

/**
 * Singleton that dispatches runnables onto the UI, SDK and location threads.
 * In test mode a separate thread stands in for the UI thread.
 */
class ThreadDispatcher {

    static final String TAG = "ThreadDispatcher";
    static volatile ThreadDispatcher instance = null;
    static int instanceCount;
    boolean released;
    private long testThreadId;
    private long sdkThreadId;
    private long locationThreadId;
    long mainThreadId;
    private static int cpuCount = 0;

    static {
        instanceCount = 0;
    }

    Thread mainThread;
    HandlerThread testThread;
    HandlerThread sdkThread;
    HandlerThread locationThread;

    Looper testLooper;
    Looper sdkLooper;
    Looper locationLooper;

    Handler mainHandler; //Main thread, Android message loop
    private MPSDKHandler testHandler; //Testing thread
    private MPSDKHandler sdkHandler; //SDK main thread
    private MPSDKHandler locationHandler; //Location thread

    static boolean testMode = false;

    private ThreadDispatcher() {
        released = false;
    }

    /**
     * Gets an instance of the ThreadDispatcher, if the instance is null then a new
     * instance is created.
     *
     * @return a ThreadDispatcher singleton instance.
     */
    public static ThreadDispatcher getInstance() {
        // Double-checked locking: the field is volatile, so a thread that sees a non-null instance
        // also sees it fully constructed.
        ThreadDispatcher inst = instance;
        if (inst == null) {
            synchronized (ThreadDispatcher.class) {
                inst = instance;
                if (inst == null) {
                    inst = new ThreadDispatcher();
                    instance = inst;
                }
            }
        }

        return inst;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    private static boolean isMainThread(){
        return (Thread.currentThread().getId() == getInstance().mainThreadId);
    }

    /**
     * Starts the location thread on first use. After release it returns the existing handler or
     * null, so callers must null-check.
     */
    private synchronized MPSDKHandler getLocationHandler() {
        if(locationHandler == null && !released){
            locationThread = new HandlerThread("MISDKLocationServiceThread");
            locationThread.start();
            locationLooper = locationThread.getLooper();
            locationHandler = new MPSDKHandler(locationLooper);
            locationThreadId = locationThread.getId();
        }
        return locationHandler;
    }

    /**
     * Executes a runnable on the main/UI thread.
     *
     * @param r the runnable.
     */
    static void runOnUiThread(Runnable r){

        // Dereferences instance directly, so getInstance() must have run before the first
        // dispatch. Once released, runnables are dropped without running.
        if(instance == null || instance.released) {
           return;
        }
        if(!testMode) {
            // Already on the UI thread: the runnable runs inline and synchronously. Otherwise it
            // is posted and runs later.
            if (!isUiThread()) {
                ThreadDispatcher middlemanInstance = ThreadDispatcher.getInstance();
                if(middlemanInstance.mainHandler == null && !middlemanInstance.released )
                    middlemanInstance.mainHandler = new Handler(Looper.getMainLooper());
                if(middlemanInstance.mainHandler != null) middlemanInstance.mainHandler.post(r);
            } else {
                r.run();
            }
        } else {
            // In test mode a dedicated handler thread stands in for the UI thread. It is created
            // once, on the first call made from any other thread.
            if (!isMainThread()) {
                ThreadDispatcher middlemanInstance = ThreadDispatcher.getInstance();
                if(middlemanInstance.testHandler == null && !middlemanInstance.released ){
                    if(middlemanInstance.testThread == null ) {
                        middlemanInstance.testThread = new HandlerThread("MITestUIThread");
                        middlemanInstance.testThread.start();
                        middlemanInstance.testLooper = middlemanInstance.testThread.getLooper();
                        middlemanInstance.testHandler = new MPSDKHandler(middlemanInstance.testLooper);
                        middlemanInstance.testThreadId = middlemanInstance.testThread.getId();
                    }
                }
                if(middlemanInstance.testHandler != null)middlemanInstance.testHandler.post(r);
            } else {
                r.run();
            }
        }
    }

    /**
     * Executes a runnable on the SDK main-thread.
     *
     * @param r the runnable.
     */
    static void runOnSdkThread(Runnable r){
        if(instance == null || instance.released) {
            return;
        }
        // sdkThreadId is 0 until the SDK thread exists, and Java thread ids are positive, so the
        // first call always goes through the handler.
        if(Thread.currentThread().getId() != getInstance().sdkThreadId){
            ThreadDispatcher middlemanInstance = ThreadDispatcher.getInstance();
            synchronized (middlemanInstance) {
                if(middlemanInstance.sdkHandler == null && !middlemanInstance.released ) {
                    middlemanInstance.sdkThread = new HandlerThread("MISDKMainThread");
                    middlemanInstance.sdkThread.start();
                    middlemanInstance.sdkLooper = middlemanInstance.sdkThread.getLooper();
                    middlemanInstance.sdkHandler = new MPSDKHandler(middlemanInstance.sdkLooper);
                    middlemanInstance.sdkThreadId = middlemanInstance.sdkThread.getId();
                }
            }
            if(middlemanInstance.sdkHandler != null) middlemanInstance.sdkHandler.post(r);
        } else {
            r.run();
        }
    }

    /**
     * Executes a cancelable runnable on the location thread.
     *
     * @param r     the runnable.
     * @param cbk   the callback
     */
    static void runCancelable(CancelableTask r, MPSDKHandler.CancelableCallback cbk){
        if(instance == null || instance.released) {
            return;
        }
        long threadId = Thread.currentThread().getId();
        if(threadId != getInstance().locationThreadId){
            MPSDKHandler handler = getInstance().getLocationHandler();
            if(handler != null) {
                // The callback is attached only on the posted path; an inline run on the location
                // thread does not set it.
                r.callback = cbk;
                handler.post(r);
            }
        } else {
            r.run();
        }
    }

    /**
     * Executes a runnable on the location thread.
     *
     * @param r the runnable.
     */
    static void runOnLocationThread(Runnable r){
        if(instance == null || instance.released) {
            return;
        }
        long threadId = Thread.currentThread().getId();
        if(threadId != getInstance().locationThreadId){
            MPSDKHandler handler = getInstance().getLocationHandler();
            if(handler != null) handler.post(r);
        } else {
            r.run();
        }
    }

    /**
     * Returns the system's CPU count.
     * It's calculated using the runtime-CPU count but limited to four.
     *
     * @return System/runtime cpu count.
     */
    static int getCpuCount() {
        // Computed once and then reused. The cap gives 8 processors → 4 and 2 processors → 2.
        if( cpuCount == 0 ){
             cpuCount = Math.min(4, Runtime.getRuntime().availableProcessors());
        }
        return cpuCount;
    }

    /**
     * Verifies that the current thread is the main/UI thread.
     *
     * @return Returns true if current thread is the main thread, otherwise return false.
     */
    static boolean isUiThread() {
        if(!testMode) {
            // Outside test mode the real Android main looper decides.
            return (Looper.myLooper() == Looper.getMainLooper());
        } else {
            return isMainThread();
        }
    }

    static boolean isLocationThread() {
        return (Thread.currentThread().getId() == getInstance().locationThreadId);
    }

    /**
     * Calls {@code await} on a countdown latch
     */
    static void awaitLatch(CountDownLatch latch){
        try {
            // An interruption ends the wait early without being rethrown, so the latch may not
            // have reached zero.
            latch.await();
        } catch (Exception ignore){}
    }


    static String emptyString(){
        return "";
    }
}
