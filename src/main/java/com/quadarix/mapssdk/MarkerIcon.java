package com.quadarix.mapssdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;

/** @exclude */
final class MarkerIcon {

    static Bitmap placeholderBitmap;

    MarkerOptions options;
    Bitmap iconBitmap;
    Bitmap bitmap;
    int width, height;
    float anchorX, anchorY;
    int type;
    BitmapDescriptor descriptor;
    static MarkerIcon instance;
    MarkerIcon( int type ) {
        this.type = type;
        this.anchorX = 0.5f;
        this.anchorY = 0.5f;
    }

    /**
     * Copies the references of an existing {@link MarkerIcon}.
     * @param ref The pre-existing {@link MarkerIcon}.
     */
    private MarkerIcon(MarkerIcon ref) {
        this.options = ref.options;
        this.bitmap = ref.bitmap;
        this.iconBitmap = ref.iconBitmap;
        this.width = ref.width;
        this.height = ref.height;
        this.anchorX = ref.anchorX;
        this.anchorY = ref.anchorY;
        // Each copy gets its own descriptor built from the shared bitmap; type is always 1 for
        // copies.
        this.descriptor = BitmapDescriptorFactory.fromBitmap(bitmap);
        this.type = 1;
    }

    /**
     * Returns a copy of the shared default {@link MarkerIcon}, which uses the placeholder bitmap.
     * @return A copy instance.
     */
    static MarkerIcon copyDefault() {
        // The first call builds the shared default. Later calls only copy it, so all defaults
        // share one placeholder bitmap.
        if (instance == null) {
            if (placeholderBitmap == null)
                loadPlaceholderBitmap();
            instance = new MarkerIcon(1);
            // Set initial width,height
            instance.bitmap = placeholderBitmap;
            // Taken from the placeholder, so default icons start at 8x8.
            instance.width = instance.bitmap.getWidth();
            instance.height = instance.bitmap.getHeight();
        }
        return new MarkerIcon(instance);
    }
    static void loadPlaceholderBitmap() {

        LocationDisplayRule.ensureInitialized();

        // Scaled down to 8x8 pixels
        placeholderBitmap = Bitmap.createScaledBitmap(
                BitmapFactory.decodeResource(QuadaRix.getSdkContext().resources, R.drawable.misdk_ph_tr),
                8, 8, true);
    }
}
