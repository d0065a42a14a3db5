/*
 * Orders media items by pixel count, with the largest first.
 */
package utils;

import java.util.Comparator;

import model.MediaItem;

/**
 * Highest resolution (width x height) first.
 */
public class MediaItemComparator implements Comparator<MediaItem> {
    @Override
    public int compare(MediaItem first, MediaItem second) {
        // Widening to long before multiplying avoids int overflow. Comparing second against first
        // gives descending order, so 1080x1350 sorts before 640x800.
        return Long.compare((long) second.getWidth() * second.getHeight(), (long) first.getWidth() * first.getHeight());
    }
}
