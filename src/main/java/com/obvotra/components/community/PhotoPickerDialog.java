package com.obvotra.components.community;

import android.app.Activity;
import android.content.Intent;

import com.obvotra.components.dialogs.PickPhotoDialog;

import io.zentevan.ipvm.CropActivity;

/**
 * Plain photo picker on top of PickPhotoDialog: gallery, camera or social photo, then the crop
 * screen, then onPhotoPicked with the path of the cropped photo. There is no effect, preview, mask
 * or background job here. The owner activity (or its fragment) passes its results to
 * handleActivityResult and its permission results to onPermissionResult.
 */
public abstract class PhotoPickerDialog extends PickPhotoDialog {

    public PhotoPickerDialog(Activity activity, int theme) {
        this(activity, null, theme);
    }

    /**
     * @param runExitRefilter runs when the user agrees to leave a refilter before picking; null when
     *                        there is no refilter to leave
     */
    protected PhotoPickerDialog(Activity activity, Runnable runExitRefilter, int theme) {
        super(activity, runExitRefilter, theme);
    }

    /**
     * Called with the final photo: a local file path.
     */
    public abstract void onPhotoPicked(String path);

    /**
     * Lets the caller add extras to the crop intent, such as aspectX and aspectY.
     */
    public Intent prepareIntent(Intent photoPickerIntent) {
        return photoPickerIntent;
    }

    public void onPermissionResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        handlePermissionResult(activity, requestCode, permissions, grantResults);
    }

    @Override
    public Intent customizeCropIntent(Intent intent) {
        return prepareIntent(intent);
    }

    @Override
    protected Intent createCropIntent() {
        return new Intent(getContext(), CropActivity.class);
    }

    @Override
    public void onPhotoSelected(String selectedPhotoUrl) {
        onPhotoPicked(selectedPhotoUrl);
    }

    @Override
    public void onPhotoSet() {
    }

    @Override
    protected void showPreview() {
    }

    @Override
    protected void hidePreview() {
    }

    @Override
    protected void onVideoStatusClicked(boolean hideOriginal) {
    }

    @Override
    public String getThumbUrl(String effectId) {
        return null;
    }

    @Override
    public void onLoaded() {
    }

    @Override
    public void onBeforeLoad() {
    }

    @Override
    public void onOtherResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * Only the photo itself is previewed.
     */
    @Override
    protected int getPhotoKind() {
        return 0;
    }

    @Override
    public String getMaskUrl() {
        return null;
    }
}
