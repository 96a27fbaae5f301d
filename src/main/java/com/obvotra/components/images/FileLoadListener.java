package com.obvotra.components.images;

import java.io.File;

/**
 * Told the local file of an image that GlideHelper.downloadAndLoadImage downloaded or was given.
 */
public interface FileLoadListener {
    void onFileLoaded(File file);
}
