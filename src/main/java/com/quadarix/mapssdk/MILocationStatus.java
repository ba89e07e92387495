/*
 * Search needs ACTIVE, and also SEARCHABLE unless the filter ignores it.
 */
package com.quadarix.mapssdk;

enum MILocationStatus {
    ACTIVE,
    SEARCHABLE
}
