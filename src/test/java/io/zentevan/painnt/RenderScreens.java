package io.zentevan.painnt;

import static io.zentevan.painnt.AppTestBase.idle;
import static io.zentevan.painnt.AppTestBase.launch;
import static io.zentevan.painnt.AppTestBase.nextStarted;
import static io.zentevan.painnt.AppTestBase.waitFor;
import static io.zentevan.painnt.MainScreen.gridTitles;
import static io.zentevan.painnt.MainScreen.openFromDrawer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;

import com.obvotra.components.R;

import io.zentevan.ipvm.CropActivity;
import io.zentevan.stubs.engine.ShadowIpvm;
import io.zentevan.stubs.engine.ShadowNNManager;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * What the render and result tests do as the app's user: a photo of their own, the effect chosen
 * on Main, the photo picked through the gallery and the crop screen, Go, the end of the render.
 */
final class RenderScreens {

    static final int RED = Color.rgb(200, 40, 40);
    static final int BLUE = Color.rgb(40, 60, 200);

    private RenderScreens() {
    }

    /**
     * Each test starts as a new process does: no effect, photo, quality or frame chosen yet, an
     * engine not yet set up (Robolectric runs no resetter of the shadows listed in its config, so
     * the engine stand-in's are run here: NNManager would keep an earlier test's folders) and no
     * FileProvider roots cached from an earlier test's folders.
     */
    static void freshState() {
        ReflectionHelpers.setStaticField(OptionsBox.class, "instance", null);
        ShadowNNManager.reset();
        ShadowIpvm.reset();
        ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    /** A 400x300 photo made by the test: red on the left half, blue on the right. */
    static File photo(Context context, String name) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(BLUE);
        Canvas canvas = new Canvas(bitmap);
        canvas.clipRect(0, 0, 200, 300);
        canvas.drawColor(RED);
        File file = new File(context.getExternalCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file;
    }

    /** A content Uri, as galleries and sharing apps hand out, whose content is the file. */
    static Uri contentUri(Context context, File file) throws IOException {
        Uri uri = Uri.parse("content://com.example.gallery/photos/" + Math.abs(file.getName().hashCode()));
        shadowOf(context.getContentResolver()).registerInputStream(uri, new FileInputStream(file));
        return uri;
    }

    static int distance(int a, int b) {
        return Math.abs(Color.red(a) - Color.red(b)) + Math.abs(Color.green(a) - Color.green(b))
                + Math.abs(Color.blue(a) - Color.blue(b));
    }

    /**
     * The image is the test photo (photo()) rendered: its shape, longest side longSide,
     * its two halves still apart, each in another colour than the photo's.
     */
    static void assertRenderedFromPhoto(String path, int longSide) {
        assertRenderedFromPhoto(BitmapFactory.decodeFile(path), longSide);
    }

    static void assertRenderedFromPhoto(Bitmap result, int longSide) {
        assertNotNull(result);
        assertEquals(longSide, result.getWidth());
        assertEquals(longSide * 3 / 4, result.getHeight(), 1);
        int left = result.getPixel(result.getWidth() / 4, result.getHeight() / 2);
        int right = result.getPixel(result.getWidth() * 3 / 4, result.getHeight() / 2);
        assertTrue(Integer.toHexString(left), distance(left, RED) > 20 && distance(left, RED) < distance(left, BLUE));
        assertTrue(Integer.toHexString(right), distance(right, BLUE) > 20 && distance(right, BLUE) < distance(right, RED));
    }

    /** Taps the effect titled title in a category of Main's drawer; returns the preview it opens. */
    static PreviewActivity openPreview(Main main, String category, String title) {
        openFromDrawer(main, category);
        int position = gridTitles(main).indexOf(title);
        assertTrue(title, position >= 0);
        GridView grid = main.findViewById(R.id.gridview_fml);
        shadowOf(main).clearNextStartedActivities();
        grid.performItemClick(grid.getChildAt(position - grid.getFirstVisiblePosition()), position, position);
        Intent preview = nextStarted(main);
        assertEquals(PreviewActivity.class.getName(), preview.getComponent().getClassName());
        return launch(PreviewActivity.class, preview);
    }

    /** The button of a view tree whose text is text, or null. */
    static Button button(View root, String text) {
        if (root instanceof Button && text.equals(((Button) root).getText().toString())) {
            return (Button) root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            Button b = button(((ViewGroup) root).getChildAt(i), text);
            if (b != null) {
                return b;
            }
        }
        return null;
    }

    /** Opens the crop screen the activity started, taps OK and hands its result back. */
    static void cropAndReturn(Activity screen, Intent cropIntent) {
        assertEquals(CropActivity.class.getName(), cropIntent.getComponent().getClassName());
        CropActivity crop = launch(CropActivity.class, cropIntent);
        button(crop.getWindow().getDecorView(), crop.getString(android.R.string.ok)).performClick();
        assertTrue(crop.isFinishing());
        shadowOf(screen).receiveResult(cropIntent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        idle(200);
    }

    /** The user changes the photo: the picker's gallery button, the gallery's answer, the crop screen's OK. */
    static void pickFromGallery(Activity screen, File photo) throws IOException {
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        screen.findViewById(R.id.preview_change_photo).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        assertTrue(picker.isShowing());
        picker.findViewById(R.id.gallery).performClick();
        Intent gallery = nextStarted(screen);
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        shadowOf(screen).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(contentUri(screen, photo)));
        assertTrue(waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null, 5000));
        cropAndReturn(screen, nextStarted(screen));
    }

    /** Taps Go; returns the progress screen it opens. */
    static ProgressGrid go(PreviewActivity preview) {
        shadowOf(preview).clearNextStartedActivities();
        preview.findViewById(R.id.preview_go).performClick();
        Intent go = nextStarted(preview);
        assertEquals(ProgressGrid.class.getName(), go.getComponent().getClassName());
        return launch(ProgressGrid.class, go);
    }

    /** The screen the progress screen opens when the render ends. */
    static Intent ended(ProgressGrid grid) {
        Intent[] next = new Intent[1];
        assertTrue("render did not end", waitFor(() -> (next[0] = nextStarted(grid)) != null, 30000));
        assertEquals(Done.class.getName(), next[0].getComponent().getClassName());
        return next[0];
    }
}
