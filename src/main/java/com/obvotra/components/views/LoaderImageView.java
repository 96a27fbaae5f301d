/*
 * A FrameLayout holding an indeterminate progress bar and forwarding image calls to an ImageView
 * supplied through setImageView. init clears imageView, so setImageView must come before
 * setImageResource, getDrawable, setAlpha, setScaleType or setImageBitmap, which all dereference
 * it. The progress bar is added hidden, and setImageBitmap hides it again before making the image
 * visible.
 */
package com.obvotra.components.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.obvotra.components.utils.AppConfig;
import com.obvotra.components.utils.AppUtils;

/**
 * View of images that load its content
 */
public class LoaderImageView extends FrameLayout {


    public LoaderImageView(Context context) {
        super(context);
        init(context);
    }

    public LoaderImageView(Context context, AttributeSet attrSet) {
        super(context, attrSet);
        init(context);
    }

    private ProgressBar progressBar;

    private Context context;

    private ImageView imageView;
    private ImageView overlayBg = null;

    public void init(Context context) {
        this.context = context;

        this.imageView = null;

        // 50x50 px, centred in the frame.
        LayoutParams params = new LayoutParams(50, 50);
        params.gravity = Gravity.CENTER;


        this.progressBar = new ProgressBar(this.context);
        this.progressBar.setLayoutParams(params);
        this.progressBar.setIndeterminate(true);
        this.addView(progressBar);

        this.progressBar.setVisibility(View.GONE);

        // Initially the loader will be visible
        this.setVisibility(View.VISIBLE);

    }

    public void setOverlayBg(ImageView v) {
        this.overlayBg = v;
    }

    public void setImageView (ImageView image_view) {

        this.imageView = image_view;

    }

    public void setImageResource (int resId) {
        this.imageView.setImageResource(resId);
    }

    /**
     * Only read in the error log of getDrawable.
     */
    private String imageName;


    /**
     * Logs and returns null when the image view holds no drawable.
     */
    public Drawable getDrawable() {
        Drawable d = this.imageView.getDrawable();
        if(d == null) {
            AppUtils.logError("LoaderImageView", "problem getting drawable " + this.imageName);
            return null;
        }
        return this.imageView.getDrawable();
    }

    /**
     * From API 11 the float overload takes 0 to 1, so 128 becomes about 0.502; below it the int
     * overload takes 0 to 255 unchanged.
     */
    @SuppressLint("NewApi")
    public void setAlpha(int alpha) {
        if (AppConfig.sdkVersion >= 11) {
            this.imageView.setAlpha((float) alpha / 255f);
        } else {
            this.imageView.setAlpha(alpha);
        }
    }

    public void setScaleType(ImageView.ScaleType scaleType) {
        this.imageView.setScaleType(scaleType);
    }

    /**
     * A null bitmap leaves the current image in place but still hides the progress bar and shows
     * the image view.
     */
    public void setImageBitmap(Bitmap bmp) {

        this.progressBar.setVisibility(View.GONE);
        if(bmp != null) {
            this.imageView.setImageBitmap(bmp);

        }

        this.imageView.setVisibility(View.VISIBLE);

    }

    /**
     * Not assigned in this class, so both getters return 0 until a subclass sets them.
     */
    protected int originalWidth;
    protected int originalHeight;


    public int getOriginalImageWidth() {
        return this.originalWidth;
    }

    public int getOriginalImageHeight() {
        return this.originalHeight;
    }
}
