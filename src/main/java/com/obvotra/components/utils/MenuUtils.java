/*
 * Collects static helpers behind menu actions: opening the app's web page, setting a wallpaper
 * from a file, composing a feedback email, clearing caches, and handing images or effects to
 * companion apps. Every shareTo wrapper funnels into shareToApp, which turns a file path into a
 * FileProvider content URI, prefers the full package, falls back to the free package, and
 * otherwise asks the user to install through promptInstall. Installation checks go through
 * isAppInstalled, which also enforces a minimum version code when one is given. clearCache empties
 * in-memory state on the calling thread and moves disk deletion onto a background thread.
 */
package com.obvotra.components.utils;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import com.obvotra.components.R;
import com.obvotra.components.activities.MainDrawerActivity;
import com.obvotra.components.files.FileCache;
import com.obvotra.components.images.GlideHelper;

import java.io.File;

/**
 * Functions related to menu options
 */
public class MenuUtils {

	/**
	 * Opens the web page that getAppUrl maps from this app's own package_name resource, using
	 * whatever handler claims the ACTION_VIEW URL.
	 */
	public static void openStorePage(Activity activity) {

		String likeUsUrl = getAppUrl(activity.getString(
				R.string.package_name));

		Intent browserIntent = new Intent(Intent.ACTION_VIEW,
				Uri.parse(likeUsUrl));

		activity.startActivity(browserIntent);

	}

	/**
	 * Decodes the file through GlideHelper, passing 1920 as the size argument, and installs it as
	 * the system wallpaper. Returns true only when setBitmap completes, and false for a null
	 * context, a missing permission, any other exception (after a short toast) or running out of
	 * memory.
	 */
	public static boolean setWallpaper(Context context, String filePath) {

		if (context != null) {

			try {

				WallpaperManager wallpaperManager =
						WallpaperManager.getInstance(context.getApplicationContext());

				try {

					Bitmap bitmap = GlideHelper.decodeFileScaled(new File(filePath),
							1920);

					wallpaperManager.setBitmap(bitmap);

					return true;

				} catch (SecurityException e) {

					// A SecurityException is only logged, with no toast, and the method falls
					// through to return false.
					AppUtils.logDebug("MenuItems", "Permission to change wallpaper not granted");

				} catch (Exception e) {

					Toast.makeText(context, context.getString(
							R.string.error_short), Toast.LENGTH_SHORT).show();

				}

			} catch (OutOfMemoryError e) {

				// OutOfMemoryError is caught by the outer try, so a bitmap too large to decode is
				// logged and the method returns false instead of crashing.
				AppUtils.printStackTrace(e);

			}
		}

		return false;
	}

	/**
	 * Returns the web page of the app with the given package
	 */
	protected static String getAppUrl (String appPackage) {

		// Default returned when the package matches none of the prefixes below.
		String appUrl= "http://www.app.example/";

		// Prefixes are tested with startsWith in this order and the first match wins, so a package
		// that extends a listed prefix, such as one ending in full, gets the same URL as that
		// prefix.
		if (appPackage.startsWith("com.photomontager")) {

			appUrl= AppConfig.URL_PHOTOMONTAGER;

		}
		else if (appPackage.startsWith("com.superphoto")) {

			appUrl= AppConfig.URL_SUPERPHOTO;

		}
		else if (appPackage.startsWith("com.photofacer")) {

			appUrl= AppConfig.URL_PHOTOFACER;

		}
		else if (appPackage.startsWith("com.superbanner")) {

			appUrl= AppConfig.URL_SUPERBANNER;

		}
		else if (appPackage.startsWith("com.obvotra.pixanimator")) {

			appUrl= AppConfig.URL_PIXANIMATOR;

		}
		else if (appPackage.startsWith("com.paintle")) {

			appUrl= AppConfig.URL_PAINTLE;

		}
		else if (appPackage.startsWith("io.zentevan.pixslider")) {

			appUrl= AppConfig.URL_PIXSLIDER;

		}
		else if (appPackage.startsWith("io.zentevan.painnt")) {

			appUrl= AppConfig.URL_PAINNT;

		}

		return appUrl;
	}

	/**
	 * Builds an ACTION_SEND email to a fixed feedback address and shows it through a chooser
	 * titled chooserTitle. The subject carries the help label, app name, version and device
	 * details. Nothing happens for a null context.
	 */
	public static void sendFeedback(Context context, String need_help, String appName,
																	String chooserTitle) {

		if (context != null) {

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("plain/text");

			intent.putExtra(Intent.EXTRA_EMAIL,
					new String[]{"feedback@app.example"});

			// Stays 0 when the package lookup fails, so the subject then reads V0.
			String versionName = "0";

			try {

				PackageInfo pinfo = context.getPackageManager()
						.getPackageInfo(context.getPackageName(), 0);

				versionName = pinfo.versionName;

			} catch (PackageManager.NameNotFoundException e) {
				AppUtils.logError("Main", "package info problem");
			}

			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

			String more_info = "";
			// Only for one app family, detected by a substring of the lowercased app name, the
			// stored feedback_more preference (NS when unset) is appended after the version.
			if (AppUtils.getAppNameLower (context.getPackageName()).contains("painnt"))
				more_info = " " + prefs.getString("feedback_more", "NS");

			// Example: need_help Help, appName Demo, version 2.1 and no extra info, on Android 9
			// with manufacturer M and model X, gives Help Demo V2.1 (Android 9 - M X).
			String subject = need_help + " " + appName
					+ " V"+ versionName + more_info
					+ " (Android "+ Build.VERSION.RELEASE + " - "+Build.MANUFACTURER+" "+Build.MODEL+")";

			intent.putExtra(Intent.EXTRA_SUBJECT, subject);
			intent.putExtra(Intent.EXTRA_TEXT, "");

			context.startActivity(Intent.createChooser(intent, chooserTitle));

		}

	}

	/**
	 * Clears caches in two phases. First, on the calling thread, it clears transitions, cancels
	 * pending downloads, empties the in-memory caches and resets the Lua script files and their
	 * saved version. Then a background thread deletes the file cache, Glide's disk cache and the
	 * internal and external cache directories.
	 */
	public static void clearCache(final Activity activity, final String cacheCleared) {

		AppUtils.clearTransitionsForActivity(activity);

		ImageDownloader.cancelAll();

		CacheManager.getInstance(activity).clear();

		GlideHelper.clearMemoryCache(activity);

		clearLuaScripts(activity);

		// A MainDrawerActivity is told to reload through onReadyAbstract once the in-memory state
		// is gone, before the disk work starts.
		if (activity instanceof MainDrawerActivity) ((MainDrawerActivity)activity).onReadyAbstract();

		// Disk deletion runs on a thread named clearCache that is neither joined nor reported
		// back. The toast below can therefore appear before deletion has finished.
		new Thread(new Runnable() {
			@Override
			public void run() {
				FileCache fileCache = FileCache.getInstance(activity);
				fileCache.clear(activity);
				GlideHelper.clearDiskCache(activity);
				AppUtils.clearInternalCache(activity);
				AppUtils.clearExternalCache(activity);
			}
		}, "clearCache").start();

		// A null cacheCleared skips the toast, letting callers clear silently.
		if (cacheCleared != null) {
			Toast.makeText(activity, cacheCleared, Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * The saved version is reset to 0 together with removing both Lua files, so the stored version
	 * no longer describes a file that is gone.
	 */
	private static void clearLuaScripts(Context activity) {

		deleteLuaFile(activity, AppUtils.getLuaFile(activity));

		saveLuaVersion(activity, 0);

		deleteLuaFile (activity, AppUtils.getLuaDebugFile(activity));

	}

	private static void deleteLuaFile(Context activity, File file) {

		// A missing file is skipped, and a failed delete passes silently; only a successful delete
		// is logged.
		if (file.exists()) {
			boolean deleted = file.delete();
			if (deleted) AppUtils.logDebug("MenuItems",
					"Removed lua "+file.getAbsolutePath());
		}

	}

	/**
	 * Stores the version under pref_current_mllua_version in the default shared preferences. apply
	 * writes asynchronously, and the application context is used for the lookup.
	 */
	public static void saveLuaVersion(Context activity, int version) {

		PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).edit().
				putInt("pref_current_mllua_version", version).apply();

	}

	/**
	 * Each shareTo wrapper fixes the app name, the full and free package names, the MIME type and
	 * the minimum version code passed to shareToApp. A null full package means only the free one
	 * is tried, and a null free package means only the full one. A version of 0 accepts any
	 * installed version.
	 */
	public static void shareToPhotoFacer(Activity activity, String fileName, String provider,
																				boolean img_share) {

		MenuUtils.shareToApp(activity, fileName, provider,
				"PhotoFacer", null, "com.photofacer", "image/jpeg", 0, img_share);

	}

	/**
	 * Only the full package is checked, so when it is absent the install prompt points at it.
	 */
	public static void shareToPhotoFacerFull(Activity activity, String fileName, String provider,
																					 boolean img_share) {

		MenuUtils.shareToApp(activity, fileName, provider,
				"PhotoFacer", "com.photofacerfull", null, "image/jpeg", 0, img_share);

	}

	public static void shareToSuperPhoto(Activity activity, String fileName, String provider,
																				boolean img_share) {

		// Both packages are given, so the full version is preferred, and either one must have a
		// version code of at least 88.
		MenuUtils.shareToApp(activity, fileName, provider,
				"SuperPhoto", "com.superphotofull", "com.superphoto", "image/jpeg", 88, img_share);

	}

	public static void shareToSuperPhotoFree(Activity activity, String fileName,
																						 String provider, boolean img_share) {

		MenuUtils.shareToApp(activity, fileName, provider,
				"SuperPhoto", null, "com.superphoto",
				"image/jpeg", 88, img_share);

	}

	public static void shareToSuperPhotoFull(Activity activity, String fileName, String provider,
																						boolean img_share) {

		MenuUtils.shareToApp(activity, fileName, provider,
				"SuperPhoto", "com.superphotofull",
				null, "image/jpeg", 88, img_share);

	}

	public static void shareToSuperBanner(Activity activity, String fileName,
																				 String provider, boolean img_share) {

		MenuUtils.shareToApp(activity, fileName, provider,
				"SuperBanner", "com.superbannerfull",
				"com.superbanner", "image/jpeg", 10, img_share);

	}

	public static void shareToSuperBannerFree(Activity activity, String fileName,
																						String provider, boolean img_share) {

		MenuUtils.shareToApp(activity, fileName, provider,
				"SuperBanner", null, "com.superbanner",
				"image/jpeg", 10, img_share);

	}

	public static void shareToSuperBannerFull(Activity activity, String fileName,
																						 String provider, boolean img_share) {

		MenuUtils.shareToApp(activity, fileName, provider,
				"SuperBanner", "com.superbannerfull",
				null, "image/jpeg", 10, img_share);

	}

	public static void shareToPixAnimator(Activity activity, String fileName, String provider,
																					boolean img_share) {

		MenuUtils.shareToApp(activity, fileName, provider,
				"PixAnimator", null, "com.obvotra.pixanimator", "image/jpeg", 0, img_share);

	}

	public static void shareToPhotoMontagerFree(Activity activity, String fileName, String provider,
																							boolean img_share) {

		MenuUtils.shareToApp(activity, fileName, provider,
				"PhotoMontager", null, "com.photomontager",
				"image/jpeg", 0, img_share);

	}

	public static void shareToPhotoMontagerFull(Activity activity, String fileName, String provider,
																							boolean img_share) {

		MenuUtils.shareToApp(activity, fileName, provider,
				"PhotoMontager", "com.photomontagerfull",
				null, "image/jpeg", 0, img_share);

	}

	public static void shareToPaintle(Activity activity, String fileName,  String provider,
																							boolean img_share) {

		MenuUtils.shareToApp(activity, fileName, provider,
				"Paintle", "com.paintlefull",
				"com.paintle",
				"image/jpeg", 0, img_share);

	}

	public static void shareToPainnt(Activity activity, String fileName, String provider,
																							 boolean img_share) {

		MenuUtils.shareToApp(activity, fileName, provider,
				"Painnt", null,
				"io.zentevan.painnt",
				"image/jpeg", 1, img_share);

	}

	public static void shareToPaintleFree(Activity activity, String fileName, String provider,
																						boolean img_share) {

		MenuUtils.shareToApp(activity, fileName, provider,
				"Paintle", null,
				"com.paintle",
				"image/jpeg", 0, img_share);

	}

	public static void shareToPaintleFull(Activity activity, String fileName, String provider,
																						boolean img_share) {

		MenuUtils.shareToApp(activity, fileName, provider,
				"Paintle", "com.paintlefull",
				null,
				"image/jpeg", 0, img_share);

	}

	/**
	 * isVideo switches the MIME type from JPEG to MP4; the file passed must match that type.
	 */
	public static void shareToInstagram(Activity activity, String fileName, String provider,
																			boolean img_share, boolean isVideo) {

		String type = "image/jpeg";
		if (isVideo) type = "video/mp4";

		MenuUtils.shareToApp(activity, fileName, provider,
				"Instagram", null, "com.instagram.android",
				type, 0, img_share);

	}

	/**
	 * Converts fileName to a content URI through the FileProvider authority named by provider. An
	 * IllegalArgumentException, raised for a file outside the provider's configured paths, leaves
	 * the URI null and ends in a Not found Image toast.
	 */
	public static void shareToApp (Activity activity, String fileName, String provider,
																	String appName, String appPackageFull,
																	String appPackageFree,
																	String type, int version,
																	boolean img_share) {

		if (activity != null) {

			Uri imgUri = null;

			try {

				imgUri = FileProvider.getUriForFile(activity.getApplicationContext(),
						provider, new File(fileName));

			} catch (IllegalArgumentException e) {

				AppUtils.printStackTrace(e);

			}

			AppUtils.logDebug("MenuItems", "send to: "+appName+" uri: "+imgUri);

			if (imgUri != null) {

				// The full package wins when it is installed at the required version; otherwise
				// the free one is tried. If neither qualifies, the store link uses the free
				// package when one is given, else the full one. For example, free null and full X
				// gives MARKET_URL + X.
				if (appPackageFull != null
						&& MenuUtils.isAppInstalled(activity, appPackageFull, version)) {
					MenuUtils.sendImageToApp(activity, appPackageFull, imgUri, type, img_share);
				}
				else {
					if (appPackageFree != null
							&& MenuUtils.isAppInstalled(activity, appPackageFree, version)) {
						MenuUtils.sendImageToApp(activity, appPackageFree, imgUri, type, img_share);
					} else {
						MenuUtils.promptInstall(activity, AppConfig.
								MARKET_URL + (appPackageFree != null ? appPackageFree : appPackageFull), appName);
					}
				}

			}
			else {
				Toast.makeText(activity, "Not found Image", Toast.LENGTH_SHORT).show();
			}

		}
	}

	/**
	 * launch an effect in another app
	 * @param eff the effect
	 * @param appName the appname
	 * @param appPackageFull the package of the full version of the app
	 * @param appPackageFree the package of the free version
	 * @param version the version number required
	 */
	public static void launchEffectInApp(Activity activity, String eff,
																		String appName, String appPackageFull, String appPackageFree,
																		int version) {

		// Same order as shareToApp: the full package first when it is given and installed at the
		// version, then the free package, otherwise an install prompt pointing at the free
		// package.
		if (appPackageFull != null && isAppInstalled(activity,
				appPackageFull, version)) {

			openAppWithEffect(activity, appName, appPackageFull, eff);

		}
		else if (MenuUtils.isAppInstalled(activity, appPackageFree, version)) {

			openAppWithEffect(activity, appName, appPackageFree, eff);

		} else {
			promptInstall(activity, AppConfig.MARKET_URL + appPackageFree, appName);
		}

	}


	/**
	 * Show a dialog offering to install an app from the store
	 * @param activity the context for showing the dialog
	 * @param marketUrl the store link of the app
	 * @param appName the name of the app that is missing
	 */
	private static void promptInstall(final Activity activity, final String marketUrl,
																		 String appName) {

		final int need_to_install = R.string.need_to_install;
		final int need_to_install2 = R.string.need_to_install2;
		final int app_not_installed = R.string.app_not_installed;
		final int no_thanks = R.string.no_thanks;
		// The positive button is labelled with the configured store name rather than a string
		// resource.
		final String manufacturer = AppConfig.STORE_NAME;

		AlertDialog.Builder dialog = new AlertDialog.Builder(activity, R.style.Theme_AlertDialogStyle);
		dialog.setTitle(activity.getString(app_not_installed));
		dialog.setMessage(activity.getString(need_to_install) + " " + appName + ", " + activity.getString(need_to_install2));
		dialog.setPositiveButton(manufacturer, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {
				Intent viewLaunch = new Intent(
						"android.intent.action.VIEW");

				int not_found = R.string.play_not_found;

				// On devices where AppUtils.isDeviceManufacturer is true, a different not-found
				// message is used.
				if (AppUtils.isDeviceManufacturer())
					not_found = R.string.amazon_not_found;

				// A null or empty store link leaves the button doing nothing beyond closing the
				// dialog.
				if (marketUrl != null && !marketUrl.equals("")) {

					Uri uri = Uri.parse(marketUrl);
					viewLaunch.setData(uri);
					// ActivityNotFoundException is caught, so a device with no handler for the
					// link logs and toasts instead of crashing.
					try {
						activity.startActivity(viewLaunch);
					} catch (ActivityNotFoundException e) {
						AppUtils.logError("otherapp", activity.getString(not_found));
						Toast.makeText(activity, activity.getString(not_found), Toast.LENGTH_SHORT).show();
					}
				}
			}
		});

		// A null listener makes the negative button only dismiss the dialog.
		dialog.setNegativeButton(activity.getString(no_thanks), null);

		AlertDialog newsDialog = dialog.create();
		newsDialog.show();

	}


	/**
	 * finds if an app is installed
	 * @param ctx a context
	 * @param packageName the package to check
	 * @param version the version required 0 for any version
	 * @return true if it is installed, false if not
	 */
	private static boolean isAppInstalled(Context ctx, String packageName,
																				int version) {

		final PackageManager packageManager = ctx.getPackageManager();
		try {
			final PackageInfo pi = packageManager.getPackageInfo(packageName,
					PackageManager.GET_ACTIVITIES);
			// Any NameNotFoundException means the app is not installed. Example: version 88 with
			// an installed versionCode of 80 returns false, while version 0 accepts any
			// versionCode.
			if (version != 0 && pi.versionCode < version)
				return false;
			return true;
		} catch (PackageManager.NameNotFoundException localNameNotFoundException) {
			return false;
		}
	}


	/**
	 * open another app via URI
	 * @param activity the activity for launching the new app
	 * @param effID the name of the effect to open
	 * @param appName the app name to open
	 * @param packageName the package name to open
	 */
	public static void openAppWithEffect(Activity activity, String appName,
																					String packageName, String effID) {

		String effID2;

		// A null effect ID becomes an empty string, so the URI never contains the text null.
		if (effID==null) effID2="";
		else effID2=effID;

		Uri uri = Uri.parse("com.zentevan."+
				appName.toLowerCase()+"://effid="+effID2);
		Intent appLaunch = new Intent(Intent.ACTION_VIEW);
		appLaunch.setData(uri);
		appLaunch.setPackage(packageName);
		activity.startActivity(appLaunch);
	}


	/**
	 * send an image to another app
	 * @param activity the activity for launching the new app
	 * @param packageName the package name to open
	 * @param imageUri the image to send
	 */
	public static void sendImageToApp(Activity activity, String packageName,
			Uri imageUri, String type, boolean img_share) {

			Intent appLaunch = new Intent(Intent.ACTION_SEND);
			appLaunch.putExtra(Intent.EXTRA_STREAM, imageUri);
			appLaunch.setType(type);
			appLaunch.setPackage(packageName);
			// FLAG_GRANT_READ_URI_PERMISSION lets the receiving package read the content URI even
			// though it belongs to this app's provider.
			appLaunch.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

			// When img_share is set, the target starts with NEW_TASK and CLEAR_TOP, and this
			// activity finishes right after the launch.
			if (img_share)
				appLaunch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TOP);

			activity.startActivity(appLaunch);

			if (img_share)
				activity.finish();

	}


}
