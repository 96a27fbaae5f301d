/*
 * An ImageView that, while it holds an image, maps the image bounds through its image matrix on
 * every draw and, when selected, either passes a padded selection rectangle to an attached close
 * view or paints a dashed frame and remove and edit buttons at the image's top corners itself.
 * Most state lives in public fields set from outside (bitmap, matrix, scale, translation, zoom,
 * rotation, mask); onDraw reads hasImage, imageWidth, imageHeight, imageRect, selected and bitmap.
 * Paints and button bitmaps are built once in the constructor. onDraw calls imageRect.set without
 * creating it, so imageRect must be assigned before hasImage is set to true.
 */
package com.obvotra.components.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.obvotra.components.R;
import com.obvotra.components.images.GlideHelper;
import com.obvotra.components.images.ImageUtils;
import com.obvotra.components.utils.AppUtils;
import com.obvotra.components.utils.CacheManager;

public class CustomDrawableView extends ImageView{

	public CustomDrawableView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaints(context);
	}

	/**
	 * Stroke paint for the selection frame: 2dp wide, drawn as 10 px dashes with 20 px gaps.
	 */
	Paint dashedPaint;
	Canvas drawCanvas = new Canvas();
	public int alpha= 255;
	public Bitmap bitmap;
	/**
	 * Rebuilt in onDraw with the size and config of bitmap whenever it has been recycled; bitmap
	 * must then be non-null.
	 */
	private Bitmap scratchBitmap;
	public Matrix matrix;
	public boolean hasImage = false;
	public int imageWidth = 0;
	public int imageHeight = 0;
	public RectF imageRect;
	RectF selectionRect = new RectF();
	public boolean selected = false;
	private SelectionCloseView closeView = null;
	private boolean showFrame = false;
	private boolean showRemoveButton = false;
	private boolean showEditButton = false;
	ColorMatrix colorMatrix;

	public int zoomX = 1;
	public int zoomY = 1;
    public float scale = 1.0F;
    public float translateX = 0.0F;
    public float translateY = 0.0F;
    public float scaleX = 1.0F;
    public float scaleY = 1.0F;
    public float rotation = 0.0F;
	private Bitmap removeButtonBitmap;
	private Bitmap editButtonBitmap;
	Paint overlayPaint = new Paint();
    Paint bitmapPaint;

	final int dashedLineColor = 0xFF0011AA;

	public CacheManager.MaskType mask;
	Paint maskPaint = new Paint();

    public void setMask(CacheManager.MaskType mask) {
		this.mask = mask;
	}

	/**
	 * Overlay paint is a translucent gray (alpha 125 of 255); the matrix ends as identity because
	 * setRotate replaces the earlier setScale.
	 */
	private void initPaints(Context context){
		overlayPaint.setARGB(125, 75, 75, 75);
		overlayPaint.setAntiAlias(true);

		dashedPaint = new Paint();
		dashedPaint.setColor(context.getResources().getColor(R.color.dashed_line_cdv_color));
		dashedPaint.setStyle(Paint.Style.STROKE);
		dashedPaint.setStrokeWidth(AppUtils.dpToPx(context, 2));
		dashedPaint.setPathEffect(new DashPathEffect(new float[]{10, 20}, 0));

		matrix = new Matrix();
		matrix.setScale(1, 1);
		matrix.setRotate(0);

		bitmapPaint = new Paint();
		colorMatrix = new ColorMatrix();

		removeButtonBitmap = GlideHelper.loadBitmapResource(context, R.drawable.remove_btn);
		editButtonBitmap = GlideHelper.loadBitmapResource(context, R.drawable.edit_btn);
	}

	public int rotationDegrees = 0;

    public float minScale = 1;
    public float maxScale = 1;
	public float startScale = 1;
	public float endScale = 1;

	public int backgroundColor = 0xFFFFFFFF;

	/**
	 * Fits the longer side to 48dp and scales the other side by an integer percent, for example a
	 * 300x100 bitmap with 48dp = 96 px gives percent 96*100/300 = 32 and a 96x32 thumb. Returns
	 * null when there is no drawable; the cast throws if the drawable is not a BitmapDrawable.
	 */
	public Bitmap getThumb() {
		Bitmap ret = null;
		Bitmap draw_bitmap = null;
		BitmapDrawable bd = (BitmapDrawable) this.getDrawable();
		if(bd != null) {
			draw_bitmap = bd.getBitmap();
		}
		if(draw_bitmap != null) {
			int width = draw_bitmap.getWidth();
			int height = draw_bitmap.getHeight();

			if(width >= height) {
				int percent = AppUtils.dpToPx(getContext(), 48) * 100 / width;
				height = percent * height / 100;
				width = AppUtils.dpToPx(getContext(), 48);
			}
			else {
				int percent = AppUtils.dpToPx(getContext(), 48) * 100 / height;
				width = percent * width / 100;
				height = AppUtils.dpToPx(getContext(), 48);
			}
			ret = ImageUtils.resizeBitmap(draw_bitmap, width, height);
		}
		return ret;
	}
	@Override
	protected void onDraw(Canvas canvas) {
		if(hasImage) {
			// Recomputed on every draw: the intrinsic image size mapped through the image matrix
			// into view coordinates, so it follows any zoom or pan.
			imageRect.set(0, 0, imageWidth, imageHeight);
			getImageMatrix().mapRect(imageRect);
			if(selected) {
				// The selection rectangle is the image rectangle grown by 10 px on each side.
				selectionRect.set(imageRect);
				selectionRect.left = selectionRect.left - 10;
				selectionRect.right = selectionRect.right + 10;
				selectionRect.top = selectionRect.top - 10;
				selectionRect.bottom = selectionRect.bottom + 10;

				// With a close view attached the frame is drawn there; otherwise the buttons are
				// centred on the top-left and top-right image corners.
				if(showFrame && closeView != null) {
					closeView.setImageRect(selectionRect);
					closeView.invalidate();
				}
				else {
					if(showFrame)
						canvas.drawRoundRect(imageRect, 10, 10, dashedPaint);
					if(showRemoveButton)
						canvas.drawBitmap(removeButtonBitmap, imageRect.left - removeButtonBitmap.getWidth()/2, imageRect.top - removeButtonBitmap.getHeight()/2, null);
					if(showEditButton)
						canvas.drawBitmap(editButtonBitmap, imageRect.right - editButtonBitmap.getWidth()/2, imageRect.top - editButtonBitmap.getHeight()/2, null);
				}
			}
		}
		if (scratchBitmap != null && scratchBitmap.isRecycled()) {
			Bitmap.Config bc = bitmap.getConfig();
			if(bc != null) {
				scratchBitmap = GlideHelper.createBitmap(getContext(), bitmap.getWidth(), bitmap.getHeight(), bc);
			} else {
				scratchBitmap = GlideHelper.createBitmap(getContext(), bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
			}
		}
		// super.onDraw runs last, so the drawable is painted over the frame and buttons wherever
		// they overlap.
		super.onDraw(canvas);
	}
}
