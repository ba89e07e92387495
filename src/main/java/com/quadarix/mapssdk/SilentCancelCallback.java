/*
 * Cancelable callback whose cancel and finish handlers are both empty, so neither event has any
 * effect.
 */
package com.quadarix.mapssdk;

final class SilentCancelCallback implements MPSDKHandler.CancelableCallback {
    final LocationCache owner;

    SilentCancelCallback(LocationCache loccache) {
        owner = loccache;
    }

    @Override
    public void onCancel() {
        // Do nothing.
    }

    @Override
    public void onFinish() {

    }
}
