/*
 * Configures Glide when it starts. applyOptions gives it a 200 MB disk cache in the app's internal
 * cache directory and sets default request options: quality 99 when encoding, ARGB_8888 decoding
 * preferred, and no disk caching. registerComponents then sends network URL loads through Volley.
 */
package com.obvotra.components.images;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Registry;
import com.bumptech.glide.integration.volley.VolleyUrlLoader;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.cache.InternalCacheDiskCacheFactory;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.request.RequestOptions;

import java.io.InputStream;

public class ComponentsGlideModule implements GlideModule {
    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        // Set disk cache to 200 MB.
        builder.setDiskCache(new InternalCacheDiskCacheFactory(
                context, 200*1024*1024));

        // Apply default options to the image requests, preferring ARGB_8888 decoding.
        builder.setDefaultRequestOptions(RequestOptions.encodeQualityOf(99).format(DecodeFormat.PREFER_ARGB_8888).diskCacheStrategy(DiskCacheStrategy.NONE));
    }

    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        // replace drops the loaders already registered for the GlideUrl-to-InputStream pair and
        // installs the Volley factory in their place, so Volley fetches every GlideUrl.
        registry.replace(GlideUrl.class, InputStream.class, new VolleyUrlLoader.Factory(context));
    }
}
