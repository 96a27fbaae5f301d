package com.obvotra.components.images;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.DrawableImageViewTarget;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.bumptech.glide.signature.ObjectKey;
import com.obvotra.components.files.MemoryUtils;
import com.obvotra.components.images.cache.ImageProcessor;
import com.obvotra.components.utils.AppConfig;
import com.obvotra.components.utils.AppUtils;
import com.obvotra.components.views.TouchImageView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

public class GlideHelper {
    private static final String TAG = "GlideHelper";

    /**
     * Shared by every view. Only the two delayed callbacks in loadLargeThumbWithSquare take it, so
     * each one sets the drawable and resets the zoom with no other holder of this lock running in
     * between.
     */
    private static final Object lock = new Object();

    public static void loadThumbForActivity(Activity activity, String thumb_url, ImageView thumb_view, int no_thumb_resource) {
        AppUtils.logDebugIf(TAG, "Loading thumb "+thumb_url+" into "+thumb_view+" with placeholder "+no_thumb_resource+" with activity "+activity, AppConfig.debugImages);
        MemoryUtils.logMemoryStats(activity);
        if (!isActivityInvalid(activity)) {
            loadThumbWithGlide(Glide.with(activity), thumb_url, thumb_view, no_thumb_resource);
        }
    }

    /**
     * Carrega um recurso quadrado usando glide de uma determinada Activity. Leva-se em consideração o ciclo de vida da Activity passada
     * @param activity Activity que solicita que as imagens sejam carregadas
     * @param thumb_url Url do thumb a ser carregado
     * @param thumb_view View onde a imagem deve ser carregada
     * @param no_thumb_resource Não utilizado no carregamento
     * @param square_size tamanho da largura e altura dos quadrados
     */
    public static void loadSquareThumbForActivity(Activity activity, String thumb_url, ImageView thumb_view, int no_thumb_resource, int square_size) {
        AppUtils.logDebugIf(TAG, "Loading thumb "+thumb_url+" into "+thumb_view+" with placeholder "+no_thumb_resource+" with activity "+activity, AppConfig.debugImages);
        MemoryUtils.logMemoryStats(activity);
        if (!isActivityInvalid(activity)) {
            loadSquareThumbWithGlide(Glide.with(activity), thumb_url, thumb_view, no_thumb_resource, square_size);
        }
    }

    public static void loadThumbForContext(Context c, String thumb_url, ImageView thumb_view, int no_thumb_resource) {
        AppUtils.logDebugIf(TAG, "Loading thumb "+thumb_url+" into "+thumb_view+" with placeholder "+no_thumb_resource+" with context "+c, AppConfig.debugImages);
        MemoryUtils.logMemoryStats(c);
        if (!isContextInvalid(c)) {
            loadThumbWithGlide(Glide.with(c), thumb_url, thumb_view, no_thumb_resource);
        }
    }

    public static void loadHighPriorityThumb(Context c, String thumb_url, ImageView thumb_view, int no_thumb_resource) {
        AppUtils.logDebugIf(TAG, "Loading thumb "+thumb_url+" into "+thumb_view+" with placeholder "+no_thumb_resource+" with context "+c, AppConfig.debugImages);
        MemoryUtils.logMemoryStats(c);
        if (!isContextInvalid(c)) {
            loadThumbWithPriority(Glide.with(c), thumb_url, thumb_view, no_thumb_resource, Priority.HIGH);
        }
    }

    /**
     * carrega imagens com prioridades específicas
     * @param req Objeto de RequestManager de glide
     * @param thumb_url Url da imagem a ser carregada
     * @param thumb_view View a ser carrega com o thumb
     * @param no_thumb_resource Resource usado como placeholder
     * @param priority Prioridade a ser usada pelo glide
     */
    private static void loadThumbWithPriority(RequestManager req, String thumb_url, ImageView thumb_view, int no_thumb_resource, Priority priority) {
        RequestOptions requestOptions = RequestOptions
                                .priorityOf(priority)
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .placeholder(no_thumb_resource);

        DrawableTransitionOptions dto = DrawableTransitionOptions.withCrossFade(1);

        req.load(thumb_url).apply(requestOptions).transition(dto).into(thumb_view);
    }

    /**
     * Use RequestManager de Glide para carregar uma imagem em uma view
     *
     * @param req Objeto de RequestManager de glide
     * @param thumb_url Url da imagem a ser carregada
     * @param thumb_view View a ser carrega com o thumb
     * @param no_thumb_resource Não utilizado
     */
    private static void loadThumbWithGlide(RequestManager req, String thumb_url, ImageView thumb_view, int no_thumb_resource) {
        RequestOptions requestOptions = RequestOptions
                            .diskCacheStrategyOf(DiskCacheStrategy.ALL)
                            .optionalCenterInside();

        req.load(thumb_url).apply(requestOptions).into(thumb_view);
    }

    /**
     * Carrega uma imagem em forma de quadrado a partir de uma url
     * @param req Objeto de RequestManager de glide
     * @param thumb_url Url da imagem a ser carregada
     * @param thumb_view View a ser carrega com o thumb
     * @param no_thumb_resource Não utilizado
     * @param square_size	tamanho da largura e altura dos quadrados
     */
    private static void loadSquareThumbWithGlide(RequestManager req, String thumb_url, ImageView thumb_view, int no_thumb_resource, int square_size) {
        RequestOptions requestOptions = RequestOptions
                .diskCacheStrategyOf(DiskCacheStrategy.ALL)
                .optionalCenterInside()
                .override(square_size, square_size);

        req.load(thumb_url).apply(requestOptions).into(thumb_view);
    }

    public static void loadCroppedThumbForActivity(Activity activity, String thumb_url, ImageView thumb_view, int no_thumb_resource) {
        AppUtils.logDebugIf(TAG, "Loading thumb "+thumb_url+" into "+thumb_view+" with placeholder "+no_thumb_resource+" with activity "+activity, AppConfig.debugImages);
        MemoryUtils.logMemoryStats(activity);
        if (!isActivityInvalid(activity)) {
            loadCroppedThumbWithGlide(Glide.with(activity), thumb_url, thumb_view, no_thumb_resource);
        }
    }

    /**
     *
     * @param req Objeto de RequestManager de glide
     * @param thumb_url Url da imagem a ser carregada
     * @param thumb_view View a ser carrega com o thumb
     * @param no_thumb_resource Resource usado como placeholder
     */
    private static void loadCroppedThumbWithGlide(RequestManager req, String thumb_url, ImageView thumb_view, int no_thumb_resource) {
        RequestOptions requestOptions = RequestOptions
            .diskCacheStrategyOf(DiskCacheStrategy.DATA)
            .placeholder(no_thumb_resource);

        DrawableTransitionOptions dto = DrawableTransitionOptions.withCrossFade(1);

        req.load(thumb_url).apply(requestOptions).transition(dto).into(thumb_view);
    }

    public static void loadLargeThumb(Context c, String url_small, String url_large, ImageView big_thumb, int no_thumb_resource, boolean center_crop){
        AppUtils.logDebugIf(TAG, "Loading large thumb "+url_large+" (small thumb "+url_small+") into "+big_thumb+" with placeholder "+no_thumb_resource+" with context "+c, AppConfig.debugImages);
        if (!isContextInvalid(c)) {
            RequestOptions requestOptions = RequestOptions
                .diskCacheStrategyOf(DiskCacheStrategy.DATA)
                .placeholder(no_thumb_resource);

            // center_crop applies optionalCenterCrop() to the large request only. The small request always uses
            // ro_thumb.
            if (center_crop){
                requestOptions = requestOptions.optionalCenterCrop();
            }

            RequestOptions ro_thumb = RequestOptions
                .diskCacheStrategyOf(DiskCacheStrategy.DATA)
                .centerInside();

            // The small-url request is passed as an argument to the large one. Both use the same
            // context.
            Glide.with(c)
                .load(url_large)
                .apply(requestOptions)
                .thumbnail(Glide.with(c).load(url_small).apply(ro_thumb))
                .into(big_thumb);
        }
    }

    public static void loadLargeThumbWithSquare(final Context c, String url_small, final String url_large, final TouchImageView big_thumb, final int no_thumb_resource, final int square_size_small, final int square_size, boolean centercrop){
        AppUtils.logDebugIf(TAG, "Loading large thumb "+url_large+" (small thumb "+url_small+") into "+big_thumb+" with placeholder "+no_thumb_resource+" with context "+c, AppConfig.debugImages);
        if (!isContextInvalid(c)) {
            RequestOptions ro_thumb;

            // A square_size_small of 0 requests the small image with no size override. Otherwise
            // it is fixed to a square of that side.
            if (square_size_small == 0) {
                ro_thumb = RequestOptions
                        .diskCacheStrategyOf(DiskCacheStrategy.DATA)
                        .centerInside();
            } else {
                ro_thumb = RequestOptions
                                .diskCacheStrategyOf(DiskCacheStrategy.DATA)
                                .override(square_size_small, square_size_small)
                                .centerInside();
            }

            // The small image goes straight into big_thumb. The large one replaces it later,
            // through the delayed callbacks below.
            Glide.with(c)
                .load(url_small)
                .apply(ro_thumb)
                .into(big_thumb);

            RequestOptions requestOptions;

            // A square_size of 0 means no fixed size, and optionalCenterCrop() is applied only when centercrop is
            // set. Any nonzero square_size always applies both optionalCenterCrop() and the size, so centercrop has
            // no effect there.
            if (square_size == 0) {
                requestOptions = RequestOptions
                        .diskCacheStrategyOf(DiskCacheStrategy.DATA)
                        .placeholder(no_thumb_resource);

                if (centercrop) {
                    requestOptions = requestOptions.optionalCenterCrop();
                }
            } else {
                requestOptions = RequestOptions
                        .diskCacheStrategyOf(DiskCacheStrategy.DATA)
                        .placeholder(no_thumb_resource)
                        .optionalCenterCrop()
                        .override(square_size, square_size);
            }

            // The Handler below is created with the calling thread's Looper, so this method must
            // be called from a thread that has one. The Runnable then runs on that same thread.
            // The 700 ms wait gives the small image, started above, a head start before the large
            // one is requested.
            final RequestOptions ro = requestOptions;

            // A imagem grande é carregada com atraso, depois do thumb pequeno
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    // Any exception from the delayed load is logged here instead of being thrown
                    // on the Handler's thread.
                    try {
                        if (c != null) {
                            if (square_size == 0) {
                                Glide.with(c)
                                    .load(url_large)
                                    .apply(ro)
                                    .into(new SimpleTarget<Drawable>() {
                                        @Override
                                        public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                                            // The drawable is replaced before resetZoom runs, and
                                            // both happen under the shared lock.
                                            synchronized (GlideHelper.lock) {
                                                big_thumb.setImageDrawable(resource);
                                                big_thumb.resetZoom();
                                            }
                                        }
                                    });
                            } else {
                                Glide.with(c)
                                    .load(url_large)
                                    .apply(ro)
                                    .into(new SimpleTarget<Drawable>(square_size, square_size) {
                                        @Override
                                        public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                                            // Same as the unsized branch; the only difference is
                                            // that the target gets the square size.
                                            synchronized (GlideHelper.lock) {
                                                big_thumb.setImageDrawable(resource);
                                                big_thumb.resetZoom();
                                            }
                                        }
                                    });
                            }
                        }
                    } catch (Exception e) {
                        AppUtils.printStackTrace(e);
                    }
                }
            }, 700);
        }
    }

    public static void loadResourceThumb(Context c, int resource, ImageView image_view) {
        // image_view must be non-null, because its size is read for the log before any check.
        AppUtils.logDebugIf(TAG, "Loading resource thumb "+resource+" into "+image_view+" ("+image_view.getWidth()+"x"+image_view.getHeight()+") with context "+c, AppConfig.debugImages);
        MemoryUtils.logMemoryStats(c);
        if (!isContextInvalid(c)) {
            // Only devices above FROYO (API 8) go through Glide. On FROYO and below the drawable
            // is set directly and synchronously.
            if (AppConfig.sdkVersion > Build.VERSION_CODES.FROYO) {
                Glide
                    .with(c)
                    .load(Integer.valueOf(resource))
                    .into(image_view);
            } else {
                image_view.setImageDrawable(c.getResources().getDrawable(resource));
            }
        }
    }

    public static void loadResourceThumbForFragment(Fragment fragment, int resource, ImageView image_view) {
        AppUtils.logDebugIf(TAG, "Loading resource thumb "+resource+" into "+image_view+" ("+image_view.getWidth()+"x"+image_view.getHeight()+") with fragment "+fragment, AppConfig.debugImages);
        // fragment must be non-null, because its activity is read for the memory log before
        // isFragmentInvalid runs.
        MemoryUtils.logMemoryStats(fragment.getActivity());
        if (!isFragmentInvalid(fragment)) {
            if (AppConfig.sdkVersion > Build.VERSION_CODES.FROYO) {
                Glide
                    .with(fragment)
                    .load(Integer.valueOf(resource))
                    .into(image_view);
            } else {
                image_view.setImageDrawable(fragment.getActivity().getResources().getDrawable(resource));
            }
        }
    }

    public static void loadSignedImage(Activity activity, String image_path, ImageView image_view) {
        loadSignedImageCropped(activity, image_path, image_view, false);
    }

    public static void loadSignedImageCropped(Activity activity, String image_path, @NonNull ImageView image_view, boolean center_crop) {
        // File.lastModified gives 0 for a missing file, so every missing path maps to the same "0"
        // key. An edited file at the same path gets a new value.
        String dateModified = Long.toString(new File(image_path).lastModified());
        MemoryUtils.logMemoryStats(activity);
        AppUtils.logDebugIf(TAG, "Loading image signed file "+image_path+" into "+image_view+" with context "+activity, AppConfig.debugImages);
        if (!isContextInvalid(activity)) {
            DrawableTransitionOptions dto = DrawableTransitionOptions.withCrossFade();

            RequestOptions ro = RequestOptions.signatureOf(new ObjectKey(dateModified));
            if (center_crop) {
                ro = ro.optionalCenterCrop();
            }

            Glide
                .with(activity)
                .load(image_path)
                .apply(ro)
                .transition(dto)
                .into(image_view);
        }
    }

    /**
     * Carrega uma imagem arquivo usando Glide e uma assinatura baseada na última modificação do arquivo
     *
     * @param c Contexto da aplicação
     * @param image_path Caminho da imagem a ser processada
     * @param image_view ImageView onde a imagem será carregada
     * @param placeholder Imagem placeholder no caso falhar
     */
    public static void loadSignedImageWithPlaceholder(Context c, String image_path, ImageView image_view, int placeholder) {
        // A null image_path loads nothing, so the placeholder is not shown either.
        if (image_path != null){
            String dateModified = Long.toString(new File(image_path).lastModified());
            MemoryUtils.logMemoryStats(c);
            AppUtils.logDebugIf(TAG, "Loading image signed file "+image_path+" into "+image_view+" with context "+c, AppConfig.debugImages);
            if (!isContextInvalid(c)) {
                RequestOptions ro = RequestOptions
                    .signatureOf(new ObjectKey(dateModified))
                    .placeholder(placeholder);
                Glide
                    .with(c)
                    .load(image_path)
                    .apply(ro)
                    .into(image_view);
            }
        }
    }

    /**
     * Returns a new BitmapDrawable over a copy of the bitmap, keeping its config and mutability.
     * Returns null when drawable is null, is not a BitmapDrawable, or holds no bitmap.
     */
    private static Drawable copyDrawable(Context c, Drawable drawable){
        Bitmap drawable_bitmap = null;
        if (drawable instanceof BitmapDrawable) {
            drawable_bitmap = ((BitmapDrawable)drawable).getBitmap();
        }

        Drawable result = null;
        if (drawable_bitmap != null) {
            drawable_bitmap = drawable_bitmap
                    .copy(
                            drawable_bitmap.getConfig(),
                            drawable_bitmap.isMutable()
                    );
            result = new BitmapDrawable(c.getResources(), drawable_bitmap);
        }

        return result;
    }

    /**
     * Carrega uma imagem usando Glide e uma assinatura baseada na última modificação do arquivo
     *
     * @param c Contexto da aplicação
     * @param image_file File da imagem a ser processada
     * @param thumb_view ImageView onde a imagem será carregada
     */
    public static void loadSmallImageFile(Context c, File image_file, ImageView thumb_view) {
        String dateModified = Long.toString(image_file.lastModified());
        MemoryUtils.logMemoryStats(c);
        AppUtils.logDebugIf(TAG, "Loading small image signed file " + image_file + " into " + thumb_view + " with context " + c, AppConfig.debugImages);
        if (!isContextInvalid(c)) {
            RequestOptions ro = RequestOptions.signatureOf(new ObjectKey(dateModified));

            try {
                // An IllegalArgumentException from starting the load is logged and dropped, so the
                // caller is not told that the load did not start.
                Glide.with(c).load(image_file).apply(ro).into(thumb_view);
            } catch (IllegalArgumentException e) {
                AppUtils.logError(TAG, "Error loading image "+image_file+" into "+thumb_view+" with context "+c);
            }
        }
    }

    public static void loadSmallImageFileHighPriority(Context c, File image_file, ImageView thumb_view) {
        String dateModified = Long.toString(image_file.lastModified());
        MemoryUtils.logMemoryStats(c);
        if (!isContextInvalid(c)) {
            // Unlike loadSmallImageFile, this logs only when the context is valid.
            AppUtils.logDebugIf(TAG, "Loading small image signed file " + image_file + " into " + thumb_view + " with context " + c, AppConfig.debugImages);
            RequestOptions ro = RequestOptions
                    .signatureOf(new ObjectKey(dateModified))
                    .priority(Priority.HIGH);

            try {
                Glide.with(c).load(image_file).apply(ro).into(thumb_view);
            } catch (IllegalArgumentException e) {
                AppUtils.logError(TAG, "Error loading image "+image_file+" into "+thumb_view+" with context "+c);
            }
        }
    }

    /**
     * Verifica se o contexto mandado não é usável ou não existe
     *
     * @param c Contexto a ser verificado
     * @return false se o contexto é usável, true a.c.
     */
    private static boolean isContextInvalid(Context c) {
        // A null context is invalid. An Activity is checked for finishing or destroyed. Any other
        // Context, such as the application context, always counts as valid.
        boolean result;
        if (c == null) {
            AppUtils.logError(TAG, "Context c is invalid "+c);
            result = true;
        } else if (c instanceof Activity) {
            result = isActivityInvalid((Activity) c);
        } else {
            result = false;
        }

        return result;
    }

    /**
     * Verifica se a Activity a mandada não é usável ou não existe
     *
     * @param a Activity a ser verificada
     * @return false se a activity é usável, true a.c.
     */
    @SuppressLint("NewApi")
    private static boolean isActivityInvalid(Activity a) {
        boolean result = false;

        // isDestroyed exists only from API 17 (JELLY_BEAN_MR1). The SDK check keeps it from being
        // called on older devices, which is why the NewApi lint is suppressed. Below API 17 only
        // isFinishing is checked.
        if (a == null
                || a.isFinishing()
                || (AppConfig.sdkVersion >= Build.VERSION_CODES.JELLY_BEAN_MR1
                && a.isDestroyed()
        )) {
            AppUtils.logError(TAG, "Activity a is invalid "+a);
            result = true;
        }
        return result;
    }

    /**
     * Verifica se a Fragment f mandada não é usável ou não existe
     *
     * @param f Fragment a ser verificada
     * @return false se a fragment é usável, true a.c.
     */
    private static boolean isFragmentInvalid(Fragment f) {
        boolean result = false;

        // A fragment being removed is invalid. Otherwise its host Activity decides, so a fragment
        // with no activity is invalid too.
        if (f == null
                || f.isRemoving()
                ) {
            AppUtils.logError(TAG, "Fragment f is invalid "+f);
            result = true;
        } else {
            result = isActivityInvalid(f.getActivity());
        }
        return result;
    }

    public static void loadPhotoFromPath(Activity activity, String photo_path, ImageView image_view) {
        loadPhotoMaximized(activity, new File(photo_path), image_view);
    }

    /**
     * Carrega um recurso usando glide com uma determinada Activity. Leva-se em consideração o ciclo de vida da Activity passada
     * Transparência será mantida.
     *
     * @param activity Activity que solicita que as imagens sejam carregadas
     * @param photo_file Arquivo foto a ser carregada
     * @param image_view View onde a imagem deve ser carregada
     */
    @SuppressLint("NewApi")
    public static void loadPhotoMaximized(Activity activity, File photo_file, ImageView image_view) {
        MemoryUtils.logMemoryStats(activity);
        AppUtils.logDebugIf(TAG, "Loading image file maximazing "+photo_file+" into "+image_view+" ("+image_view.getWidth()+"x"+image_view.getHeight()+") with activity "+activity, AppConfig.debugImages);
        if (!isActivityInvalid(activity)) {
            // The file's modification time keys the request, so a rewritten file at the same path
            // gets a new key.
            String dateModified = Long.toString(photo_file.lastModified());

            RequestOptions dto = RequestOptions
                    .fitCenterTransform()
                    .encodeQuality(100)
                    .format(DecodeFormat.PREFER_ARGB_8888)
                    .signature(new ObjectKey(dateModified));

            Glide
                .with(activity)
                .load(photo_file)
                .apply(dto)
                .into(image_view);
        }
    }

    /**
     * Variacao de loadPhotoMaximized mas que retorna cados de sucesso e falha
     *
     * @param context Context usada
     * @param photo_file Arquivo foto a ser carregado
     * @param image_view View onde a imagem será colocada
     * @param after_load Ação após carregar
     * @param load_failed Ação caso falhe
     */
    public static void loadPhotoMaximizedWithCallbacks(final Context context, final File photo_file, final ImageView image_view, final Runnable after_load, final Runnable load_failed) {
        MemoryUtils.logMemoryStats(context);

        AppUtils.logDebugIf(TAG, "Loading image file maximazing "+photo_file+" into "+image_view+" ("+image_view.getWidth()+"x"+image_view.getHeight()+") with context "+context, AppConfig.debugImages);
        if (!isContextInvalid(context)) {
            String dateModified = Long.toString(photo_file.lastModified());

            RequestOptions ro = RequestOptions
                    .fitCenterTransform()
                    .encodeQuality(100)
                    .format(DecodeFormat.PREFER_ARGB_8888)
                    .signature(new ObjectKey(dateModified));

            // Both callbacks are held weakly. after_load stays reachable anyway, because the error
            // log below captures it directly. load_failed is reachable only through this weak
            // reference, so a caller must keep its own reference to it. Otherwise it can be
            // collected and is then silently skipped.
            final WeakReference<Runnable> weak_after_load = new WeakReference<>(after_load);
            final WeakReference<Runnable> weak_load_failed = new WeakReference<>(load_failed);

            Glide
                .with(context)
                .load(photo_file)
                .apply(ro)
                .into(new DrawableImageViewTarget(image_view) {
                    @Override
                    public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                        // super.onResourceReady runs first, so the base target has handled the resource before
                        // after_load runs.
                        super.onResourceReady(resource, transition);
                        AppUtils.logDebugIf(TAG, "Loaded " + photo_file + " into " + image_view + " with after_load: " + weak_after_load.get(), AppConfig.debugImages);
                        if (weak_after_load.get() != null) {
                            weak_after_load.get().run();
                        }
                    }


                    @Override
                    public void onLoadFailed(Drawable errorDrawable) {
                        // super.onLoadFailed runs before load_failed, matching the order of the success path.
                        super.onLoadFailed(errorDrawable);
                        AppUtils.logError(TAG, "ERROR loading " + photo_file + " into " + image_view + " with after_load: " + after_load);
                        if (weak_load_failed.get() != null) {
                            weak_load_failed.get().run();
                        }
                    }
                });
        }
    }

    public static void loadUrlMaximized(Activity activity, String url, ImageView image_view) {
        MemoryUtils.logMemoryStats(activity);
        // An empty url, a null image_view or a null activity is only logged, and nothing is
        // loaded.
        if ((AppConfig.validateUrls && url == null) || "".equals(url) || image_view == null || activity == null) {
            AppUtils.logError(TAG, "Error glide url "+ url+" image_view "+image_view+ (image_view != null ? " ("+image_view.getWidth()+"x"+image_view.getHeight()+")" : "")+" activity "+activity);
        } else {
            AppUtils.logDebugIf(TAG, "Loading image url maximazing " + url + " into " + image_view + " (" + image_view.getWidth() + "x" + image_view.getHeight() + ") with activity " + activity, AppConfig.debugImages);
            if (!isActivityInvalid(activity)) {

                // Same options as loadPhotoMaximized, but without a file-time key.
                RequestOptions ro = RequestOptions
                        .fitCenterTransform()
                        .encodeQuality(100)
                        .format(DecodeFormat.PREFER_ARGB_8888);

                Glide
                    .with(activity)
                    .load(url)
                    .apply(ro)
                    .into(image_view);
            }
        }
    }

    /**
     * Baixa uma imagem a partir de uma url e chama um runnable, depois carrega o arquivo baixado numa imagem. Se a url carregada não for uma url, executa o onLoadFile com a string.
     *
     * @param context  Context usada
     * @param image_url Uri da imagem a ser baixada
     * @param onLoadFile Contendo o código a ser executado após o carregamento da imagem, possuindo o arquivo da imagem em questão
     * @param onDownloadFailed Contendo o código a ser executado caso o download falhe
     * @param onSizeAfterLoad Contendo o primeiro e segundo parâmetros como a largura e a altura da imagem carregada por onLoadFile
     * @param image_view View onde a imagem será colocada
     */
    public static void downloadAndLoadImage(
            final Context context,
            final String image_url,
            final FileLoadListener onLoadFile,
            final Runnable onDownloadFailed,
            final SizeListener onSizeAfterLoad,
            final ImageView image_view
    ) {
        // Both sizes are Integer.MIN_VALUE. downloadAndLoadImageSized passes them unchanged to the
        // SimpleTarget<File> constructor.
        downloadAndLoadImageSized(context, image_url, onLoadFile, onDownloadFailed, onSizeAfterLoad, image_view, Integer.MIN_VALUE, Integer.MIN_VALUE);
    }

    /**
     * Baixa uma imagem a partir de uma url e chama um runnable, depois carrega o arquivo baixado numa imagem. Se a url carregada não for uma url, executa o onLoadFile com a string.
     *
     * @param context  Context usada
     * @param image_url Uri da imagem a ser baixada
     * @param onLoadFile Contendo o código a ser executado após o carregamento da imagem, possuindo o arquivo da imagem em questão
     * @param onDownloadFailed Contendo o código a ser executado caso o download falhe
     * @param onSizeAfterLoad Contendo o primeiro e segundo parâmetros como a largura e a altura da imagem carregada por onLoadFile
     * @param image_view View onde a imagem será colocada
     */
    public static void downloadAndLoadImageSized(
            final Context context,
            final String image_url,
            final FileLoadListener onLoadFile,
            final Runnable onDownloadFailed,
            final SizeListener onSizeAfterLoad,
            final ImageView image_view,
            final int size_x,
            final int size_y
    ) {
        // image_view must be non-null, because its size is read for the log before any check.
        // onLoadFile and onSizeAfterLoad are also called without a null check.
        AppUtils.logDebugIf(TAG, "Download and load image " + image_url + " into " + image_view + " (" + image_view.getWidth() + "x" + image_view.getHeight() + ") with context " + context, AppConfig.debugImages);

        if (!isContextInvalid(context)) {
            // onDownloadFailed is held only weakly here, so the caller must keep a strong
            // reference for it to run. When the file is ready, its current value, which may be
            // null by then, is what gets passed to loadPhotoMaximizedWithCallbacks.
            final WeakReference<Runnable> runnable = new WeakReference<>(onDownloadFailed);
            // A null image_url does nothing: neither onLoadFile nor onDownloadFailed is called.
            if (image_url != null) {
                // Any string starting with "http", https urls included, is downloaded to a file.
                // Every other string is treated as a local file path.
                if (image_url.startsWith("http")) {
                    Glide
                        .with(context)
                        .downloadOnly()
                        .load(image_url)
                        .into(new SimpleTarget<File>(size_x, size_y) {
                            @Override
                            public void onLoadFailed(Drawable errorDrawable) {
                                AppUtils.logDebug(TAG, "Failed download of " + image_url + " fail listener: " + runnable.get());
                                if (runnable.get() != null) {
                                    runnable.get().run();
                                }
                            }

                            @Override
                            public void onResourceReady(final File image_file, Transition<? super File> t) {
                                AppUtils.logDebug(TAG, "Resource ready " + image_url + " onloadfile listener: "+ onLoadFile + ", file: " + image_file);
                                // onLoadFile receives the file before it is shown. The size is
                                // taken from the file on disk, not from the view, and reaches
                                // onSizeAfterLoad only after the display load succeeds.
                                onLoadFile.onFileLoaded(image_file);

                                final Point image_size = ImageUtils.getImageSize(image_file.getAbsolutePath());

                                GlideHelper.loadPhotoMaximizedWithCallbacks(context, image_file, image_view, new Runnable() {
                                    @Override
                                    public void run() {
                                        AppUtils.logDebug(TAG, "image_size.x: "+image_size.x+", image_size.y: "+image_size.y);
                                        onSizeAfterLoad.onSizeChanged(image_size.x, image_size.y);
                                    }
                                }, runnable.get());
                            }
                        });
                } else {
                    // Unlike the remote branch, this branch passes onDownloadFailed on as a strong
                    // reference.
                    File image_file = new File(image_url);
                    onLoadFile.onFileLoaded(image_file);

                    final Point image_size = ImageUtils.getImageSize(image_url);

                    loadPhotoMaximizedWithCallbacks(context, image_file, image_view, new Runnable() {
                        @Override
                        public void run() {
                            onSizeAfterLoad.onSizeChanged(image_size.x, image_size.y);
                        }
                    }, onDownloadFailed);
                }
            }
        }
    }

    public static void loadUrlWithPlaceholder(Context context, String image_url, ImageView image_view, int placeholder) {
        MemoryUtils.logMemoryStats(context);
        AppUtils.logDebugIf(TAG, "Loading image url maximazing " + image_url + " into " + image_view + " (" + image_view.getWidth() + "x" + image_view.getHeight() + ") with context " + context + " and placeholder " + placeholder, AppConfig.debugImages);
        if (!isContextInvalid(context)) {
            RequestOptions ro = RequestOptions.placeholderOf(placeholder);

            Glide
                .with(context)
                .load(image_url)
                .apply(ro)
                .into(image_view);
        }
    }

    public static void loadImageSigned(
            Context context,
            String image_url,
            ImageView image_view,
            long cacheBreaker,
            Drawable placeholder,
            boolean isContinuityPlaceholder
    ) {
        MemoryUtils.logMemoryStats(context);
        AppUtils.logDebugIf(TAG, "Loading image url maximazing "+image_url+" into "+image_view+" ("+image_view.getWidth()+"x"+image_view.getHeight()+") with context "+context, AppConfig.debugImages);

        if (!isContextInvalid(context)) {
            AppUtils.logDebug("loadImageSigned", "image_url: " + image_url);
            // The view's current image is copied before the request starts, so the continuity
            // placeholder is a separate bitmap from the one the view holds.
            Drawable drawable = copyDrawable(context, image_view.getDrawable());

            AppUtils.logDebug("loadImageSigned", "drawable: " + drawable);

            RequestOptions ro;

            // When the view has a drawable that copyDrawable cannot copy, drawable is null and
            // that null becomes the placeholder. The supplied placeholder is used only when the
            // view is empty or isContinuityPlaceholder is false.
            if (image_view.getDrawable() != null && isContinuityPlaceholder) {
                AppUtils.logDebug("loadImageSigned", "continuityPlaceholder");

                // cacheBreaker is boxed into a Long for the ObjectKey. A different cacheBreaker
                // gives a different key for the same url.
                ro = RequestOptions
                        .signatureOf(new ObjectKey(Long.valueOf(cacheBreaker)))
                        .placeholder(drawable);
            } else {
                AppUtils.logDebug("loadImageSigned", "placeholder");

                ro = RequestOptions
                        .signatureOf(new ObjectKey(Long.valueOf(cacheBreaker)))
                        .placeholder(placeholder);
            }

            Glide
                .with(context)
                .load(image_url)
                .apply(ro)
                .into(image_view);
        }
    }

    public static void loadImageWithCallback(
        Context c,
        String imageurl,
        ImageView image_view,
        int default_resource,
        final Runnable success_runnable
    ) {
        if (!isContextInvalid(c)) {

            // A null success_runnable is allowed. Unlike the callbacks in
            // loadPhotoMaximizedWithCallbacks, it is held strongly, and there is no failure
            // callback.
            final Runnable sr = success_runnable;

            RequestOptions ro = RequestOptions.placeholderOf(default_resource);

            Glide
                .with(c)
                .load(imageurl)
                .apply(ro)
                .into(new DrawableImageViewTarget(image_view) {
                @Override
                public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                    super.onResourceReady(resource, transition);
                    if (sr != null){
                        sr.run();
                    }
                }
            });
        }
    }

    /**
     * Limpa o cache de Glide
     *
     * @param context Contexto a ser verificado
     */
    @MainThread
    public static void clearMemoryCache(Context context) {
        AppUtils.logDebug(TAG, "Clear glide mem cache with context " + context);
        if (!isContextInvalid(context)) {
            // Nothing is cleared on FROYO (API 8) or below. The application context is used, not
            // the one passed in.
            if (AppConfig.sdkVersion > Build.VERSION_CODES.FROYO) {
                Glide.get(context.getApplicationContext()).clearMemory();
            }
        }
    }

    /**
     * Limpa os arquivos baixados pelo Glide
     *
     * @param context Contexto a ser verificado
     */
    public static void clearDiskCache(Context context) {
        AppUtils.logDebug(TAG, "Clear glide disk cache with context " + context);
        if (!isContextInvalid(context)) {
            clearDiskCacheInternal(context);
        }
    }

    public static File getCacheDir(Context c) {
        File result;
        if (isContextInvalid(c)) {
            result = null;
        } else if (AppConfig.sdkVersion > 10) {
            result = Glide.getPhotoCacheDir(c);
        } else {
            result = new File(c.getExternalCacheDir(), "image_cache");
        }
        return result;
    }

    public static void clearDiskCacheInternal(final Context context) {
        // The context and SDK checks are repeated here, so direct callers get them too. On FROYO
        // and below nothing is cleared.
        if (!isContextInvalid(context)) {
            if (AppConfig.sdkVersion > Build.VERSION_CODES.FROYO) {
                Glide.get(context).clearDiskCache();
            }
        }
    }

    public static void trimMemory(Context context, int level) {
        if (!isContextInvalid(context)) {
            // level is passed through unchanged. Unlike the cache clears, there is no SDK check.
            Glide.get(context).trimMemory(level);
        }
    }

    /**
     * Modifica o tamanho de um bitmap
     *
     * @param c Context usado
     * @param source Bitmap original
     * @param width Largura
     * @param height Altura
     * @param filter filtro de aplicacao
     */
    public static Bitmap scaleBitmap(Context c, Bitmap source, int width, int height, boolean filter) {
        return ImageProcessor.getInstance().createScaledBitmap(source, width, height, filter);
    }


    public static Bitmap decodeUpscaledFile(File image_file, int final_size) {
        Bitmap upscaled_bitmap;
        Point size = ImageUtils.getImageSize(image_file);
        // Only upscaling is allowed. Null is returned when the size is unknown or when final_size
        // is smaller than the image's longer side. A final_size equal to the longer side is
        // accepted.
        if (size == null || final_size < Math.max(size.x, size.y)) {
            AppUtils.logError(TAG, "Error decoding file upscale file " + image_file + " image size " + size + " final size " + final_size);
            return null;
        }

        AppUtils.logDebug(TAG, "decode file upscale "+image_file.getAbsolutePath());
        AppUtils.logDebug(TAG, "from " + size.x+"x"+size.y);
        AppUtils.logDebug(TAG, "to " + final_size);

        // The decode is capped at the image's own longer side. The decoded longer side is then
        // compared with final_size below.
        Bitmap bmp = decodeFileScaled(image_file, Math.max(size.x, size.y));
        final int scaled_size = Math.max(bmp.getWidth(), bmp.getHeight());

        // When the decoded image already has final_size as its longer side, it is returned as is,
        // with no copy.
        if (scaled_size == final_size){
            upscaled_bitmap = bmp;
        } else {
            int final_width  = final_size;
            int final_height = final_size;

            // The longer side becomes final_size and the other keeps the aspect ratio of the size
            // read from the file. A 400x300 image with final_size 800 gives 800x600, and a 300x400
            // one gives 600x800. A square image takes this first branch and stays square. The int
            // cast truncates: 333x1000 scaled to 500 gives 166x500.
            if (size.y <= size.x){
                final_height = (int) (final_size*((float)size.y/size.x));
            } else {
                final_width  = (int) (final_size*((float)size.x/size.y));
            }

            // The target is always ARGB_8888, whatever the decoded bitmap's config. No context is
            // passed.
            upscaled_bitmap = createBitmap(null, final_width, final_height, Bitmap.Config.ARGB_8888);

            final Canvas canvas = new Canvas(upscaled_bitmap);

            AppUtils.logDebug(TAG, "upscaled bitmap " + upscaled_bitmap);

            Rect dest = new Rect(0, 0, final_width, final_height);

            AppUtils.logDebug(TAG, "upscale rect dest " + dest);

            // A null source rect draws the whole decoded bitmap stretched into dest. A null paint
            // means no bitmap filtering while scaling.
            canvas.drawBitmap(
                bmp,
                null,
                dest,
                null
            );
        }

        return upscaled_bitmap;
    }


    public static Bitmap decodeFile(File image_file){
        FileInputStream fis;
        final BitmapFactory.Options options = new BitmapFactory.Options();
        Bitmap out = null;
        try {
            // Full decode, not bounds-only. A missing file gives null.
            options.inJustDecodeBounds = false;
            fis = new FileInputStream(image_file);
            out = ImageProcessor.getInstance().decodeStream(new BufferedInputStream(fis), options);
        } catch (FileNotFoundException e) {
            AppUtils.logError(TAG, "file not found "+image_file);
        }
        return out;
    }

    public static Bitmap decodeFileScaled(File image_file, int max_size) {
        return decodeFileSampled(image_file, max_size, false);
    }

    public static Bitmap decodeFileSampled(File image_file, int max_size, boolean force_load) {
        BufferedInputStream bis;

        try {
            // A missing file returns null before any decoding.
            bis = new BufferedInputStream(new FileInputStream(image_file));
        } catch (FileNotFoundException e) {
            AppUtils.logError(TAG, "FileNotFound "+image_file.getAbsolutePath());
            return null;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        // The sample size is computed from the file itself, separately from the stream opened
        // above.
        options.inSampleSize = ImageUtils.calculateInSampleSize(
                        image_file,
                        max_size
        );


        Bitmap bmp = ImageProcessor.getInstance().decodeStream(bis, options);

        AppUtils.logDebug(TAG, "decoding file "+image_file+" max_size "+max_size+" bmp "+bmp);

        // The decoded bitmap goes through applyOrientation with the file path.
        // decodeFileWithSampleSize skips this step.
        return ImageUtils.applyOrientation(bmp, image_file.getAbsolutePath());
    }

    /**
     * Pega o bitmap de um arquivo sem roda-lo
     *
     * @param image_file arquivo a ser redimensionado
     * @param scale redimensionamento
     */
    public static Bitmap decodeFileWithSampleSize(File image_file, int scale) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // scale is used as the inSampleSize exactly as given, and BitmapFactory treats values
        // below 1 as 1. No orientation is applied here, unlike decodeFileSampled.
        options.inSampleSize = scale;
        Bitmap bitmap = null;
        InputStream is;
        try {
            is = new FileInputStream(image_file);
                bitmap = ImageProcessor.getInstance().decodeStream(new BufferedInputStream(is), options);
        } catch (FileNotFoundException e) {
            AppUtils.logError(TAG, "error getting bitmap " + image_file.getAbsolutePath() + " id " + image_file.getAbsolutePath() + " scale " + scale);
            AppUtils.printStackTrace(e);
        }
        return bitmap;
    }

    /**
     * Same call as cropRotateBitmap.
     */
    public static Bitmap rotateBitmap(Bitmap source, int x, int y, int width, int height, Matrix m, boolean filter) {
        return ImageProcessor.getInstance().createBitmap(source, x, y, width, height, m, filter);
    }

    /**
     * Cria uma bitmap cortado de uma bitmap
     *
     * @param src Imagem original
     * @param x Coordenada x inicial
     * @param y Coordenada y inicial
     * @param width Largura da área
     * @param height Altura da área
     */
    public static Bitmap cropBitmap(Bitmap src, int x, int y, int width, int height) {
        return ImageProcessor.getInstance().createBitmap(src, x, y, width, height);
    }

    /**
     * Cria uma bitmap cortado de uma bitmap, aplicando uma matriz
     *
     * @param src Imagem original
     * @param x Coordenada x inicial
     * @param y Coordenada y inicial
     * @param width Largura da área
     * @param height Altura da área
     * @param m Matriz a ser aplicada
     * @param filter filtro de aplicacao
     */
    public static Bitmap cropRotateBitmap(Bitmap src, int x, int y, int width, int height, Matrix m, boolean filter) {
        return ImageProcessor.getInstance().createBitmap(src, x, y, width, height, m, filter);
    }

    /**
     * Cria um bitmap com a configuração especificada
     *
     * @param c Context ser coletada as informacoes
     * @param width Largura do bitmap a ser criada
     * @param height Altura do bitmap a ser criada
     * @param config Configuração do bitmap
     */
    public static Bitmap createBitmap(Context c, int width, int height, Bitmap.Config config) {
        MemoryUtils.logMemoryStats(c);
        return ImageProcessor.getInstance().createBitmap(width, height, config);
    }


    /**
     * Cria um bitmap com a configuração especificada, identificado por uma chave
     *
     * @param c Context ser coletada as informacoes
     * @param width Largura do bitmap a ser criada
     * @param height Altura do bitmap a ser criada
     * @param config Configuração do bitmap
     * @param identifier Chave do bitmap
     */
    public static Bitmap createCachedBitmap(Context c, int width, int height, Bitmap.Config config, String identifier) {
        MemoryUtils.logMemoryStats(c);
        Bitmap bitmap = null;
        bitmap = ImageProcessor.getInstance().createBitmap(width, height, config, identifier);
        return bitmap;
    }

    /**
     * Carrega um bitmap a partir de um recurso das imagens do package
     *
     * @param c Context ser coletada as informacoes
     * @param id da imagem em questão
     */
    public static Bitmap loadBitmapResource(Context c, int id) {
        MemoryUtils.logMemoryStats(c);
        return  ImageProcessor.getInstance().decodeResource(c.getResources(), id);
    }
}
