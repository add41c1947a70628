package com.elvenix.TamerAshour;

/**
 * Styleable attribute arrays of the app's custom views.
 */
public class ViewAttributes {

    public static class Styleable {
        /** Indices: 0 aspectMode, 1 heightRatio, 2 referenceView, 3 widthRatio. */
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
