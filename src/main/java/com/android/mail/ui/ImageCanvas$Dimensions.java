/*
 * A mutable holder of width, height and text scale. toString prints, for example, "Dimensions:
 * 40x40 scale=1.0".
 */
package com.android.mail.ui;

/**
 * The size a tile or image is drawn at, and the scale of the text on it.
 */
public class ImageCanvas$Dimensions {
    public int width;
    public int height;
    public float scale;

    public ImageCanvas$Dimensions(int width, int height, float scale) {
        this.width = width;
        this.height = height;
        this.scale = scale;
    }

    @Override
    public String toString() {
        return "Dimensions: " + width + "x" + height + " scale=" + scale;
    }
}
