package com.quadarix.mapssdk;

/**
 * A {@link Thread} that can optionally be given a name.
 */
final class NamedThread extends Thread {

    public NamedThread(Runnable runnable) {
        super(runnable);
    }

    /**
     * The given name appears in thread listings.
     */
    public NamedThread( Runnable runnable, String threadName) {
        super( runnable, threadName );
    }
}
