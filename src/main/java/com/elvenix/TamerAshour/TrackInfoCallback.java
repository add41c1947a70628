/*
 * StreamInfoTask hands its result to this single method.
 */
package com.elvenix.TamerAshour;

/**
 * Receives the tags of an asset or web file, on the main thread. The metadata is null when the
 * file could not be read.
 */
public interface TrackInfoCallback {
    void onTrackInfo(TrackMetadata metadata);
}
