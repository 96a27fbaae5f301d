package com.obvotra.components.utils;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;

import com.obvotra.components.R;

import java.util.Arrays;

/**
 * Storage permissions use request code 2 for write and 4 for read. isWriteGranted and
 * isReadGranted accept only those codes, so a custom request_id needs its own check.
 */
public class PermissionUtils {

	/**
	 * Check if we can continue with storage operations
	 * @return true if we have the permission to use the storage
	 */
	public static boolean hasWriteStoragePermission(Context context) {

		// Runtime permissions start at API 23, so on 22 or lower the permission counts as held
		// without asking.
		return (AppConfig.SDK_VERSION <= 22
				|| hasPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE));

	}

	/**
	 * Check if we can continue with storage operations
	 * @return true if we have the permission to use the storage
	 */
	@TargetApi(16)
	public static boolean hasReadStoragePermission(Context context) {
		return (AppConfig.SDK_VERSION <= 22
				|| hasPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE));
	}


	/**
	 * check for permission
	 * @param context the context to use
	 * @param permission the permission id to check
	 * @return true if we have permission
	 */
	private static boolean hasPermission(Context context, String permission) {

		// A null context counts as not granted.
		return (context!=null
				&& ContextCompat.checkSelfPermission(context, permission)
					== PackageManager.PERMISSION_GRANTED);

	}

	public static void requestWriteStorage(AppCompatActivity activity) {

		requestPermission(activity, 2,
				Manifest.permission.WRITE_EXTERNAL_STORAGE,
				activity.getString(R.string.required_permission_write_storage),
				false);

	}

	public static void requestWriteStorageWithCode(AppCompatActivity activity, int request_id) {

		requestPermission(activity, request_id,
				Manifest.permission.WRITE_EXTERNAL_STORAGE,
				activity.getString(R.string.required_permission_write_storage),
				false);

	}

	@TargetApi(16)
	public static void requestReadStorage(AppCompatActivity activity) {

		requestPermission(activity, 4,
				Manifest.permission.READ_EXTERNAL_STORAGE,
				activity.getString(R.string.required_permission_read_storage),
				false);

	}

	/**
	 * Does nothing when the permission is already granted. With explain false it asks the system
	 * directly, even when a rationale should be shown.
	 */
	private static void requestPermission(AppCompatActivity activity, int code, String permission,
																				 String msg, boolean explain) {
		if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {

			boolean shouldShow = ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);

			AppUtils.logDebug("PickPhotoDialogAbs", "shouldShow: "+shouldShow);

			if (shouldShow && explain) {

				showPermissionDialog(activity, msg, true, code, permission);

			} else {

				ActivityCompat.requestPermissions(activity, new String[]{permission}, code);

			}
		}
	}

	/**
	 * check if we received permission to write the storage
	 * @param activity a context
	 * @param requestCode code received
	 * @param grantResults permissions received
	 * @return true if the permission is granted
	 */
	public static boolean isWriteGranted(AppCompatActivity activity, int requestCode, int[] grantResults) {

		// Returns false for any request code other than 2, whatever grantResults holds.
		return checkPermissionResult(requestCode,
				grantResults, 2);

	}

	/**
	 * check if we received permission to read the storage
	 * @param activity a context
	 * @param requestCode code received
	 * @param grantResults permissions received
	 * @return true if the permission is granted
	 */
	public static boolean isReadGranted(AppCompatActivity activity, int requestCode, int[] grantResults) {

		// Returns false for any request code other than 4, whatever grantResults holds.
		return checkPermissionResult(requestCode,
				grantResults, 4);

	}

	/**
	 * Passes 0 as both the received and expected code, so only grantResults is judged.
	 */
	public static boolean checkGrantResults(int[] grantResults) {

		return checkGrantResultsDefault(grantResults);

	}

	/**
	 * check if we received permission to write the storage
	 * @param grantResults permissions received
	 * @return true if the permission is granted
	 */
	private static boolean checkGrantResultsDefault(int[] grantResults) {

		return checkPermissionResult(0, grantResults, 0);

	}

	/**
	 * check the permission result for permission
	 * @param requestCode code received
	 * @param grantResults permissions received
	 * @param permission the permission to check
	 * @return true if the permission is granted
	 */
	private static boolean checkPermissionResult(int requestCode, int[] grantResults, int permission) {
		AppUtils.logError("PermissionUtils", "Request code "+requestCode
				+" permission "+permission
				+" grantResults "+Arrays.toString(grantResults));
		if (requestCode == permission) {
			// Only the first entry is checked. An empty array, as after an interrupted request,
			// gives false.
			return ((grantResults.length > 0)
					&& (grantResults[0] == PackageManager.PERMISSION_GRANTED));
		} else {
			AppUtils.logError("PermissionUtils", "Invalid WRITE request code "+requestCode);
			return (false);
		}
	}

	public static void showWriteRationale(AppCompatActivity activity) {
		showPermissionDialog(activity,
				activity.getString(R.string.required_permission_write_storage),
				true,
				2,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	@TargetApi(16)
	public static void showReadRationale(AppCompatActivity activity) {
		showPermissionDialog(activity,
				activity.getString(R.string.required_permission_read_storage),
				true,
				4,
				Manifest.permission.READ_EXTERNAL_STORAGE);
	}

	public static void showWriteRationaleWithCode(AppCompatActivity activity, int request_id) {
		showPermissionDialog(activity,
				activity.getString(R.string.required_permission_write_storage),
				true,
				request_id,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	/**
	 * With ask_again false the button opens the app's settings screen instead of requesting again.
	 */
	public static void showWriteRejected(AppCompatActivity activity) {
		showPermissionDialog(activity,
				activity.getString(R.string.permission_write_rejected),
				false,
				2,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	@TargetApi(16)
	public static void showReadRejected(AppCompatActivity activity) {
		showPermissionDialog(activity,
				activity.getString(R.string.permission_read_rejected),
				false,
				4,
				Manifest.permission.READ_EXTERNAL_STORAGE);
	}

	private static void showPermissionDialog(final AppCompatActivity activity,
																					 final String message,
																					 boolean ask_again,
																					 final int request_id,
																					 final String permission) {

		// A null or finishing activity gets no dialog; the attempt is only logged.
		if (activity != null && !activity.isFinishing()) {

			AlertDialog.Builder dialog_builder =
					new AlertDialog.Builder(activity, R.style.Theme_AlertDialogStyle);

			dialog_builder.setMessage(message);

			if (ask_again) {

				dialog_builder.setPositiveButton(
						activity.getResources().getString(R.string.ok_normal),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {

								// Passes explain false so pressing OK requests the permission
								// rather than showing this dialog again.
								requestPermission(activity, request_id, permission, message, false);

							}
						});

			} else {

				dialog_builder.setPositiveButton(
					activity.getResources().getString(R.string.settings),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (activity != null) {
								Intent intent = new Intent();
								intent.setAction(
										Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
								// The "package:" URI selects this app's page in system settings.
								Uri uri = Uri.fromParts("package",
										activity.getPackageName(), null);
								intent.setData(uri);
								activity.startActivity(intent);
							}
						}
					});

			}

			AlertDialog alert = dialog_builder.create();
			alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
			alert.show();

		} else AppUtils.logError("PermissionUtils", "Activity null " +
				"in showing declined dialog "+activity+" msg "+message);

	}

}
