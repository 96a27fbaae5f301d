package com.obvotra.components.utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Class that manages the Zip files
 * Opens and extracts zip files
 */
public class ZipManager {


    /**
     * Unzip a .zip file
     * @param zip_path path of the zip file
     * @param unzip_dir_path directory to unzip the zip file
     */
    public static boolean unzip(String zip_path, String unzip_dir_path) {
        // Uses overwrite false, so an existing file whose length matches the entry's declared size
        // is left as is.
        return unzipWithOverwrite(zip_path, unzip_dir_path, false);
    }

    /**
     * Unzip a .zip file
     * @param path path of the zip file
     * @param directory_path directory to unzip the zip file
     * @param overwrite ignore if a file already exists and overwrite it
     */
    public static boolean unzipWithOverwrite(String path, String directory_path, boolean overwrite) {
        // Stays false when directory_path is null or the archive can't be opened. Errors are
        // logged, never thrown to the caller.
        boolean ret = false;
        if(directory_path != null) {
            AppUtils.logDebug("ZipManager", "unzip " + path + " to " + directory_path);
            try {
                FileInputStream fis = new FileInputStream(path);
                BufferedInputStream bis = new BufferedInputStream(fis);
                ZipInputStream zis = new ZipInputStream(bis);
                ret = unzipStream(zis, directory_path, overwrite);
                zis.close();
            } catch (Exception e) {
                AppUtils.logErrorWithThrowable("ZipManager", "Error unzip " + path, e);
            }
        }
        return ret;
    }

    /**
     * Unzip a .zip file given a ZipInputStream
     * @param zis ZipInputStream to unzip
     * @param directory_path directory to unzip the zip file
     * @param overwrite ignore if a file already exists and overwrite it
     */
    public static boolean unzipStream(ZipInputStream zis, String directory_path, boolean overwrite) {
        if(directory_path == null)
            return false;
        File dir = new File(directory_path);
        // create output directory is not exists
        AppUtils.logDebug("ZipManager", "unzip input stream to " + directory_path);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        if (!dir.isDirectory()) {
            AppUtils.logError("ZipManager", "dir " + directory_path + " is not a directory!");
            return false;
        }
        try{

            // One 8 KB buffer is reused for every entry.
            byte[] buffer = new byte[8192];
            // create output filename
            ZipEntry ze;
            while ((ze = zis.getNextEntry()) != null) {
                String filename = ze.getName();
                // The entry name is joined to the directory as given. The canonical-path test
                // below resolves "../" parts before comparing. The appended separator stops a
                // sibling such as "out2/x" from passing for directory "out".
                File file_to_extract = new File(directory_path + "/" + filename);

                // skip entries that would be written outside the target directory
                if (!file_to_extract.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) {
                    AppUtils.logError("ZipManager", "Entry " + filename + " is outside " + directory_path);
                    continue;
                }

                // getSize() is -1 when the stream doesn't know the size yet. Such an entry never
                // matches an existing length, so it is always written again.
                AppUtils.logDebug("ZipManager", "Extracting " + filename + " to " + directory_path + " size " + ze.getSize());
                // check is file already exist
                if(!overwrite && file_to_extract.exists()
                        && file_to_extract.length() == ze.getSize()) {
                    AppUtils.logDebug("ZipManager", "File " + filename + " already exist in " + directory_path);
                    continue;
                }

                // check is STILL a valid dir entry
                if (ze.isDirectory()) {
                    AppUtils.logDebug("ZipManager", "making directory " + filename);
                    File fmd = new File(directory_path, filename);
                    fmd.mkdirs();
                    continue;
                }

                file_to_extract.getParentFile().mkdirs();
                FileOutputStream fout = new FileOutputStream(file_to_extract);

                // Unzip data
                int count;
                // read returns -1 at the end of the current entry, not of the whole archive.
                try {
                    while ((count = zis.read(buffer)) != -1) {
                        fout.write(buffer, 0, count);
                    }
                    AppUtils.logDebug("ZipManager", "finished uncompressing " + filename + " to " + directory_path + filename);
                } finally {
                    fout.close();
                }
                zis.closeEntry();
            }
            zis.close();
        }catch(Exception e){
            AppUtils.logErrorWithThrowable("ZipManager", "Error unzip IS", e);
            return false;
        }
        // Also returned when entries were skipped for lying outside the directory.
        return true;

    }

    /**
     * Only checks that ZipFile can open the archive, i.e. its central directory reads. Entry data
     * is not verified. The file is closed in every path.
     */
    static boolean isZipValid(File file) {
        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(file);
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            try {
                if (zipFile != null) {
                    zipFile.close();
                }
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Returns the absolute path of the archive's first entry once it exists with nonzero length.
     * On any failure it deletes the zip and returns the "ERROR-ZIP-CORRUPT" marker.
     */
    public static String unzipFirstEntry(String zip_path, String unzip_folder) {
        ZipInputStream zis = null;
        try {
            if(isZipValid(new File(zip_path))) {
                // Get item path

                FileInputStream fis = new FileInputStream(zip_path);
                BufferedInputStream bis = new BufferedInputStream(fis);
                zis = new ZipInputStream(bis);
                ZipEntry ze = zis.getNextEntry();
                if (ze != null) {
                    String filename = ze.getName();

                    // If we don't have the actual file, unzip
                    File unzipped = new File(unzip_folder, filename);

                    // A zero-length file counts as missing. The whole archive is then extracted,
                    // not just this entry.
                    if(!unzipped.exists() || unzipped.length() == 0) {

                        AppUtils.logDebug("ZipManager", "Unzipping file");

                        boolean ok = unzip(zip_path, unzip_folder);

                        AppUtils.logDebug("ZipManager", "Unzip file : " + ok);
                    }

                    zis.closeEntry();
                    zis.close();

                    // An extraction that leaves the file missing or empty falls through to
                    // deleting the zip.
                    if(unzipped.exists() && unzipped.length() > 0) {
                        return unzipped.getAbsolutePath();
                    }
                }
            }
        } catch (IOException e) {
            AppUtils.printStackTrace(e);
        } finally {
            if (zis != null) {
                try {
                    zis.close();
                } catch (IOException ignored) {
                }
            }
        }

        // Reached for an invalid archive, an archive with no entries, an IOException, or a failed
        // extraction.
        new File(zip_path).delete();
        return "ERROR-ZIP-CORRUPT";



    }
}
