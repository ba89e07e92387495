package com.quadarix.mapssdk;

import android.graphics.Bitmap;

import com.quadarix.mapssdk.errors.MIError;

/**
 * One image of a batch: its bitmap, or the error that kept it from loading.
 */
public class MPImageBatchItem {
    public final Bitmap bitmap;
    public final MIError error;

    MPImageBatchItem(Bitmap bitmap, MIError error) {
        this.bitmap = bitmap;
        this.error = error;
    }
}
