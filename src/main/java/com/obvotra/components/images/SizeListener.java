package com.obvotra.components.images;

/**
 * Told the width and height of an image once GlideHelper has shown it.
 */
public interface SizeListener {
    void onSizeChanged(int width, int height);
}
