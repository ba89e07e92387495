/*
 * Holds one location that Gson fills through the serialized names of its three fields. normalize
 * turns empty optional property values into null so that later code has only null to test, and
 * toString gives a readable summary only in developer mode.
 */
package com.quadarix.mapssdk;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

/*package*/ final class Location implements MPModelBase {

	@SuppressWarnings("unused")
	static final String TAG = Location.class.getSimpleName();

	@SerializedName("geometry") Geometry geometry;
	@SerializedName("id") String id;
	@SerializedName("properties") PropertyData properties;

    /**
     * Expects properties to be set. Each check stands alone: an empty array, collection or string
     * becomes null, while null and non-empty values stay as they are; hasEntries only holds the
     * result of the latest check.
     */
    final void normalize() {
        boolean hasEntries = true;

        if (properties.aliases != null) {
            hasEntries = properties.aliases.length > 0;
            if (!hasEntries) {
                properties.aliases = null;
            }
        }

        if (properties.categories != null) {
            hasEntries = !properties.categories.isEmpty();
            if (!hasEntries) {
                properties.categories = null;
            }
        }

        if (properties.description != null) {
            hasEntries = !properties.description.isEmpty();
            if (!hasEntries) {
                properties.description = null;
            }
        }

        if (properties.imageurl != null) {
            hasEntries = !properties.imageurl.isEmpty();
            if (!hasEntries) {
                properties.imageurl = null;
            }
        }

        if (properties.contact != null) {
            hasEntries = !properties.contact.isEmpty();
            if (!hasEntries) {
                properties.contact = null;
            }
        }

        if (properties.fields != null) {
            hasEntries = !properties.fields.isEmpty();
            if (!hasEntries) {
                properties.fields = null;
            }
        }


    }

	/**
	 * Falls back to the default Object form outside developer mode, or when id, properties or
	 * geometry is null.
	 */
	@Override
	public final String toString() {
		if (dbglog.isDeveloperMode()) {
			if (id != null && properties != null && geometry != null)
				return id + ", " + properties.name + ", " + geometry + ", " + properties.floor;
		}

		return super.toString();
	}
}
