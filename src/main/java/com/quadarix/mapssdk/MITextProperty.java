/*
 * Holds one text value under a property name, tagged with its language.
 */
package com.quadarix.mapssdk;

final class MITextProperty {
    final String language;
    final String name;
    final String value;

    MITextProperty(String language, String name, String value) {
        this.language = language;
        this.name = name;
        this.value = value;
    }
}
