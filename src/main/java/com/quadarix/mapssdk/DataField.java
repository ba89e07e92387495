package com.quadarix.mapssdk;

/**
 * A custom field of a venue or location.
 */
public class DataField {
    String value;

    public String getValue() {
        return value;
    }
}
