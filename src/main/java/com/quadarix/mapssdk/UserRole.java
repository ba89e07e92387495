package com.quadarix.mapssdk;

/**
 * A role of the app's users, used to open routes to them.
 */
public class UserRole implements MPModelBase {
    String key;
    String value;

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
