package com.quadarix.mapssdk;

import android.os.Handler;
import android.os.Looper;

/**
 * A handler on one of the SDK's threads.
 */
final class MPSDKHandler extends Handler {

    interface CancelableCallback {
        void onCancel();

        void onFinish();
    }

    MPSDKHandler(Looper looper) {
        super(looper);
    }
}
