package io.zentevan.painnt;

import android.app.Activity;
import android.content.Intent;

import com.obvotra.components.community.PhotoPickerDialog;
import com.obvotra.components.dialogs.PickPhotoDialog;

/**
 * The app's photo picker: the community PhotoPickerDialog with the app's dialog style. Gallery,
 * camera or social photo, then the crop screen; the cropped photo's path goes to onPhotoPicked.
 * The owner passes the results of the picker's requests (isPickerRequest) to handleActivityResult.
 */
public class AppLauncher extends PhotoPickerDialog {

    private final int photoKind;
    private final boolean squareCrop;

    /**
     * A picker that only hands on results, e.g. one rebuilt after the activity was recreated.
     */
    public AppLauncher(Activity activity) {
        this(activity, null, 0, false, null);
    }

    /**
     * @param selectedPhoto path of a photo already chosen, the one the crop button acts on; null for
     *                      none
     * @param photoKind what the dialog previews (PickPhotoDialog.getPhotoKind: 0 the photo); -1 for
     *                  no preview
     * @param squareCrop asks the crop screen for a 1:1 crop
     * @param runExitRefilter runs when the user agrees to leave a refilter; null when there is none
     */
    public AppLauncher(Activity activity, String selectedPhoto, int photoKind, boolean squareCrop, Runnable runExitRefilter) {
        super(activity, runExitRefilter, R.style.PickPhotoDialogStyle);
        this.photoKind = photoKind;
        this.squareCrop = squareCrop;
        if (selectedPhoto != null) {
            selectedPhotoUrl = selectedPhoto;
        }
    }

    /**
     * Whether requestCode is one of the picker's own requests (gallery, camera, social, crop).
     */
    public static boolean isPickerRequest(int requestCode) {
        return PickPhotoDialog.isValidRequestCode(requestCode);
    }

    /**
     * Same as isPickerRequest.
     */
    public static boolean handlesRequest(int requestCode) {
        return isPickerRequest(requestCode);
    }

    /**
     * Same as handleActivityResult.
     */
    public boolean handleResult(int requestCode, int resultCode, Intent data) {
        return handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * Does nothing here; callers override it to use the photo.
     */
    @Override
    public void onPhotoPicked(String path) {
    }

    @Override
    public Intent prepareIntent(Intent photoPickerIntent) {
        if (squareCrop) {
            photoPickerIntent.putExtra("aspectX", 1);
            photoPickerIntent.putExtra("aspectY", 1);
        }
        return photoPickerIntent;
    }

    @Override
    protected int getPhotoKind() {
        return photoKind;
    }
}
