/*
 * Resolves a location's display-rule icon into a bitmap and applies it to that location. When bit
 * value 2 of the location's propFlags is set, a target pixel size and a scaled icon URL are
 * derived from the rule's image size, image scale and screen density; otherwise the rule's icon
 * URL is used as is. The image provider loads the icon asynchronously, and the callback looks the
 * location up again by id. On success it stores the bitmap in the location's icon info and raises
 * update flags on the location, its render item and the map control; on failure it removes the
 * display rule and clears flag bits. A double-checked singleton accessor is also provided, though
 * resolveAdvancedIcon is static and reads no instance state.
 */
package com.quadarix.mapssdk;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper class for resolving the advanced icons of locations
 */
final class AdvancedIconResolver
{
    static final String TAG = "AdvancedIconResolver";

    /**
     * Drawn in place of a failed icon only in developer mode, at the default icon size.
     */
    static final int ERROR_ICON = R.drawable.misdk_ic_error_24dp;

    List<List<String>> iconGroups = new ArrayList<>();

    List<String> pendingIds = new ArrayList<>();

    private long lastUpdateTime = 0;
    private long lastLoadTime = 0;

    /**
     * volatile so that a thread passing the unlocked null check in getInstance sees a fully
     * constructed object.
     */
    private static volatile AdvancedIconResolver instance = null;


    private AdvancedIconResolver()
    {
    }


    /**
     * This method will return a singleton instance of the {@link AdvancedIconResolver} class.
     *
     * @return {@link AdvancedIconResolver}
     */
    public static AdvancedIconResolver getInstance()
    {
        // The first check avoids locking once the instance exists; the second, under the class
        // lock, stops two threads that both saw null from each creating one.
        if( instance == null )
        {
            synchronized ( AdvancedIconResolver.class )
            {
                if( instance == null )
                {
                    instance = new AdvancedIconResolver();
                }
            }
        }

        return instance;
    }


    /**
     * Loads the advanced icon of the provided location's display rule and applies it to the
     * location once loaded. Returns false when there is nothing to resolve.
     */
    static boolean resolveAdvancedIcon(MPLocation location, MapControl mapControl)
    {
        // Returns false only for a null location, a missing display rule, or a missing image size
        // on the scaled path; otherwise it starts the load and returns true before the load
        // finishes.
        if (location == null)
        {
            if (dbglog.isDeveloperMode())
                dbglog.LogI(TAG, "resolveLocationAdvancedIcon location is null : returning false");
            return false;
        }

        DisplayRule rule = location.displayRules.displayRule;
        if (rule == null)
        {
            return false;
        }

        // Create load job
        String locationId = location.getId();
        // Only the id is carried into the callback, which fetches the location again, so a
        // location that can no longer be found by id when loading completes is skipped.
        IconRequest req = new IconRequest(locationId);

        String iconUrl;

        boolean resolve = (location.propFlags & 2) != 0;

        float scale = 0;

        if (resolve)
        {
            if (rule.imageSize == null)
            {
                return false;
            }

            // Example: imageScale 2 on a density-3 screen gives scale 6, so a 24x24 image requests
            // 144x144; the int casts drop fractions. On the unscaled path scale stays 0 and the
            // request size is not set here.
            Float imageScale = (rule.imageScale == null) ? 1f : rule.imageScale;
            scale = imageScale * DensityHelper.getDensity();

            req.width = (int) (rule.imageSize.width * scale);
            req.height = (int) (rule.imageSize.height * scale);
        }

        if (resolve)
        {
            iconUrl = Utils.getScaledIconUrl(rule.icon, scale);
        }
        else  {
            iconUrl = rule.icon;
        }

        if (iconUrl == null)
        {
            iconUrl = "";
        }

        QuadaRix.getImageProvider().loadImageAsync(iconUrl, (bitmap, error) ->
        {
            if (req == null)
                return;

            MPLocation loc = QuadaRix.getLocationById(req.locationId);
            if (loc == null)
                return;

            // Outside developer mode a failed load leaves bitmap null, so the else branch removes
            // the display rule.
            if (bitmap == null)
            {
                int iconSize = LocationDisplayRule.getDefaultIconSize();

                if (dbglog.isDeveloperMode())
                    bitmap = BitmapUtils.loadFromResource(ERROR_ICON, 0, iconSize, iconSize, true);

            }

            // Handle result
            if (bitmap != null)
            {
                int reqWidth = req.width;
                int reqHeight = req.height;

                if ((loc.updateFlags & 0x10) != 0)
                {
                    loc.updateFlags &= ~0x10;
                }

                if (loc.iconInfo == null)
                {
                    loc.iconInfo = new MPIconInfo();
                }

                loc.iconInfo.setIcon(bitmap, reqWidth, reqHeight);

                loc.addUpdateFlags(1);

                if (loc.renderItem != null)
                {
                    loc.renderItem.setUpdateFlags(32);
                }

                if (mapControl != null)
                {
                    mapControl.requestUpdate(256);
                }
            } else
            {
                // Icon was not resolved, so remove the advanced displayRule from the location
                loc.displayRules.displayRule = null;
                // With the rule gone, a later call for this location returns false at the rule
                // check instead of loading again; the 0x17 mask also clears bit value 2 in
                // propFlags, so the scaled path is no longer taken.
                loc.addUpdateFlags(1);
                loc.updateFlags &= ~0x10;
                loc.propFlags &= ~0x17;
                if (loc.renderItem != null)
                {
                    loc.renderItem.propFlags &= ~0x60;
                }
            }
        });

        return true;
    }

}
