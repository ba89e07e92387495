package com.quadarix.mapssdk;

import java.util.List;

/**
 * Loads the images the SDK shows, such as location icons.
 */
public interface ImageProvider {
    void clearCache();

    void loadImageAsync(String imageURL, OnSingleImageLoadedListener listener);

    void loadImagesAsync(List<String> imageURLs, OnMultipleImagesLoadedListener listener);

    void terminate();
}
