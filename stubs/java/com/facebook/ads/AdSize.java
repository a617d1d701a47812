package com.facebook.ads;

/**
 * Stand-in for the ad network's SDK (not served here): only the banner size the app names.
 */
public enum AdSize {
    BANNER_HEIGHT_50
}
