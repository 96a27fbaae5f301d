/*
 * Before each test, writes a 200×100 PPM photo and three seeded model files under the fixed camera
 * folder. Each test then runs the debug screen's processing buttons, and everything created is
 * removed afterwards. Setup records either the highest folder it had to create or each file and
 * folder it made, and teardown deletes by whichever was recorded. Each run checks the status text,
 * that the shown output keeps the photo's 2:1 shape, and that the saved out.jpg is 320×160.
 */
package io.zentevan.painnt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Job 25: the debug screen (TestActivity) runs the NN tests through NNManager on the engine
 * stand-in, on the photo and model files it reads from fixed /sdcard/DCIM/Camera paths (the host's
 * paths under Robolectric: made here, removed afterwards).
 */
public class DebugScreenTest extends AppTestBase {

    private static final File CAMERA = new File("/sdcard/DCIM/Camera");
    private static final int PHOTO_W = 200;
    private static final int PHOTO_H = 100;

    /** The first folder of CAMERA's path that this test made (removed whole), or null. */
    private File madeRoot;
    /**
     * Files and folders made by made(), in creation order. They are popped last-first, so a file
     * goes before the folder holding it.
     */
    private final Deque<File> madeFiles = new ArrayDeque<>();

    @Before
    public void makePhotoAndModels() throws IOException {
        // Walks up from CAMERA while each folder is missing, and the last missing one becomes
        // madeRoot. If /sdcard exists but DCIM does not, madeRoot ends as /sdcard/DCIM; if CAMERA
        // already exists, madeRoot stays null. JUnit builds a new instance for each test, so
        // madeRoot starts null every time.
        for (File f = CAMERA; f != null && !f.exists(); f = f.getParentFile()) {
            madeRoot = f;
        }
        assertTrue("cannot make " + CAMERA, CAMERA.isDirectory() || CAMERA.mkdirs());
        writePhoto("portrait1.ppm");
        writePhoto("picasso.ppm");
        // Only these three models are written, so choosing any other model, such as Pollock, finds
        // no file.
        writeModel("nin/nin_net2.dat", 1);
        writeModel("mgans/Kandinsky_Complex.t7", 2);
        writePhoto("mgans/noise.ppm");
        writeModel("ulyanov/starry.t7", 3);
    }

    @After
    public void removeThem() {
        // out.ppm is not made through made(), so it is added here to be removed in the per-file
        // case. When madeRoot is set, the whole tree goes, with out.ppm in it.
        madeFiles.push(new File(CAMERA, "out.ppm"));
        if (madeRoot != null) {
            delete(madeRoot);
        } else {
            while (!madeFiles.isEmpty()) {
                delete(madeFiles.pop());
            }
        }
    }

    @Test
    public void job25_runsNn3Nn2AndNn1WithTheChosenModelsAndShowsTheOutput() {
        TestActivity screen = open();

        choose(screen, R.id.button_change_style_nn3, "Starry");
        Bitmap nn3 = run(screen, R.id.button_start_nn3, "Finished processing nn3");
        // The output is 320 wide against the photo's 200, a scale of 1.6, so output pixel (80, 40)
        // matches photo pixel (50, 25), which is rgb(90, 85, 155). The summed channel difference
        // must exceed 30 for the photo to count as changed.
        int before = photoColour(50, 25);
        int after = nn3.getPixel(80, 40);
        int change = Math.abs(Color.red(before) - Color.red(after)) + Math.abs(Color.green(before) - Color.green(after))
                + Math.abs(Color.blue(before) - Color.blue(after));
        assertTrue("the model's style changed the photo", change > 30);

        choose(screen, R.id.button_change_style_nn2, "Kandinsky_Complex");
        run(screen, R.id.button_start_nn2, "Finished processing nn2");

        // No model is chosen for nn1 here; only the status and output checks run.
        run(screen, R.id.button_start_nn1, "Finished processing nn1");
    }

    @Test
    public void cancelledChoiceKeepsTheModelAndAMissingModelShowsTheError() {
        TestActivity screen = open();

        choose(screen, R.id.button_change_style_nn3, "Starry");
        // The Pollock pick is left through the center button, so the run still uses Starry and
        // succeeds.
        choose(screen, R.id.button_change_style_nn3, "Pollock", R.id.button_center);
        run(screen, R.id.button_start_nn3, "Finished processing nn3");
        // The output is deleted so that the final check can tell whether the failing run wrote a
        // new one.
        new File(screen.getExternalCacheDir(), "out.jpg").delete();

        choose(screen, R.id.button_change_style_nn3, "Pollock");
        screen.findViewById(R.id.button_start_nn3).performClick();
        // Pollock has no model file, so the run must end with the error status and leave no
        // out.jpg to decode.
        assertTrue(waitFor(() -> "Error processing nn3".equals(status(screen)), 10000));
        assertNull("no new output", BitmapFactory.decodeFile(new File(screen.getExternalCacheDir(), "out.jpg").getPath()));
    }

    ///////////////////////////// Helpers /////////////////////////////

    /**
     * The app was used before (Main installs the engine's ml.lua at its start); the debug screen
     * is then started by an intent.
     */
    private TestActivity open() {
        launch(Main.class, null);
        return launch(TestActivity.class, new Intent(app, TestActivity.class));
    }

    /** Opens a model dialog with its button, picks the named model and presses OK (or the given button). */
    private static void choose(TestActivity screen, int button, String model) {
        choose(screen, button, model, R.id.button_right);
    }

    private static void choose(TestActivity screen, int button, String model, int dialogButton) {
        screen.findViewById(button).performClick();
        // The short idles let the dialog open and close before it is read and checked.
        idle(100);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // A model is matched by exact RadioButton text anywhere in the dialog's view tree.
        RadioButton item = find(dialog.getWindow().getDecorView(), model);
        assertNotNull("no model " + model, item);
        item.performClick();
        dialog.findViewById(dialogButton).performClick();
        idle(100);
        assertTrue(!dialog.isShowing());
    }

    /** Runs a test with its button; returns the output the screen shows (decoded as saved). */
    private static Bitmap run(TestActivity screen, int button, String done) {
        screen.findViewById(button).performClick();
        // The failure message carries the last status, so a wrong outcome shows what the screen
        // said.
        assertTrue("status: " + status(screen), waitFor(() -> done.equals(status(screen)), 10000));
        ImageView result = screen.findViewById(R.id.painnt_imageView);
        assertTrue("no output shown", waitFor(() -> result.getDrawable() != null, 5000));
        // The drawable's width over height must be 2 within 0.05, the same as the photo's 200/100.
        assertEquals(2f, (float) result.getDrawable().getIntrinsicWidth() / result.getDrawable().getIntrinsicHeight(), 0.05f);
        // The file is decoded again rather than taken from the ImageView, so the pixels returned
        // are those of the saved JPEG.
        Bitmap out = BitmapFactory.decodeFile(new File(screen.getExternalCacheDir(), "out.jpg").getPath());
        assertNotNull(out);
        assertEquals(320, out.getWidth());
        assertEquals(160, out.getHeight());
        return out;
    }

    private static String status(TestActivity screen) {
        return String.valueOf(((TextView) screen.findViewById(R.id.text_processing)).getText());
    }

    private static RadioButton find(View view, String text) {
        // Searches depth-first: the first RadioButton in child order whose text equals text wins,
        // and null comes back if there is none.
        if (view instanceof RadioButton && text.equals(String.valueOf(((RadioButton) view).getText()))) {
            return (RadioButton) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                RadioButton found = find(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A smooth colour ramp, the test's photo. */
    private static int photoColour(int x, int y) {
        // For x in 0..199 and y in 0..99 the channels stay in range: red 40..239, green 60..159,
        // and blue from 180 down to 81.
        return Color.rgb(40 + x, 60 + y, 180 - x / 2);
    }

    /** Writes the photo as binary PPM (P6), the format the screen's files have. */
    private void writePhoto(String name) throws IOException {
        // The ASCII header "P6\n200 100\n255\n" is followed by 200 × 100 × 3 = 60000 bytes of RGB,
        // row by row from the top.
        StringBuilder header = new StringBuilder("P6\n").append(PHOTO_W).append(' ').append(PHOTO_H).append("\n255\n");
        byte[] data = new byte[PHOTO_W * PHOTO_H * 3];
        int i = 0;
        for (int y = 0; y < PHOTO_H; y++) {
            for (int x = 0; x < PHOTO_W; x++) {
                int c = photoColour(x, y);
                data[i++] = (byte) Color.red(c);
                data[i++] = (byte) Color.green(c);
                data[i++] = (byte) Color.blue(c);
            }
        }
        try (OutputStream out = new FileOutputStream(made(name))) {
            out.write(header.toString().getBytes("US-ASCII"));
            out.write(data);
        }
    }

    /** A model file: bytes of its own (the engine stand-in's style comes from them). */
    private void writeModel(String name, int seed) throws IOException {
        // A fixed seed gives the same 4096 bytes on every run and different bytes for each model.
        byte[] data = new byte[4096];
        new java.util.Random(seed).nextBytes(data);
        try (OutputStream out = new FileOutputStream(made(name))) {
            out.write(data);
        }
    }

    private File made(String name) {
        File file = new File(CAMERA, name);
        // Pushes each missing parent, deepest first, up to the first one that exists. For
        // "mgans/noise.ppm", written after the Kandinsky model, nothing is pushed, since mgans
        // already exists.
        for (File dir = file.getParentFile(); !dir.exists(); dir = dir.getParentFile()) {
            madeFiles.push(dir);
        }
        file.getParentFile().mkdirs();
        madeFiles.push(file);
        return file;
    }

    private static void delete(File file) {
        // listFiles returns null for a plain file, which ends the recursion. Children are removed
        // first because File.delete removes a folder only when it is empty.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
