package com.nortafen.m2m;

/**
 * The public view of the M2M configuration.
 */
public interface M2MConfig {

    String getPublisherId();

    String getPublisherUserId();

    boolean isOptedInForPush();

    boolean isOptedInForGeofencing();

    boolean isDemoModeOn();
}
