package com.obvotra.components.images.byakugallery;

import android.graphics.drawable.Drawable;

import java.io.InputStream;

/**
 * Loads an image stream into a BigTouchImageView (TileBitmapDrawable.attachTileBitmapDrawable).
 */
public class BitmapLoader {

    public static void loadStreamInto(BigTouchImageView view, InputStream stream, Drawable placeholder, Runnable onLoaded) {
        TileBitmapDrawable.attachTileBitmapDrawable(view, stream, placeholder, onLoaded);
    }
}
