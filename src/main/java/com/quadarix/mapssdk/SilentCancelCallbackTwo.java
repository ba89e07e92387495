package com.quadarix.mapssdk;

/**
 * Callback that ignores both cancel and finish. The owner is only stored.
 */
final class SilentCancelCallbackTwo implements MPSDKHandler.CancelableCallback {
    final LocationCache owner;

    SilentCancelCallbackTwo(LocationCache loccache) {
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
