/*
 * Holds the arguments runNn3 checks and forwards to executeNN3 through package-private fields.
 * setDefaults runs first and the constructor then assigns all five fields, so each passed value
 * wins.
 */
package io.zentevan.nnstyle.lua;

public class Nn3Params {
    String inputFile;
    String modelFile;
    int maxSize;
    int noiseDepth;
    String outputFile;

    public Nn3Params(String input_file, String model_file, int max_size, int noise_depth, String output_file) {
        setDefaults();
        this.inputFile = input_file;
        this.modelFile = model_file;
        this.maxSize = max_size;
        this.noiseDepth = noise_depth;
        this.outputFile = output_file;
    }

    private void setDefaults() {
        modelFile = "/sdcard/DCIM/Camera/ulyanov/picasso_nn3.t7";
        maxSize = 300;
        noiseDepth = 4;
        outputFile = "/sdcard/DCIM/Camera/out.ppm";
    }
}
