/*
 * Orders users by visit count, with the most visits first.
 */
package utils;

import java.util.Comparator;

import model.UserItem;

/**
 * Most visits first.
 */
public class VisitCountComparator implements Comparator<UserItem> {
    @Override
    public int compare(UserItem first, UserItem second) {
        // The arguments are swapped to get descending order, and Integer.compare avoids the
        // overflow that subtraction could cause.
        return Integer.compare(second.getVisitCount(), first.getVisitCount());
    }
}
