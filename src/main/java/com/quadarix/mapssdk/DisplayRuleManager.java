/*
 * Builds location display rules from the solution's POI types and then fetches their icons.
 * updateDisplayRules builds a rule for each POI type that has none in ruleStore, queueing an
 * IconRequest per rule under its icon URL in pendingIcons, and rewrites existing rules in place.
 * loadIconsAsync then requests every queued URL in one batch, applies the bitmaps to rules still
 * in the index and clears the queue, so icons are only fetched after updateDisplayRules has queued
 * them. getRuleForLocation resolves a rule through a per-location rule id before falling back to
 * the location's type.
 */
package com.quadarix.mapssdk;

import android.graphics.Bitmap;
import android.text.TextUtils;

import androidx.collection.SparseArrayCompat;

import com.quadarix.mapssdk.errors.MIError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

final class DisplayRuleManager {

    /**
     * Once set, loadIconsAsync and its callback return at the next check without calling onResult
     * and without clearing pendingIcons.
     */
    final AtomicBoolean cancelled = new AtomicBoolean();

    static final String TAG = "DisplayRuleManager";

    static int pendingLoadCount = 0;

    /**
     * Holds all the display rules
     */
    DisplayRuleStore ruleStore;

    /**
     * This resource management maps the pending display rules to icons. The map's key is the icon URL,
     * while the value is the list of the pending display rules waiting for the key's icon.
     */
    HashMap<String, List<IconRequest>> pendingIcons;

    /**
     * Location-to-rule translation
     */
    SparseArrayCompat<String> locationRuleIds;

    /**
     * Constructor for DisplayRuleManager
     */
    DisplayRuleManager() {

        this.ruleStore = new DisplayRuleStore();
        this.pendingIcons = new HashMap<>();
        this.locationRuleIds = new SparseArrayCompat<>();
    }

    @Override
    protected final void finalize() throws Throwable {
        super.finalize();
    }

    /**
     * Creates or updates a display rule for each POI type of the solution and queues the icons to load
     */
    final void updateDisplayRules(final OnResultReadyListener onResult) {
        Solution solutionData = QuadaRix.getExistingInstance().getSolutionData();

        // Clean up
        this.pendingIcons.clear();

        List<POIType> poiTypes = null;
        if (solutionData != null) {
            poiTypes = solutionData.poiTypes;
        }

        // Without solution data or POI types no rule changes and onResult gets error 20; otherwise
        // onResult gets null once the store is updated, even when no rule was created.
        if (poiTypes != null) {

            // Only newly built rules go into this buffer and reach the store in one addRules call
            // after the loop; existing rules are edited directly.
            List<LocationDisplayRule> buffer = new ArrayList<>(poiTypes.size());

            DisplayRuleStore store = this.ruleStore;
            float density = DensityHelper.getDensity();

            // clusterId is the 1-based position of the POI type and is used whenever clusteringId
            // holds -10000, so for example the third POI type gets cluster 3.
            int clusterId = 0;
            for (POIType poiType : poiTypes) {
                ++clusterId;
                String displayRuleIdentifier = poiType.name;
                DisplayRule dr = poiType.getDisplayRule();

                // The POI type name is the rule key: a missing rule is built below, an existing
                // one is updated after the continue.
                LocationDisplayRule rule = store.getRule(displayRuleIdentifier);
                if (rule == null) {
                    String label = dr.label;
                    LocationDisplayRule.Builder ruleBuilder = new LocationDisplayRule.Builder(displayRuleIdentifier)
                            .setZoomLevelOn(dr.getZoomFrom())
                            .setZoomLevelOff(dr.getZoomTo())
                            .setLabel(label)
                            .setVisible(dr.isVisible())
                            .setDisplayRank(dr.displayRank)
                            .setLocationClusterId(dr.clusteringId != -10000 ? dr.clusteringId : clusterId);

                    Boolean showIcon = dr.iconVisible;
                    if (showIcon != null)
                        ruleBuilder.setShowIcon(showIcon);

                    Boolean b = dr.labelVisible;
                    if (b != null)
                        ruleBuilder.setShowLabel(b);

                    IconRequest iconRequest = new IconRequest(displayRuleIdentifier);
                    int w = 0;
                    int h = 0;
                    boolean hasImageSize = false;
                    ImageSize imageSize = dr.imageSize;
                    Float imageScale = dr.imageScale;
                    float scale = 1.0f;
                    // Pixel size is the dp size times imageScale (1.0 when absent) times the
                    // density, truncated: a 24 x 20 dp image with imageScale 1.5 at density 2
                    // gives scale 3 and a 72 x 60 px request. Without imageSize the request keeps
                    // width and height 0 and hasSize false.
                    if (imageSize != null) {
                        scale = imageScale != null ? imageScale : 1.0f;
                        scale *= density;

                        // Image dimensions in DP are included. Convert them to pixel values
                        w = (int) (imageSize.width * scale);
                        h = (int) (imageSize.height * scale);
                        iconRequest.width = w;
                        iconRequest.height = h;
                        hasImageSize = true;
                        iconRequest.hasSize = true;
                    }

                    String icon = dr.icon;
                    if (icon != null) {
                        // Without an explicit size, an icon whose file name after the last slash
                        // is transparent.png, in any letter case, is dropped, so the rule gets no
                        // icon URL and no request is queued; with a size the URL is rewritten for
                        // the computed scale instead.
                        if (!hasImageSize) {
                            if (icon.substring(icon.lastIndexOf('/') + 1).equalsIgnoreCase("transparent.png")) {
                                icon = null;
                            }
                        } else {
                            icon = Utils.getScaledIconUrl(icon, scale);
                        }
                    } else {
                        // A display rule without an icon falls back to the POI type's own icon,
                        // which is not rescaled.
                        icon = poiType.getIcon();
                    }

                    final String mdpi_icon = icon;

                    if (mdpi_icon != null && !mdpi_icon.isEmpty()) {
                        // Ensure the icon was parsed/set as expected
                        Preconditions.checkArgument(mdpi_icon != null && !mdpi_icon.isEmpty(), "Expected a valid String");
                        // The rule stores the same URL that keys pendingIcons below, with no image
                        // yet; the bitmap is attached later by loadIconsAsync.
                        ruleBuilder.iconUrl = mdpi_icon;
                        ruleBuilder.iconImage = null;
                        ruleBuilder.setFlags(4096);
                        ruleBuilder.clearFlags(2);
                    }

                    buffer.add(ruleBuilder.build());

                    // Requests are grouped by URL, so POI types sharing an icon cause one download
                    // whose bitmap is applied to each of their rules.
                    if (icon != null && !icon.isEmpty()) {
                        List<IconRequest> iconRequests = this.pendingIcons.get(icon);
                        if (iconRequests == null) {
                            iconRequests = new ArrayList<>();
                        }
                        iconRequests.add(iconRequest);
                        this.pendingIcons.put(icon, iconRequests);
                    }

                    continue;
                }

                // Update the existing rule
                int clusterIdValue;
                if (dr.clusteringId != -10000)
                    clusterIdValue = dr.clusteringId;
                else
                    clusterIdValue = clusterId;

                if (dbglog.isDeveloperMode() && !rule.name.equals(poiType.name)) {
                    dbglog.Assert(false, "Edited name not the same");
                }

                DisplayRule displayRule = poiType.getDisplayRule();

                // Bit 2 follows the display rule's visibility here, but can be cleared again by
                // the check at the end of this block.
                if (displayRule.isVisible()) {
                    rule.setFlags(2);
                } else {
                    rule.clearFlags(2);
                }
                // zoom levels
                rule.zoomLevelOn = displayRule.getZoomFrom();
                rule.zoomLevelOff = displayRule.getZoomTo();

                // An empty or null label is stored as null, which keeps the label bit off below.
                rule.label = !TextUtils.isEmpty(displayRule.label) ? displayRule.label : null;

                // Settings
                rule.locationClusterId = clusterIdValue;
                rule.displayRank = displayRule.displayRank;
                rule.clearFlags(4);

                // Bit 4 was cleared above and is set again only for a non-empty label whose
                // labelVisible is null or true, so a missing labelVisible counts as shown.
                boolean hasLabel = (rule.label != null);
                if (hasLabel) {
                    Boolean showLabel = displayRule.labelVisible;

                    if (showLabel == null || showLabel == true) {
                        rule.setFlags(4);
                    }
                }

                // 0xc covers bits 4 and 8; when neither is set, bit 2 is cleared even for a
                // visible display rule, so an existing rule without a label ends with bit 2 off
                // unless bit 8 was already set.
                boolean hasVisibilityFlags = (rule.flags & 0xc) != 0;

                if (!hasVisibilityFlags) {
                    rule.clearFlags(2);
                }
            }

            if (!buffer.isEmpty()) {
                store.addRules(buffer, false);
            }

            // If we just created display rules and we got some callbacks listening, notify them
            if (onResult != null)
                onResult.onResultReady(null);
        } else {
            // No category info found
            if (onResult != null)
                onResult.onResultReady(new MIError(20, "Unknown internal error while reading solution data"));
        }
    }

    static boolean hasDisplayFlag(int flags) {
        return LocationDisplayRule.hasDisplayFlag(flags);
    }

    static boolean hasLabelFlag(int flags) {
        return LocationDisplayRule.hasLabelFlag(flags);
    }

    /**
     * Fetches the URLs queued by updateDisplayRules and calls onResult once: null on success or
     * when nothing is queued, the image provider's error if it gave one, or error 4002 when the
     * batch result lacks a URL.
     */
    final void loadIconsAsync(final OnResultReadyListener onResult) {
        if (this.pendingIcons == null) {
            if (onResult != null) {
                onResult.onResultReady(new MIError(20, "MapControl.addDisplayRules() displayRules is null"));
            }
            return;
        }

        // Capture rule references
        final DisplayRuleIndex rules = this.ruleStore.ruleIndex;

        if (cancelled.get()) {
            return;
        }

        // An empty queue answers onResult with null at once, without calling the image provider.
        if (!this.pendingIcons.isEmpty()) {
            List<String> queryList = new ArrayList<>(this.pendingIcons.size());
            for (String key : this.pendingIcons.keySet()) {
                if (key != null && !key.isEmpty()) {
                    queryList.add(key);
                }
            }

            if (cancelled.get()) {
                return;
            }

            MPImageProvider.get().loadImagesAsync(queryList, (iResult, iError) -> {

                if (cancelled.get()) {
                    return;
                }

                boolean logicalError = false;
                StringBuilder debugString = null;

                if (iResult != null) {

                    if (cancelled.get()) {
                        return;
                    }

                    // When a URL's batch item has no bitmap, a square default icon of the default
                    // icon size is built once per callback and shared by every such URL.
                    int imageScale = LocationDisplayRule.getDefaultIconSize();
                    Bitmap defaultBitmap = null;

                    for (Map.Entry<String, List<IconRequest>> entry : pendingIcons.entrySet()) {
                        String key = entry.getKey();
                        List<IconRequest> iconRequests = entry.getValue();
                        Bitmap bitmap = null;
                        // A URL missing from the result map marks a logical error; its rules get
                        // no bitmap and, in developer mode, their names are collected for the
                        // error message.
                        MPImageBatchItem result = iResult.get(key);
                        if (result != null) {
                            // Fall back to a default icon when the item has no bitmap
                            if (result.bitmap != null) {
                                bitmap = result.bitmap;
                            } else {
                                if (defaultBitmap == null) {
                                    defaultBitmap = BitmapUtils.createBitmap(DisplayRuleStore.defaultIconSource, 0, imageScale, imageScale, true);
                                }
                                bitmap = defaultBitmap;
                            }

                            // Check each DisplayRule in buffer that matches for this uri
                            for (int i = iconRequests.size(); --i >= 0; ) {
                                IconRequest req = iconRequests.get(i);

                                // Ensure the rule has not been removed
                                LocationDisplayRule displayRule = rules.getRule(req.ruleName);
                                if (displayRule == null) {
                                    continue;
                                }

                                // Set the bitmap using the correct size
                                int w = req.width;
                                int h = req.height;
                                // bitmap can only be null here when building the default icon
                                // returned null; 6144 is 4096 + 2048, so both bits are cleared and
                                // 2048 set, the reverse of the success path below.
                                if (bitmap == null) {
                                    if (dbglog.isDeveloperMode()) {
                                        dbglog.LogW(LocationDisplayRule.TAG, "setDeferredIcon: bitmap is NULL");
                                    }
                                    displayRule.clearFlags(6144);
                                    displayRule.setFlags(2048);
                                    continue;
                                }

                                // A request with 0 width or height takes the bitmap as is;
                                // otherwise it is set with the pixel size worked out in
                                // updateDisplayRules.
                                if (w == 0 || h == 0) {
                                    displayRule.getIconInfo().setBitmap(bitmap);
                                } else {
                                    displayRule.getIconInfo().setBitmap(bitmap, w, h);
                                }
                                displayRule.setFlags(4096);
                                displayRule.clearFlags(2048);
                            }

                        } else {
                            logicalError = true;
                            if (dbglog.isDeveloperMode()) {
                                // Append all subordinate display rule names
                                if (debugString == null) {
                                    debugString = new StringBuilder();
                                }
                                for (int j = 0, count = iconRequests.size(); j < count; ++j) {
                                    debugString.append("\nDisplayRule Name: ").append(iconRequests.get(j).ruleName)
                                            .append(", URL: ").append(key);
                                }
                            }
                        }
                    }

                    if (cancelled.get()) {
                        return;
                    }
                }

                // Clean up
                pendingIcons.clear();

                // pendingIcons was cleared just before, even after a partial failure, so a second
                // call without a new updateDisplayRules finds nothing queued and reports null.
                if (onResult != null) {
                    MIError mapError = iError;

                    // The provider's own error wins; otherwise 4002 is reported only when some URL
                    // was missing from the result, and null when iResult is null and no error was
                    // given.
                    if (mapError == null) {
                        String errMsg = "MapControl: Error loading display rule icons";
                        if (dbglog.isDeveloperMode() && logicalError && (debugString != null)) {
                            errMsg += debugString;
                        }
                        mapError = logicalError ? new MIError(4002, errMsg) : null;
                    }

                    onResult.onResultReady(mapError);
                }
            });

        } else if (onResult != null) {
            onResult.onResultReady(null);
        }
    }

    final LocationDisplayRule getRuleByName(String name) {
        return this.ruleStore.getRule(name);
    }

    /**
     * Returns false for null; the store is marked modified only when the added-rules collection
     * reports the rule as newly added.
     */
    final boolean addRule(LocationDisplayRule rule) {
        DisplayRuleStore store = this.ruleStore;
        if (rule == null) {
            return false;
        }
        boolean added = store.getAddedRules().add(rule);
        if (added) {
            store.setModified(true);
        }
        return added;
    }

    /**
     * A location with an entry in locationRuleIds, keyed by internalIndex, is looked up in the
     * location rules, then the added rules, then the rule index; if none holds that id the result
     * is null with no fallback to the type rule. Otherwise the rule named after the location's
     * type is used unless the location ignores type rules.
     */
    final LocationDisplayRule getRuleForLocation(MPLocation location) {
        LocationDisplayRule rule = null;
        String displayRuleId;
        if ((displayRuleId = this.locationRuleIds.get(location.internalIndex)) != null) {
            rule = this.ruleStore.getLocationRules().getRule(displayRuleId);
            if (rule == null) {
                rule = this.ruleStore.getAddedRules().getRule(displayRuleId);
            }
            if (rule == null) {
                rule = this.ruleStore.ruleIndex.getRule(displayRuleId);
            }
        } else if (!location.ignoresTypeRule()) {
            String locationType = location.getType();
            rule = this.ruleStore.getRule(locationType);
        }

        return rule;
    }
}
