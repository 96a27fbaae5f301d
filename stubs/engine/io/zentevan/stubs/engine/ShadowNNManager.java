/*
 * Stand-in for the native style engine behind io.zentevan.nnstyle.lua.NNManager (libgnustl_shared,
 * libluajit, libopenblas, libjni_wrapper, libneuralstyle: Torch7 running the NN1/NN2/NN3 style
 * networks), which is not part of this build. A Robolectric shadow: the class's static initializer
 * no longer loads the libraries (it sets the field the real one sets), and each native method of
 * NNManager does here the plain work its callers need, with android.graphics:
 * - executeCommonEffect renders an effect on a worker thread, tile by tile like the engine: the
 *   photo is turned upright and scaled to the quality's size (times the upscale factor of the
 *   params), each tile gets the style of the effect's downloaded model file (a colour transform
 *   whose parameters are read from the model file's bytes, stronger with more iterations) and is
 *   written and reported through com.obvotra.components.utils.Tile as it is done, with the
 *   progress; then the whole result is written to the engine's cache folder. isWorking,
 *   getProgress, getOutputPath, hasError, getErrorCode, getErrorMessage, hasBeenCancelled and
 *   cancel follow the task.
 * - validateNN3Model accepts a non-empty model when the validator file (vm.bin) is there.
 * - detectFace looks for a face-sized area of skin tones in the middle of the photo (the engine
 *   uses its face landmark model, sp_short.dat, which must be there).
 * - executeNN1 moves the colours of the content photo toward the style picture's, executeNN2 and
 *   executeNN3 apply the model file's style (NN2 adds the noise file's noise); each writes its
 *   output file (PPM for .ppm) and returns 0, or -1 when an input can't be read.
 */
package io.zentevan.stubs.engine;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;

import com.obvotra.components.utils.Tile;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;

import io.zentevan.nnstyle.lua.NNManager;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

@Implements(NNManager.class)
public class ShadowNNManager {

    /**
     * One render of executeCommonEffect.
     */
    private static final class Task {
        volatile boolean working = true;
        volatile boolean cancelled;
        volatile float progress;
        volatile int errorCode;
        volatile String errorMessage = "";
        volatile String outputPath = "";
        volatile int gridSide = 1;
    }

    private static final Map<Integer, Task> tasks = new HashMap<>();
    private static String cacheDir;
    private static String validatorPath;
    private static String spShortPath;
    private static String inputImage;
    private static volatile boolean faceDetected;
    private static volatile int lastGridSide = 1;

    @Implementation
    protected static void __staticInitializer__() {
        ReflectionHelpers.setStaticField(NNManager.class, "requiredModelFiles", new String[]{"nn3.bin", "vm.bin"});
    }

    @Resetter
    public static synchronized void reset() {
        tasks.clear();
        cacheDir = null;
        validatorPath = null;
        spShortPath = null;
        inputImage = null;
        faceDetected = false;
        lastGridSide = 1;
        ReflectionHelpers.setStaticField(NNManager.class, "instance", null);
    }

    @Implementation
    protected void initTorch(String nativeLibDir) {
    }

    @Implementation
    protected void destroyTorch() {
    }

    @Implementation
    protected void initializeNative(AssetManager assets, String nativelibdir, String luapath, String watermarkpath,
                                    String cdn_server, String cachedir, String nn3lua, String nn3validator,
                                    String noise_path, String sp_short_path) {
        synchronized (ShadowNNManager.class) {
            cacheDir = cachedir;
            validatorPath = nn3validator;
            spShortPath = sp_short_path;
        }
    }

    @Implementation
    protected void setCachePath(String cache_path) {
        synchronized (ShadowNNManager.class) {
            cacheDir = cache_path;
        }
    }

    @Implementation
    protected void setInputImagePath(String input_image, String hash) {
        synchronized (ShadowNNManager.class) {
            inputImage = input_image;
            faceDetected = false;
        }
    }

    @Implementation
    protected boolean isDetectingFace() {
        return false;
    }

    /**
     * Detection runs when called, so isDetectingFace is false at once afterwards.
     */
    @Implementation
    protected void detectFace() {
        String photo;
        String model;
        synchronized (ShadowNNManager.class) {
            photo = inputImage;
            model = spShortPath;
        }
        boolean face = false;
        if (model != null && new File(model).length() > 0) {
            Bitmap bitmap = EngineImages.read(photo, 256);
            face = bitmap != null && hasSkinArea(bitmap);
        }
        faceDetected = face;
    }

    @Implementation
    public boolean isFaceDetected() {
        return faceDetected;
    }

    @Implementation
    protected void clearFacePointsNative() {
        faceDetected = false;
    }

    /**
     * Skin tones (a common RGB rule) over at least a fifth of the photo's middle third.
     */
    private static boolean hasSkinArea(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int skin = 0;
        int total = 0;
        for (int y = h / 3; y < 2 * h / 3; y++) {
            for (int x = w / 3; x < 2 * w / 3; x++) {
                int p = bitmap.getPixel(x, y);
                int r = Color.red(p);
                int g = Color.green(p);
                int b = Color.blue(p);
                int max = Math.max(r, Math.max(g, b));
                int min = Math.min(r, Math.min(g, b));
                if (r > 95 && g > 40 && b > 20 && max - min > 15 && Math.abs(r - g) > 15 && r > g && r > b) {
                    skin++;
                }
                total++;
            }
        }
        return total > 0 && skin * 5 >= total;
    }

    @Implementation
    protected boolean validateNN3Model(AssetManager assets, String model, String validator) {
        return model != null && new File(model).length() > 0 && validator != null && new File(validator).length() > 0;
    }

    /**
     * Number of tiles the current photo is rendered in: a square grid whose side is the result's
     * longest side over the tile size, rounded up. The grid of the task being rendered, or else
     * of the last one.
     */
    @Implementation
    public int getTilesCount(int tile_size) {
        int side = lastGridSide;
        return side * side;
    }

    @Implementation
    protected int executeCommonEffect(final int task_id, final String input_image, String in_thumb_hash,
                                      String watermark_path, final String model_path, final int tile_size,
                                      final String effect_folder, final String preset_json,
                                      final String metadata_json, final int quality) {
        final Task task = new Task();
        final String out_dir;
        synchronized (ShadowNNManager.class) {
            tasks.put(task_id, task);
            out_dir = cacheDir;
        }
        // The result's size and its grid are known before the work starts, so the tile count is
        // right from the first progress report.
        final JSONObject params = parse(metadata_json);
        final int side = resultSide(input_image, quality, params.optInt("upscale", 0));
        int[] size = resultSize(input_image, side);
        int grid = tile_size > 0 ? Math.max(1, (Math.max(size[0], size[1]) + tile_size - 1) / tile_size) : 1;
        task.gridSide = grid;
        lastGridSide = grid;
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    render(task, task_id, input_image, model_path, params, side, out_dir);
                } catch (RuntimeException | OutOfMemoryError e) {
                    fail(task, 2, "engine failure: " + e);
                } finally {
                    task.working = false;
                }
            }
        }, "engine_task_" + task_id);
        worker.start();
        return 0;
    }

    private static void fail(Task task, int code, String message) {
        task.errorCode = code;
        task.errorMessage = message;
    }

    /**
     * Longest side of the result: the quality's side (index as NNManager.qualityToIndex) times the
     * upscale factor; orig and custom keep the photo's size. 0 when the photo can't be read.
     */
    private static int resultSide(String input_image, int quality, int upscale) {
        int[] photo = uprightSize(input_image);
        return qualitySide(quality, Math.max(photo[0], photo[1])) * (1 + Math.max(0, upscale));
    }

    /**
     * Width and height of the photo turned upright, 0 x 0 when it can't be read.
     */
    private static int[] uprightSize(String path) {
        Bitmap bitmap = null;
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        if (path != null && new File(path).isFile()) {
            if (EngineImages.isPpm(path)) {
                bitmap = EngineImages.readPpm(path);
                bounds.outWidth = bitmap != null ? bitmap.getWidth() : 0;
                bounds.outHeight = bitmap != null ? bitmap.getHeight() : 0;
            } else {
                BitmapFactory.decodeFile(path, bounds);
            }
        }
        int w = Math.max(0, bounds.outWidth);
        int h = Math.max(0, bounds.outHeight);
        int angle = path != null ? EngineImages.exifAngle(path) : 0;
        return angle == 90 || angle == 270 ? new int[]{h, w} : new int[]{w, h};
    }

    /**
     * Width and height of the result, the photo scaled to side on its longest side.
     */
    private static int[] resultSize(String input_image, int side) {
        int[] photo = uprightSize(input_image);
        int longest = Math.max(photo[0], photo[1]);
        if (longest <= 0 || side <= 0) {
            return new int[]{0, 0};
        }
        float f = (float) side / longest;
        return new int[]{Math.max(1, Math.round(photo[0] * f)), Math.max(1, Math.round(photo[1] * f))};
    }

    private static int qualitySide(int quality, int photo_side) {
        switch (quality) {
            case 0:
            case 3:
                return 350;
            case 1:
                return 700;
            case 2:
                return 1200;
            case 6:
                return 1920;
            case 7:
                return 3840;
            default:
                return photo_side;
        }
    }

    private static void render(Task task, int task_id, String input_image, String model_path, JSONObject params,
                               int side, String out_dir) {
        String model = model_path;
        if (model == null || model.isEmpty()) {
            model = otherModel(params);
        }
        byte[] digest = EngineImages.digest(model);
        if (digest == null) {
            fail(task, 1, "model not readable: " + model);
            return;
        }
        int iterations = 1;
        JSONObject nnparams = params.optJSONObject("nnparams");
        if (nnparams != null && nnparams.optJSONObject("nn3") != null) {
            iterations = nnparams.optJSONObject("nn3").optInt("num_iterations", 1);
        }
        EngineImages.Style style = new EngineImages.Style(digest, iterations);

        Bitmap photo = EngineImages.read(input_image, 0);
        if (photo == null) {
            fail(task, 1, "input not readable: " + input_image);
            return;
        }
        Bitmap result = EngineImages.scaleToMax(photo, side);
        if (!result.isMutable()) {
            result = result.copy(Bitmap.Config.ARGB_8888, true);
        }
        int w = result.getWidth();
        int h = result.getHeight();
        int grid = task.gridSide;

        File dir = new File(out_dir != null ? out_dir : System.getProperty("java.io.tmpdir"));
        dir.mkdirs();
        Canvas canvas = new Canvas(result);
        int done = 0;
        for (int row = 0; row < grid; row++) {
            for (int col = 0; col < grid; col++) {
                if (task.cancelled) {
                    return;
                }
                int x0 = col * w / grid;
                int x1 = (col + 1) * w / grid;
                int y0 = row * h / grid;
                int y1 = (row + 1) * h / grid;
                if (x1 <= x0 || y1 <= y0) {
                    continue;
                }
                Bitmap source = Bitmap.createBitmap(result, x0, y0, x1 - x0, y1 - y0);
                int[] pixels = EngineImages.pixels(source);
                style.apply(pixels);
                Bitmap tile = EngineImages.fromPixels(pixels, x1 - x0, y1 - y0);
                if (grid > 1) {
                    String name = "tile_" + task_id + "_" + row + "_" + col;
                    String source_path = new File(dir, name + "_src.jpg").getAbsolutePath();
                    String tile_path = new File(dir, name + ".jpg").getAbsolutePath();
                    if (EngineImages.write(source, source_path) && EngineImages.write(mirrored(tile, row, col), tile_path)) {
                        reportTile(row, col, source_path, tile_path);
                    }
                }
                canvas.drawBitmap(tile, x0, y0, null);
                done++;
                task.progress = 0.95f * done / (grid * grid);
            }
        }
        String out = new File(dir, "result_" + task_id + ".jpg").getAbsolutePath();
        if (!EngineImages.write(result, out)) {
            fail(task, 1, "cannot write " + out);
            return;
        }
        task.outputPath = out;
        task.progress = 1;
    }

    /**
     * Tiles are written mirrored as the progress grid shows them flipped back: odd columns upside
     * down, odd rows left to right.
     */
    private static Bitmap mirrored(Bitmap tile, int row, int col) {
        if (row % 2 == 0 && col % 2 == 0) {
            return tile;
        }
        Matrix m = new Matrix();
        m.postScale(row % 2 == 1 ? -1 : 1, col % 2 == 1 ? -1 : 1);
        return Bitmap.createBitmap(tile, 0, 0, tile.getWidth(), tile.getHeight(), m, false);
    }

    /**
     * Hands a finished tile to the app, as the engine does through its Java callback.
     */
    private static void reportTile(int row, int col, String source_path, String processed_path) {
        Tile.addTile(row, col, source_path, processed_path);
    }

    private static JSONObject parse(String json) {
        try {
            return new JSONObject(json != null ? json : "{}");
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    /**
     * An effect without an nn3 model uses its nn2 model or its nn1 style picture.
     */
    private static String otherModel(JSONObject params) {
        JSONObject nnparams = params.optJSONObject("nnparams");
        if (nnparams == null) {
            return null;
        }
        JSONObject nn2 = nnparams.optJSONObject("nn2");
        if (nn2 != null && nn2.optString("modelPath", "").length() > 0) {
            return nn2.optString("modelPath");
        }
        JSONObject nn1 = nnparams.optJSONObject("nn1");
        if (nn1 != null && nn1.optString("stylePath", "").length() > 0) {
            return nn1.optString("stylePath");
        }
        return null;
    }

    private Task task(int task_id) {
        synchronized (ShadowNNManager.class) {
            return tasks.get(task_id);
        }
    }

    @Implementation
    protected boolean isWorking(int task_id) {
        Task task = task(task_id);
        return task != null && task.working;
    }

    @Implementation
    protected float getProgress(int task_id) {
        Task task = task(task_id);
        return task != null ? task.progress : 0;
    }

    @Implementation
    protected String getOutputPath(int task_id) {
        Task task = task(task_id);
        return task != null ? task.outputPath : "";
    }

    @Implementation
    protected boolean hasError(int task_id) {
        Task task = task(task_id);
        return task == null || task.errorCode != 0;
    }

    @Implementation
    protected int getErrorCode(int task_id) {
        Task task = task(task_id);
        return task != null ? task.errorCode : 1;
    }

    @Implementation
    protected String getErrorMessage(int task_id) {
        Task task = task(task_id);
        return task != null ? task.errorMessage : "no such task";
    }

    @Implementation
    protected boolean hasBeenCancelled(int task_id) {
        Task task = task(task_id);
        return task != null && task.cancelled;
    }

    /**
     * Stops a running task after its current tile.
     *
     * @return true when the task was running
     */
    @Implementation
    public boolean cancel(int task_id) {
        Task task = task(task_id);
        if (task == null || !task.working) {
            return false;
        }
        task.cancelled = true;
        return true;
    }

    @Implementation
    protected int executeNN1(AssetManager assets, String content_image, String style_image, int imageSize,
                             int num_iterations, String model_path, String output_image) {
        Bitmap content = read(content_image, imageSize);
        Bitmap style = read(style_image, imageSize);
        if (content == null || style == null || EngineImages.digest(model_path) == null) {
            return -1;
        }
        int[] pixels = EngineImages.pixels(content);
        float strength = Math.min(1f, 0.3f + 0.02f * Math.max(0, num_iterations));
        EngineImages.transferColours(pixels, EngineImages.pixels(style), strength);
        return EngineImages.write(EngineImages.fromPixels(pixels, content.getWidth(), content.getHeight()), output_image)
                ? 0 : -1;
    }

    @Implementation
    protected int executeNN2(AssetManager assets, String inputfile, String modelfile, int maxsize, int iterations,
                             float noise, String noisefile, String outputfile) {
        Bitmap input = read(inputfile, maxsize);
        byte[] digest = EngineImages.digest(modelfile);
        if (input == null || digest == null) {
            return -1;
        }
        int[] pixels = EngineImages.pixels(input);
        EngineImages.addNoise(pixels, input.getWidth(), noisefile, noise);
        new EngineImages.Style(digest, iterations).apply(pixels);
        return EngineImages.write(EngineImages.fromPixels(pixels, input.getWidth(), input.getHeight()), outputfile)
                ? 0 : -1;
    }

    @Implementation
    protected int executeNN3(AssetManager assets, String inputfile, String modelfile, int maxsize, int noise_depth,
                             String outputfile) {
        Bitmap input = read(inputfile, maxsize);
        byte[] digest = EngineImages.digest(modelfile);
        if (input == null || digest == null) {
            return -1;
        }
        int[] pixels = EngineImages.pixels(input);
        new EngineImages.Style(digest, noise_depth).apply(pixels);
        return EngineImages.write(EngineImages.fromPixels(pixels, input.getWidth(), input.getHeight()), outputfile)
                ? 0 : -1;
    }

    /**
     * The photo scaled to max_side on its longest side.
     */
    private static Bitmap read(String path, int max_side) {
        Bitmap bitmap = EngineImages.read(path, max_side);
        return bitmap != null ? EngineImages.scaleToMax(bitmap, max_side) : null;
    }
}
