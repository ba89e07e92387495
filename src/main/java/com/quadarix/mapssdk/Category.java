/*
 * A category as a key/value pair, plus an internal id that Gson skips because it is transient.
 */
package com.quadarix.mapssdk;

public class Category implements MPModelBase {
    String key;
    String value;
    transient int internalId;

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
