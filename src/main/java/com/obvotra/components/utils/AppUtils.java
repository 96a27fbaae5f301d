package com.obvotra.components.utils;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.transition.Transition;
import android.support.transition.TransitionManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.util.ArrayMap;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.crashlytics.android.Crashlytics;
import com.obvotra.components.R;
import com.obvotra.components.activities.TrackedActivity;
import com.obvotra.components.community.CommunityAuth.CommunityActivity;
import com.obvotra.components.community.CommunityAuth.CommunityEvent;
import com.obvotra.components.community.CommunityUtils;
import com.obvotra.components.files.FileSaveUtils;
import com.obvotra.components.network.CachedDownloader;
import com.obvotra.components.network.EffectParser;
import com.obvotra.components.network.ServerConfig;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppUtils {


	/** last public uri created */
	public static Uri sharedImageUri;

	//id's for the views
	private static final AtomicInteger idCounter = new AtomicInteger( 1 );
	
	/**
	 * checks that a file name is not null and has neither a .jpg nor a .png extension
	 * @param path the name of the file
	 * @return if the file is not valid
	 */
	public static boolean isNotJpgOrPng(String path) {
		// null returns false. The check is case-sensitive, so ".JPG" counts as not valid.
		return (path != null) && ((!path.endsWith(".jpg")) && (!path.endsWith(".png")));
	}
	
	
	/**
	 * renames the file to add the .jpg extension
	 * @param path the name of the file to rename
	 * @return the name of the new file
	 */
	public static String appendJpgExtension(String path) {
		if (isNotJpgOrPng(path)) {
			new File(path).renameTo(new File(path+".jpg"));
			path = path+".jpg";
		}
		return path;
	}

	public static void copyTextToClipboard(Context context)
	{

		// Below API 11 only the text clipboard class exists.
		if (AppConfig.sdkVersion < 11) {
			android.text.ClipboardManager clipboard = (android.text.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
			clipboard.setText(context.getString(R.string.clipboard_text));
		} else {
			android.content.ClipboardManager clipboard = (android.content.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
			android.content.ClipData clip = android.content.ClipData.newPlainText("Copied Text", context.getString(R.string.clipboard_text));
			clipboard.setPrimaryClip(clip);
		}

	}

	/***
	 * Loads a ppm file
	 * @param ppm string indicating the file path
	 * @return a bitmap from the PPM file
	 */
	public static Bitmap loadPpmBitmap(String ppm)
	{

		BufferedInputStream reader = null;
		try {
			Bitmap res = null;
			reader = new BufferedInputStream(new FileInputStream(new File(ppm)));
			char first = (char) reader.read();
			// The header must be exactly "P6", one separator byte, the width digits ending in a
			// space, the height digits ending in any non-digit, then "255" and one separator byte.
			// Any other header gives null.
			if (first == 'P') {
				if (reader.read() == '6') {
					// Skips the single separator byte after "P6". Header comment lines are not
					// handled.
					reader.read();

					String widths = "";
					String heights = "";

					char temp;
					while ((temp=(char) reader.read()) != ' ') {
						widths += temp;
					}

					// The loop stops at the first non-digit, and that byte is consumed as the
					// separator before the max value.
					while ((temp=(char) reader.read()) >= '0' && temp <= '9') {
						heights += temp;
					}

					if (reader.read() == '2') {
						if (reader.read()=='5') {
							if (reader.read() == '5') {
								// Skips the separator after "255". Binary RGB data starts at the
								// next byte.
								reader.read();

								int width = Integer.valueOf(widths);
								int height = Integer.valueOf(heights);

								// One int per pixel, so the data must hold exactly width*height
								// RGB triples of one byte each.
								int pixels[] = new int[width * height];

								byte Buffer[] = new byte[3];
								int byteRead = 0;
								int bytebuffercont = 0;
								int color[] = new int[3];
								int cont = 0;
								// Reads may split a triple across buffer fills. bytebuffercont
								// carries the position within the triple from one read to the
								// next.
								while ((byteRead=reader.read(Buffer)) > 0) {
									for (int i=0;i<byteRead;i++) {

										/***
										 * converting negative bytes to positive
										 */
										color[bytebuffercont] = Buffer[i]>=0? Buffer[i]:Buffer[i]+256;

										if (++bytebuffercont == 3) {
											bytebuffercont=0;
											pixels[cont++] = Color.rgb(color[0], color[1], color[2]);
										}
									}
								}

								res = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
							}
						}
					}
				}
			}
			return res;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}

	
	/**
	 * sets the aplha to a bitmap
	 * @param bitmap bitmap to change the alpha
	 * @param alpha alpha value (0-255) to set
	 * @return the new bitmap
	 */
	public static Bitmap bitmapWithAlpha(Bitmap bitmap, int alpha) {
		Bitmap newBitmap = null;
		if (bitmap != null) {
			int[] size = new int[] {bitmap.getWidth(), bitmap.getHeight()};
			int[] pixels = new int[size[0] * size[1]];
			try {
				bitmap.getPixels(pixels, 0, size[0], 0, 0, size[0], size[1]);
				pixels = applyAlphaToPixels(pixels, size[0]*size[1], alpha);
				// The result is null when the bitmap is null or when pixel copying or alpha
				// application throws.
				newBitmap = pixels == null ? null : Bitmap.createBitmap(pixels, size[0], size[1], Bitmap.Config.ARGB_8888);
			} catch (IllegalArgumentException e) {
				AppUtils.printStackTrace(e);
			} catch (ArrayIndexOutOfBoundsException e) {	
				AppUtils.printStackTrace(e);
			}
		}
		return newBitmap;
	}
	/**
	 * Funcion que aplica la transparencia a los pixels
	 * @param src mapa de pixels a los cuales se le quiere aplicar transparencia
	 * @param nPixels cantidad de pixels a los cual se le quiere aplicar la transparencia
	 * @return mapa de pixels con cierta transparencia
	 */
	public static int[] applyAlphaToPixels(int[] src, int nPixels, int alpha) throws IllegalArgumentException {
		// apply alpha to pixels according to the alpha layer
		if (src == null || nPixels > src.length) {
			// Only the first nPixels entries are processed, so nPixels may be smaller than src but
			// never larger.
			throw new IllegalArgumentException();
		}
		int[] rgb = new int[nPixels];
		int color;
		// alpha must be 0-255 to fit the top byte. For example, alpha 128 turns 0xFF123456 into
		// 0x80123456, and the RGB bits are kept.
		int alphaB = alpha << 24;
		for (int i = 0 ; i < nPixels ; i++ ) {
			color = src[i] & 0xFFFFFF;
			color |= alphaB;
			rgb[i] = color;
		}
		return rgb;
	}


	/**
	 * Computes the left padding for the thumbs and the inner padding for the thumbs in a Gallery View
	 * */
	public static int[] computeThumbPadding(int view_width,int thumb_dp)
	{
		logDebug("Utils", "leftRealPadding");
		logDebug("Utils","view_width: "+view_width+", thumb_dp: "+thumb_dp);

		int inter_padding;
		int left_padding;

		boolean oneForOne = true;
		int thumbCount,overSpace;

		// thumb_dp must be non-zero, or this division throws ArithmeticException. For example,
		// width 530 and thumb 100 give 5 thumbs and 30 px of spare space.
		thumbCount = view_width / thumb_dp;
		overSpace = view_width % thumb_dp;
		if (thumbCount > 1) {
			// The spare space is shared among the gaps between thumbs. With 5 thumbs and 30 spare
			// px, the inter padding is 30/4 = 7 and the left padding starts at (30 % 4)/2 = 1.
			inter_padding = overSpace/(thumbCount-1);
			left_padding = (overSpace % (thumbCount-1))/2;
		} else {
			inter_padding = 0;
			// One thumb or less fits. With zero thumbs the left padding is 0, and thumbCount is
			// then forced to 1 so the loop below does not use a negative gap count.
			left_padding = (overSpace * thumbCount)/2;
			thumbCount=1;
		}


		// Moves pixels from the gaps to the left margin until the margin is at least as wide as a
		// gap. Each pixel taken from a gap frees (thumbCount-1) px, and half of that goes to the
		// left margin. In the 530/100 example, the padding goes from {1,7} to {3,6} to {5,5}.
		while (inter_padding>left_padding) {
			inter_padding--;
			left_padding = left_padding + (thumbCount - 1)/2;

			/***
			 * this is because if there is an odd number to divide,
			 * we want half of the time to round up and round down
			 */
			if ((thumbCount-1)%2!=0 && oneForOne) {
				left_padding++;
				oneForOne=false;
			} else {
				oneForOne=true;
			}
		}

		logDebug("Utils", "left_padding: "+left_padding+" inter_padding: "+inter_padding);
		return new int[] {left_padding, inter_padding};
	}

	public static int getThumbSize(Context context, SharedPreferences prefs, String namePrefsThumb){
		int thumbSize = prefs.getInt(namePrefsThumb, -1);
		// Stored sizes under 60 count as unset, so the device-based default is recomputed and
		// saved.
		if (thumbSize != -1 && thumbSize < 60) {
			thumbSize = -1;
		}
		if (thumbSize == -1) {
			SharedPreferences.Editor edit = prefs.edit();

			if (AppUtils.isTablet(context)) {
				thumbSize = 360;
			} else if (AppUtils.isPhablet(context)) {
				thumbSize = 160;
			} else {
				thumbSize = 100;
			}

			edit.putInt(namePrefsThumb, thumbSize);
			edit.apply();
		}
		return thumbSize;
	}

	public static void getDisplaySize(Display display, Point outSize) {
		// Display.getSize is looked up by reflection. If the lookup fails, the deprecated width
		// and height getters are used.
		try {
			// New
			Class<Display> c = Display.class;
			Class<?> p = Class.forName("android.graphics.Point");
			Method newGetSize = c.getMethod(
					"getSize", new Class[] { p } );
			newGetSize.invoke(display, outSize);
		} catch(Exception ignored) {
			// Old
			outSize.x =  display.getWidth();
			outSize.y =  display.getHeight();
		}
	}

	public static int getDisplayWidth(Display display) {
		Point p = new Point();
		getDisplaySize(display, p);
		return p.x;
	}

	public static int getDisplayHeight(Display display) {
		Point p = new Point();
		getDisplaySize(display, p);
		return p.y;
	}


	/**
	 * checks the orientation of the device
	 * @param context
	 * @return if the orientation is landscape
	 */
	public static boolean isLandscape(Context context) {
		Display display = ((WindowManager) context.
				getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		Point screensize= new Point();
		// A square screen counts as not landscape.
		AppUtils.getDisplaySize(display, screensize);
		//Get the Screen (Display) Width.
		return (screensize.x > screensize.y);
	}

	/**
	 * Takes a String result and makes it a JSONObject, and logs any error/warning messages the result contains.
	 * Returns null if the result can't be parsed.
	 * */
	public static JSONObject parseJson(String result) {
		JSONObject json;
		try
		{
			json = new JSONObject(result);
			// Unlike parseJsonStrict, error keys are only logged and the object is still returned.
			// A response with both error_code and error_msg logs three lines.
			if (json.has("error"))
			{
				JSONObject error = json.getJSONObject("error");
				AppUtils.logError("parseJSON", error.getString("message") + " " +
						error.getString("type"));
			}
			if (json.has("error_code") && json.has("error_msg"))
			{
				AppUtils.logError("parseJSON", json.getString("error_msg") + " " +
						json.getString("error_code"));
			}
			if (json.has("error_code"))
			{
				AppUtils.logError("parseJSON", "request failed " +
						json.getString("error_code"));
			}
			if (json.has("error_msg"))
			{
				AppUtils.logError("parseJSON", json.getString("error_msg"));
			}
			if (json.has("error_reason"))
			{
				AppUtils.logError("parseJSON", json.getString("error_reason"));
			}
		} 	catch (NullPointerException e)
		{
			AppUtils.logError("parseJSON", "NullPointer ERROR!!!");
			json = null;
		} catch (OutOfMemoryError e)
		{
			AppUtils.logError("parseJSON", "MEMORY ERROR!!!");
			json = null;
		} catch (JSONException e)
		{
			AppUtils.logError("parseJSON", "ERROR!!!");
			json = null;
		}
		return json;
	}

	/***
	 * Copies the input stream to the output stream, logging any exception
	 */
	public static void copyStream(InputStream is, OutputStream os) {
		try {
			byte buffer[] = new byte[1024];
			int length;
			while ((length = is.read(buffer, 0, buffer.length)) != -1) {
				os.write(buffer, 0, length);
			}
		} catch (Exception ex) {
			AppUtils.logErrorWithThrowable("Utils", "Exception copying stream", ex);
		}
	}

	public static boolean isDeviceManufacturer(){
		return Build.MANUFACTURER.equals(AppConfig.manufacturer);
	}

	/**
	 * this methods is used to get the two-letter language code
	 * @return	language code
	 */
	@SuppressWarnings("deprecation")
	public static String getLanguageCode(Context context) {
		String language_code = "";

		if (context != null) {
			language_code = context.getResources().getConfiguration().locale.getLanguage();
			// Simplified Chinese is reported as "cn". Only Taiwan and Hong Kong keep "zh". A null
			// context gives "".
			if (language_code.equals("zh")) {
				language_code = "cn";
				if (context.getResources().getConfiguration().locale.getCountry().equalsIgnoreCase("TW") ||
						context.getResources().getConfiguration().locale.getCountry().equalsIgnoreCase("HK")) {
					language_code = "zh";
				}
			}
		}
		return language_code;
	}

	private static String resolveCountry(Context context, String country_code){
		// In debug builds a non-empty "country_code_debug" value replaces any country found.
		if(AppConfig.debug){
			// a debug country code overrides the given one
			String debug_code = ServerConfig.getString(context, "country_code_debug");
			if (debug_code != null && !debug_code.equals("")){
				logDebug("debugCountry", "country_code: "+debug_code);
				return debug_code;
			}
		}
		logDebug("debugCountry", "country_code: "+country_code);
		return country_code;
	}

	/**
	 * gets a string with the two letter country code
	 * @param context	application context
	 * @return	string with the country code
	 */

	public static String getCountryCode(Context context) {
		// Order of sources: the saved preference, then the SIM country, then the default locale.
		// The debug override in resolveCountry applies last to whichever wins. SIM codes are
		// usually lower case and locale codes upper case.
		String country_code = ServerConfig.getString(context, "country_code_pref");
		if (country_code == null || country_code.equals("")) {
			if (context != null) {
				TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
				country_code = tm.getSimCountryIso();
			}
			if (country_code == null || country_code.equals("")) {
				country_code = Locale.getDefault().getCountry();
				country_code = resolveCountry(context, country_code);
			} else {
				country_code = resolveCountry(context, country_code);
			}
		} else {
			country_code = resolveCountry(context, country_code);
		}

		return country_code;
	}

	public static void fetchCountryAsync(final Context context){

		Thread th = new Thread(new Runnable() {
			@Override
			public void run() {

				CachedDownloader cd = new CachedDownloader(context);

				String url = ServerConfig.getServerUrl(context) + "/main/get_country";

				String result = cd.download(url);

				String country_code = extractCountry(result);

				AppUtils.logDebug("getAsyncCountry", "country_code: "+country_code);

				// Only non-empty answers are stored, so a failed download keeps the previous
				// preference. getCountryCode picks the value up on later calls.
				if (country_code != null && !country_code.equals("")){
					ServerConfig.putString(context, "country_code_pref", country_code);
				}
			}
		});

		th.start();
	}

	private static String extractCountry(String result) {
		String country = null;

		if (result != null && !result.equals("")) {
			try {
				// Expects {"data":[{"country":...}]}. Any error key or a missing field gives null
				// through the JSONException catch.
				JSONObject json = parseJsonStrict(result);
				JSONArray ar = json.getJSONArray("data");
				JSONObject obj = ar.getJSONObject(0);
				country = obj.getString("country");
			} catch (JSONException e) {
				printStackTrace(e);
			}
		}

		return country;
	}

	@SuppressLint("NewApi")
	public static void setActionBarTitle(TrackedActivity context, String nameToUse, int additional_view) {

		if (context != null && context.getSupportActionBar() != null) {
			context.getSupportActionBar().setDisplayShowTitleEnabled(true);
			context.getSupportActionBar().setDisplayShowHomeEnabled(false);
			context.getSupportActionBar().setDisplayUseLogoEnabled(false);

			// nameToUse must be non-null. An empty title hides the title instead of showing a
			// blank.
			if (nameToUse.equals("")) {
				context.getSupportActionBar().setDisplayShowTitleEnabled(false);
			} else {
				context.getSupportActionBar().setTitle(nameToUse);
			}

			if (additional_view != 0 && context.findViewById(additional_view)!=null) {
				context.findViewById(additional_view).setVisibility(View.GONE);
			}
		}
	}

	@SuppressLint("NewApi")
	public static void setActionBarTitleWithSubtitle(TrackedActivity context, String nameToUse, String username,
			int additional_view) {
		setActionBarTitle(context, nameToUse, additional_view);
		if (context != null && context.getSupportActionBar() != null) {
			if (!username.equals("")) {
				context.getSupportActionBar().setSubtitle(context.getString(R.string.by)+" "+username);
			}
		}
	}

	@SuppressLint("NewApi")
	public static void setActionBarLogo(TrackedActivity context, int id, boolean is_gone) {

		if (context != null && context.getSupportActionBar() != null) {
			context.getSupportActionBar().setDisplayShowTitleEnabled(false);
			context.getSupportActionBar().setLogo(id);
			context.getSupportActionBar().setDisplayShowHomeEnabled(true);
			context.getSupportActionBar().setDisplayUseLogoEnabled(true);
		}
	}

	/**
	 * Shows msg in a toast of the given length (Toast.LENGTH_SHORT or LENGTH_LONG).
	 */
	public static void showToast(Context context, String msg, int length) {
		if (context != null && msg != null) {
			android.widget.Toast.makeText(context, msg, length).show();
		}
	}

	/**
	 * True when the activity's theme draws its action bar above the content rather than over it
	 * (windowActionBarOverlay not set).
	 */
	public static boolean hasSolidActionBar(Activity activity) {
		TypedValue tv = new TypedValue();
		boolean overlay = activity.getTheme().resolveAttribute(android.support.v7.appcompat.R.attr.windowActionBarOverlay, tv, true)
				&& tv.data != 0;
		return !overlay;
	}

	/**
	 * converts a given dp to pixels according to the screen density
	 * @param context 	activity context
	 * @param dp		value to be converted
	 * @return
	 */

	public static int dpToPx(Context context, int dp) {
		// Adding 0.5 rounds to the nearest pixel. For example, 3 dp at density 1.5 gives 4.5 + 0.5
		// = 5 px. A null context gives 0.
		if (context != null) {
			// Get the screen's density scale
			final float scale = context.getResources().getDisplayMetrics().density;
			// Convert the dps to pixels, based on density scale
			return (int) (dp * scale + 0.5f);
		}
		return 0;
	}

	public static float dpToPxFloat(Context context, int dp) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return metrics.density * dp;
	}

	/**
	 * gets the path from a URI
	 * @param contentUri uri to get the path from
	 * @return string to the URI
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	public static String getImagePath(Context context, Uri contentUri) {

		String[] proj = { MediaStore.Images.Media.DATA };
		logDebug("Utils", "get image path URI ");
		String result = "";
		if (contentUri != null) {
			if (contentUri.toString().startsWith("content://com.android.providers.media.documents")) {

				String wholeID = DocumentsContract.getDocumentId(contentUri);
				String id = wholeID.split(":")[1];

				// Media-document URIs are replaced by the matching row of the external images
				// collection before the _data lookup.
				contentUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Long.parseLong(id));
			}
			result = getDataPath(context, contentUri);
		}
		return result;
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	private static String getDataPath(Context context, Uri contentUri) {
		String filePath = null;
		boolean isKitKat = false;

		if (AppConfig.debug) {
			logDebug("Utils File -",
					"Authority: " + contentUri.getAuthority() +
							", Fragment: " + contentUri.getFragment() +
							", Port: " + contentUri.getPort() +
							", Query: " + contentUri.getQuery() +
							", Scheme: " + contentUri.getScheme() +
							", Host: " + contentUri.getHost() +
							", Segments: " + contentUri.getPathSegments().toString()
			);
		}

		if (AppConfig.sdkVersion >= Build.VERSION_CODES.KITKAT) {
			isKitKat = true;
		}
		// DocumentProvider
		if (isKitKat && context!=null && DocumentsContract.isDocumentUri(context, contentUri)) {

			// LocalStorageProvider
            if (isLocalStorageUri(contentUri)) {
				filePath = DocumentsContract.getDocumentId(contentUri);
			// ExternalStorageProvider
			} else if (isExternalStorageUri(contentUri)) {
				String docId = DocumentsContract.getDocumentId(contentUri);
				String[] split = docId.split(":");
				final String type = split[0];

				// Only the primary volume is mapped to a path. Document IDs on other volumes leave
				// filePath null.
				if ("primary".equalsIgnoreCase(type)) {
					filePath = Environment.getExternalStorageDirectory() + "/" + split[1];
				}

			} else if (isDownloadsUri(contentUri)) {

				final String id = DocumentsContract.getDocumentId(contentUri);
				// The downloads document id must be numeric, or Long.valueOf throws
				// NumberFormatException.
				final Uri downloadUri = ContentUris.withAppendedId(
						Uri.parse("content://downloads/public_downloads"), Long.valueOf(id));
				filePath =  getDataColumn(context, downloadUri, null, null);

			} else if (isMediaUri(contentUri)) {
				String docId = DocumentsContract.getDocumentId(contentUri);
				String[] split = docId.split(":");
				String type = split[0];

				Uri mediaUri = null;
				if ("image".equals(type)) {
					mediaUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				} else if ("video".equals(type)) {
					mediaUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
				} else if ("audio".equals(type)) {
					mediaUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
				}

				// The row is selected by the numeric part after ':' in the document id. A type
				// other than image, video or audio leaves mediaUri null.
				String selection = "_id=?";
				String[] selectionArgs = new String[] {
						split[1]
				};

				filePath =  getDataColumn(context, mediaUri, selection, selectionArgs);
			}
		} else if ("content".equalsIgnoreCase(contentUri.getScheme())) {
			// Return the remote address
			if (isGooglePhotosUri(contentUri)) {
				logDebug("Utils", "last path segmenet "+ contentUri.getLastPathSegment());
				filePath = contentUri.getLastPathSegment();
			} else
				filePath = getDataColumn(context, contentUri, null, null);
		} else if ("file".equalsIgnoreCase(contentUri.getScheme())) {
			filePath = contentUri.getPath();
		}

		return filePath;
	}

	public static boolean isGooglePhotosUri(Uri uri) {
		return "com.google.android.apps.photos.content".equals(uri.getAuthority());
	}

	public static String getDataColumn(Context context, Uri uri, String selection,
										String[] selectionArgs) {
		Cursor cursor = null;
		final String column = "_data";
		final String[] projection = {
				column
		};

		try {
			cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs,
					null);
			// Only the first row's _data value is returned. No row, or any exception, gives null,
			// and the cursor is closed either way.
			if (cursor != null && cursor.moveToFirst()) {
				final int column_index = cursor.getColumnIndexOrThrow(column);
				return cursor.getString(column_index);
			}
		} catch (Exception ex) {
			logError("Utils", "Error obtaining data column uri: " + uri);
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return null;
	}

    public static boolean isLocalStorageUri(Uri uri) {
        return "com.ianhanniballake.localstorage.documents".equals(uri.getAuthority());
    }

    public static boolean isExternalStorageUri(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

	public static boolean isDownloadsUri(Uri uri) {
		return "com.android.providers.downloads.documents".equals(uri.getAuthority());
	}

	public static boolean isMediaUri(Uri uri) {
		return "com.android.providers.media.documents".equals(uri.getAuthority());
	}

	public static String readFileToString(String filePath) {
		File fl = new File(filePath);
		FileInputStream fin = null;
		String ret = null;
		try {
			fin = new FileInputStream(fl);
			ret = readStream(fin);
			fin.close();
		} catch (IOException e) {
			printStackTrace(e);
		}

		return ret;
	}

	/**
	 * Writes a file stream to string.
	 * @param is file stream
	 * @return the content of the stream, without line breaks
	 * @throws IOException
	 */
	private static String readStream(InputStream is) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line = null;

		try {
			while ((line = reader.readLine()) != null) {
				// Line breaks are dropped. On an IOException or out-of-memory error, the text read
				// so far is returned.
				sb.append(line);
			}
		} catch (OutOfMemoryError e) {
			printStackTrace(e);
		} catch (IOException  e) {
			printStackTrace(e);
		} finally {
			try {
				reader.close();
			} catch (IOException e) {
				printStackTrace(e);
			}
		}

		return sb.toString();
	}

	/**
	 * Retrieves the value of a key from a JSONObject. Included protection
	 * for null objects, null strings, etc.
	 * @param obj	object containing the value to get
	 * @param key	the key to call the desired value
	 * @param deft	value to return in case the desired value is null
	 * @return		the value to be obtained or deft (defaultValue)
	 */
	public static String getStringOrDefault(JSONObject obj, String key, String deft) {
		String value = deft;
		try {
			String obtained_value = obj.getString(key);
			// An empty string counts as missing, and a null obj also falls back to deft through
			// the NullPointerException catch.
			if (obtained_value != null && !obtained_value.equals("")){
				value = obtained_value;
			}
		} catch (JSONException e) {
			logErrorWithThrowable("Utils", "Error parsing "+obj+" key "+key+" deafult_value "+deft, e);
		} catch (NullPointerException e) {
			logErrorWithThrowable("Utils", "Error parsing "+obj+" key "+key+" deafult_value "+deft, e);
		}

		return value;
	}

	/**
	 *  parses a hex color string given without the leading #
	 * @param colorstring	string representing the color
	 * @return returns a parsed color, black if parsing fails
	 */
	public static int parseColor(String colorstring) {
		int color;
		logDebug("utils", "Color "+colorstring);
		try {
			color = Color.parseColor("#"+colorstring);
		} catch (Exception e) {
			logError("Utils", "color parse failed "+"colorstring="+colorstring);
			// Unparseable input, including a null string, falls back to opaque black.
			color = Color.parseColor("#000000");
		}
		return color;
	}


	/**
	 * convert int color eg: 0x000091 to Hex "000091"
	 * @param int color
	 * @return color in Hex format
	 */
	public static String colorToHex(int color) {
		// Drops the alpha byte and keeps six lower-case hex digits. For example, 0xFF000091 gives
		// "000091".
		return String.format(Locale.US, "%06x", color & 0xFFFFFF);
	}

	/**
	 * Returns true if the device is a phablet
	 * @param context
	 * @return true if device is a phablet
	 */
	public static boolean isPhablet(Context context) {
		return context != null && context.getResources().getBoolean(R.bool.isPhablet);
	}
	/**
	 * Returns true if the device is a tablet
	 * @param context
	 * @return true if device is a tablet
	 */
	public static boolean isTablet(Context context) {
		return context != null && context.getResources().getBoolean(R.bool.isTablet);
	}


	public static void logInfo(String tag, String msg) {
	}

	public static void logCrashlytics(String msg) {
		logDebug("Crashlytics", msg);
		Crashlytics.log(msg);
	}

	public static void logDebugIf(String tag, String msg, boolean logit) {
		if (AppConfig.debug && logit) {
			logDebug(tag, msg);
		}
	}

	public static void logError(String tag, String msg){
		if (tag != null && msg != null) {
			Log.e(tag, msg);
		}
	}

	public static void logErrorWithThrowable(String tag, String msg, Throwable e){
		if (tag != null && msg != null && e != null) {
			// An out-of-memory error while formatting the throwable is swallowed, so logging never
			// throws it.
			try {
				Log.e(tag, msg, e);
			} catch (OutOfMemoryError error){
				// Do nothing
			}
		}
	}

	public static void logThrowable(String tag, String msg, Throwable e) {
	}

	public static void logWarning(String tag, String msg){
		if (AppConfig.debug)  {
			if (tag != null && msg != null) {
				Log.w(tag, msg);
			}
		}
	}

	/**
	 * Logs the msg on debug. If chunking is enabled and the msg is longer than 4000 characters,
	 * it is logged in chunks of 4000 characters.
	 */
	public static void logDebug(String tag, String msg)
	{
		if (AppConfig.debug)
		{
			if (AppConfig.chunkLongLogs && msg.length() > 4000) {
				// chunked msg

				logDebug(tag, "chunk found! message.length = " + msg.length());
				// Splits the message into 4000-character slices. For example, a 9000-character
				// message gives chunkCount 2 and three log lines: 0-4000, 4000-8000 and 8000-9000.
				// The last slice runs to the end of the string.
				int chunkCount = msg.length() / 4000;     // integer division
				for (int i = 0; i <= chunkCount; i++) {
					int max = 4000 * (i + 1);
					if (max >= msg.length()) {
						Log.d(tag, "chunk " + (i + 1) + " of " +
								(chunkCount + 1) + ":" + msg.substring(4000 * i));
					} else {
						Log.d(tag, "chunk " + (i + 1) + " of " +
								(chunkCount + 1) + ":" + msg.substring(4000 * i, max));
					}
				}
			} else {
				Log.d(tag, msg);
			}
		}
	}

	public static void printStackTrace(Throwable e)
	{
		if (e!=null) {
			e.printStackTrace();
		}
	}


	public static void loadEffectFromIntent(Context context, Intent intent, String query_constant, EffectParser effidParser)
	{
		String url = Uri.decode(intent.getDataString());
		logDebug("FROMOUTSIDE", " url " + url);

		try {
			if (url!=null) {
				int s_id = url.indexOf('=');
				int p_id = url.indexOf('?');

				logDebug("Utils", "s " + s_id + " p " + p_id);

				String effid = url.substring(s_id+1, p_id == -1	? url.length() : p_id);
				logDebug("Utils", "effid " + effid);
				launchEffectRequest(context, query_constant, effid, effidParser, null);
			}
		} catch( Exception e) {
			AppUtils.printStackTrace(e);
		}
	}

	public static CommunityEvent parseCommunityIntent(@NonNull Intent intent) {
		CommunityEvent ev = null;

		String url = Uri.decode(intent.getDataString());
		logDebug("FROMOUTSIDE", " url " + url);


		if (url!=null) {
			try {
				int s_id = url.indexOf('=');
				int p_id = url.lastIndexOf('?');

				logDebug("Utils", "s_id " + s_id + " p_id " + p_id);

				String id = url.substring(s_id+1, (p_id > s_id & p_id!=-1) ? p_id : url.length());

				int s_type = url.indexOf('?');
				int p_type = url.indexOf('=');

				logDebug("Utils", "s_type " + s_type + " p_type " + p_type);

				// Takes the type from the first '?' to the first '='. The same example gives
				// "comment". These keys match the ones produced by buildActivityUri.
				String type = url.substring(s_type+1, (p_type > s_type & p_type!=-1) ? p_type : url.length());


				logDebug("FROMOUTSIDE", "type " + type );
				logDebug("FROMOUTSIDE", "id " + id);

				if (type.equals("comment")) {
					ev = new CommunityEvent("Comment", 0, Integer.parseInt(id));
				} else if (type.equals("like")) {
					ev = new CommunityEvent("Like", 0, Integer.parseInt(id));
				} else if (type.equals("follower")) {
					// A follower event puts the id in the first numeric slot. All other types put
					// it in the second. An unknown type, or an id that does not parse as an int,
					// leaves the result null.
					ev = new CommunityEvent("Follower", Integer.parseInt(id), 0);
				} else if (type.equals("refilter")) {
					ev = new CommunityEvent("Refilter", 0, Integer.parseInt(id));
				} else if (type.equals("creation")) {
					ev = new CommunityEvent("Creation", 0, Integer.parseInt(id));
				}

			} catch( Exception e) {
				AppUtils.printStackTrace(e);
			}
		}

		return ev;
	}

	public static void launchEffectRequest(Context context, String query_constant, String effid, EffectParser effidParser, View clicked_view){
		// The URL format is query_constant + effid + "?lang=<code>", with "&offline=true" added
		// for the two offline query URLs. query_constant must be non-null.
		String get_url=query_constant+effid+"?lang="+ AppUtils.getLanguageCode(context) + getOfflineSuffix(query_constant);
		effidParser.loadEffect(get_url, clicked_view);
	}

	private static String getOfflineSuffix(String query_constant) {
		if (query_constant.equals(AppConfig.offlineQueryUrl) || query_constant.equals(AppConfig.offlineAltQueryUrl)) {
			return "&offline=true";
		} else {
			return "";
		}
	}

	public static boolean isViewAction(Intent intent){
		String action = intent.getAction();
		return action != null && Intent.ACTION_VIEW.equals(action);
	}

	public static boolean isCommunityIntent(Intent intent){
		boolean isCommunity = false;
		if (intent != null) {
			String action = intent.getAction();

			String url = Uri.decode(intent.getDataString());
			if (url!=null) {
				// If "://" is missing, indexOf gives -1, so the search starts at index 2.
				int s = url.indexOf("://") + 3;

				if (action != null && Intent.ACTION_VIEW.equals(action) && url.substring(s).contains("community")) {
					isCommunity = true;
				}
			}
		}
		return isCommunity;
	}

	public static boolean isGalleryIntent(Intent intent) {
		String action = intent.getAction();
		String type = intent.getType();
		logDebug("Utils", "action: "+action+ " type: "+type);
		boolean isStartingFromGallery = false;
		if (action != null &&
				(Intent.ACTION_SEND.equals(action) ||
						Intent.ACTION_SEND_MULTIPLE.equals(action) ||
						Intent.ACTION_EDIT.equals(action)) &&
				type != null && (type.startsWith("image/") || type.startsWith("video/"))) {
			isStartingFromGallery = true;
			logDebug("Utils", "isStartingFromGallery: " + isStartingFromGallery);
		}
		return isStartingFromGallery;
	}

	public static boolean isNotificationPrefsIntent(Intent intent){
		if (intent != null) {
			String action = intent.getAction();
			Set<String> categories = intent.getCategories();
			if (action != null &&
					Intent.ACTION_MAIN.equals(action) &&
					categories != null &&
					categories.contains(Notification.INTENT_CATEGORY_NOTIFICATION_PREFERENCES)) {

				return true;
			}
		}
		return false;
	}

	public static boolean isSearchIntent(Intent intent){
		String action = intent.getAction();
		logDebug("Utils", "Action "+action);

		return action != null && ("com.google.android.gms.actions.SEARCH_ACTION".equals(action));
	}

	/**
	 * this returns a cuasi-singleton for the uri to share it with other classes such
	 * as Gallery
	 * @return last static uri created, if null will create one
	 */
	public static Uri getTempImageUri(Context context) {
		// The URI is created once and then reused. If both inserts fail it stays null, so the next
		// call tries again.
		if (sharedImageUri == null) {
			ContentValues values = new ContentValues();
			values.put(MediaStore.Images.Media.TITLE, "tmp_image");
			values.put(MediaStore.Images.Media.DESCRIPTION,"");
			values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");

			try {
				sharedImageUri = context.getContentResolver().insert(
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			} catch (Exception e) {
				AppUtils.logErrorWithThrowable("Utils", "Error generating static uri in "+MediaStore.Images.Media.EXTERNAL_CONTENT_URI, e);
				try {
					sharedImageUri = context.getContentResolver().insert(
							MediaStore.Images.Media.INTERNAL_CONTENT_URI, values);
				} catch (Exception e1) {
					AppUtils.logErrorWithThrowable("Utils", "Also error generating static uri in "+MediaStore.Images.Media.EXTERNAL_CONTENT_URI, e1);
					// Neither the external nor the internal media store accepted the insert.
					return null;
				}
			}

		}
		return sharedImageUri;
	}

	public static void setSharedImageUri(Uri u) {
		sharedImageUri = u;
	}

	public static boolean isVideoFile(String file_path) {
		boolean isVideo = false;
		if (file_path != null) {
			String lowercase = file_path.toLowerCase(Locale.ENGLISH);
			logDebug("Utils", "lowercase: "+lowercase);
			if (lowercase.endsWith(".mp4") ||
					lowercase.endsWith(".avi") ||
					lowercase.endsWith(".3gp")) {
				isVideo = true;
			}
		}
		return isVideo;
	}

	public static boolean isImageFile(String file_path) {
		boolean isVideo = false;
		if (file_path != null) {
			String lowercase = file_path.toLowerCase(Locale.ENGLISH);
			if (lowercase.endsWith(".jpg") ||
					lowercase.endsWith(".jpeg") ||
					lowercase.endsWith(".bmp") ||
					lowercase.endsWith(".gif") ||
					lowercase.endsWith(".png")) {
				isVideo = true;
			}
		}
		return isVideo;
	}


	/**
	 * Generate a value suitable for use in {@link View#setId(int)}.
	 * This value will not collide with ID values generated at build time by aapt for R.id.
	 *
	 * @return a generated ID value
	 */

	public static int nextId() {
		// Lock-free ID allocation: re-read the counter and retry until the compare-and-set
		// succeeds, so two threads never get the same value. IDs stay within 1..0x00FFFFFF.
		for (;;) {
			final int result = idCounter.get();
			// aapt-generated IDs have the high byte nonzero; clamp to the range under that.
			int newValue = result +1;
			if (newValue > 0x00FFFFFF) newValue = 1; // Roll over to 1, not 0.
			if (idCounter.compareAndSet(result, newValue)) {
				// The value read before the increment is returned. After 0x00FFFFFF has been
				// handed out, the counter goes back to 1.
				return result;
			}
		}
	}


	public static File getAppCacheDir(Context context) {
		File d = null;
		if (context != null) {
			// External cache is preferred and internal cache is the fallback. The directory is
			// created if missing, and null means no context or no directory.
			d = context.getExternalCacheDir();
			if (d == null) {
				d = context.getCacheDir();
			}
			if (d != null && !d.exists()) {
				if (d.mkdirs()) {
					logDebug("Utils", "Cache directory created");
				}
			}
		}
		return d;
	}

	public static void clearExternalCache(Context c) {
		File cache_dir = AppUtils.getAppCacheDir(c);
		clearDirectory(cache_dir);
	}

	public static void clearInternalCache(Context c) {
		File cache_dir = c.getCacheDir();
		clearDirectory(cache_dir);
	}

	public static void deleteDirectory(Context context, File directory) {
		// Deletion is allowed only inside the app's own cache or files directories. The directory
		// itself is emptied but kept.
		if (directory !=null && directory.isDirectory() && isAppSubdirectory(context, directory)) {
			clearDirectory(directory);
		} else {
			logError("Utils", "NOT GOING TO DELETE THIS DIR!!! "+(directory == null ? "null" : directory.getAbsolutePath()));
		}
	}

	private static void clearDirectory(File directory) {
		clearDirectoryFiltered(directory, "");
	}

	public static void deleteDirectoryFiltered(Context context, File directory, String filter) {
		if (directory !=null && directory.isDirectory() && isAppSubdirectory(context, directory)) {
			clearDirectoryFiltered(directory, filter);
		} else {
			logError("Utils", "NOT GOING TO DELETE THIS DIR!!! "+(directory == null ? "null" : directory.getAbsolutePath()));
		}
	}


	private static void clearDirectoryFiltered(File directory, String filter) {
		if (directory != null && directory.isDirectory()) {
			logDebug("Utils", "Clear cache directory " +
					directory.getAbsolutePath() +
					" filter " + filter);
			if (directory.listFiles() != null && directory.listFiles().length > 0) {
				for (File child : directory.listFiles()) {
					if (!child.isDirectory()) {
						// filter is a substring match on the file name. An empty filter matches
						// every file, and unreadable files are always kept.
						if (child.canRead() && child.getName().contains(filter)) {
							child.delete();
						}
					} else {
						// Subdirectories are emptied with the same filter and then deleted.
						// File.delete fails on a directory that still holds files, so directories
						// with unmatched files survive.
						clearDirectoryFiltered(child, filter);
						child.delete();
					}
				}
			}
		}
	}

	private static boolean isAppSubdirectory(Context c, File directory) {
		if (c != null) {
			// The check is a plain prefix test on absolute paths against the internal cache,
			// external cache, internal files and external files directories, in that order.
			String dirpath = directory.getAbsolutePath();

			String cache = c.getCacheDir().getAbsolutePath();
			if (dirpath.startsWith(cache)) {
				logDebug("Utils", "is cache subdir " + dirpath);
				return true;
			}

			File ext_cache_file = c.getExternalCacheDir();
			if (ext_cache_file != null) {
				String ext_cache = ext_cache_file.getAbsolutePath();
				if (dirpath.startsWith(ext_cache)) {
					logDebug("Utils", "is external cache subdir " + dirpath);
					return true;
				}
			}

			String filespath = c.getFilesDir().getAbsolutePath();
			if (dirpath.startsWith(filespath)) {
				logDebug("Utils", "is files subdir " + filespath);
				return true;
			}

			File ext_files_dir = c.getExternalFilesDir(null);
			if (ext_files_dir !=null) {
				String ext_files = ext_files_dir.getAbsolutePath();
				if (dirpath.startsWith(ext_files)) {
					logDebug("Utils", "is external files subdir " + dirpath);
					return true;
				}
			}

			logError("Utils", "!!! Is not app subdir " + dirpath);
		}
		return false;
	}

	/***
	 * returns the version code without the architecture code
	 * @return
	 */
	public static int getVersionCode(Context context)
	{
		if (context!=null) {
			try {
				PackageInfo pinfo = context.getPackageManager().getPackageInfo(
						context.getPackageName(),
						0);
				logDebug("Utils", "Version code " + pinfo.versionCode % 10000 +
						" arch "+pinfo.versionCode / 10000);
				// The version code packs the architecture above the last four digits. For example,
				// 30123 gives 123, with arch 3.
				return pinfo.versionCode % 10000;
			} catch (PackageManager.NameNotFoundException e) {}
		}
		// -1 means no context or the package was not found.
		return -1;
	}

	/**
	 * returns the Uri for deeplinking to an effect
	 * @param app_name name of the app in AppConfig
	 * @param effid id of the effect to deeplink to
	 * @return
	 */
	public static String buildEffectUri(String app_name, String effid) {
		return "com.zentevan."+app_name+"://effid="+effid;
	}

	/**
	 * returns the Uri for deeplinking to the beginning of the community
	 * @param app_name name of the app in AppConfig
	 * @return
	 */
	public static String buildCommunityUri(String app_name) {
		return "com.zentevan."+app_name+"://community?";
	}

	/**
	 * returns the Uri for deeplinking to a notification
	 * @param app_name name of the app in AppConfig
	 * @param activity_string the JSON response of the activity
	 * @return
	 */
	public static String buildActivityUri(String app_name, String activity_string) {
		logDebug("Utils", "Activity: "+activity_string);
		CommunityActivity c_activity = CommunityUtils.parseResponse(CommunityActivity.class, activity_string);

		logDebug("Utils","owner_id: "+Integer.toString(c_activity.ownerId)+ " creation_id: "+Integer.toString(c_activity.creationId)+" type: "+c_activity.type);

		// comment and like links carry creationId, follower carries ownerId, and refilter and
		// creation carry objectId. Any other action gives "default=0". parseCommunityIntent reads
		// these keys back.
		if (c_activity.action.equals("comment.create")) {
			return buildCommunityUri(app_name)+"comment="+Integer.toString(c_activity.creationId);
		} else if (c_activity.action.equals("like.create")) {
			return buildCommunityUri(app_name)+"like="+Integer.toString(c_activity.creationId);
		} else if (c_activity.action.equals("follower.create")) {
			return buildCommunityUri(app_name)+"follower="+Integer.toString(c_activity.ownerId);
		} else if (c_activity.action.equals("creation.refilter")) {
			return buildCommunityUri(app_name)+"refilter="+Integer.toString(c_activity.objectId);
		} else if (c_activity.action.equals("creation.create")) {
			return buildCommunityUri(app_name)+"creation="+Integer.toString(c_activity.objectId);
		} else {
			return buildCommunityUri(app_name)+"default=0";
		}
	}

	/**
	 * returns the Uri to tell the apps to return to the caller app
	 * @param app_name name of the app in AppConfig
	 * @return
	 */
	public static String buildBackUri(String app_name) {
		return "com.zentevan."+app_name+"://back";
	}

	public static String getAppNameLower(String package_name) {
		return getAppName(package_name).toLowerCase();
	}

	/***
	 * returns the app_name for a package name
	 * @param package_name package name of the app in AppConfig
	 * @return
	 */
	public static String getAppName(String package_name) {
		String app_name="";
		// Prefix match, so full variants map to the same name. For example,
		// "com.photomontagerfull" gives "PhotoMontager". Unknown packages give "".
		if (package_name.startsWith("com.photomontager")) {
			app_name = "PhotoMontager";
		} else if (package_name.startsWith("com.photofacer")) {
			app_name = "PhotoFacer";
		} else if (package_name.startsWith("com.superphoto")) {
			app_name = "SuperPhoto";
		} else if (package_name.startsWith("com.paintle")) {
			app_name = "Paintle";
		} else if (package_name.startsWith("com.obvotra.pixanimator")) {
			app_name = "Pixanimator";
		} else if (package_name.startsWith("com.superbanner")) {
			app_name = "SuperBanner";
		} else if (package_name.startsWith("io.zentevan.supervideo")) {
			app_name = "SVideo";
		} else if (package_name.startsWith("io.zentevan.photomodifier")) {
			app_name = "PhotoModifier";
		} else if (package_name.startsWith("io.zentevan.videomodifier")) {
			app_name = "VideoModifier";
		} else if (package_name.startsWith("io.zentevan.action")) {
			app_name = "Action";
		} else if (package_name.startsWith("io.zentevan.videopaintle")) {
			app_name = "VideoPaintle";
		} else if (package_name.startsWith("io.zentevan.pixslider")) {
			app_name = "PixSlider";
		} else if (package_name.startsWith("io.zentevan.painnt")) {
			app_name = "Painnt";
		}
		return app_name;
	}

	public static boolean openApp(Activity act, String path, String airmap_string, String package_name, boolean just_open){
		// Exact match, unlike getAppName. Unlisted packages return false and nothing is opened.
		if (package_name.equals("com.photomontager")) {
			MenuUtils.shareToPhotoMontagerFree(act, path, airmap_string, just_open);
		} else if (package_name.equals("com.photomontagerfull")) {
			MenuUtils.shareToPhotoMontagerFull(act, path, airmap_string, just_open);
		} else if (package_name.equals("com.photofacer")) {
			MenuUtils.shareToPhotoFacer(act, path, airmap_string, just_open);
		} else if (package_name.equals("com.photofacerfull")) {
			MenuUtils.shareToPhotoFacerFull(act, path, airmap_string, just_open);
		} else if (package_name.equals("com.superphoto")) {
			MenuUtils.shareToSuperPhotoFree(act, path, airmap_string, just_open);
		} else if (package_name.equals("com.superphotofull")) {
			MenuUtils.shareToSuperPhotoFull(act, path, airmap_string, just_open);
		} else if (package_name.equals("com.paintle")) {
			MenuUtils.shareToPaintleFree(act, path, airmap_string, just_open);
		} else if (package_name.equals("com.paintlefull")) {
			MenuUtils.shareToPaintleFull(act, path, airmap_string, just_open);
		} else if (package_name.equals("com.obvotra.pixanimator")) {
			MenuUtils.shareToPixAnimator(act, path, airmap_string, just_open);
		}else if (package_name.equals("com.superbanner")) {
			MenuUtils.shareToSuperBannerFree(act, path, airmap_string, just_open);
		}else if (package_name.equals("com.superbannerfull")) {
			MenuUtils.shareToSuperBannerFull(act, path, airmap_string, just_open);
		}else if (package_name.equals("io.zentevan.painnt")) {
			MenuUtils.shareToPainnt(act, path, airmap_string, just_open);
		}
		else return false;

		return true;
	}

	/**
	 * Takes a String result and makes it a JSONObject, but throws exceptions for the parts that fail
	 * @throws JSONException
	 * */
	public static JSONObject parseJsonStrict(String result) throws JSONException {
		if (result == null) {
			throw new JSONException("error_string");
		}

		JSONObject json;
		json = new JSONObject(result);
		if (json == null) {
			throw new JSONException("error_json");
		} else {
			// Error keys are checked in a fixed order, and the first match throws. A non-numeric
			// error_code throws NumberFormatException instead of JSONException.
			if (json.has("error")) {
				JSONObject error = json.getJSONObject("error");
				throw new JSONException(error.getString("message") + " " +
						error.getString("type"));
			}
			if (json.has("error_code") && json.has("error_msg")) {
				throw new JSONException(json.getString("error_msg") + " " +
						Integer.parseInt(json.getString("error_code")));
			}
			if (json.has("error_code")) {
				throw new JSONException("request failed " +
						Integer.parseInt(json.getString("error_code")));
			}
			if (json.has("error_msg")) {
				throw new JSONException(json.getString("error_msg"));
			}
			if (json.has("error_reason")) {
				throw new JSONException(json.getString("error_reason"));
			}
		}

		return json;
	}

	/**
	 * Takes a String result and makes it a JSONArray, but throws exceptions for the parts that fail
	 * @throws JSONException
	 * */
	public static JSONArray parseJsonArray(String result) throws JSONException {

		JSONArray jsonArray;
		jsonArray = new JSONArray(result);

		return jsonArray;
	}

	public static File getExternalFilesDir(Context context){
		return context != null ? context.getExternalFilesDir(null) : null;
	}

	/**
	 * Does nothing.
	 *
	 * @param verbose ignored
	 */
	public static void setVerbose(boolean verbose) {
	}

	/**
	 * add a home arrow if not an activity that navigates to the main activity
	 * @param context
	 */
	public static void setHomeAsUpEnabled(AppCompatActivity context, boolean setHome){
		if (context != null && context.getSupportActionBar()!=null) {
			context.getSupportActionBar().setDisplayHomeAsUpEnabled(setHome);
		}
	}


	/**
	 * returns the filename for lua scripts
	 * @param c the app context
	 * @return
	 */
	public static File getLuaFile(Context c){
		return c == null ? null : new File(c.getFilesDir(), "ml.lua");
	}

	/***
	 * this is only called for debugging to get a livescript file
	 * @param c
	 * @return
	 */
	public static File getLuaDebugFile(Context c){
		return c == null ? null : new File(c.getFilesDir(), "ml.lua_debug");
	}


	public static File getLuaAssetFile(Context c){
		return c == null ? null : new File(c.getFilesDir(), "ml.lua_asset");
	}

	public static File getLuaBcpFile(Context c){
		return c == null ? null : new File(c.getFilesDir(), "ml.lua.bcp");
	}

	public static int parseIntOrDefault(String sint, int defaultt) {
		// Null, empty or non-numeric input returns defaultt.
		if (sint!=null && !sint.equals("")) {
			try {
				return Integer.parseInt(sint);
			} catch (NumberFormatException e) {}
		}
		return defaultt;
	}

	public static float parseFloatOrDefault(String sfloat, float defaultt) {
		if (sfloat!=null && !sfloat.equals("")) {
			try {
				return Float.parseFloat(sfloat);
			} catch (NumberFormatException e) {}
		}
		return defaultt;
	}

	@TargetApi(17)
	public static boolean isActivityDestroyed(Activity act) {
		// isDestroyed exists only from API 17. Before that this always returns false.
		return AppConfig.sdkVersion >= Build.VERSION_CODES.JELLY_BEAN_MR1 && act.isDestroyed();
	}

	@TargetApi(21)
	public static void setupDrawerWithContent(AppCompatActivity activity, View fragment_content) {
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		DrawerLayout drawer = (DrawerLayout) inflater.inflate(R.layout.drawer, null);
		drawer.setPadding(
				drawer.getPaddingLeft(),
				0, //as we have the action bar in the fragment
				drawer.getPaddingRight(),
				drawer.getPaddingBottom());

		AppUtils.configureDrawer(drawer, activity);

		android.widget.FrameLayout.LayoutParams params2 =
				new android.widget.FrameLayout.LayoutParams(
						android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
						android.widget.FrameLayout.LayoutParams.MATCH_PARENT
				);

		params2.setMargins(0, 0, 0, 0);
		drawer.setLayoutParams(params2);

		ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
		View child = decor.getChildAt(0);
		// The content view must leave the decor before it can join the drawer's content frame,
		// because a view cannot be added while it still has a parent.
		decor.removeView(child);
		ViewGroup main_container = (ViewGroup) drawer.findViewById(R.id.content_frame);
		main_container.addView(child, 0);

		decor.addView(drawer);

		activity.getWindow().getDecorView().setSystemUiVisibility(
				View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

		activity.getWindow().setStatusBarColor(activity.getResources().getColor(R.color.primary_color_dark_translucent));

		if (activity.getSupportActionBar() != null) {

			// The fragment content is pushed below the action bar, because the window now draws
			// under the status bar.
			int paddingContent = AppUtils.getActionBarHeight(activity);
			logDebug("Utils", "ab " + AppUtils.getActionBarHeight(activity) + " status " + AppUtils.getStatusBarHeight(activity)+
					" fragment content padding " + paddingContent);
			fragment_content.setPadding(0, paddingContent, 0, 0);
		}
	}


	public static void configureDrawer(DrawerLayout drawer, Context c){
		View leftdrawer = drawer.findViewById(R.id.left_drawer);


		int width = Math.round(c.getResources().getDimension(R.dimen.drawer_size));
		DrawerLayout.LayoutParams params = new DrawerLayout.LayoutParams(
				width,
				DrawerLayout.LayoutParams.MATCH_PARENT
		);

		// The bottom margin equals the navigation bar height, so the drawer ends above a bottom
		// nav bar.
		params.setMargins(0, 0, 0, AppUtils.getNavigationBarHeight(c));

		params.gravity = Gravity.LEFT;

		leftdrawer.setLayoutParams(params);

		leftdrawer.setPadding(
				leftdrawer.getPaddingLeft(),
				0,
				leftdrawer.getPaddingRight(),
				leftdrawer.getPaddingBottom()
		);
	}


	/**
	 * gets the actionbar height
	 * @param context activity context
	 * @return int action bar height
	 */
	private static int getActionBarHeight(AppCompatActivity context) {
		int actionBarHeight = 0;
		TypedValue tv = new TypedValue();
		if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
			actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, context.getResources().getDisplayMetrics());
		}
		return actionBarHeight;
	}

	public static int getStatusBarHeight(Context c) {
		int result = 0;
		int resourceId = c.getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			result = c.getResources().getDimensionPixelSize(resourceId);
		}
		logDebug("Utils", "status bar height " + result);
		return result;
	}

	/***
	 * Gets the size of the nav bar from a context
	 * @param context
	 * @return
	 */
	public static int getNavigationBarHeight(Context context) {
		int result = 0;
		if (AppConfig.sdkVersion >= 21) {
			Point usableSize = getAppUsableSize(context);
			Point realSize = getRealScreenSize(context);

			logDebug("getNavigationBarHeight", "appUsableSize.x: " + usableSize.x);
			logDebug("getNavigationBarHeight", "appUsableSize.y: " + usableSize.y);

			logDebug("getNavigationBarHeight", "realScreenSize.x: " + realSize.x);
			logDebug("getNavigationBarHeight", "realScreenSize.y: " + realSize.y);

			if (usableSize.x < realSize.x) {
				// The nav bar is along the side
				result = 0;
			}
			// A bottom bar wins over a side bar. For example, real height 1920 and usable height
			// 1794 give 126. Below API 21 the result is always 0.
			if (usableSize.y < realSize.y) {
				// The nav bar is along the bottom
				result = realSize.y - usableSize.y;
			}
			logDebug("getNavigationBarHeight", "nav bar height " + result);
		}


		return result;
	}

	/**
	 * gets the usable size of a screen (excluding the nav bar if exists)
	 * @param context
	 * @return
	 */
	@TargetApi(13)
	public static Point getAppUsableSize(Context context) {
		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		return size;
	}

	/**
	 * gets the real size of the screen (including the nav bar if exists)
	 * @param context
	 * @return
	 */
	public static Point getRealScreenSize(Context context) {
		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		Point size = new Point();
		// Below API 14 no raw size is read, and the point stays 0,0.
		if (AppConfig.sdkVersion >= 17) {
			display.getRealSize(size);
		} else if (AppConfig.sdkVersion >= 14) {
			try {
				size.x = (Integer) Display.class.getMethod("getRawWidth").invoke(display);
				size.y = (Integer) Display.class.getMethod("getRawHeight").invoke(display);
			} catch (Exception e){
				logError("Utils", "error nav bar");
			}
		}
		return size;
	}

	/***
	 * Default drawer for the fragments that do not have a fragment content element (fragment LUA, fragment Community)
	 * @param activity
	 */
	public static void setupDrawerSimple(Activity activity) {
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View drawer = inflater.inflate(R.layout.drawer, null);

		ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
		View child = decor.getChildAt(0);
		decor.removeView(child);
		ViewGroup main_container = (ViewGroup) drawer.findViewById(R.id.content_frame);
		main_container.addView(child, 0);
		decor.addView(drawer);

	}

	/***
	 * returns the usual authority for a share provider
	 * @param context
	 * @return
	 */
	public static String getShareProviderAuthority(Context context) {
		return context != null ? context.getPackageName() + ".shareprovider" : null;
	}

	/***
	 * Run a function on the Main thread
	 * @param context
	 * @param run
	 */
	public static void runOnMainThread(Context context, Runnable run){
		if (context !=null && run!=null) {
			Handler h = new Handler(context.getMainLooper());
			// Always posted, even from the main thread, so run executes later and never inline.
			h.post(run);
		}
	}

	/**
	 * watermark file path
	 * @param context
	 * @return
	 */
	public static String getWatermarkPath(Context context){
		File wm = new File(getAppCacheDir(context), "watermark.png");
		// A missing or empty file is regenerated from the watermark resource.
		if (!wm.exists() || wm.length() <= 0) {
			createWatermarkFile(context);
		}
		return wm.getAbsolutePath();
	}

	/**
	 * watermark creation
	 * @param context
	 */
	private static void createWatermarkFile(Context context){
		if (context !=null) {
			BitmapFactory.Options opts= new BitmapFactory.Options();
			opts.inScaled=false;
			Bitmap bm = BitmapFactory.decodeResource(
					context.getResources(),
					R.drawable.watermark,
					opts
			);
			File path = getAppCacheDir(context);
			if (path!=null) {
				FileSaveUtils.saveBitmap(context, bm, path.getAbsolutePath(),
						"watermark" + ".png", false);
			}
		}
	}

	/**
	 * Get the total memory for this device
	 * @param context
	 * @return
	 */
	@TargetApi(16)
	public static int getTotalMemoryMb(Context c) {
		int memoryMb = -1;
		if (c != null) {
			ActivityManager m_activityManager;
			ActivityManager.MemoryInfo activityManagerMemoryInfo = new ActivityManager.MemoryInfo();
			m_activityManager = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);

			m_activityManager.getMemoryInfo(activityManagerMemoryInfo);
			long totalMemory = activityManagerMemoryInfo.totalMem;

			// 1048576 bytes per MB. For example, 3221225472 bytes gives 3072.
			memoryMb = Math.round(totalMemory / 1048576F);
		}

		return memoryMb;
	}

	public static boolean isValidEmail(String value) {
		Pattern pattern;
		Matcher matcher;
		// The top-level domain must be 2-4 letters, matched case-insensitively. value must be
		// non-null.
		final String EMAIL_PATTERN = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$";

		pattern = Pattern.compile(EMAIL_PATTERN, Pattern.CASE_INSENSITIVE);
		matcher = pattern.matcher(value);
		return matcher.matches();

	}


	/**
	 * Removes any running transition registered for the activity's decor view.
	 * */
	public static void clearTransitionsForActivity(Activity activity) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Class transitionManagerClass = TransitionManager.class;
			try {
				// Private static field of the support TransitionManager, read by reflection. It is
				// a ThreadLocal, so only transitions started on the calling thread are seen.
				Field runningTransitionsField = transitionManagerClass.getDeclaredField("sRunningTransitions");
				runningTransitionsField.setAccessible(true);
				ThreadLocal<WeakReference<ArrayMap<ViewGroup,
						ArrayList<Transition>>>> runningTransitions =
						(ThreadLocal)runningTransitionsField.get(transitionManagerClass);
				if (runningTransitions.get() == null || runningTransitions.get().get() == null){
					return ;
				}
				ArrayMap<ViewGroup, ArrayList<Transition>> map =
						runningTransitions.get().get();

				// Only the decor view's entry is removed. Transitions on other view groups keep
				// running.
				View decorView = activity.getWindow().getDecorView();

				if (map.containsKey(decorView)){
					map.remove(decorView);
				}
			} catch (NoSuchFieldException e){
				logError("Utils", "NoSuchFieldException");
			} catch (IllegalAccessException e){
				logError("Utils", "IllegalAccessException");
			}
		}
	}


	/***
	 * Shows a view with the slide up animation
	 * @param view View to make visible
	 */
	public static void showViewWithAnimation(View view) {
		view.clearAnimation();
		view.setVisibility(View.VISIBLE);
		Animation animation = AnimationUtils.loadAnimation(view.getContext(), R.anim.slide_up_dialog);
		view.startAnimation(animation);
	}

	/***
	 * Hides a view with the slide out down animation
	 * @param view the view to hide
	 */
	public static void hideViewWithAnimation(View view) {
		view.clearAnimation();
		// The view becomes GONE before the slide-out animation starts. clearAnimation first stops
		// any running show or hide animation.
		view.setVisibility(View.GONE);
		Animation animation = AnimationUtils.loadAnimation(view.getContext(), R.anim.slide_out_down);
		view.startAnimation(animation);
	}
	
	/***
	 * Returns a float for the parse from the version
	 * @param version Version to parse to float
	 * @return The float number of the version parsed
	 */
	public static float parseVersionFloat(String version) {
		logDebug("Utils", "parse version "+version);
		// More than one dot: everything after the first dot is joined together. For example,
		// "1.2.3" becomes "1.23" and parses to 1.23f. A single dot or no dot parses as is, and
		// version must be non-null.
		if (version.indexOf('.')!=version.lastIndexOf('.')) {
			version = version.substring(0, version.indexOf('.'))
					+ "."
					+ version.substring(version.indexOf('.') + 1).replace(".", "");
		}
		logDebug("Utils", "parsed to "+version);
		return Float.parseFloat(version);
	}

    public static boolean isValidActivity(Activity act){
        logDebug("Utils", "isValidActivity: "+act);
        return (act != null && !act.isFinishing() && (AppConfig.sdkVersion < 17 || !act.isDestroyed()));
    }
}
