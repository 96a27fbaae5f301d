/*
 * Holds the arguments runNn1 reads directly from its package-private fields. The constructor
 * applies setDefaults first and then overwrites every field except modelPath, which keeps its
 * default.
 */
package io.zentevan.nnstyle.lua;

public class Nn1Params {
    String contentImage;
    String styleImage;
    int imageSize;
    int numIterations;
    String outputFile;
    String modelPath;

    public Nn1Params(String content_image, String style_image, int image_size, int num_iterations, String output_file) {
        setDefaults();
        this.contentImage = content_image;
        this.styleImage = style_image;
        this.imageSize = image_size;
        this.numIterations = num_iterations;
        this.outputFile = output_file;
    }

    private void setDefaults() {
        imageSize = 300;
        numIterations = 20;
        modelPath = "/sdcard/DCIM/Camera/nin/nin_net2.dat";
        outputFile = "/sdcard/DCIM/Camera/out.ppm";
    }
}
