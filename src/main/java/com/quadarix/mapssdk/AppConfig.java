/*
 * Holds the solution's app settings as a string-to-string map, which Gson fills from the appconfig
 * JSON.
 */
package com.quadarix.mapssdk;

import java.util.HashMap;

/**
 * The solution's app configuration.
 */
public class AppConfig implements MPModelBase {
    HashMap<String, String> appSettings;

    public HashMap<String, String> getAppSettings() {
        return appSettings;
    }
}
