package com.quadarix.mapssdk;

/**
 * Marks the SDK's data model classes.
 */
interface MPModelBase {
}
