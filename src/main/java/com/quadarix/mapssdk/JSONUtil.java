/*
 * Tests for absent JSON: null, empty, or text made only of whitespace.
 */
package com.quadarix.mapssdk;

final class JSONUtil {

    static boolean isEmpty(String json) {
        return json == null || json.trim().isEmpty();
    }

    static boolean isEmpty(byte[] json) {
        return json == null || json.length == 0;
    }
}
