/*
 * Static helpers: one capitalizes a first letter, the other keeps a random device id that is
 * reused across calls.
 */
package com.torbenix.motiondnaapi;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

final class Utilities {
  private static final String PREFERENCES = "com.torbenix.motiondnaapi.Utilities";
  private static final String DEVICE_ID = "deviceID";

  private Utilities() {
  }

  static String capitalize(String text) {
    if (text == null || text.isEmpty()) {
      return text;
    }
    // The first character is upper-cased and the rest is left as it is, so "wifi" gives "Wifi" and
    // "WIFI" stays unchanged.
    return Character.toUpperCase(text.charAt(0)) + text.substring(1);
  }

  /**
   * An id made once per installation and kept in the app's preferences.
   */
  static synchronized String getDeviceID(Context context) {
    SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    String id = preferences.getString(DEVICE_ID, null);
    // The method is synchronized, so two concurrent first calls cannot each create and store a
    // different id.
    if (id == null) {
      id = UUID.randomUUID().toString();
      preferences.edit().putString(DEVICE_ID, id).apply();
    }
    return id;
  }
}
