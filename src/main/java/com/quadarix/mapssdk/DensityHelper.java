/*
 * Keeps the display density in a static field shared by all callers. Constructing a DensityHelper
 * or calling refreshDensity reloads it from the context's resources, and until then 1.0 is used.
 */
package com.quadarix.mapssdk;

import android.content.Context;
import android.content.res.Resources;

final class DensityHelper {
    static final String TAG = "DensityHelper";

    final Context context;
    final Resources resources;

    private static float density = 1.0f;

    public DensityHelper(Context context) {
        this.context = context;
        this.resources = this.context.getResources();
        density = this.resources.getDisplayMetrics().density;
    }

    final void refreshDensity() {
        density = resources.getDisplayMetrics().density;
    }

    // Returns the display density
    static float getDensity() {
        return density;
    }

    // Converts the dp value to its pixel equivalent
    static int dpToPx(int dp) {
        // The cast truncates, so 10 dp at density 2.625 gives 26 px.
        return (int) (density * dp);
    }
}
