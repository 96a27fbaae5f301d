/*
 * Turns a user-chosen photo, and optionally its mask, into cached files sized and cropped for a
 * preview or for a full render, and hands their paths to an OfflineEffect. The constructor fixes
 * both cache paths from the source hash and the sizing parameters, so generate() can reuse files
 * already on disk. generate() creates or reuses the image first, reads its dimensions, and then
 * builds the mask at exactly those dimensions so the two line up. Crops go through computeCropSize
 * and cropAndResize, and other cases through copyOrResizeSource. Debug builds throw on size or
 * ratio mismatches.
 */
package io.zentevan.taskmanager;

import android.content.Context;
import android.graphics.Point;
import android.support.annotation.CheckResult;
import android.support.annotation.WorkerThread;

import com.obvotra.components.images.ImageUtils;
import com.obvotra.components.utils.AppConfig;
import com.obvotra.components.utils.AppUtils;

import io.zentevan.ipvm.Ipvm;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public class PhotoTask {

    private static final String TAG = "PhotoTask";
    /**
     * Offsets are fractions of the slack between the scaled photo and the crop box; 0 aligns the
     * crop to the left or top edge, 1 to the right or bottom.
     */
    private final float offsetX;
    private final float offsetY;
    private final Context context;
    private String abi;
    private String sourcePath;
    private String sourceMaskPath;
    private boolean maskSelected;
    private boolean previewFull;
    /**
     * Target length in pixels of the longer side of the scaled photo, also part of every cache
     * name.
     */
    private int imageSize;
    private String quality;
    private String area;

    private int previewWidth;
    private int previewHeight;

    /**
     * Paths are built once in the constructor; the files exist only after generate() has returned
     * true.
     */
    private String cachedImagePath;
    private String cachedMaskPath;

    /**
     * Holds one of the state constants below; generateImages moves it from transform to done or
     * error.
     */
    private int status;

    public String getSourcePath() {
        return sourcePath;
    }

    public PhotoTask( Context context, String sourceImagePath, String sourceMaskPath, boolean isMaskSelected,
                      boolean preview_full, final int size, String quality, String area,
                      int preview_width, int preview_height, float ox, float oy, String abi ) {

        this.sourcePath = sourceImagePath;
        this.sourceMaskPath = sourceMaskPath;
        this.maskSelected = isMaskSelected;
        this.previewFull = preview_full;
        this.imageSize = size;
        this.quality = quality;
        this.area = area;
        this.previewWidth = preview_width;
        this.previewHeight = preview_height;
        this.offsetX = ox;
        this.offsetY = oy;
        this.context = context;
        this.abi = abi;

        // Cache names come from the source file hash plus size, crop ratio and offsets. They are
        // fixed at construction, so the same photo at another size, ratio or offset gets its own
        // files.
        this.cachedImagePath = buildImageName();
        this.cachedMaskPath = buildMaskName();

        this.status = stateCreated;
    }

    /**
     * The name is the photos directory, "image-", the source hash and buildSuffix's tail, so one
     * source gives a different file per size, ratio and offset.
     */
    private String buildImageName() {
        String hash = ImageUtils.getFileHash(sourcePath);
        final String imagename = getUserPhotosDir(context) + "/" + "image" + "-" + hash
                + buildSuffix(".jpg");

        AppUtils.logDebug(TAG, "generated image name " + imagename);
        return imagename;
    }

    private String buildMaskName() {
        String hash = ImageUtils.getFileHash(sourcePath);
        final String maskname = getUserPhotosDir(context) + "/" + "mask" + "-" + hash
                + buildSuffix(".png");

        AppUtils.logDebug(TAG, "generated mask name " + maskname);
        return maskname;
    }

    /**
     * Returns null when context is null or the directory can't be created, and callers must handle
     * that.
     */
    public static String getUserPhotosDir(Context context) {
        String photos_cache = null;
        if (context != null) {
            final File dir = new File(context.getExternalCacheDir() + "/userphotos/");
            // mkdirs returns false for a directory that already exists, so the isDirectory check
            // below decides success instead.
            dir.mkdirs();
            if (dir.isDirectory()) {
                photos_cache = dir.getAbsolutePath();
            } else {
                AppUtils.logError(TAG, "");
            }
        }
        return photos_cache;
    }

    /**
     * clears the photo cache
     */
    public static void clearPhotosCache(Context context) {
        String photos_cache = getUserPhotosDir(context);
        if (photos_cache != null) {
            AppUtils.deleteDirectory(context, new File(photos_cache));
        }
    }

    /**
     * Mask cache clear
     */
    public static void clearMaskCache(Context context) {
        String photos_cache = getUserPhotosDir(context);
        if (photos_cache != null) {
            // "mask" is the prefix buildMaskName gives every mask file, so photo files stay in
            // place.
            AppUtils.deleteDirectoryFiltered(context, new File(photos_cache), "mask");
        }
    }

    /**
     * Example with previewFull false, area "all", 400x300 preview, offsets 0.5 and 0.25 and
     * imageSize 1024: ratio 1.3333334 becomes "1_33", giving "-1024-crop1_33-0_5-0_25.jpg". In any
     * other mode only "-1024.jpg" is added. area must be non-null.
     */
    private String buildSuffix( String extension ) {
        String crop_suffix = "";
        if ( previewFull == false && area.equals("all") ) {
            String ratio = Float.toString( (float) previewWidth / (float) previewHeight );
            AppUtils.logDebug(TAG, "generate name ratio " + ratio);
            // Keeps at most four characters of the ratio, and replaces dots so the name has only
            // one extension dot.
            ratio = ratio.substring(0, Math.min(4, ratio.length())).replace('.', '_');
            crop_suffix = "-crop" + ratio + "-" + Float.toString(offsetX).replace('.', '_')
                    + "-" + Float.toString(offsetY).replace('.', '_');
        }
        AppUtils.logDebug(TAG, "generated suffix: " + " -" + imageSize + crop_suffix + extension);
        return "-" + imageSize + crop_suffix + extension;
    }

    /**
     * Lifecycle codes: created at construction, transform while generating, then done or error.
     */
    private static final int stateCreated = 1;
    private static final int stateDone = 5;
    private static final int stateTransform = 3;
    private static final int stateError = 6;

    @CheckResult
    public boolean generate() {
        return generateImages();
    }

    @CheckResult
    @WorkerThread
    private boolean generateImages() {
        // abi must be non-null because the exif logging calls abi.equals.
        status = stateTransform;

        AppUtils.logDebug(TAG, "Cache path " + this.cachedImagePath);

        AppUtils.logDebug(TAG, "source image exif " + ImageUtils.getExifOrientation(sourcePath, !abi.equals("x86")));

        // A missing source stops here before any cache file is written.
        if (!new File(sourcePath).exists()) {
            AppUtils.logError(TAG, "DON'T EXIST " + sourcePath);
            status = stateError;
            return false;
        }

        // A zero-length file counts as missing, so an interrupted earlier write is regenerated
        // instead of reused.
        File result_image_file = new File(this.cachedImagePath);
        if (result_image_file.exists() && result_image_file.length() > 0) {
            AppUtils.logDebug(TAG, "using cached image file " + this.cachedImagePath + " size " + result_image_file.length());
        } else {
            // if crop of full mode? generate it!
            boolean ok = generateImage(sourcePath, this.cachedImagePath, previewFull, this.imageSize);
            if (!ok) {
                AppUtils.logError(TAG, "Photo not created - CANCEL PREVIEW!!!!");
                status = stateError;
                return false;
            }
        }

        // These dimensions of the final photo become the target size for the mask below.
        final Point imagesize = ImageUtils.getImageSize(this.cachedImagePath);
        if (imagesize == null) {
            AppUtils.logError(TAG, "Error getting size of image " + this.cachedImagePath);
            status = stateError;
            return false;
        }

        // Only logs in release builds; in debug builds it can throw IllegalArgumentException out
        // of generate().
        validateResized(sourcePath, this.cachedImagePath, previewFull, area, quality, imageSize);

        // The mask is built after the photo because its size depends on the photo's actual
        // dimensions.
        if (maskSelected) {
            File result_image_mask = new File(this.cachedMaskPath);
            if (result_image_mask.exists() && result_image_mask.length() > 0) {
                AppUtils.logDebug(TAG, "using cached mask " + this.cachedMaskPath + " size " + result_image_mask.length());
            } else {
                boolean ok_mask = generateMask(imagesize, sourceMaskPath, this.cachedMaskPath, previewFull, imageSize);
                if (!ok_mask) {
                    AppUtils.logError(TAG, "Mask not created! - CANCEL PREVIEW!!!!");
                    status = stateError;
                    return false;
                }
            }
            // Checks the mask against the photo again, since a reused cached mask may not match
            // the current image.
            checkMaskSize(this.cachedImagePath, this.cachedMaskPath);
        }

        AppUtils.logDebug(TAG, "resized image exif " + ImageUtils.getExifOrientation(this.cachedImagePath, !abi.equals("x86")));

        status = stateDone;
        return true;
    }

    /**
     * create the mask image
     */
    private boolean generateMask(Point image_size, String in_mask_path, String out_mask_path,
                                 boolean full_size, int size) {

        // The crop branch crops the mask with the same size and offsets as the photo, so both show
        // the same region. The other branch stretches the mask to the photo's exact dimensions.
        AppUtils.logDebug(TAG, "Generating mask size " + image_size + " in_mask " + in_mask_path + " out " + out_mask_path
                + " full? " + full_size + " preview_size " + size);

        boolean ok;
        if ( full_size == false && area.equals("all") ) {
            AppUtils.logDebug(TAG, "CROP mask to " + image_size.x + "x" + image_size.y);
            ok = cropAndResize(in_mask_path, out_mask_path, size, offsetX, offsetY, image_size.x, image_size.y);
        } else {
            // Splits the output path at the last '/' into directory and file name, the two forms
            // resizeToSize takes.
            String path = out_mask_path.substring(0, out_mask_path.lastIndexOf('/'));
            String mask_name = out_mask_path.substring(out_mask_path.lastIndexOf('/') + 1);

            try {
                ImageUtils.resizeToSize(in_mask_path, new File(path), mask_name, image_size.x, image_size.y);
                ok = true;
            } catch (Exception e1) {
                AppUtils.logErrorWithThrowable(TAG, "Error creating mask!!! ", e1);
                ok = false;
            } catch (OutOfMemoryError oom) {
                AppUtils.logErrorWithThrowable(TAG, "Out of memory creating mask!!! ", oom);
                ok = false;
            }
        }

        return ok;
    }

    /**
     * Both calls use the key "userPhoto". When no mask is selected an empty path is still added.
     */
    public void applyToEffect(OfflineEffect oe) {
        oe.setUserPhotoPath("userPhoto", this.cachedImagePath);
        if ( maskSelected ) {
            oe.addMask("userPhoto", this.cachedMaskPath);
        } else {
            oe.addMask("userPhoto", "");
        }
    }

    public int getImageSize() {
        return this.imageSize;
    }

    /**
     * create the source image and resize it to avoid OOM
     */
    private boolean generateImage(final String input_image_path, final String output_image_path, boolean full_size, int size) {

        // An unreadable source fails here before any scaling is attempted.
        Point image_size = ImageUtils.getImageSize(input_image_path);
        if (image_size == null) {
            AppUtils.logError(TAG, "Error getting size of image " + input_image_path);
            return false;
        }

        // if crop of full mode and big image, generate it!
        boolean ok;
        // Full mode keeps the whole image at the requested size. Area "all" crops a preview of at
        // most 500 pixels. Every other area uses a reduced size from chooseSmallerSize.
        if (full_size) {
            ok = copyOrResizeSource(input_image_path, output_image_path, size);
        } else if (area.equals("all")) {
            final int crop_size = 500;
            // computeCropSize scales image_size in place, so the log below shows the scaled size,
            // not the source size.
            Point result = computeCropSize(image_size, crop_size);
            final int result_w = result.x;
            final int result_h = result.y;

            AppUtils.logDebug(TAG, "image size " + image_size.x + "x" + image_size.y);
            AppUtils.logDebug(TAG, "preview " + previewWidth + "x" + previewHeight + " result " + result_w + "x" + result_h);
            AppUtils.logDebug(TAG, "ratios preview " + ((float) previewWidth/(float) previewHeight) + " result " + ((float) result_w/(float) result_h));
            // Debug-only check that the crop keeps the preview's aspect ratio to within 0.1.
            if (AppConfig.DEBUG && Math.abs(((float) previewWidth / (float) previewHeight) - ((float) result_w / (float) result_h)) > 0.1) {
                throw new IllegalArgumentException("Quick Preview Ratios error!!! ratios preview: " + ((float) previewWidth / (float) previewHeight) + " result " + ((float) result_w / (float) result_h));
            }

            // Debug-only check that the crop never exceeds the 500-pixel box.
            if (AppConfig.DEBUG && crop_size < Math.max(result_w, result_h)) {
                throw new IllegalArgumentException("ERROR in QUICK PREVIEW crop_size " + crop_size + " result_w " + result_w + " result_h " + result_h);
            }

            AppUtils.logDebug(TAG, "crop " + input_image_path + " size " + size + " to " + result_w + "x" + result_h + " offset " + offsetX + "," + offsetY);


            ok = cropAndResize(input_image_path, output_image_path, size, offsetX, offsetY, result_w, result_h);

        } else {
            // Example: a requested size of 1024 becomes 700 here.
            int smaller_size = chooseSmallerSize(size);
            ok = copyOrResizeSource(input_image_path, output_image_path, smaller_size);
        }

        return ok;
    }

    /**
     * compute size of the crop
     */
    private Point computeCropSize(Point image_size, int crop_size) {
        int result_w;
        int result_h;

        // Fits the preview aspect ratio into a crop_size box along its longer side. Example: a
        // 400x300 preview with crop_size 500 gives 500x375. With a 4000x3000 photo and imageSize
        // 1024, the photo is treated as 1024x768, and the crop stays 500x375.
        if (previewWidth > previewHeight) {
            result_h = Math.round((float) crop_size * ((float) previewHeight / (float) previewWidth));
            result_w = crop_size;
        } else {
            result_w = Math.round((float) crop_size * ((float) previewWidth / (float) previewHeight));
            result_h = crop_size;
        }

        AppUtils.logDebug(TAG, "image size orig " + image_size.x + "x" + image_size.y);
        AppUtils.logDebug(TAG, "result orig " + result_w + "x" + result_h);

        // make the image not be bigger than the size of the template
        if (imageSize < Math.max(image_size.x, image_size.y)) {
            // Reduces the photo dims to what cropAndResize will produce, with the long side equal
            // to imageSize. This writes into the caller's Point.
            if (image_size.x > image_size.y) {
                image_size.y = Math.round((float) image_size.y * ((float) imageSize / (float) image_size.x));
                image_size.x = imageSize;
            } else {
                image_size.x = Math.round((float) image_size.x * ((float) imageSize / (float) image_size.y));
                image_size.y = imageSize;
            }
        }

        // make the crop not be bigger than the image (while keeping the crop ratio)
        if (image_size.x < result_w || image_size.y < result_h) {
            // Shrinks the crop along the tighter axis. Example: a 300x200 photo with a 500x375
            // crop: 500/300 is less than 375/200, so height becomes 200 and width
            // round(500*200/375) = 267.
            if (((float) result_w / (float) image_size.x) >= ((float) result_h / (float) image_size.y)) {
                result_h = Math.round((float) result_h * ((float) image_size.x / (float) result_w));
                result_w = image_size.x;
            } else {
                result_w = Math.round((float) result_w * ((float) image_size.y / (float) result_h));
                result_h = image_size.y;
            }
        }

        return new Point(result_w, result_h);
    }

    /**
     * crop to a smaller end proportional ratio, photo or mask
     */
    private boolean cropAndResize(String input_path, String output_path, int size,
                                  float offset_x, float offset_y, int result_w, int result_h) {

        long photo_task_id;
        int x;
        int y;
        int width;
        int height;
        boolean ok;

        // A null size makes the method return false without calling the resizer.
        Point orig_size = ImageUtils.getImageSize(input_path);
        if (orig_size != null) {
            width = orig_size.x;
            height = orig_size.y;

            // check the exif orientation and if images is portrait, rotate
            int orientation = ImageUtils.getExifOrientation(input_path, true);
            // EXIF orientations 6 and 8 are 90-degree rotations, so width and height swap to match
            // the image as it is displayed.
            if (orientation == 6 || orientation == 8) {
                width = orig_size.y;
                height = orig_size.x;
            }

            // Scales the longer displayed side to size. Example: 4000x3000 with size 1024 becomes
            // 1024x768.
            if (width > height) {
                height = Math.round((float) height * ((float) size / (float) width));
                width = size;
            } else {
                width = Math.round((float) width * ((float) size / (float) height));
                height = size;
            }

            // Offsets are taken from the slack before the off-by-one fix below. Example: 1024x768
            // with a 500x375 crop and offsets 0.5 gives x = 262 and y = round(196.5) = 197.
            x = Math.round((width - result_w) * offset_x);
            y = Math.round((height - result_h) * offset_y);

            // compensate an off-by-one rounding of the scaled size
            if (orig_size.x + 1 == width) {
                // Example: a 699-pixel side scaled to 700 is reset to 699, so the resizer doesn't
                // upscale by a single pixel.
                width = orig_size.x;
            }
            if (orig_size.y + 1 == height) {
                height = orig_size.y;
            }

            AppUtils.logDebug(TAG, "calling resize and crop of " + input_path + "("+orig_size.x+"x"+orig_size.y+")" + " to " + output_path
                    + " " + width + "x" + height + " crop to " + x + "," + y + " " + result_w + "x" + result_h);

            // The resize runs under a task id from resizeAndTrim, and waitForResize's result
            // becomes this method's result.
            photo_task_id = Ipvm.resizeAndTrim(context, input_path, output_path,
                    width, height, x, y, result_w, result_h);
            ok = Ipvm.waitForResize(photo_task_id);

        } else {
            ok = false;
        }

        return ok;
    }

    private int chooseSmallerSize(int size) {
        int chosenSize;

        // Steps a requested size down one tier: up to 700 gives 350, up to 1024 gives 700,
        // anything larger gives 1024.
        if (size <= 700) {
            chosenSize = 350;
        } else if (size <= 1024) {
            chosenSize = 700;
        } else {
            chosenSize = 1024;
        }

        return chosenSize;
    }

    /**
     * create a scaled down version of the source image, or copy it when it
     * already has the requested size
     */
    private boolean copyOrResizeSource(String selected_photo_url, String image_path, int size) {
        boolean ok;

        AppUtils.logDebug(TAG, "Generating input source preview_size " + size);

        Point orig_size = ImageUtils.getImageSize(selected_photo_url);
        int max_size;

        // An unreadable source leaves max_size at 0, so it takes the resize branch unless size is
        // 0.
        max_size = 0;
        if (orig_size != null) {
            max_size = Math.max(orig_size.x, orig_size.y);
        }

        // When the source's longer side already equals size, it is copied byte for byte instead of
        // re-encoded.
        if ( size == max_size ) {
            AppUtils.logDebug(TAG, "SIZE " + max_size + " == " + size);

            ok = true;
            try {
                AppUtils.copyStream(new FileInputStream(selected_photo_url), new FileOutputStream(image_path));
            } catch (FileNotFoundException e1) {
                AppUtils.logError(TAG, "Error copying image file to ");
                ok = false;
            }
        } else {
            AppUtils.logDebug(TAG, "SIZE " + max_size + " != " + size);

            ok = false;
            try {
                // Only OutOfMemoryError is caught here; any other exception from resizeToMax
                // reaches the caller.
                ImageUtils.resizeToMax(selected_photo_url, new File(image_path.substring(0, image_path.lastIndexOf("/"))),
                        image_path.substring(image_path.lastIndexOf("/")+1), size);
                ok = true;
            } catch (OutOfMemoryError e) {
                AppUtils.logDebug(TAG, "Error!!!... error OOM generating source image! preview_size " + size);
                ok = false;
            }
        }
        return ok;
    }

    /**
     * Check if the mask image have the same size as the photo image.
     */
    public static void checkMaskSize( String photo_image, String mask_image ) {
        // Returns silently if either size can't be read; only a readable mismatch in a debug build
        // throws.
        Point photo = ImageUtils.getImageSize(photo_image);
        if (photo == null) {
            AppUtils.logError(TAG, "Error getting size of image " + photo_image);
            return;
        }

        Point mask = ImageUtils.getImageSize(mask_image);
        if (mask == null) {
            AppUtils.logError(TAG, "Error getting size of image " + mask_image);
            return;
        }

        if (AppConfig.DEBUG && (photo.x != mask.x || photo.y != mask.y)) {
            throw new IllegalArgumentException("Image and mask invalid size photo " + photo.x + "x" + photo.y + " mask " + mask.x + "x" + mask.y);
        }
    }

    public static void validateResized(String original_image, String resized_image, boolean full_area_mode, String area, String quality, int preview_size) {
        // Size checks run only for area "all" in debug builds. Each rule is skipped when the
        // original is already smaller than its target, since that image can't reach the size.
        Point orig = ImageUtils.getImageSize(original_image);
        if (orig == null) {
            AppUtils.logError(TAG, "Error getting size of image " + original_image);
            return;
        }

        AppUtils.logDebug(TAG, "Original image size " + orig.x + "x" + orig.y);
        int ow = orig.x;
        int oh = orig.y;

        Point size = ImageUtils.getImageSize(resized_image);
        if (size == null) {
            AppUtils.logError(TAG, "Error getting size of image " + resized_image);
            return;
        }

        AppUtils.logDebug(TAG, "Resized image size " + size.x + "x" + size.y);
        int rw = size.x;
        int rh = size.y;

        AppUtils.logDebug(TAG, "resized_image " + resized_image + " full_area_mode " + full_area_mode + " area " + area + " quality " + quality + " preview_size " + preview_size);

        if (!area.equals("all")) {
            AppUtils.logDebug(TAG, "area " + area + " ");

        } else if (AppConfig.DEBUG) {

            // A crop preview may not exceed 500 pixels on its longer side.
            if ( full_area_mode == false && Math.max(rw, rh) > 500 && Math.max(ow, oh) >= 500) {
                throw new IllegalArgumentException("Preview with invalid size " + size.x + "x" + size.y);
            }
            // In full mode the longer side must equal the tier target: 700 for "md", 1024 for
            // "ld", and preview_size for "cd".
            if ( full_area_mode == true && quality.equals("md") && Math.max(rw, rh) != 700 && Math.max(ow, oh) >= 700) {
                throw new IllegalArgumentException("Full with invalid size " + size.x + "x" + size.y + " quality " + quality);
            }
            if ( full_area_mode == true && quality.equals("ld") && Math.max(rw, rh) != 1024 && Math.max(ow, oh) >= 1024) {
                throw new IllegalArgumentException("Full with invalid size " + size.x + "x" + size.y + " quality " + quality);
            }
            if ( full_area_mode == true && quality.equals("cd") && Math.max(rw, rh) != preview_size && Math.max(ow, oh) >= preview_size) {
                throw new IllegalArgumentException("Full with invalid size " + size.x + "x" + size.y + " quality " + quality + " preview_size " + preview_size);
            }
        }

    }

}
