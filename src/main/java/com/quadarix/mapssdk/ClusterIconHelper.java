/*
 * Builds cluster marker images and pairs clusters across reclustering. findBestMatch looks for the
 * cluster on the same floor that shares the most location ids with a source cluster. addCountBadge
 * draws a red numbered circle and places it over the top-right corner of an enlarged copy of the
 * icon. The static badgeCache holds drawn badges across calls. getBadgeSize sizes the badge, and
 * getBadgedImageSize sizes the final image.
 */
package com.quadarix.mapssdk;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

final class ClusterIconHelper {
	/**
	 * Keyed by the clamped count, so keys run up to 99. A cached badge is reused only while the
	 * icon size stays the same.
	 */
	static SparseArray<Bitmap> badgeCache = new SparseArray<>();

	/**
	 * Returns null when no cluster passes the threshold. Both the source cluster and every
	 * candidate must have at least one location, because the floor check reads element 0 of each
	 * list.
	 */
	static ClusterMatch findBestMatch(MPLocationCluster sourceCluster, List<MPLocationCluster> clusters) {
		List<ClusterMatch> matches = new ArrayList<>();
		for (MPLocationCluster cluster : clusters) {
			List<MPLocation> clusterLocations = cluster.locationList;
			boolean sameFloor = false;
			if ( clusterLocations.get(0).floor == sourceCluster.locationList.get(0).floor ) {
				sameFloor = true;
			}
			if ( sameFloor ) {
				List<Integer> clusterIds = new ArrayList<>();
				List<Integer> sourceIds = new ArrayList<>();
				for (MPLocation location : cluster.getLocations()) {
					clusterIds.add(Integer.valueOf(location.internalId));
				}
				for (MPLocation location : sourceCluster.getLocations()) {
					sourceIds.add(Integer.valueOf(location.internalId));
				}
				List<Integer> commonIds = new ArrayList<>(clusterIds);
				// retainAll keeps each entry of clusterIds that also appears in sourceIds, so
				// repeated ids in the candidate are counted again.
				commonIds.retainAll(sourceIds);
				// The clusters match when they share more than about half of their objects
				int threshold = (cluster.getMiLocationCluster().getClusteredObjects().size()
						+ sourceCluster.getMiLocationCluster().getClusteredObjects().size()) / 2 - 1;
				// Example: with 6 and 4 clustered objects, threshold = 10 / 2 - 1 = 4, so at least
				// 5 shared ids are needed.
				if ( commonIds.size() > threshold ) {
					ClusterMatch match = new ClusterMatch();
					match.commonLocationIds = commonIds;
					match.matchingCluster = cluster;
					match.sourceCluster = sourceCluster;
					if ( matches.size() == 0 ) {
						matches.add(match);
						continue;
					}
					// A match is appended only if it shares more ids than the last one appended,
					// so the list grows in ascending order. On a tie the earlier cluster wins.
					if ( match.commonLocationIds.size() > matches.get(matches.size() - 1).commonLocationIds.size() ) {
						matches.add(match);
					}
				}
			}
		}
		return matches.size() > 0 ? matches.get(matches.size() - 1) : null;
	}

	static Bitmap addCountBadge(Bitmap bitmap, int count) {
		// Clamping also limits the cache to counts up to 99.
		if ( count > 99 ) {
			count = 99;
		}
		ImageSize badgeSize = getBadgeSize(bitmap.getWidth(), bitmap.getHeight());
		// Single digits get the larger 15 dp text; two-digit counts get 10 dp so they fit.
		int textSize = DisplayUtils.dpToPx(count <= 9 ? 15 : 10);
		int width = badgeSize.width;
		int height = badgeSize.height;
		// Badges are cached by count; a cached badge of another size is drawn again.
		Bitmap badge = badgeCache.get(count);
		if ( null == badge || badge.getWidth() != width || badge.getHeight() != height ) {
			String text = String.valueOf(count);
			Paint paint = new Paint();
			paint.setColor(-65536);
			badge = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(badge);
			// The circle's centre and radius both come from the width alone.
			int radius = width >> 1;
			float center = radius;
			canvas.drawCircle(center, center, center, paint);
			paint.setColor(-1);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(2.0F);
			// The white ring is inset by one pixel so the 2-pixel stroke stays inside the bitmap.
			canvas.drawCircle(center, center, radius - 1, paint);
			TextPaint textPaint = new TextPaint();
			textPaint.setTextSize(textSize);
			textPaint.setColor(-1);
			Rect textBounds = new Rect();
			textPaint.getTextBounds(text, 0, text.length(), textBounds);
			int textHeight = textBounds.height();
			// Text is centred horizontally. The baseline sits half the text height below the
			// middle, which puts the glyphs vertically centred.
			canvas.drawText(text, (width - textBounds.width()) >> 1, (height + textHeight) >> 1, textPaint);
			// SparseArray keeps its keys sorted, so this removes the 50 lowest counts.
			if ( badgeCache.size() == 100 ) {
				badgeCache.removeAtRange(0, 50);
			}
			badgeCache.put(count, badge);
		}
		ImageSize resultSize = getBadgedImageSize(bitmap.getWidth(), bitmap.getHeight());
		Bitmap result = Bitmap.createBitmap(resultSize.width, resultSize.height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		canvas.drawBitmap(bitmap, 0.0F, 0.0F, new Paint());
		// Example: a 40x40 icon gives a 28x28 badge and a 54x54 result, with the badge drawn at x
		// = 26, y = 0.
		canvas.drawBitmap(badge, result.getWidth() - badgeSize.width, 0.0F, new Paint());
		return result;
	}

	static ImageSize getBadgedImageSize(int width, int height) {
		ImageSize badgeSize = getBadgeSize(width, height);
		// Grows each side by half the badge, e.g. 40 + 28 / 2 = 54.
		return new ImageSize(width + (badgeSize.width >> 1), height + (badgeSize.height >> 1));
	}

	private static ImageSize getBadgeSize(int width, int height) {
		// Badge is 70% of the icon in each dimension, truncated.
		return new ImageSize((int) (width * 0.7F), (int) (height * 0.7F));
	}
}
