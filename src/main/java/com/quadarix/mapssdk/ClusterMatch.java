/*
 * Result of ClusterIconHelper.findBestMatch, including the location ids both clusters share.
 */
package com.quadarix.mapssdk;

import java.util.List;

final class ClusterMatch {
	MPLocationCluster sourceCluster;
	MPLocationCluster matchingCluster;
	List<Integer> commonLocationIds;
}
