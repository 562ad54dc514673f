package com.ixvorix.pacer.model;

/**
 * A row of the activity log: type 0 run, 1 badge, 2 challenge.
 */
public interface LogActivityItem {
    /**
     * Milliseconds since the epoch.
     */
    long getTimeStamp();

    String getText();

    int getType();

    /**
     * For a badge, the number that names its image in assets/badges.
     */
    int getId();
}
