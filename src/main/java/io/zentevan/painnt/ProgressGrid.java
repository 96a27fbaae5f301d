/*
 * Runs one style effect on the chosen photo and shows its progress, elapsed time and finished
 * tiles on screen. Loading is a chain of callbacks: onCreate starts the NN params load,
 * onParamsLoaded starts the offline effect parse, and onParsed starts addEffectTask on a new
 * thread. The task manager then reports back through reportProgress, which draws each finished
 * tile into a square grid. The run ends in reportPath, which opens the done screen, or in
 * reportCode, onCancel2 or a failed reportFlag, which show the retry and cancel buttons. retry
 * runs the chain again, from the params load or straight from the effect thread.
 */
package io.zentevan.painnt;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.ExifInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obvotra.components.activities.TrackedActivity;
import com.obvotra.components.images.GlideHelper;
import com.obvotra.components.images.ImageUtils;
import com.obvotra.components.images.byakugallery.BigTouchImageView;
import com.obvotra.components.images.byakugallery.TileBitmapDrawable;
import com.obvotra.components.utils.AppConfig;
import com.obvotra.components.utils.AppUtils;
import com.obvotra.components.utils.Tile;

import io.zentevan.ipvm.ProgressListener;
import io.zentevan.nnstyle.util.NNParams;
import io.zentevan.nnstyle.util.NNParamsCallback;
import io.zentevan.nnstyle.util.NNParamsLoader;
import io.zentevan.taskmanager.OfflineEffect;
import io.zentevan.taskmanager.ParseCallback;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class ProgressGrid extends TrackedActivity implements ProgressListener, NNParamsCallback,
        ParseCallback {

    /**
     * Owns the effect run. It comes from saved state, from the intent extras or from a new build
     * in onCreate, and it is saved again in onSaveInstanceState.
     */
    private EffectTaskManagerPnnt taskManager;
    private OptionsBox effectSettings;
    /**
     * Ticks once a second to update the elapsed label. It is cancelled on pause, destroy, error
     * and finish, and is replaced each time scheduleElapsedTimer runs.
     */
    private Timer elapsedTimer;
    /**
     * Wall-clock start of the current run in milliseconds. It is reset only by startElapsedTimer,
     * so a resume keeps counting from the first start.
     */
    private long startTime;
    /**
     * Set once reportPath has handled the result; onResume then leaves the timer stopped.
     */
    private boolean finished;
    /**
     * Image from the intent extras, drawn at 0.6 alpha behind the progress until the first tile
     * arrives.
     */
    private String lastPreviewImage;
    /**
     * Largest native heap allocation in MB seen in reportProgress; it is only tracked and logged
     * when memory debugging is on.
     */
    private float peakMemory;
    /**
     * Guards generateGrid so the tile views are built once per run; showTile draws nothing until
     * it is true.
     */
    private boolean gridGenerated;
    /**
     * Tile views indexed [i][j] in the order generateGrid adds them to the grid; showTile uses a
     * tile's x as i and its y as j.
     */
    private ImageView[][] tileViews;
    /**
     * Cached paid state, read again in onResume. When the manager is built here or the intent
     * gives no watermark flag, an unpaid user gets a watermark.
     */
    private boolean isPaid;
    private boolean restored;
    /**
     * Read from the intent and passed unchanged to the done screen, together with offerPurchase.
     */
    private boolean notOffers;
    private boolean offerPurchase;

    /**
     * Photo path from the intent. layoutGrid reads its pixel size to give the tile grid the
     * photo's aspect ratio.
     */
    private String selectedPhoto = null;

    /**
     * When set, the done screen opens as soon as processing finishes.
     */
    boolean watermarkOnDone = true;

    /**
     * Runs on the thread made by startEffectThread, so the manager's version checks and downloads
     * stay off the UI thread.
     */
    Runnable addEffectTask = new Runnable() {
        @Override
        public void run() {
            // Version checks and resource downloads go over the network: off the UI thread.
            taskManager.validateEffectVersions();
            taskManager.prepareEffect();
            // canStart gates the run. The error log says it fails when no photo is selected, and
            // then nothing is started and no progress callback follows.
            if (taskManager.canStart())  {
                AppUtils.logDebug("ProgressGrid",
                        "added effect with image " + taskManager.sourceImagePath);
                taskManager.runEffect();
                // A new run starts with the grid not yet built, so the next reportProgress with a
                // memory limit above 1 rebuilds it for this run.
                peakMemory = 0;
                gridGenerated = false;
            } else {
                AppUtils.logError("ProgressGrid", "ERROR: no photo selected!");
            }
        }
    };

    @Override
    protected void onResume() {
        // The paid state can change while another screen is in front, so it is refreshed on every
        // resume.
        isPaid = UserItem.isPaid(this);
        // onPause cancels the timer, so it is rescheduled here while the effect is still running.
        // startTime is not reset, so the elapsed time keeps counting from the original start.
        if (!finished && getRetryCancelLayout().getVisibility() != View.VISIBLE) {
            scheduleElapsedTimer();
        }
        super.onResume();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // layoutGrid reads the frame's current width and height, so it runs 300 ms after the
        // configuration change rather than right away.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The memory limit is a tile count, and its square root is the grid side: a limit
                // of 16 gives a 4 by 4 layout.
                layoutGrid(getGridLayout(), (int) Math.sqrt(taskManager.getMemoryLimit()),
                        getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
            }
        }, 300);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.progress_grid_activity);

        this.effectSettings = OptionsBox.getInstance(this);

        isPaid = UserItem.isPaid(this);
        AppUtils.setActionBarTitle(this, getString(R.string.processing), 0);
        AppUtils.setHomeAsUpEnabled(this, true);

        // After a process restart the manager and the effect keys come back from the bundle filled
        // in by onSaveInstanceState.
        if (savedInstanceState != null) {
            this.taskManager = savedInstanceState.getParcelable("effectTaskManager");
            this.effectSettings.itemKey = savedInstanceState.getString("ipvmEffectString");
            this.effectSettings.itemType = savedInstanceState.getString("nnEffectString");
            this.effectSettings.chosenName = savedInstanceState.getString("selectedQuality");
            AppUtils.logDebug(getClass().getSimpleName(),
                    "restore instance " + this.taskManager);
            restored = true;
        }

        // This runs after the saved-state restore. Whenever the intent has extras it replaces
        // taskManager with the intent's copy, and if that copy is null a new manager is built
        // below.
        readIntentExtras();

        // An existing manager is rebound to this activity as its context and listener. Its effect
        // data is then copied back into the shared settings, so the rest of the screen reads the
        // same values as a fresh start.
        if (this.taskManager!= null) {
            this.taskManager.setAppContext(this, this);
            this.taskManager.active = true;
            this.taskManager.restored = true;
            this.taskManager.firstRun = false;
            this.effectSettings.itemId = this.taskManager.effectId;
            this.effectSettings.itemTitle = this.taskManager.effectName;
            this.effectSettings.author = this.taskManager.effectCreator;
            this.effectSettings.thumbMdUrl = this.taskManager.thumbMedium;
            this.effectSettings.thumbLgUrl = this.taskManager.thumbLarge;
            this.effectSettings.chosenIndex = this.taskManager.chosenIndex;
            this.effectSettings.setPhotoPath(this.taskManager.sourceImagePath);
        } else {
            // The manager is built from the shared settings; the watermark argument is true only
            // for unpaid users.
            this.taskManager = new EffectTaskManagerPnnt(this, this, this.effectSettings.itemId,
                    this.effectSettings.itemTitle, this.effectSettings.author,
                    this.effectSettings.thumbMdUrl, this.effectSettings.thumbLgUrl, "", "armv7",
                    !this.isPaid());
            this.taskManager.setSourceImagePath(this.effectSettings.photoPath);
            this.taskManager.setQuality(this.effectSettings.chosenName);
            this.taskManager.setChosenIndex(this.effectSettings.chosenIndex);
        }

        setupButtons();

        finished = false;

        // Starts the load chain; onParamsLoaded is called back when the params are ready.
        NNParamsLoader.parseParamsAsync(this, this.effectSettings.itemType, this);

        // The label is shown as 0:00 until the timer's first tick one second later.
        startElapsedTimer();
    }

    private void startElapsedTimer() {
        String elapsed_string = String.format(Locale.getDefault(),"%d:%02d", 0, 0);
        getElapsedText().setText(elapsed_string);

        showPreview();

        // The start time is taken only after the preview is shown, so the first tick reads about
        // one second.
        startTime = System.currentTimeMillis();
        scheduleElapsedTimer();

    }

    private void scheduleElapsedTimer() {
        try {
            // Any earlier timer is stopped first, so that no more than one timer writes to the
            // label.
            if (elapsedTimer != null) {
                elapsedTimer.purge();
                elapsedTimer.cancel();
            }
            elapsedTimer = new Timer();
            // The first run is after 1000 ms, and runs follow every 1000 ms at a fixed rate.
            elapsedTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    // Timer callbacks run on the timer's own thread, so the view update is posted
                    // to the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                long time = System.currentTimeMillis() - startTime;

                                // Example: 125000 ms gives minutes 2 and seconds 125 % 60 = 5,
                                // shown as "2:05".
                                long minutes = time / 60000L;
                                long seconds = time / 1000L;
                                seconds %= 60;
                                String elapsed_string = String.format(Locale.getDefault(),
                                        "%d:%02d", minutes, seconds);
                                getElapsedText().setText(elapsed_string);

                            } catch (OutOfMemoryError e) {
                                AppUtils.printStackTrace(e);
                            }
                        }
                    });
                }
            }, 1000, 1000);
        } catch (OutOfMemoryError e) {
            AppUtils.printStackTrace(e);
        }
    }

    /**
     * Copies the launch extras into fields, the shared settings and the intent's task manager.
     * Nothing is read when the intent has no extras.
     */
    private void readIntentExtras() {
        Bundle b = this.getIntent().getExtras();
        if (b != null) {
            selectedPhoto = b.getString("selected_photo", null);
            AppUtils.logDebug(getClass().getSimpleName(), "selected_photo: " + selectedPhoto);
            lastPreviewImage = b.getString("last_preview_image");
            notOffers = b.getBoolean("not_offers", false);
            offerPurchase = b.getBoolean("offer_purchase", false);

            // With no watermark extra, the default follows the cached paid state: unpaid users get
            // a watermark.
            boolean watermark = b.getBoolean("watermark", !isPaid());
            Frame frame = null;
            try {
                // A "frame" extra that is not a Parcelable raises ClassCastException. The value is
                // then logged as an int and frame stays null.
                frame = b.getParcelable("frame");
            } catch (ClassCastException e) {
                AppUtils.logErrorWithThrowable(getClass().getSimpleName(),
                        "ClassCastException in frame: value " + b.getInt("frame"), e);
            }

            this.effectSettings.chosenName = b.getString("quality");
            AppUtils.logDebug(getClass().getSimpleName(),
                    "Setting quality " + this.effectSettings.chosenName);

            // The run settings from the extras are applied only when the intent carries a manager;
            // otherwise only an error is logged.
            this.taskManager = b.getParcelable("effectTaskManager");
            if (this.taskManager ==  null) {
                AppUtils.logError(getClass().getSimpleName(), "ERROR etm not restored");
            } else {
                this.taskManager.setQuality(this.effectSettings.chosenName);
                this.taskManager.watermark = watermark;
                this.taskManager.frame = frame;
                // The iteration count defaults to 8000 when the extra is absent.
                this.taskManager.numIterations = b.getInt("num_iterations", 8000);
                AppUtils.logDebug(getClass().getSimpleName(),
                        "overlap " + this.taskManager.overlap + " iter "
                                + this.taskManager.numIterations);
            }

            String outFile = b.getString("output_file");
        }
    }

    private TextView getElapsedText() {
        return (TextView) findViewById(R.id.elapsed_text);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        AppUtils.logDebug(getClass().getSimpleName(),
                "on save instance " + this.taskManager);

        // The manager is saved whole together with the three settings strings that onCreate reads
        // back.
        outState.putParcelable("effectTaskManager", this.taskManager);
        outState.putString("ipvmEffectString", this.effectSettings.itemKey);
        outState.putString("nnEffectString", this.effectSettings.itemType);
        outState.putString("selectedQuality", this.effectSettings.chosenName);
        super.onSaveInstanceState(outState);

    }

    @Override
    protected void onPause() {
        super.onPause();

        // The timer stops while the screen is paused; onResume schedules it again if the run is
        // still going.
        if (elapsedTimer != null) {
            elapsedTimer.purge();
            elapsedTimer.cancel();
        }
    }

    @Override
    public void onParamsLoaded(NNParams nn_params) {
        // The params are stored on the manager before the null check. A null result then throws
        // instead of moving on to the parse.
        this.taskManager.setNnParams(nn_params);
        if (nn_params == null) {
            throw new IllegalArgumentException("Error! No NN params!");
        }

        // The parse is the second link in the chain; it calls onParsed with the parsed effect.
        OfflineEffectPnntParser parser = new OfflineEffectPnntParser();
        parser.parse(this, this.effectSettings.itemKey, this);
    }

    @Override
    @SuppressLint("SetTextI18n")
    public void onParsed(OfflineEffect oe) {
        if (oe == null) {
            throw new IllegalArgumentException("Error! No IPVM params!");
        }

        this.taskManager.setOfflineEffect(oe);
        AppUtils.logDebug(getClass().getSimpleName(),
                "parsed oe correctly " + oe);

        // Parameter values the manager already holds replace the values in the parsed effect
        // before the run starts; an empty or null map leaves the effect as parsed.
        Map<String,String> params = this.taskManager.params;
        if (params != null && params.size() > 0) {
            oe.replaceValues(params);
        }
        AppUtils.logDebug(this.getClass().getSimpleName(),
                "OFFLINE EFFECT");
        // This is the last link of the load chain; the effect itself runs on a background thread.
        startEffectThread();
    }

    private void startEffectThread() {
        // A new thread is made on each call, so every retry gets its own run of addEffectTask.
        Thread addEffectThread = new Thread(addEffectTask);
        addEffectThread.start();
    }

    // Menu and action bar
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.go, menu);
        // The shared "go" menu is reused, but its action stays hidden on this screen.
        menu.findItem(R.id.menu_go).setVisible(false);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case android.R.id.home:
                onBackPressed();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void openDoneScreen() {
        // While the manager is still working, the user only gets a wait message and no screen
        // opens.
        if (taskManager.isWorking()) {
            AppUtils.logDebug(getClass().getSimpleName(),
                    "Wait to finish processing");
            Toast.makeText(this, R.string.please_wait, Toast.LENGTH_LONG).show();
        } else {
            Intent goIntent = new Intent(this, Done.class);
            goIntent.putExtra("selected_photo", taskManager.sourceImagePath);
            goIntent.putExtra("offline_effect", taskManager.isOfflineEffect());
            goIntent.putExtra("watermark", taskManager.watermark);
            goIntent.putExtra("frame", taskManager.frame);
            goIntent.putExtra("thumb_md", taskManager.thumbMedium);
            goIntent.putExtra("effect_name", taskManager.effectName);
            goIntent.putExtra("effect_creator", taskManager.effectCreator);
            goIntent.putExtra("not_offers", notOffers);
            goIntent.putExtra("offer_purchase", offerPurchase);
            // The manager itself is passed along, so the done screen gets the same run state.
            goIntent.putExtra("effectTaskManager", taskManager);

            if (taskManager.isOfflineEffect()) {
                goIntent.putExtra("effid", taskManager.effectId);
            }
            AppUtils.logDebug("GO", "last valid path: "
                    + taskManager.getLastValidResultPath());
            AppUtils.logDebug("GO", "preview full: "
                    + taskManager.previewFull + ", isFinished: " + taskManager.isFinished());
            // Output paths are added only when the full preview is done and the manager reports it
            // has finished; both output_file and output_link get the last valid result path.
            if (taskManager.previewFull && taskManager.isFinished()) {
                AppUtils.logDebug(getClass().getSimpleName(),
                        "output_file " + taskManager.getLastValidResultPath());
                if ((null != taskManager.getLastValidResultPath())) {
                    AppUtils.logDebug(getClass().getSimpleName(),
                            "adding finished effect image " + taskManager.getLastValidResultPath());
                    goIntent.putExtra("output_file", taskManager.getLastValidResultPath());
                    goIntent.putExtra("output_link", taskManager.getLastValidResultPath());
                    goIntent.putExtra("output_file_ww", taskManager.getPreviewPath());
                }
            }
            startActivityForResult(goIntent, 21);
        }
    }

    private boolean isPaid() {
        return isPaid;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (elapsedTimer != null) {
            elapsedTimer.purge();
            elapsedTimer.cancel();
        }

        // stopTasks and then release run on a new thread after the activity is torn down, so the
        // UI thread does not wait for them.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                taskManager.stopTasks();
                taskManager.release();
            }
        });
        t.start();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The manager is marked active again each time the activity becomes visible.
        taskManager.active = true;
    }

    private void resetProgress() {
        animateProgress(0);
    }

    @Override
    public void reportProgress (float prog) {
        AppUtils.logDebug(getClass().getSimpleName(), "progress update " + prog);
        // Progress is a 0 to 1 fraction turned into a percentage: 0.456 becomes 45. The bar is
        // animated only when it would move forward, and values above 1 leave it unchanged.
        if (prog <= 1.0 && getProgressBar().getProgress() < (int) (prog * 100)) {
            animateProgress ((int) (prog * 100));
        }

        // A memory limit of 1 or less means the image is not split into tiles, so no grid is
        // built.
        if (taskManager.getMemoryLimit() > 1) {
            if (!gridGenerated) {
                try {
                    // An invalid tile count throws IllegalArgumentException when the grid spans
                    // are set. The error is logged and gridGenerated stays false, so the next
                    // report tries again.
                    generateGrid(taskManager.getMemoryLimit());
                    gridGenerated = true;
                } catch (IllegalArgumentException e) {
                    AppUtils.logError(getClass().getSimpleName(),
                            "Error in setting grid spans, grid count " + taskManager.getMemoryLimit());
                }
            }

            // Tiles handed back here are drawn at their x and y grid positions, and removed
            // through the iterator once shown.
            List<Tile> tiles_paths = taskManager.retryLuaDownload();
            if (tiles_paths != null && !tiles_paths.isEmpty()) {
                for (Iterator<Tile> it = tiles_paths.iterator(); it.hasNext(); ){
                    Tile tile = it.next();
                    String processed = tile.processed;
                    int coord_x = tile.x;
                    int coord_y = tile.y;
                    showTile(coord_x, coord_y, processed);
                    // Each tile is removed from the returned list once drawn, so the same tile is
                    // not drawn twice if that list is returned again.
                    it.remove();
                }
            }
        }

        if (AppConfig.memoryDebug) {
            // Byte counts are divided by 1024 * 1024 to give MB.
            float allocated_mem = (Debug.getNativeHeapAllocatedSize() / (1024.f * 1024.f));
            float heapsize_mem = (Debug.getNativeHeapSize() / (1024.f * 1024.f));

            peakMemory = Math.max(peakMemory, allocated_mem);

            AppUtils.logDebug(getClass().getSimpleName(),
                    "Memory after step: " + allocated_mem + "MB/" + heapsize_mem + "MB");
        }

    }

    private Point correctOrientation(String image_path, Point size) {
        // The EXIF orientation says whether the stored pixels are shown turned a quarter turn.
        int exif_orient = ImageUtils.getExifOrientation(image_path, true);
        // Swap the dimensions for images rotated by 90 or 270 degrees
        if (size != null && (exif_orient == ExifInterface.ORIENTATION_ROTATE_90
                || exif_orient == ExifInterface.ORIENTATION_ROTATE_270)) {
            // The size is swapped in place on the given Point: a 4000x3000 photo rotated 90
            // degrees is laid out as 3000x4000.
            int tmp = size.x;
             size.x = size.y;
             size.y = tmp;
        }

        return size;
    }

    /**
     * Rebuilds the grid from scratch as a square of ImageViews in the primary color, then sizes it
     * with layoutGrid.
     */
    private void generateGrid(int grid_size) {

        AppUtils.logDebug(this.getClass().getSimpleName(),
                "Generate grid size " + grid_size);
        GridLayout grid = getGridLayout();
        grid.removeAllViews();

        // The side is the integer square root of the tile count: 16 gives 4, and a count of 10
        // gives 3, so only 9 cells are made.
        grid_size = (int) Math.sqrt(grid_size);
        int[] counts = {grid_size, grid_size};
        grid.setRowCount(grid_size);
        grid.setColumnCount(grid_size);
        tileViews = (ImageView[][]) Array.newInstance(ImageView.class, counts);
        for(int i = 0; i < grid_size; i++) {
            for (int j = 0; j < grid_size; j++) {
                tileViews[i][j] = new ImageView(this);
                tileViews[i][j].setBackgroundColor(
                        getResources().getColor(R.color.primary_color));
                grid.addView(tileViews[i][j]);
                // Cells with an odd j are flipped vertically and cells with an odd i horizontally,
                // so the drawn tiles alternate their mirroring across the grid.
                if (j % 2 == 1) {
                    tileViews[i][j].setScaleY(-1.f);
                }
                if (i % 2 == 1) {
                    tileViews[i][j].setScaleX(-1.f);
                }
            }
        }

        layoutGrid(grid, grid_size, getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
    }

    /**
     * Sizes the grid to the photo's aspect ratio inside the frame, then splits that size evenly
     * among the cells.
     */
    private void layoutGrid(GridLayout grid, int grid_size, boolean landscape){

        FrameLayout frame = (FrameLayout) findViewById(R.id.frame_gridlayout);
        AppUtils.logDebug(this.getClass().getSimpleName(),
                "old gridlayout params " + frame.getWidth() + "x" + frame.getHeight());

        // The photo's pixel size, with the EXIF quarter-turn swap applied, sets the aspect ratio.
        Point size = ImageUtils.getImageSize(selectedPhoto);
        size = correctOrientation(selectedPhoto, size);

        int margins;
        int width = 0, height = 0;
        if (size != null) {
            AppUtils.logDebug(this.getClass().getSimpleName(),
                    "photo size x: " + size.x + " y: " + size.y);
        } else {
            // A 1x1 size when the photo size can't be read makes the grid square.
            size = new Point(1, 1);
            AppUtils.logDebug(this.getClass().getSimpleName(),
                    "photo size null x: " + size.x + " y: " + size.y);
        }
        // A landscape screen showing a wide photo gets 400 dp margins, and every other case gets
        // 50 dp.
        if (landscape && size != null && size.x > size.y) {
            margins = AppUtils.dpToPx(this, 400);
        } else {
            margins = AppUtils.dpToPx(this, 50);
        }



        // Wide photos fill the frame width and take a height from the ratio, tall or square ones
        // the reverse. Example: 4000x3000 in a 1080 px frame with 150 px margins gives width 930
        // and height 3000 * 930 / 4000 = 697, with integer division.
        if (size.x > size.y) {
            width = frame.getWidth() - margins;
            height = size.y * width / size.x;
        } else {
            height = frame.getHeight() - margins;
            width = size.x * height / size.y;
        }

        FrameLayout.LayoutParams params_frame = (FrameLayout.LayoutParams) grid.getLayoutParams();
        params_frame.height = height;
        params_frame.width = width;
        // The same margin is set on all four sides of the grid.
        params_frame.setMargins(margins, margins, margins, margins);
        grid.setLayoutParams(params_frame);

        AppUtils.logDebug(this.getClass().getSimpleName(),
                "new gridlayout params " + width + "x" + height);

        // Cells exist only once generateGrid has run; before that only the outer grid is sized.
        if (tileViews != null) {
            for (int i=0; i < grid_size; i++) {
                for (int j=0; j< grid_size; j++) {
                    if (tileViews[i][j] != null) {
                        GridLayout.LayoutParams params_grid = (GridLayout.LayoutParams) tileViews[i][j].getLayoutParams();
                        // Each cell gets an even share of the grid: a 930 px wide grid with 4
                        // columns gives cells 232 px wide. The 2 px margins below are set on top
                        // of that.
                        params_grid.width = width / grid.getColumnCount() - AppUtils.dpToPx(this, 0);
                        params_grid.height = height / grid.getRowCount() - AppUtils.dpToPx(this, 0);
                        params_grid.setMargins(2, 2, 2, 2);
                        AppUtils.logDebug(this.getClass().getSimpleName(), "set grid viewholder params w " + params_grid.width + " h " + params_grid.height);
                        tileViews[i][j].setLayoutParams(params_grid);
                    }
                }
            }
        }
        // The grid is invalidated so it redraws with the new cell sizes.
        grid.invalidate();
    }

    private void showPreview() {
        findViewById(R.id.preview_progress_grid).setVisibility(View.VISIBLE);

        // Without a last preview image only the placeholder area is shown.
        if (lastPreviewImage != null) {
            GlideHelper.loadSignedImage(this, lastPreviewImage, getPreviewImage());
            getPreviewImage().setAlpha(0.6f);
        }
    }

    private void hidePreview() {
        findViewById(R.id.preview_progress_grid).setVisibility(View.GONE);
    }

    private ImageView getPreviewImage() {
        return (ImageView) findViewById(R.id.preview_progress_grid_image);
    }

    /**
     * Retry runs the load chain again in this activity, and cancel simply closes the screen.
     */
    private void setupButtons() {
        Button retry = (Button) findViewById(R.id.progress_grid_retry);
        Button cancel = (Button) findViewById(R.id.progress_grid_cancel);

        retry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                retry();
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Puts the screen back into the processing state, then starts a new run. The grid is marked
     * not built so the next progress report makes it again.
     */
    private void retry() {
        showProcessing();
        hideTilesPreview();
        gridGenerated = false;
        AppUtils.setActionBarTitle(this, getString(R.string.processing), 0);
        startElapsedTimer();
        finished = false;
        resetProgress();
        // When the manager reports it has finished, the effect thread is started again directly;
        // otherwise the load chain restarts from the params.
        if (taskManager.isFinished()) {
            startEffectThread();
        } else {
            // The resources are not all downloaded: the load chain runs again from the params.
            NNParamsLoader.parseParamsAsync(this, this.effectSettings.itemType, this);
        }
    }

    /**
     * Shows the retry and cancel buttons in place of the progress area. onResume reads their
     * visibility to leave the timer stopped.
     */
    private void showError() {
        AppUtils.setActionBarTitle(this, getString(R.string.error_short), 0);
        getRetryCancelLayout().setVisibility(View.VISIBLE);
        findViewById(R.id.grid_processing_layout).setVisibility(View.GONE);
    }

    private void showProcessing() {
        getRetryCancelLayout().setVisibility(View.GONE);
        findViewById(R.id.grid_processing_layout).setVisibility(View.VISIBLE);
    }

    private View getRetryCancelLayout() {
        return findViewById(R.id.progress_grid_retry_cancel);
    }

    private GridLayout getGridLayout() {
        return (GridLayout) findViewById(R.id.grid_tiles_preview);
    }

    /**
     * Draws one finished tile into cell [i][j]. Tiles whose image size can't be read are skipped;
     * the first tile drawn hides the preview and shows the grid.
     */
    private void showTile(int i, int j, String tile_path) {
        Point photo_size = ImageUtils.getImageSize(tile_path);
        if (photo_size ==  null) {
            AppUtils.logDebug(this.getClass().getSimpleName(),
                    "ERROR tile image not found: " + tile_path);
        } else {
            AppUtils.logDebug(this.getClass().getSimpleName(),
                    "finished split tile " + tile_path + " " + photo_size.x
                            + "x" + photo_size.y);

            if (gridGenerated) {
                hidePreview();
                showTilesPreview();
                try {
                    // Coordinates beyond the grid throw ArrayIndexOutOfBoundsException, which is
                    // caught, so that tile is dropped.
                    if (tileViews != null && tileViews[i][j] != null) {
                        GlideHelper.loadSignedImageCropped(this, tile_path, tileViews[i][j], true);
                    }
                } catch (ArrayIndexOutOfBoundsException e) {
                    AppUtils.printStackTrace(e);
                }
            } else {
                AppUtils.logError(this.getClass().getSimpleName(),
                        "ERROR grid not generated!");
            }

        }
    }

    private void showTilesPreview() {
        findViewById(R.id.grid_tiles_preview).setVisibility(View.VISIBLE);
    }

    private void hideTilesPreview() {
        findViewById(R.id.grid_tiles_preview).setVisibility(View.GONE);
    }

    /**
     * On API 11 and above the bar slides to the new value over 100 ms and slows near the end;
     * older versions set it at once.
     */
    private void animateProgress(int progress) {
        if (Build.VERSION.SDK_INT >= 11) {
            ObjectAnimator animation = ObjectAnimator.ofInt(getProgressBar(), "progress", progress);
            animation.setDuration(100);
            animation.setInterpolator(new DecelerateInterpolator());
            animation.start();
        } else {
            getProgressBar().setProgress(progress);
        }
    }

    private ProgressBar getProgressBar() {
        return (ProgressBar) findViewById(R.id.progress_bar_grid);
    }

    /**
     * Called back when the run is cancelled: the screen shows the retry and cancel buttons and the
     * timer stops.
     */
    @Override
    public void onCancel2() {
        AppUtils.logDebug(getClass().getSimpleName(),
                "Canceled");
        showError();
        if (elapsedTimer != null) {
            elapsedTimer.cancel();
        }
    }

    @Override
    public void onComplete() {
    }

    /**
     * Handles a failed run: it opens the error screen for the code, switches to the retry and
     * cancel buttons and stops the timer. Debug builds also show the code in a toast.
     */
    @Override
    public void reportCode(int errorCode) {


        AppUtils.logError(getClass().getSimpleName(),
                "Error " + errorCode);
        openErrorScreen(errorCode);

        showError();

        if (elapsedTimer != null) {
            elapsedTimer.cancel();
        }

        if (AppConfig.debug) {
            Toast.makeText(ProgressGrid.this, getString(R.string.error_short)
                    + " " + errorCode, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Maps each known error code to one PreviewActivity error screen.
     */
    private void openErrorScreen(int errorCode) {
        if (errorCode == 5) {
            PreviewActivity.showError(this, taskManager);
        } else if (errorCode == 6) {
            PreviewActivity.showEffectError(this, taskManager);
        } else if (errorCode == 3) {
            PreviewActivity.showMemoryError(this, taskManager);
        } else if (errorCode == 4) {
            PreviewActivity.showNotSupportedError(this, taskManager, null);
        } else if (errorCode == 2) {
            PreviewActivity.showConnectionError(this, taskManager);
        } else if (errorCode == 7) {
            PreviewActivity.showVisionError(this, taskManager);
        } else if (errorCode == 8) {
            PreviewActivity.showLuaError(this);
        } else if (errorCode == 19) {
            PreviewActivity.showAuthorizationError(this);
        } else {
            // Codes with no branch above get the same effect error screen as code 6.
            PreviewActivity.showEffectError(this, taskManager);
        }
    }

    @Override
    public void onStart2() {
    }

    /**
     * The run is meant to report a file path, not a bitmap, so this callback only logs an error
     * and stops the timer.
     */
    @Override
    public void reportBitmap(Bitmap result) {
        AppUtils.logError(getClass().getSimpleName(), "You shouldn't be here my dear...");

        if (elapsedTimer != null) {
            elapsedTimer.cancel();
        }

    }

    /**
     * Handles the finished result. It either moves on to the done screen and closes this one, or
     * shows the result file in a zoomable tiled view here.
     */
    @Override
    public void reportPath(String output_image_path) {
        AppUtils.logDebug(getClass().getSimpleName(),
                "Finished! path " + output_image_path);

        if (AppConfig.memoryDebug) {
            AppUtils.logDebug(getClass().getSimpleName(),
                    "Peak memory usage: " + peakMemory + "MB");
        }

        if (elapsedTimer != null) {
            elapsedTimer.cancel();
        }

        if (watermarkOnDone) {
            openDoneScreen();
            finish();
        } else {
            AppUtils.setActionBarTitle(this, effectSettings.itemTitle, 0);
            findViewById(R.id.grid_tiles_preview).setVisibility(View.GONE);
            findViewById(R.id.grid_progress_text).setVisibility(View.GONE);
            BigTouchImageView image_view = (BigTouchImageView) findViewById(R.id.finished_image_preview);
            image_view.setVisibility(View.VISIBLE);

            try {
                // The file is opened as a stream for the tiled drawable. A missing file is logged
                // and the viewer stays empty.
                InputStream is = new FileInputStream(output_image_path);
                TileBitmapDrawable.attachTileBitmapDrawable(image_view, is, null, null);
            } catch (FileNotFoundException e) {
                AppUtils.logError(getClass().getSimpleName(),
                        "File not found " + output_image_path);
            }
        }

        // Set last, so a later onResume will not restart the timer.
        finished = true;
    }

    @Override
    public void reportTask(long progress, long max) {
        // not used
    }

    @Override
    public void reportDouble(double progress) {
        // not used
    }


    @Override
    public void reportFlag(boolean success) {
        AppUtils.logDebug(getClass().getSimpleName(),
                "Downloads finished " + success);
        // A failed download of the effect's resources is shown as the connection error.
        if (!success) {
            reportCode(2);
        }
    }

}
