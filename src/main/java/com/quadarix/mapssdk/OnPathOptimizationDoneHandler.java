/*
 * Package-private handler that receives a list of EdgeData objects.
 */
package com.quadarix.mapssdk;

import java.util.List;

interface OnPathOptimizationDoneHandler {
    void onPathOptimizationDone(List<EdgeData> edges);
}
