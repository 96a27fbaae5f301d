/*
 * Holds an effect description that Gson reads through the SerializedName fields: per-resolution
 * resource maps, named input sources with optional masks, parameter groups and typed parameters.
 * Callers fill in source photos and masks with setUserPhotoPath and addMask, and save or restore
 * parameter values with getParamsValues and replaceValues. They must also set effect_folder before
 * calling generateParams. generateParams turns this state into an EffectParams holding the
 * sources, the folder path, the resources of the size chosen by getSizeName and
 * getResourcesBySizeName, the area and grid settings, and per-type parameter entries. Static
 * helpers find an effect's folder in favorites or the cache and copy folders between the two, and
 * clone gives a copy with its own params array.
 */
package io.zentevan.taskmanager;

import android.content.Context;
import android.util.Log;

import com.google.gson.annotations.SerializedName;
import com.obvotra.components.files.FileSaveUtils;
import com.obvotra.components.utils.AppConfig;
import com.obvotra.components.utils.AppUtils;
import com.obvotra.components.utils.FavoritesManager;

import io.zentevan.ipvm.EffectParams;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class OfflineEffect implements Cloneable{
    private static final String TAG = "OfflineEffect";
    /**
     * Size names returned by getSizeName; getResourcesBySizeName maps each one to the matching
     * resources_ map.
     */
    public static final String SSD_SIZE = "ssd";
    public static final String SD_SIZE = "sd";
    public static final String MD_SIZE = "md";
    public static final String HD_SIZE = "hd";

    @SerializedName("cv_ver")
    public final String cv_ver;

    @SerializedName("lua_ver")
    public final String lua_ver;

    @SerializedName("output_resolutions")
    public final String[] output_resolutions;

    /**
     * generateParams only checks whether this map is empty, to decide whether to add the path
     * entry.
     */
    @SerializedName("resources")
    public final Map<String, String> resources;

    
    /**
     * Per-size resource maps. Each key is an EffectParams resource name, and each value is a path
     * whose last segment names a file inside effect_folder.
     */
    @SerializedName("resources_ssd")
    public final Map<String, String> resources_ssd;
    
    @SerializedName("resources_sd")
    public final Map<String, String> resources_sd;

    @SerializedName("resources_md")
    public final Map<String, String> resources_md;
    
    @SerializedName("resources_hd")
    public final Map<String, String> resources_hd;

    @SerializedName("O_estimation")
    public final O_estimation o_estimation;


    /**
     * Keyed by source name, the name that setUserPhotoPath, addMask and generateParams use.
     */
    @SerializedName("sources")
    public final Map<String, Source> sources;

    /**
     * Not a constructor argument and not final; it must be set before generateParams whenever that
     * method adds the path or any size resources.
     */
    @SerializedName("effect_folder")
    public File effect_folder;

    @SerializedName("destinations")
    public final String destinations;

    @SerializedName("script_lua")
    public final String script_lua;

    @SerializedName("groups")
    public final Group[] groups;

    /**
     * Not final, so that clone can give the copy its own array.
     */
    @SerializedName("params")
    public Param[] params;


    public OfflineEffect(String cv_ver,
                         String lua_ver,
                         String[] output_resolutions,
                         Map<String, String> resources,
                         Map<String, String> resources_ssd,
                         Map<String, String> resources_sd,
                         Map<String, String> resources_md,
                         Map<String, String> resources_hd,
                         O_estimation o_estimation,
                         Map<String, Source> sources,
                         String destinations,
                         String script_lua,
                         Group[] groups,
                         Param[] params) {
        this.cv_ver = cv_ver;
        this.lua_ver = lua_ver;
        this.output_resolutions = output_resolutions;
        this.resources = resources;
        this.resources_ssd = resources_ssd;
        this.resources_sd = resources_sd;
        this.resources_md = resources_md;
        this.resources_hd = resources_hd;
        this.o_estimation = o_estimation;
        this.sources = sources;
        this.destinations = destinations;
        this.script_lua = script_lua;
        this.groups = groups;
        this.params = params;
    }


    public static final class O_estimation {
        @SerializedName("space")
        public final String space;

        @SerializedName("time")
        public final String time;

        public O_estimation(String mem, String time) {
            space = mem;
            this.time = time;
        }
    }

    /**
     * One named input image. src and mask are mutable so that setUserPhotoPath and addMask can
     * fill them before generateParams reads them.
     */
    public static final class Source {
        @SerializedName("Src")
        public String src;

        @SerializedName("Mask")
        public String mask;


        @SerializedName("HasMask")
        public final String hasMask;

        public Source(String src,
                      String mask,
                      String hasMask) {

            this.src = src;
            this.mask = mask;
            this.hasMask = hasMask;
        }

    }

    public static final class Group {
        @SerializedName("header")
        public String header;

        @SerializedName("footer")
        public String footer;

        @SerializedName("params")
        public int[] params;


        public Group(String header,
                     String footer,
                     int[] params) {

            this.header = header;
            this.footer = footer;
            this.params = params;
        }
    }


    /**
     * One adjustable setting. value holds the current setting as a string whose format depends on
     * type, and generateParams converts it according to type.
     */
    public static final class Param {
        @SerializedName("paramId")
        public String paramId;

        @SerializedName("name")
        public String name;

        @SerializedName("type")
        public String type;

        @SerializedName("cv_ver")
        private String cv_ver;

        @SerializedName("description")
        public String description;

        /**
         * The keys become EffectParams argument names in generateParams; the values supply the
         * defaults in getDefault.
         */
        @SerializedName("values")
        public Map<String, String> values;

        @SerializedName("display")
        public String display;

        @SerializedName("gesture")
        public String gesture;

        @SerializedName("range")
        public Range range;

        @SerializedName("rangeEnum")
        public RangeEnum rangeEnum;

        /**
         * Set from getDefault by the constructors and overwritten by replaceValues; read by
         * getParamsValues and generateParams.
         */
        @SerializedName("value")
        public String value;

        @SerializedName("disabled")
        public boolean disabled;


        public Param(String paramId,
                     String name,
                     String type,
                     String cv_ver,
                     String description,
                     Map<String, String> values,
                     String display,
                     String gesture,
                     Range range,
                     boolean disabled) {
            this.paramId = paramId;
            this.name = name;
            this.type = type;
            this.cv_ver = cv_ver;
            Log.d(TAG, "Param: set cv_ver to " + cv_ver);
            this.description = description;
            this.values = values;
            this.display = display;
            this.gesture = gesture;
            this.range = range;
            // getDefault reads type and values, so both are assigned first; a null type makes this
            // call throw.
            this.value = getDefault();
            this.disabled = disabled;
        }

        public Param(String paramId,
                     String name,
                     String type,
                     String cv_ver,
                     String description,
                     Map<String, String> values,
                     String display,
                     String gesture,
                     RangeEnum rangeEnum,
                     boolean disabled) {
            this.paramId = paramId;
            this.name = name;
            this.type = type;
            this.cv_ver = cv_ver;
            Log.d(TAG, "Param: set cv_ver to " + cv_ver);
            this.description = description;
            this.values = values;
            this.display = display;
            this.gesture = gesture;
            this.rangeEnum = rangeEnum;
            this.value = getDefault();
            this.disabled = disabled;
        }


        public String getCvVer() {
            Log.d(TAG, "getCvVer: " + cv_ver);
            return cv_ver;
        }

        /**
         * Builds the initial value in the format generateParams expects for the type. For color,
         * keys starting with r, g or b hold decimal channel values, written as uppercase hex of at
         * least two digits; missing channels stay 00, so r=255, g=128, b=0 gives FF8000. position
         * and rect take the first two or four values in the map's iteration order. Any other type
         * uses the first value, or an empty string when values is null.
         */
        public String getDefault() {
            String s;
            if (type.equals("color")) {
                String rr = "00";
                String gg = "00";
                String bb = "00";
                if (values != null) {
                    for (String key : values.keySet()) {
                        if (key.startsWith("r")) {
                            // parseInt reads decimal and throws NumberFormatException on a
                            // non-numeric value.
                            rr = String.format("%02X", Integer.parseInt(values.get(key)));
                        } else if (key.startsWith("g")) {
                            gg = String.format("%02X", Integer.parseInt(values.get(key)));
                        } else if (key.startsWith("b")) {
                            bb = String.format("%02X", Integer.parseInt(values.get(key)));
                        }
                    }
                }

                AppUtils.logDebug(TAG, "Color default: " + rr + gg + bb);
                s = rr + gg + bb;

            } else if (type.equals("position")) {
                // Needs at least two values, or next throws NoSuchElementException; for example,
                // 10 and 20 give x10y20.
                Iterator<String> iter = values.values().iterator();
                String x = iter.next();
                String y = iter.next();
                s = "x" + x + "y" + y;

            } else if (type.equals("rect")) {
                // Needs four values, taken as x0, y0, x1, y1; for example, 1, 2, 3, 4 gives
                // x01y02x13y14.
                Iterator<String> iter = values.values().iterator();
                String x0 = iter.next();
                String y0 = iter.next();

                String x1 = iter.next();
                String y1 = iter.next();
                s = "x0" + x0 + "y0" + y0 + "x1" + x1 + "y1" + y1;

            } else {
                if (values == null)
                    s = "";
                else
                    s = values.values().iterator().next();
            }
            return s;
        }

        /**
         * Bounds are kept as the strings read; nothing in this class parses them, and getDefault
         * takes the default from values rather than from defaultt.
         */
        public static final class Range {
            @SerializedName("predef")
            public String predef;
            @SerializedName("min")
            public String min;
            @SerializedName("max")
            public String max;
            @SerializedName("increment")
            public String increment;
            @SerializedName("default")
            public String defaultt;

            public Range(String predef,
                         String min,
                         String max,
                         String increment,
                         String defaultt) {
                this.predef = predef;
                this.min = min;
                this.max = max;
                this.increment = increment;
                this.defaultt = defaultt;
            }

        }

        /**
         * Same shape as Range, except that min and max are lists of strings.
         */
        public static final class RangeEnum {
            @SerializedName("predef")
            public String predef;
            @SerializedName("min")
            public ArrayList<String> min;
            @SerializedName("max")
            public ArrayList<String> max;
            @SerializedName("increment")
            public String increment;
            @SerializedName("default")
            public String defaultt;

            public RangeEnum(String predef,
                             ArrayList<String> min,
                             ArrayList<String> max,
                             String increment,
                             String defaultt) {
                this.predef = predef;
                this.min = min;
                this.max = max;
                this.increment = increment;
                this.defaultt = defaultt;
            }

        }
    }

    /**
     * Maps each paramId to its current value; if a paramId repeats, the later param's value wins.
     * Pairs with replaceValues to save and restore settings.
     */
    public Map <String, String> getParamsValues() {
        Map<String, String> pv = new HashMap<>();
        for (Param p : this.params) {
          pv.put(p.paramId, p.value);
        }
        AppUtils.logDebug(TAG, "get pv: " + pv);
        return pv;
    }

    /**
     * Only params whose id maps to a non-null value change. Map ids with no matching param are
     * ignored, and all other params keep their values.
     */
    public void replaceValues(Map<String, String> params_values) {
        for (Param p : this.params) {
            String value = params_values.get(p.paramId);
            if (value != null) {
                AppUtils.logDebug(TAG, " pv set, id " + p.paramId + " value " + value);
                p.value = value;
            }
        }
        AppUtils.logDebug(TAG, "set pv: " + params_values);
    }


    /**
     * Copies the folder returned by getEffectFolder into the favorites subfolder, and only logs an
     * error when either folder is null. Which folder getEffectFolder returns depends on whether
     * effid is already a favorite.
     */
    public static void moveEffectFromCacheToFavs (Context appcontext, String effid)  {
        File fav_folder = FavoritesManager.getFavsSubdir (appcontext, effid);
        File cache_effect_folder = getEffectFolder (appcontext, effid);
        if (cache_effect_folder == null || fav_folder == null)
        {
            AppUtils.logError(TAG, "Folders null");
        }
        else
        {
            FileSaveUtils.copyFolder (cache_effect_folder, fav_folder);
        }
    }
    /**
     * Copies the other way, from the favorites subfolder into the folder that getEffectFolder
     * returns.
     */
    public static void moveEffectFromFavsToCache (Context appcontext, String effid) {
        File fav_folder = FavoritesManager.getFavsSubdir (appcontext, effid);
        File cache_effect_folder = getEffectFolder (appcontext, effid);
        FileSaveUtils.copyFolder (fav_folder, cache_effect_folder);

    }


    /**
     * Points the named source at photo_path. An unknown name or null sources throws
     * IllegalArgumentException when AppConfig.DEBUG is set and is ignored otherwise.
     */
    public void setUserPhotoPath(String userphoto, String photo_path) {
        AppUtils.logDebug(TAG, "setting userphoto: " + userphoto + " = " + photo_path);
        if (sources != null) {
            OfflineEffect.Source source_photo = sources.get(userphoto);
            if (source_photo != null) {
                source_photo.src = photo_path;
            } else {
                if (AppConfig.DEBUG) {
                    throw new IllegalArgumentException();
                }
            }
        } else {
            if (AppConfig.DEBUG) {
                throw new IllegalArgumentException();
            }
        }
    }

    /**
     * Same lookup as setUserPhotoPath, but it never throws; an unknown name or null sources leaves
     * everything unchanged.
     */
    public void addMask(String userphoto, String maskpath) {
        AppUtils.logDebug(TAG, "adding mask: " + userphoto + " = " + maskpath);
        if (sources != null) {
            OfflineEffect.Source source_photo = sources.get(userphoto);
            if (source_photo != null) {
                source_photo.mask = maskpath;
            }
        }
    }



    /**
     * Adds entries in this order: every source with its src and mask, the folder path, the
     * resources of the chosen size, area, frame count and grid, then each param by type. sources,
     * resources, params and effect_folder must be non-null, as must the map chosen for the size.
     */
    public EffectParams generateParams (String size, boolean full_image, String area, int image_size, int grid) {

        AppUtils.logDebug(TAG, "Generating params");
        EffectParams paramsList = new EffectParams();

        for (String userphoto : sources.keySet()) {
            AppUtils.logDebug(TAG, "Adding userphoto " + userphoto +
                    " path " + sources.get(userphoto).src +
                    " mask " + sources.get(userphoto).mask );
            paramsList.addSource(userphoto, sources.get(userphoto).src, sources.get(userphoto).mask);
        }

        if (!resources.isEmpty())  {
            // Added only when the base resources map is non-empty, and always with a trailing
            // slash.
            paramsList.putString("path", effect_folder.getAbsolutePath() + "/");
            AppUtils.logDebug(TAG, "Adding path var " + effect_folder.getAbsolutePath());
        }


        AppUtils.logDebug(TAG, "generate params resources, size " + size + " full_image " + full_image +
                " area " + area + " image_size " + image_size);
        // For example, size md with area all picks sd; the entries of resources_sd become
        // resources, and sd is stored as output_resolution.
        String resource_name = getSizeName(size, area, full_image, image_size);
        Map<String, String> image_resources = getResourcesBySizeName(resource_name);

        if (image_resources.size() > 0) {
            paramsList.putString("output_resolution", resource_name);
            for (String key : image_resources.keySet()) {
                String name = image_resources.get(key);
                // Keeps only the file name after the last slash and resolves it in effect_folder,
                // so a value models/style.bin becomes effect_folder/style.bin. A name with no
                // slash gives index 0 and is used whole.
                name = name.substring(name.lastIndexOf('/') + 1);
                String value = new File(effect_folder, name).getAbsolutePath();
                paramsList.putResource(key, value);
            }
        }

        paramsList.putString("area_param", area);
        // frames is always 1; split_grid_size is added only for grids larger than 1.
        paramsList.putInt("frames", 1);
        if (grid > 1) {
            paramsList.putInt("split_grid_size", grid);
        }

        for (Param param : this.params) {
            String key, value;

            AppUtils.logDebug(TAG, "param values " + param.values + " value " + param.value);
            // line and position params add nothing.
            switch (param.type) {
                case "line":
                    break;
                case "position":
                    break;
                case "color":
                    // the value is a hex string rrggbb, each channel goes to its own key
                    String color = param.value;
                    // The value needs at least six characters; for example, FF8000 puts 255, 128
                    // and 0 under the keys starting with r, g and b.
                    String rr = color.substring(0, 2);
                    String gg = color.substring(2, 4);
                    String bb = color.substring(4, 6);
                    AppUtils.logDebug(TAG, "color r" + rr + " g" + gg + " b" + bb);

                    for (String v : param.values.keySet()) {
                        if (v.startsWith("r")) {
                            paramsList.putInt(v, Integer.parseInt(rr, 16));
                        } else if (v.startsWith("g")) {
                            paramsList.putInt(v, Integer.parseInt(gg, 16));
                        } else if (v.startsWith("b")) {
                            paramsList.putInt(v, Integer.parseInt(bb, 16));
                        }
                    }
                    break;
                case "integer":
                    // integer, float, enum, bool and string use only the first key of values as
                    // the argument name. bool values are parsed as ints, so they must be numeric,
                    // such as 0 or 1.
                    key = param.values.keySet().iterator().next();
                    int intValue = Integer.parseInt(param.value);

                    paramsList.putInt(key, intValue);

                    break;

                case "float":
                    key = param.values.keySet().iterator().next();
                    float floatValue = Float.parseFloat(param.value);

                    paramsList.putFloat(key, floatValue);
                    break;

                case "enum":
                    key = param.values.keySet().iterator().next();
                    String enumValue = param.value;
                    paramsList.putString(key, enumValue);
                    break;
                case "bool":
                    key = param.values.keySet().iterator().next();
                    int boolValue = Integer.parseInt(param.value);

                    paramsList.putInt(key, boolValue);
                    break;

                case "string":
                    key = param.values.keySet().iterator().next();
                    String strValue = param.value;
                    // This case never puts a string param keyed path, so the folder path set above
                    // is kept.
                    if (!key.equals("path")) {
                        paramsList.putString(key, strValue);
                    }

                    break;


                default:
                    // Any other type copies every entry of values as a string and ignores value.
                    for (String vkey : param.values.keySet()) {
                        value = param.values.get(vkey);
                        paramsList.putString(vkey, value);
                    }
                    break;
            }

        }

        return paramsList;

    }

    /**
     * Returns null for any name other than ssd, sd, md or hd, and also returns null when the
     * matching map field is null.
     */
    public Map<String, String> getResourcesBySizeName(String resource_size) {
        AppUtils.logDebug(TAG, "get resources by resource_size " + resource_size);
    	Map<String, String> resources;
        switch (resource_size) {
            case OfflineEffect.SSD_SIZE:
                resources = this.resources_ssd;
                break;
            case OfflineEffect.MD_SIZE:
                resources = this.resources_md;
                break;
            case OfflineEffect.SD_SIZE:
                resources = this.resources_sd;
                break;
            case OfflineEffect.HD_SIZE:
                resources = this.resources_hd;
                break;
            default:
            	resources = null;
        }
        
        return resources;
    }


    /**
     * preview_cutout is true when area is not all and full_image is false; quality and area must
     * not be null. md, ld and xld each give one size smaller for a cutout: md gives ssd or sd, ld
     * gives sd or md, xld gives md or hd. cd picks by image_size: up to 700 gives sd, up to 1200
     * gives md, and anything larger gives hd, so 900 gives md. hd, fhd, 4k and orig always give
     * hd, and any other quality falls back to md with an error log.
     */
    public String getSizeName(String quality, String area, boolean full_image, int image_size) {
        final String resource_size;
        boolean preview_cutout = !area.equals("all") && !full_image;

        if ((quality.equals("md") && preview_cutout)) {
            resource_size = OfflineEffect.SSD_SIZE;
            AppUtils.logDebug(TAG, "Selected resources ssd");
        }
        else if ((quality.equals("md") && !preview_cutout) || (quality.equals("ld") && preview_cutout) ||(quality.equals("cd") && image_size <= 700)) {
            resource_size = OfflineEffect.SD_SIZE;
            AppUtils.logDebug(TAG, "Selected resources sd");
        }
        else if ((quality.equals("ld") && !preview_cutout) || (quality.equals("xld") && preview_cutout) || (quality.equals("cd") && image_size <= 1200)) {
            resource_size = OfflineEffect.MD_SIZE;
            AppUtils.logDebug(TAG, "Selected resources md");
        }
        else if ((quality.equals("xld") && !preview_cutout) || (quality.equals("cd") && image_size > 1200) || quality.equals("hd") || quality.equals("fhd") || quality.equals("4k") || quality.equals("orig")) {
            resource_size = OfflineEffect.HD_SIZE;
            AppUtils.logDebug(TAG, "Selected resources hd for quality " + quality);
        }
        else {
            resource_size = OfflineEffect.MD_SIZE;
            AppUtils.logError(TAG, "Quality not recognized: " + quality);
        }
        return resource_size;
    }


    /**
     * Returns null for a null or empty id, or when the folder cannot be created. Favorites are
     * placed under the external files directory and all other effects under the app cache
     * directory.
     */
    public static File getEffectFolder(Context c, String effid) {
        File effect_folder = null;
        if (effid != null && !effid.equals("")) {
            if (FavoritesManager.isFavorite (effid, c))
                effect_folder =  new File (AppUtils.getExternalFilesDir(c), effid);
           else
                effect_folder = new File(AppUtils.getAppCacheDir(c), effid);

            // mkdirs returns false when the folder already exists, so the isDirectory check
            // accepts an existing folder; only a failed creation yields null.
            if (!effect_folder.mkdirs() && !effect_folder.isDirectory()) {
                AppUtils.logError(TAG, "Error creating directory " + effect_folder.getAbsolutePath());
                effect_folder = null;
            }
            else
               AppUtils.logDebug(TAG, "return folder " + effect_folder.getAbsolutePath());

        }
        return effect_folder;
    }

    @Override
    public OfflineEffect clone(){
        OfflineEffect oe;
        try {
            oe = (OfflineEffect) super.clone();
            oe.params = this.params.clone();
        } catch (CloneNotSupportedException cnse) {
            AppUtils.logError (TAG, "Clone not supported!");
            oe = null;
        }
        return oe;
    }
}
