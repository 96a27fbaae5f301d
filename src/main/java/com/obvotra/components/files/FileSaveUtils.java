/*
 * Builds unique timestamped file names, writes streams and bitmaps to disk, and copies single
 * files or the top level of a folder. Failures are reported through Toast messages and AppUtils
 * logging rather than exceptions, except where copyFile lets a close error escape. resolveFileName
 * falls back to other directories when the given path is empty or cannot be made a directory, then
 * adds a counter until the name is free; it returns only the name. saveBitmap and saveCachedFile
 * ask the media scanner to index what they wrote. copyFolder goes through copyFileToDir, which
 * goes through copyFile. The methods share no state.
 */
package com.obvotra.components.files;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import com.obvotra.components.R;
import com.obvotra.components.utils.AppUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class FileSaveUtils {

    
    /**
	 * Gets a file name for saving a file that does not exist yet in the given path
	 *
	 * @param path where it is saved
     * @param appName used as prefix of the name
     * @param extension is the file extension
	 */
	public static String resolveFileName(Context mContext, String path, String appName, String extension){
        // The timestamp is taken once, so every candidate name in the loop below shares the same
        // 12-digit stamp. For example, appName "Cam" and extension "jpg" give "Cam_<stamp>.jpg".
        String timestamp = currentTimestamp();
        String fileName = appName + "_" + timestamp;

        // A null or empty extension leaves the name without a dot.
        if (extension != null && !extension.equals(""))
            fileName += "." + extension;

       // An empty or null path falls back to a folder named after appName inside the public
       // Pictures directory, after a short error toast.
       if (path == null || path.equals(""))
        {
            Toast.makeText(mContext, mContext.getString(R.string.error_short)+" PATH_PROBLEM", Toast.LENGTH_SHORT).show();
            path = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES). getAbsolutePath() + "/" + appName;
        }

        File dir = new File(path);
        // The result of mkdirs is ignored; the isDirectory check below decides whether the path is
        // usable.
        if (!dir.exists())
            dir.mkdirs();
        // The check still fails if a plain file sits at this path or creation failed. The toast is
        // wrapped because Toast can throw, for example on a thread without a Looper. The fallback
        // directory is neither created nor checked.
        if (!dir.isDirectory()) {
            try {
                Toast.makeText(mContext, mContext.getString(R.string.error_short) +" DIR_CREATION_PROBLEM", Toast.LENGTH_SHORT).show();
            }
            catch (Exception e){
                AppUtils.logError("save","error in saving "+dir.getAbsolutePath());
            }
            path = Environment.getDownloadCacheDirectory().getAbsolutePath() + "/" + appName;
        }

        // Only existence is tested. If "Cam_<stamp>.jpg" exists, the loop tries
        // "Cam_<stamp>_1.jpg", then "_2", and so on until a name is free.
        int count = 0;
        File file = new File(path, fileName);
        while (file.exists()) {
            count += 1;
            fileName = appName + "_" + timestamp + "_" + Integer.toString(count);
            if (extension != null && !extension.equals(""))
                fileName += "." + extension;
            file = new File(path, fileName);
        }

        // Only the bare name is returned. The directory it was checked against, including any
        // fallback, is not returned.
        return fileName;
    }


    /**
	 * Returns numeric timestamp
	 *
	 * @return numeric timestamp
	 */
	public static String currentTimestamp(){
		Calendar c = Calendar.getInstance();

        // The pattern yyMMddHHmmss yields 12 digits with second resolution. Locale.US keeps the
        // digits ASCII on every device locale.
        SimpleDateFormat df = new SimpleDateFormat("yyMMddHHmmss",Locale.US);
        AppUtils.logDebug("save","timedate "+df.format(c.getTime()));
        return df.format(c.getTime());
    }
	
	/**
	 * Writes the entered stream into a local file. 
	 * 
	 * @param is stream with the file 
	 * @param outputFileLocalPath file path in the device 
	 * @return if the file was successfully written
	 */
	public static boolean writeStreamToFile(InputStream is, String outputFileLocalPath) {
		// Returns false without touching the disk when either argument is null.
		boolean state = false;

		if (is!=null && outputFileLocalPath != null) {

			File outputFile = new File(outputFileLocalPath);
			FileOutputStream fos = null;
            try {

                // An existing file at this path is overwritten.
                fos = new FileOutputStream(outputFile);

				int fileLength = -1;
				byte buffer[]= new byte[1024];
				
				// The stream is copied in 1024-byte chunks until read reports -1 at end of stream.
				while ((fileLength = is.read(buffer)) != -1) {
					fos.write(buffer, 0, fileLength);
				}

				// Both streams are closed on success, including the caller's input stream, so it
				// cannot be reused afterwards.
				if (fos!=null) {
					fos.close();
				}
				if (is!=null) {
					is.close();
				}
				
				// The result is true only after the copy and both closes have finished without an
				// IOException.
				state = true;
			} catch (IOException e) {
				AppUtils.printStackTrace(e);
				// On failure both streams are still closed, and the result stays false.
				try {
					if (fos!=null) {
						fos.close();
					}
					if (is!=null) {
						is.close();
					}
				} catch (IOException e1) {
					AppUtils.printStackTrace(e1);
				}
			}

			AppUtils.logDebug("Save", "Ha terminado la descarga chaval: "+outputFileLocalPath+" state: "+state);
		}	
		
		return state;
	}

    public static String getFileName(Context mContext, String path, String appName, String extension) {
        return resolveFileName(mContext, path, appName, extension);
    }


    /**
     * A fileName ending in ".png" is written as PNG; any other name is written as JPEG at quality
     * 100. The directory at path must already exist, because it is not created here.
     */
    public static boolean saveBitmap(final Context context, Bitmap bmp, String path, String fileName, boolean toast) {
        if (bmp != null) {

            File file = new File(path, fileName);
            FileOutputStream out = null;
            try {
                // A missing directory makes this constructor throw FileNotFoundException, which is
                // reported as FILE_NOT_FOUND with a false result.
                out = new FileOutputStream(file);
                if (fileName.endsWith(".png"))
                    bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
                else
                    bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);


                out.close();

                // The toast flag also controls media scanning. With toast set, the file is scanned
                // and a "saved" toast is shown; without it, the method returns true right after
                // closing the file.
                if (toast) {


                    // Tell the media scanner about the new file so that it is immediately available to the user.
                    MediaScannerConnection.scanFile(context.getApplicationContext(),
                            new String[]{file.toString()}, null,
                            new MediaScannerConnection.OnScanCompletedListener() {
                                @Override
                                public void onScanCompleted(String path,
                                        Uri uri) {
                                    AppUtils.logDebug("MediaScanner","Scan completed for "+path);
                                }
                            });
                }
                if (!toast)
                    return true;

            } catch (FileNotFoundException e) {
                Toast.makeText(context, context.getString(R.string.error_short)+" FILE_NOT_FOUND", Toast.LENGTH_SHORT).show();
                AppUtils.printStackTrace(e);
                return false;
            }
            catch (IOException e){
                Toast.makeText(context, context.getString(R.string.error_short)+" IO_EXCEPTION", Toast.LENGTH_SHORT).show();
                AppUtils.printStackTrace(e);
                return false;
            }
            catch (Exception e){
                try { if (out != null) out.close(); } catch (IOException e1) { AppUtils.printStackTrace(e1); }
                Toast.makeText(context, context.getString(R.string.error_short)+" EXCEPTION", Toast.LENGTH_SHORT).show();
                AppUtils.printStackTrace(e);
                return false;
            }

            Toast.makeText(context, context.getString(R.string.saved), Toast.LENGTH_SHORT).show();
            return true;

        } else {
            // A null bitmap always returns false, and the error toast appears only when toast is
            // set.
            if (toast) Toast.makeText(context, context.getString(R.string.error_short)+" BMP_NULL_ERROR", Toast.LENGTH_SHORT).show();
            return false;
        }
    }


    /**
     * path must not be null, because equals is called on it; an empty path falls back to a folder
     * named after the app's name under the public Pictures directory.
     */
    public static boolean saveCachedFile(Context context, String cachePath, String cacheFileName, String path, String fileName, boolean toast) {
		if (path.equals("")) {
			path = Environment
					.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
					+ "/" + context.getString(R.string.app_name);
		}
	
		File dir = new File(path);
		// mkdirs returns false when the directory already exists, so the check below also tests
		// isDirectory before treating it as a failure.
		boolean fileCreated = dir.mkdirs();
		
		AppUtils.logDebug("Save","path "+path+" created dir? "+fileCreated+"... exists dir? "+dir.isDirectory());

		if (!fileCreated && !dir.isDirectory()) {
			AppUtils.logError("Save","Error creating directory to save the image "+path);
			Toast.makeText(context, context.getString(R.string.error_short)+" DIR_PROBLEM",	Toast.LENGTH_SHORT).show();
		} else {
			// Copies cachePath/cacheFileName to path/fileName, overwriting any existing
			// destination file.
			File cached = new File(cachePath, cacheFileName);
			File out = new File(path, fileName);
			try {
                // A false result from copyFile ends the method with false and no toast; copyFile
                // already logged the cause.
                if(!copyFile(cached, out)) {
                    AppUtils.logError("Save", "copyFile fail");
                    return false;
                }

				// Tell the media scanner about the new file so that it is immediately available to the user.
				MediaScannerConnection.scanFile(context.getApplicationContext(),
						new String[] { out.toString() }, null,
						new MediaScannerConnection.OnScanCompletedListener() {
							@Override
							public void onScanCompleted(String path, Uri uri) {
								AppUtils.logDebug("Save","path "+path+" uri "+uri);
							}
						});
			} catch (FileNotFoundException e) {
				Toast.makeText(context, context.getString(R.string.error_short)+" FILE_NOT_FOUND", Toast.LENGTH_SHORT).show();
				AppUtils.printStackTrace(e);
				return false;
			} catch (IOException e) {
				Toast.makeText(context, context.getString(R.string.error_short)+" IO_EXCEPTION", Toast.LENGTH_SHORT).show();
				AppUtils.printStackTrace(e);
                return false;
			} catch (Exception e){
                Toast.makeText(context, context.getString(R.string.error_short)+" EXCEPTION", Toast.LENGTH_SHORT).show();
                AppUtils.printStackTrace(e);
                return false;
            }

            if (toast) Toast.makeText(context, context.getString(R.string.saved), Toast.LENGTH_SHORT).show();
            return true;
		}
		// Reached only when the destination directory could not be created or used.
		return false;
	}

    public static boolean copyFileToDir(File fileToCopy, File destDir) throws IOException{

        String filePath = fileToCopy.getAbsolutePath();
        // Keeps the text after the last '/'. For example, "/data/cache/a.jpg" is copied as
        // destDir/a.jpg.
        int separatorCharIndex = filePath.lastIndexOf('/');
        File newDestFile = new File(destDir,filePath.substring(separatorCharIndex + 1));

        AppUtils.logDebug("Save", "copying file " + filePath + " to " + newDestFile.getAbsolutePath());

        return copyFile(fileToCopy, newDestFile);
    }


    public static boolean copyFile(File src, File dst) throws IOException {
        FileChannel inChannel = null;
        FileChannel outChannel = null;
        try {
            inChannel = new FileInputStream(src).getChannel();
            outChannel = new FileOutputStream(dst).getChannel();
            // The whole source is handed over in one transferTo call, starting at offset 0 and
            // covering the source's size.
            inChannel.transferTo(0, inChannel.size(), outChannel);
            return true;
        } catch(IOException e) {
            AppUtils.printStackTrace(e);
            return false;
        } catch (Exception e){
            AppUtils.printStackTrace(e);
        } finally {
            // Both channels are closed in finally, and a failure while closing escapes as the
            // declared IOException.
            if (inChannel != null)
                inChannel.close();
            if (outChannel != null)
                outChannel.close();
        }
        return false;
    }

    /**
     * Copies top-level entries only. A missing source is logged, the destination is still created,
     * and the method then returns false when listFiles gives null. A file that copyFileToDir
     * cannot copy, or a thrown IOException, stops the loop with false, and earlier copies are
     * kept.
     */
    public static boolean copyFolder(File folderSource, File folderDest) {
        if(folderDest == null || folderSource == null)
            return false;

        // A missing source is only logged; listFiles then returns null, which stops the method
        // below.
        if(!folderSource.exists()) {
            AppUtils.logError("Save","ERROR folder doesn't exist");
        }

        if (!folderDest.exists()) {
            folderDest.mkdirs();
        }

        // listFiles returns null when the source is missing or is not a directory.
        File[] files = folderSource.listFiles();
        if (files == null)
            return false;

        //copy each file
        for (File f : files) {
            try {
                // A subdirectory fails too, because opening a directory as a FileInputStream
                // throws FileNotFoundException. That failure returns false and ends the loop.
                if (!copyFileToDir(f, folderDest)) {
                    AppUtils.logDebug("Save","Error copying file "+f+" to "+folderDest);
                    return false;
                }

            } catch (IOException e) {
                AppUtils.logDebug("Save","Error copying file "+f+" to "+folderDest);
                return false;
            }
        }

        // An empty source folder also returns true, with the destination created.
        return true;
    }

}
