/*
 * Runs three image-processing jobs through NNManager, started from buttons on one screen. The user
 * can pick a content image and an nn1 style image from the gallery, which onActivityResult turns
 * into file paths. Model files for nn2 and nn3 are chosen through dialogs that exchange the choice
 * via AppConfig.selectedModelPath. Each run button starts a new thread with one of three tasks.
 * The tasks share a single busy flag, so only one runs at a time. Each builds a parameter object
 * from the current fields, writes a PPM result that is converted to a JPEG in the external cache,
 * and reports status and the image back on the UI thread.
 */
package io.zentevan.painnt;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvotra.components.dialogs.StyleDialog;
import com.obvotra.components.dialogs.StyleDialog2;
import com.obvotra.components.files.FileSaveUtils;
import com.obvotra.components.images.GlideHelper;
import com.obvotra.components.images.ImageUtils;
import com.obvotra.components.images.PhotoUriDownloader;
import com.obvotra.components.utils.AppConfig;
import com.obvotra.components.utils.AppUtils;
import com.obvotra.components.utils.PermissionUtils;

import io.zentevan.nnstyle.lua.NNManager;
import io.zentevan.nnstyle.lua.Nn1Params;
import io.zentevan.nnstyle.lua.Nn2Params;
import io.zentevan.nnstyle.lua.Nn3Params;

public class TestActivity extends AppCompatActivity {

    private NNManager nnManager;
    private TextView statusText;
    private ImageView resultImage;
    /**
     * Shared by all three tasks, so a run of one kind also blocks the other two. It is volatile
     * because it is cleared outside the lock and read by the next task thread.
     */
    private volatile boolean busy;

    /**
     * Defaults used until the user picks something: the image size passed to every run, plus fixed
     * paths for the content image (used by all runs) and the style image (used only by nn1).
     */
    private int imageSize = 320;
    private String contentImagePath = "/sdcard/DCIM/Camera/portrait1.ppm";
    private String styleImagePath = "/sdcard/DCIM/Camera/picasso.ppm";
    /**
     * Passed only to nn1.
     */
    private int iterations = 30;
    private String nn2ModelPath = "/sdcard/DCIM/Camera/mgans/Picasso.t7";
    /**
     * Noise strength and nn2Layers go only to nn2; nn3Layers goes only to nn3.
     */
    private float noiseStrength = 0.2F;
    private int nn2Layers = 1;
    private String nn3ModelPath = "/sdcard/DCIM/Camera/ulyanov/picasso_nn3.t7";
    private int nn3Layers = 4;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.painnt_main);

        // setup click listener to start nn1 demo
        final Button mButtonNN1 = (Button) findViewById(R.id.button_start_nn1);
        mButtonNN1.setOnClickListener(nn1ClickListener);

        // setup click listener to start nn2 demo
        final Button mButtonNN2 = (Button) findViewById(R.id.button_start_nn2);
        mButtonNN2.setOnClickListener(nn2ClickListener);

        // setup click listener to start nn3 demo
        final Button mButtonNN3 = (Button) findViewById(R.id.button_start_nn3);
        mButtonNN3.setOnClickListener(nn3ClickListener);

        // change photos
        final Button mButtonChangePhoto = (Button) findViewById(R.id.button_change_photo);
        mButtonChangePhoto.setOnClickListener(changePhotoListener);

        // change styles
        final Button mButtonChangeStyleNN1 = (Button) findViewById(R.id.button_change_style_nn1);
        mButtonChangeStyleNN1.setOnClickListener(changeStyleNn1Listener);
        final Button mButtonChangeStyleNN2 = (Button) findViewById(R.id.button_change_style_nn2);
        mButtonChangeStyleNN2.setOnClickListener(changeStyleNn2Listener);
        final Button mButtonChangeStyleNN3 = (Button) findViewById(R.id.button_change_style_nn3);
        mButtonChangeStyleNN3.setOnClickListener(changeStyleNn3Listener);

        statusText = (TextView) findViewById(R.id.text_processing);

        resultImage = (ImageView) findViewById(R.id.painnt_imageView);

        // Obtained once here and reused by every task thread.
        nnManager = NNManager.getInstance(this);

        // Read access is requested at startup, but the runs do not check for it before reading the
        // default paths on external storage.
        if (!PermissionUtils.hasReadStoragePermission(this)) {
            PermissionUtils.requestReadStorage(this);
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults) {
     	// Logs the request code only; grantResults is not read, so the outcome changes nothing
     	// here.
     	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        AppUtils.logDebug("TestActivity", "persmission granted " + requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A canceled pick leaves both current paths unchanged.
        if (resultCode == RESULT_OK) {
            AppUtils.logDebug("TestActivity", "result ok");
            // Request code 0 comes from the photo picker and replaces the content image; 1 comes
            // from the nn1 style picker and replaces the style image. A URI that cannot be
            // resolved stores an empty string as the path.
            if (requestCode == 0) {
                contentImagePath = resolveImagePath(data, getApplicationContext());
                AppUtils.logDebug("TestActivity", "Selected style " + contentImagePath);
            } else if (requestCode == 1) {
                styleImagePath = resolveImagePath(data, getApplicationContext());
                AppUtils.logDebug("TestActivity", "Selected style " + styleImagePath);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private View.OnClickListener changePhotoListener =new View.OnClickListener() {
        public void onClick(View v) {
            // Both pickers query the internal media store and use their request code to tell
            // onActivityResult which path to replace.
            final Intent i = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.INTERNAL_CONTENT_URI);
            i.setType("image/*");
            startActivityForResult(i, 0);
        }
    };

    private View.OnClickListener changeStyleNn1Listener =new View.OnClickListener() {
        public void onClick(View v) {
            final Intent i = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.INTERNAL_CONTENT_URI);
            i.setType("image/*");
            startActivityForResult(i, 1);
        }
    };

    private View.OnClickListener changeStyleNn2Listener =new View.OnClickListener() {
        public void onClick(View v) {
            // Seeds the shared AppConfig.selectedModelPath with the current model before showing
            // the dialog. The callback then copies whatever that field holds back into
            // nn2ModelPath.
            AppConfig.selectedModelPath = nn2ModelPath;
            StyleDialog.createDialog(TestActivity.this, new Runnable() {
                @Override
                public void run() {
                    nn2ModelPath = AppConfig.selectedModelPath;
                    AppUtils.logDebug("TestActivity", "Selected model nn2 " + nn2ModelPath);
                }
            }).show();
        }
    };

    private View.OnClickListener changeStyleNn3Listener =new View.OnClickListener() {
        public void onClick(View v) {
            // Same exchange as for nn2, but through StyleDialog2 and into nn3ModelPath.
            AppConfig.selectedModelPath = nn3ModelPath;
            StyleDialog2.createStyleDialog(TestActivity.this, new Runnable() {
                @Override
                public void run() {
                    nn3ModelPath = AppConfig.selectedModelPath;
                    AppUtils.logDebug("TestActivity", "Selected model nn3 " + nn3ModelPath);
                }
            }).show();
        }
    };

    private View.OnClickListener nn1ClickListener =new View.OnClickListener() {
        public void onClick(View v) {
            // Each click creates a new thread and nothing is queued. A click during another run
            // starts a thread that only logs and exits.
            Thread t = new Thread(nn1Task);
            t.setPriority(Thread.NORM_PRIORITY);
            t.start();
        }
    };

    private View.OnClickListener nn2ClickListener =new View.OnClickListener() {
        public void onClick(View v) {
            Thread t = new Thread(nn2Task);
            t.setPriority(Thread.NORM_PRIORITY);
            t.start();
        }
    };

    private View.OnClickListener nn3ClickListener =new View.OnClickListener() {
        public void onClick(View v) {
            Thread t = new Thread(nn3Task);
            t.setPriority(Thread.NORM_PRIORITY);
            t.start();
        }
    };

    /**
     * Turns a picker result into a filesystem path. Content URIs are copied through
     * PhotoUriDownloader and its filePath is returned; any other URI is resolved by
     * AppUtils.getImagePath. An intent with no URI yields an empty string.
     */
    private String resolveImagePath(Intent data, Context context) {
        String selected_photo_url;
        Uri selectedImageUri = data.getData();
        AppUtils.logDebug("TestActivity", "selected image " + selectedImageUri);
        if (selectedImageUri == null) {
            AppUtils.logError("TestActivity", "Error data " + selectedImageUri);
            return "";
        }
        // URIs from the com.android.gallery3d provider are rewritten to the alternative gallery3d
        // authority in the replace call, keeping the rest of the URI, before the scheme check
        // below.
        if (selectedImageUri.toString().startsWith("content://com.android.gallery3d.provider")) {
            selectedImageUri = Uri.parse(selectedImageUri.toString().replace(
                    "com.android.gallery3d",
                    "com.google.android.gallery3d"));
        }

        String imageUriString = selectedImageUri.toString();
        AppUtils.logDebug("TestActivity", "imageUriString: " + imageUriString);

        if (imageUriString.startsWith("content://")) {
            // ImageUtils is initialised before PhotoUriDownloader is constructed, and the path is
            // read from filePath right after construction.
            ImageUtils.init(context);
            PhotoUriDownloader photo_uri =
                    new PhotoUriDownloader(context, selectedImageUri, null, null);
            selected_photo_url = photo_uri.filePath;
            AppUtils.logDebug("TestActivity", "Downloading to " + selected_photo_url + " from " + selectedImageUri);
        } else {
            selected_photo_url = AppUtils.getImagePath(context, selectedImageUri);
        }
        return selected_photo_url;
    }


    /*
    Run NN1 lua module
     */

    Runnable nn1Task = new Runnable() {
        @Override
        public void run() {
            // One job at a time. A run requested while busy is logged and dropped, not retried.
            // Checked and set together under the lock, and cleared only at the end of this method.
            synchronized (TestActivity.this) {
                if (busy) {
                    AppUtils.logDebug("TestActivity", "handleMessage: return later! I'm busy");
                    return;
                }
                busy = true;
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    statusText.setText("Processing nn1...");
                    statusText.invalidate();
                }
            });

            // Every task writes this same PPM and then the same out.jpg in the external cache, so
            // each result overwrites the last. The busy flag keeps two tasks from writing at once.
            final String tmp_out = "/sdcard/DCIM/Camera/out.ppm";
            final Nn1Params nn1 = new Nn1Params(contentImagePath, styleImagePath, imageSize, iterations, tmp_out);
            // Returns its result code on this worker thread; 0 means success and any other value
            // is reported as an error.
            final int result = nnManager.runNn1(getApplicationContext(), nn1);

            if (result == 0) {
                // The PPM is converted and saved as out.jpg before the UI runnable is posted, so
                // the view loads the new file.
                Bitmap out = AppUtils.loadPpmBitmap(tmp_out);
                FileSaveUtils.saveBitmap(TestActivity.this, out, getExternalCacheDir().getAbsolutePath(), "out.jpg", false);
                AppUtils.logDebug("TestActivity", "saved to " + getExternalCacheDir().getAbsolutePath() + "/out.jpg");
            }

            // Posted to the UI thread because view updates must run there. result is a final
            // local, so the runnable sees this run's code.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AppUtils.logDebug("TestActivity", "run: Finished processing nn1");
                    if (result == 0) {
                        statusText.setText("Finished processing nn1");
                        AppUtils.logDebug("TestActivity", "out " + getExternalCacheDir().getAbsolutePath() + "/out.jpg");
                        GlideHelper.loadSignedImage(TestActivity.this, getExternalCacheDir().getAbsolutePath() + "/out.jpg", resultImage);
                    } else {
                        statusText.setText("Error processing nn1");
                    }
                    statusText.invalidate();
                }
            });
            busy = false;
        }
    };

    /*
    Run NN2 lua module
     */

    Runnable nn2Task = new Runnable() {
        @Override
        public void run() {
            // Same guard as the nn1 task, on the same lock and flag, so nn1, nn2 and nn3 exclude
            // each other.
            synchronized (TestActivity.this) {
                if (busy) {
                    AppUtils.logDebug("TestActivity", "handleMessage: return later! I'm busy");
                    return;
                }
                busy = true;
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    statusText.setText("Processing nn2...");
                    statusText.invalidate();
                }
            });
            final String tmp_out = "/sdcard/DCIM/Camera/out.ppm";

            // nn2 reads this fixed noise file alongside the chosen model and takes no style image.
            final String noise_file = "/sdcard/DCIM/Camera/mgans/noise.ppm";
            // Fields are read once the guard passes, so a pick made during a run applies only to
            // the next run.
            final Nn2Params nn2 = new Nn2Params(contentImagePath, nn2ModelPath, imageSize, nn2Layers, noiseStrength, noise_file, tmp_out);
            final int result = nnManager.runNn2(getApplicationContext(), nn2);

            if (result == 0) {
                Bitmap out = AppUtils.loadPpmBitmap(tmp_out);
                FileSaveUtils.saveBitmap(TestActivity.this, out, getExternalCacheDir().getAbsolutePath(), "out.jpg", false);
                AppUtils.logDebug("TestActivity", "saved to " + getExternalCacheDir().getAbsolutePath() + "/out.jpg");
            }

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AppUtils.logDebug("TestActivity", "run: Finished processing nn2");
                    if (result == 0) {
                        statusText.setText("Finished processing nn2");
                        AppUtils.logDebug("TestActivity", "out " + getExternalCacheDir().getAbsolutePath() + "/out.jpg");
                        GlideHelper.loadSignedImage(TestActivity.this, getExternalCacheDir().getAbsolutePath() + "/out.jpg", resultImage);
                    } else {
                        statusText.setText("Error processing nn2");
                    }
                    statusText.invalidate();
                }
            });
            // Cleared after the UI update is posted, not after it runs, so a new job can start
            // while the status text still shows this one.
            busy = false;
        }
    };

    /*
    Run NN3 lua module
     */

    Runnable nn3Task = new Runnable() {
        @Override
        public void run() {
            // Takes the shared lock and flag exactly like the other two tasks.
            synchronized (TestActivity.this) {
                if (busy) {
                    AppUtils.logDebug("TestActivity", "handleMessage: return later! I'm busy");
                    return;
                }
                busy = true;
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    statusText.setText("Processing nn3...");
                    statusText.invalidate();
                }
            });
            final String tmp_out = "/sdcard/DCIM/Camera/out.ppm";

            // nn3 gets the chosen model and nn3Layers, with no style image or noise.
            final Nn3Params nn3 = new Nn3Params(contentImagePath, nn3ModelPath, imageSize, nn3Layers, tmp_out);
            final int result = nnManager.runNn3(getApplicationContext(), nn3);

            if (result == 0) {
                Bitmap out = AppUtils.loadPpmBitmap(tmp_out);
                FileSaveUtils.saveBitmap(TestActivity.this, out, getExternalCacheDir().getAbsolutePath(), "out.jpg", false);
                AppUtils.logDebug("TestActivity", "saved to " + getExternalCacheDir().getAbsolutePath() + "/out.jpg");
            }

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AppUtils.logDebug("TestActivity", "run: Finished processing nn3");
                    if (result == 0) {
                        statusText.setText("Finished processing nn3");
                        AppUtils.logDebug("TestActivity", "out " + getExternalCacheDir().getAbsolutePath() + "/out.jpg");
                        GlideHelper.loadSignedImage(TestActivity.this, getExternalCacheDir().getAbsolutePath() + "/out.jpg", resultImage);
                    } else {
                        // On failure the previous result image stays on screen and only the status
                        // text changes.
                        statusText.setText("Error processing nn3");
                    }
                    statusText.invalidate();
                }
            });
            // Written without the lock; volatile makes the write visible to the next task thread
            // that checks it.
            busy = false;
        }
    };
}
