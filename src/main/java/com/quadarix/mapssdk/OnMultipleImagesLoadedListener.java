package com.quadarix.mapssdk;

import com.quadarix.mapssdk.errors.MIError;

import java.util.HashMap;

public interface OnMultipleImagesLoadedListener {
    /** One item per requested URL. */
    void onResult(HashMap<String, MPImageBatchItem> images, MIError error);
}
