/*
 * Data holder that Gson fills from an effect's JSON: three nested sections under the keys nn1, nn2
 * and nn3, plus a tile overlap. Each section carries an enabled flag kept as a string and a
 * resources key. After download, the effect manager resolves resources to a local file and stores
 * it through the section's path setter. The nn3 section also carries an iteration count, a
 * face-detection flag and a list of trained versions.
 */
package io.zentevan.nnstyle.util;

import android.support.annotation.Keep;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Class to hold basic parameters of a NN model parsed from json
 */

public class NNParams {

    @Expose
    @SerializedName("nn1")
    public StyleParams style;

    @Expose
    @SerializedName("nn2")
    public ModelParams model;

    @Expose
    @SerializedName("nn3")
    public Nn3 nn3;

    /**
     * Stays at 50 when the JSON has no overlap key, because Gson creates the object with its
     * no-argument constructor before filling fields.
     */
    @Expose
    @SerializedName("overlap")
    public int overlap = 50; // default value

    /**
     * Holds nn1 params
     */
    public static class StyleParams {
        @Expose
        @SerializedName("enabled")
        private String enabled;

        @Expose
        @SerializedName("resources")
        public String resources;

        public String stylePath;

        public boolean isEnabled() {
            // Only the exact string "true" enables the section; values such as "True" or "1" count
            // as disabled.
            return enabled.equals("true");
        }

        public void setStylePath(String style_path) {
            stylePath = style_path;
        }
    }

    /**
     * Holds nn2 params
     */
    public static class ModelParams {
        @Expose
        @SerializedName("enabled")
        private String enabled;

        @Expose
        @SerializedName("resources")
        public String resources;

        public String modelPath;

        public boolean isEnabled() {
            return enabled.equals("true");
        }

        public void setModelPath(String model_path) {
            modelPath = model_path;
        }
    }

    /**
     * Holds nn3 params
     */
    public static class Nn3 {
        @Expose
        @SerializedName("enabled")
        private String enabled;

        @Expose
        @SerializedName("resources")
        public String resources;

        @Keep
        @Expose
        @SerializedName("num_iterations")
        public int num_iterations = 1; // default value

        @Expose
        public String modelPath;

        @Expose
        @SerializedName("detect_faces")
        public String detectFaces;

        @Expose
        @SerializedName("trained_versions")
        public int[] trainedVersions;

        public boolean isEnabled() {
            return enabled.equals("true");
        }

        public void setModelPath(String model_path) {
            modelPath = model_path;
        }
    }
}
