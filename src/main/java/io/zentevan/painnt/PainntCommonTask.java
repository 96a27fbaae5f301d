/*
 * Runs one neural style effect through NNManager as an EffectTask. The constructor captures the
 * source image path from the photo task, along with the iteration, overlap and upscale choices.
 * launchLua then writes these into the shared NNParams and packs the effect's float, int and
 * string parameters, plus the quality and upscale settings, into a params JSON. It also serialises
 * the effect itself into a second JSON and hands both to NNManager.executeCommonTask, with this
 * task as the callback. Tiles queued in the static Tile.pendingTiles are collected one at a time
 * through pollTiles.
 */
package io.zentevan.painnt;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.obvotra.components.images.ImageUtils;
import com.obvotra.components.utils.AppConfig;
import com.obvotra.components.utils.AppUtils;
import com.obvotra.components.utils.ClutUtils;
import com.obvotra.components.utils.Tile;

import io.zentevan.ipvm.EffectCallback;
import io.zentevan.ipvm.EffectParams;
import io.zentevan.nnstyle.lua.NNManager;
import io.zentevan.nnstyle.util.NNParams;
import io.zentevan.taskmanager.EffectTask;
import io.zentevan.taskmanager.PhotoTask;
import io.zentevan.taskmanager.ResourceDownloadTask;

import java.util.LinkedList;
import java.util.List;

public class PainntCommonTask extends EffectTask {

    private static final String TAG = "PainntCommonTask";

    private NNParams nnParams = null;
    private String imagePath = null;
    private final String effectId;
    private final int iterations;
    private NNManager nnManager;
    /**
     * This is a 1-based upscale factor, where 1 means no upscale; it is sent on as upscale - 1.
     */
    private final int upscale;
    /**
     * Holds the tiles taken so far from Tile.pendingTiles by pollTiles; it grows by at most one
     * per call and is never cleared here.
     */
    private List<Tile> tiles;
    private int overlap;

    /**
     * Constructor, gets application context, the effect asset and the parameters
     * and initializes as needed.
     */
    PainntCommonTask(Context appcontext, OfflineEffectPnnt oe, NNParams nnp,
            String effid, String area, String quality, boolean preview_full, int grid,
            boolean invalidate_sources, boolean invalidate_res, PhotoTask photo_task,
            ResourceDownloadTask download_task, EffectCallback effectTaskManagerPnnt, String abi,
            boolean wm, int overlap, int iters, int upscale
    ) {
        super(appcontext, oe, area, quality, preview_full, grid,
                invalidate_sources, invalidate_res, photo_task, download_task, effectTaskManagerPnnt,
                abi);
        nnManager = NNManager.getInstance(appcontext);
        // The image is read directly from the photo task's source path, which matches
        // needsPhotoCreation answering false to the base task.
        imagePath = photo_task.getSourcePath();
        nnParams = nnp;
        this.overlap = overlap;
        this.iterations = iters;
        this.tiles = new LinkedList<>();
        this.upscale = upscale;
        this.effectId = effid;
    }

    @Override
    protected boolean needsPhotoCreation() {
        return false;
    }

    @Override
    protected void launchLua(EffectParams pl) {
        AppUtils.logDebug(TAG, "Starting executing task");

        Gson gson = new Gson();

        //Build params JSON
        JsonObject params = new JsonObject();

        JsonObject floatParams = new JsonObject();
        String[] fv = pl.getFloatNames();
        float[] fr = pl.getFloatValues();
        // Names and values are paired by index, so each names array must be at least as long as
        // its values array; the int and string loops below rely on the same rule.
        for (int f = 0; f < fr.length; f++) {
            floatParams.addProperty(fv[f], fr[f]);
        }

        JsonObject intParams = new JsonObject();
        String[] iv = pl.getIntNames();
        int[] ir = pl.getIntValues();
        for (int i = 0; i < ir.length; i++) {
            intParams.addProperty(iv[i], ir[i]);
        }

        JsonObject stringParams = new JsonObject();
        String[] sv = pl.getStringNames();
        String[] sr = pl.getStringValues();
        for (int index = 0; index < sr.length; index++) {
            // A CLUT entry is resolved to a file path and registered as a resource before its
            // value is written into the JSON.
            applyClutParam(sv[index], sr[index], pl);
            stringParams.addProperty(sv[index], sr[index]);
        }

        params.add("floatParams", floatParams);
        params.add("intParams", intParams);
        params.add("stringParams", stringParams);

        // The iterations and overlap chosen for this task overwrite fields of the shared NNParams,
        // so both JSON documents built below carry them.
        nnParams.nn3.num_iterations = this.iterations;
        nnParams.overlap = this.overlap;

        // At md quality no upscale key is sent and the quality is left unchanged.
        if (!quality.equals("md")) {

            if (upscale > 1) {
                // Upscaling runs the model at a lower quality: for example, fhd with upscale 3
                // becomes md and fhd with 2 becomes hd. The reassigned quality field also feeds
                // qualityIndex below.
                quality = resolveModelQuality(quality, upscale);
            }

            AppUtils.logDebug(TAG, "executeEffect: added upscale to intParams " + (upscale - 1));
            // For example, upscale 3 is sent as 2, and upscale 1 is still sent, as 0.
            params.addProperty("upscale", upscale - 1); /* upscale is 1-based, 1 meaning no upscale */

        }

        params.add("nnparams", gson.toJsonTree(nnParams));
        AppUtils.logDebug(TAG, "Added nn params " + params.get("nnparams"));

        params.addProperty("overlap", overlap);
        // This is computed after any quality reduction, so resolutionMode reflects the quality the
        // model actually runs at.
        int qualityIndex = nnManager.qualityToIndex(quality);
        params.addProperty("resolutionMode", qualityIndex);
        params.addProperty("watermark", false);
        params.addProperty("watermark_kind", "post");

        String params_json = params.toString();

        String effect_folder = this.effect.effect_folder.getAbsolutePath();
        JsonObject effect = new JsonObject();

        effect.addProperty("effid", effectId);
        effect.add("ipvm", gson.toJsonTree(this.effect));
        effect.add("nnparams", gson.toJsonTree(nnParams));
        String effect_json = "";

        // If serialising runs out of memory, the stack trace is printed and an empty effect_json
        // is passed on.
        try {
            effect_json = effect.toString();
        } catch (OutOfMemoryError e) {
            AppUtils.printStackTrace(e);
        }
        AppUtils.logDebug(TAG, "effect_json generated: " + effect_json);

        // This task is passed as the callback, so progress, cancellation and finished-file events
        // arrive at the overrides below.
        nnManager.executeCommonTask(context, taskId, imagePath, ImageUtils.readImageInfo(imagePath),
                nnParams, effect_json, effect_folder, params_json, qualityIndex, this);
        AppUtils.logDebug(TAG, "Task executing");
    }

    /**
     * Check if param is a CLUT and if so resolve its path and register it as a resource
     */
    private void applyClutParam(String pk, String pv, EffectParams paramsList) {
        // Only the clut_val key names a CLUT, and the value Original means no lookup table, so it
        // is left untouched.
        if (pk.equals("clut_val")) {
            if (!pv.equals("Original")) {
                AppUtils.logDebug(TAG, "clut found: " + pv);
                String clut_path = ClutUtils.getClutPath(context, pv);
                paramsList.replaceStringValue(pv, clut_path);
                // The same path is registered for the sd, md and hd resources, so it is found
                // whichever quality runs.
                effect.resources_sd.put(pv, clut_path);
                effect.resources_md.put(pv, clut_path);
                effect.resources_hd.put(pv, clut_path);
            }
        }
    }

    /**
     * Maps a requested quality and an upscale above 1 to the quality the model runs at: hd/2 gives
     * md, fhd/3 gives md, fhd/2 gives hd, 4k/3 gives hd and 4k/2 gives fhd. Any other pair, such
     * as hd with 3 or sd with 2, falls through to the exception.
     */
    private String resolveModelQuality(String quality, int upscale) {

        switch (quality) {
            case "hd":
                switch (upscale) {
                    case 2:
                        return "md";
                }
                break;

            case "fhd":
                switch (upscale) {
                    case 3:
                        return "md";
                    case 2:
                        return "hd";
                }
                break;

            case "4k":
                switch (upscale) {
                    case 3:
                        return "hd";
                    case 2:
                        return "fhd";
                }
        }

        throw new IllegalArgumentException("Invalid upscale(" + upscale + ") for quality(" + quality + ")");
    }

    @Override
    public void onProgress(int tid, float progress) {
        super.onProgress(tid, progress);
    }


    /**
     * Interrupts a running task
     */
    @Override
    protected synchronized void stopIpvmTask() {
        // Cancels the work by this task's own taskId through the NNManager singleton.
        NNManager.getInstance(context).cancel(taskId);
    }

    /**
     * Method called when the task process was cancelled
     */
    @Override
    public void onCancelled(int tid) {
        super.onCancelled(tid);
    }

    @Override
    public void onFinishedFile(int tid, String output_image_path) {
        // Forwards the event under this task's taskId instead of the tid it received.
        callback.onFinishedFile(taskId, output_image_path);
    }


    public int getTilesCount2() {
        // The count comes from NNManager for the configured AppConfig.tileSize, not from the tiles
        // list.
        return  NNManager.getInstance(context).getTilesCount(AppConfig.tileSize);
    }

    public List<Tile> pollTiles() {

        // Tile.pendingTiles is static, so its queue is shared by all instances; each call moves at
        // most one tile, the oldest.
        if (!Tile.pendingTiles.isEmpty()) { /*Move the next queued tile into the tiles list*/

            Tile t = Tile.pendingTiles.remove(0);
            AppUtils.logDebug(TAG, "Removed tile " + t.x + "," + t.y + " path " + t.path);
            this.tiles.add(t);
        }

        // Returns the same growing list on each call, not a copy.
        return this.tiles;
    }


}
