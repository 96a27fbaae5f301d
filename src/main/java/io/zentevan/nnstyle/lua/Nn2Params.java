/*
 * Holds the arguments runNn2 checks and forwards to executeNN2 through package-private fields.
 * setDefaults runs first, then the constructor assigns every field, so the caller's values replace
 * the defaults; a null path makes runNn2's integrity check throw.
 */
package io.zentevan.nnstyle.lua;

public class Nn2Params {
    String inputFile;
    String modelFile;
    int maxSize;
    int iterations;
    float noise;
    String noiseFile;
    String outputFile;

    public Nn2Params(String input_file, String model_file, int max_size, int iters, float noise, String noise_file, String output_file) {
        setDefaults();
        this.inputFile = input_file;
        this.modelFile = model_file;
        this.maxSize = max_size;
        this.iterations = iters;
        this.noise = noise;
        this.noiseFile = noise_file;
        this.outputFile = output_file;
    }

    private void setDefaults() {
        modelFile = "/sdcard/DCIM/Camera/mgans/Picasso.t7";
        maxSize = 300;
        iterations = 1;
        noise = 0.2f;
        noiseFile = "/sdcard/DCIM/Camera/mgans/noise.ppm";
        outputFile = "/sdcard/DCIM/Camera/out.ppm";
    }
}
