/*
 * Holds a solution's settings as Gson reads them from the solution JSON, with each field bound to
 * its JSON key by @SerializedName. The whitelabel flag is private and is read only through
 * isWhitelabel.
 */
package com.quadarix.mapssdk;

import com.google.gson.annotations.SerializedName;

import java.util.List;

final class SolutionData {

    @SerializedName("id")                                       String         solutionId;
    @SerializedName("name")                                     String         solutionName;
    @SerializedName("availableLanguages")                       List<String>   availableLanguages;
    @SerializedName("defaultLanguage")                          String         defaultLanguage;
    @SerializedName("types")                                    List<POIType>  poiTypes;
    @SerializedName("mapClientUrl")                             String         mapClientUrl;
    @SerializedName("whitelabel")               private         Boolean        whitelabel;

    SolutionData() {
    }

    final boolean isWhitelabel() {
        // When the JSON has no whitelabel key, the field stays null. The first call then stores
        // false, so that call and every later one return false.
        return whitelabel == null ? ( this.whitelabel = false ) : this.whitelabel;
    }

}
