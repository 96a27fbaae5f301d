package io.zentevan.painnt;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.view.View;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The start (README): the program as Android starts it, under Robolectric, against the local server.
 * Opens the launcher activity from the manifest, follows each activity that it starts, prints each
 * screen's class and visible texts and saves a PNG of it to target/screens/. Run on its own with
 * -Dtest=Launcher; the build's test run leaves it out (its name is no test's name).
 */
public class Launcher extends AppTestBase {

    private int shot;

    @Test
    public void start() throws IOException {
        System.out.println("Local server: " + server.url());
        System.out.println("Application: " + app.getClass().getName());
        launchFromHome("first launch");
        launchFromHome("second launch");
    }

    private void launchFromHome(String label) throws IOException {
        System.out.println("== " + label);
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = launch(launcherClass(intent), intent);
        for (int step = 0; activity != null && step < 5; step++) {
            idle(3000);
            show(activity);
            Intent next = nextStarted(activity);
            if (next == null && activity instanceof Onboarding) {
                // The user leaves the onboarding with its skip button.
                activity.findViewById(R.id.intro_btn_skip).performClick();
                next = nextStarted(activity);
            }
            activity = next == null ? null : launch(launcherClass(next), next);
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> launcherClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private void show(Activity activity) throws IOException {
        View decor = activity.getWindow().getDecorView();
        System.out.println("-- screen " + activity.getClass().getName());
        for (String text : texts(decor)) {
            System.out.println("   " + text);
        }
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        decor.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        File file = new File(dir, String.format("%02d-%s.png", ++shot, activity.getClass().getSimpleName()));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   saved " + file);
    }
}
