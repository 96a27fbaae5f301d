package com.obvotra.components.images.byakugallery;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.obvotra.components.utils.AppUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

/**
 * Drawable for a large image, decoded from a stream in the background at a size a view can
 * draw (at most MAX_SIDE pixels a side).
 */
public class TileBitmapDrawable extends BitmapDrawable {

    /** Longest side that is decoded; larger images are sampled down. */
    static final int MAX_SIDE = 2048;

    private static final String TAG = "TileBitmapDrawable";

    public TileBitmapDrawable(Resources res, Bitmap bitmap) {
        super(res, bitmap);
    }

    /**
     * Shows placeholder (when not null) in view, decodes stream in the background (closing it)
     * and then shows the image in view and runs onLoaded (when not null), on the UI thread.
     */
    public static void attachTileBitmapDrawable(ImageView view, final InputStream stream,
                                                Drawable placeholder, final Runnable onLoaded) {
        if (view == null || stream == null) {
            return;
        }
        if (placeholder != null) {
            view.setImageDrawable(placeholder);
        }
        final WeakReference<ImageView> viewRef = new WeakReference<>(view);
        final Resources res = view.getResources();
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                return decode(stream);
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                ImageView target = viewRef.get();
                if (target == null || bitmap == null) {
                    return;
                }
                target.setImageDrawable(new TileBitmapDrawable(res, bitmap));
                if (onLoaded != null) {
                    onLoaded.run();
                }
            }
        }.execute();
    }

    /**
     * The image in stream, sampled down to MAX_SIDE; null when it cannot be decoded.
     */
    static Bitmap decode(InputStream stream) {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[16 * 1024];
            int read;
            while ((read = stream.read(chunk)) != -1) {
                buffer.write(chunk, 0, read);
            }
            byte[] data = buffer.toByteArray();

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, options);
            int longest = Math.max(options.outWidth, options.outHeight);
            int sample = 1;
            while (longest / sample > MAX_SIDE) {
                sample *= 2;
            }
            options = new BitmapFactory.Options();
            options.inSampleSize = sample;
            return BitmapFactory.decodeByteArray(data, 0, data.length, options);
        } catch (IOException | OutOfMemoryError e) {
            AppUtils.logError(TAG, "cannot decode the image: " + e);
            return null;
        } finally {
            try {
                stream.close();
            } catch (IOException e) {
                // nothing to do
            }
        }
    }
}
