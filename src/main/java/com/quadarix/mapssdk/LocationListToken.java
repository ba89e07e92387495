/*
 * Gson type token for ArrayList<Location>, passed to fromJson by LocationDataLoader.parse. It
 * keeps a reference to that loader.
 */
package com.quadarix.mapssdk;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

final class LocationListToken extends TypeToken<ArrayList<Location>> {
    final LocationDataLoader owner;

    LocationListToken(LocationDataLoader loader) {
        owner = loader;
    }
}
