/*
 * Holds the tile URL, which Gson reads from the JSON key tileURL.
 */
package com.quadarix.mapssdk;

import com.google.gson.annotations.SerializedName;

final class TileConfig {
    @SerializedName("tileURL")
    public String tileUrl;
}
