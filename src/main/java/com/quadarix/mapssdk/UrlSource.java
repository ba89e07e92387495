/*
 * Holds the list of host URLs to probe, plus an optional timestamp entry. That entry is set only
 * by the gateway constructor, and UrlLatencySorter reads its presence as hasMetadata.
 */
package com.quadarix.mapssdk;

import java.util.Set;

class UrlSource
{
    String[] urls;
    TimestampEntry meta;
    static final String TAG = "UrlSource";

    UrlSource(String[] initialUrls)
    {
        // The array is cloned, so later reordering of urls does not touch the caller's array.
        urls = initialUrls.clone();
        meta = null;
    }

    UrlSource(GatewayResponse gw, long newestTimestamp)
    {
        // Assigns gw.urls directly, so this object and the response share one array.
        urls = gw.urls;
        meta = new TimestampEntry(gw.name, newestTimestamp);
    }

    UrlSource(Set<String> initialUrls)
    {
        urls = initialUrls.toArray(new String[0]);
        meta = null;
    }
}
