/*
 * Has one constant, which PodcastPreferences.getStreamType always returns.
 */
package com.elvenix.TamerAshour;

/**
 * How the player reaches its audio; only streaming is used.
 */
public enum StreamType {
    STREAM
}
