package com.evledor.mobile.android.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.evledor.mobile.android.AppCommon;
import com.evledor.mobile.android.EvleDorApp;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;

import streams.StreamUtils;

/**
 * Static helpers for app files, upload temp files and assets. Most methods catch and log their own
 * exceptions and return null or false instead of throwing.
 */
public abstract class FileUtils {

    private static final int READ_BUFFER_SIZE = 8 * 1024;

    private static final String TAG = "h";

    public static final String NO_PATH = "";

    private static final String JPG = "JFIF";

    private static final String PNG = "PNG";

    private static final Charset utf8Charset = StandardCharsets.UTF_8;

    /**
     * A null stream is ignored. A failed close is only logged at debug level, so callers can use
     * this in finally blocks without a second try.
     */
    static public void closeQuietly(Closeable stream) {
        if (stream == null) {
            return;
        }
        try {
            stream.close();
        } catch (IOException e) {
            CLogger.debugWithThrowable(TAG, "failed to close stream", e);
        }
    }

    /**
     * Children are deleted before their directory because File.delete fails on a non-empty
     * directory. Stops at the first failure and returns false, which can leave the tree partly
     * deleted. Returns false for null.
     */
    static public boolean deleteRecursively(File file) {
        if (file == null) {
            return false;
        }
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            // listFiles returns null for a directory that cannot be read.
            if (files == null) {
                // this should never happen, but if it does, the only sane thing to do is fail
                return false;
            }
            for (File child : files) {
                if (!deleteRecursively(child)) {
                    return false;
                }
            }
        }
        return file.delete();
    }

    /**
     * Unlike deleteRecursively, this keeps going past failures. It returns true only if every
     * entry went. A missing or empty dir returns true because listFiles gives null or an empty
     * array. The dir itself is never removed, and null throws.
     */
    static public boolean deleteFilesIn(File dir) {
        if (dir == null) {
            throw new IllegalArgumentException("deleteFiles -- 'dir' cannot be null");
        }
        try {
            File[] files = dir.listFiles();
            boolean deletedAll = true;
            int fileCount = (files == null ? 0 : files.length);
            if (fileCount == 0) {
                CLogger.log(TAG, Log.DEBUG, "deleteFiles -- no files to delete");
            }
            for (int i = 0; i < fileCount; i++) {
                File file = files[i];
                if (!FileUtils.deleteRecursively(file)) {
                    deletedAll = false;
                } else {
                    CLogger.log(TAG, Log.INFO, "deleteFiles -- Deleted file (or dir): " + file.getName());
                }
            }
            return deletedAll;
        } catch (Exception e) {
            CLogger.logWithPriority(TAG, Log.ERROR, "deleteFiles -- problem: ", e);
        }
        return false;
    }

    static public boolean deleteTempFiles() {
    /*
    TODO - consider saving log files and any other exploranda
     */
        String imagePath = AppCommon.getUploadsPath();
        return FileUtils.deleteFilesIn(new File(imagePath));
    }

    /**
     * Creates a {@link File} from the supplied relative path
     * to the app's private directory (files dir). Does <b>not</b> create the file
     * or its (sub)paths.
     * @param filename the path relative to the files dir
     * @return a {@link File} or null, if filename is null
     */
    static public File getFilesDirFile(String filename)  {
        if (filename == null) {
            return null;
        }
        // Needs the application context to be set up, so this cannot be used before the app has
        // one.
        Context appContext = getAppContext();
        return new File(appContext.getFilesDir(), filename);
    }

    private static Context getAppContext() {
        return EvleDorApp.getAppContext();
    }

    /**
     * Read a file and return its bytes and catch exceptions on read
     * @param file valid instance of {@link File}
     * @return byte[] on success, else null
     */
    static public byte[] readFileBytes(File file) {
        // The whole file is held in memory. Returns null on any failure, including a missing file.
        FileInputStream inStream = null;
        ByteArrayOutputStream outStream = null;
        try {
            inStream = new FileInputStream(file);
            outStream = new ByteArrayOutputStream();
            StreamUtils.copy(inStream, outStream);
        } catch (Exception e) {
            CLogger.logWithPriority(TAG, Log.ERROR, "getFileBytes -- problem: ", e);
            // Nulling here makes the finally close a no-op and makes the method return null.
            outStream = null;
        } finally {
            // Closing a ByteArrayOutputStream has no effect, so toByteArray still works below.
            FileUtils.closeQuietly(outStream);
            FileUtils.closeQuietly(inStream);
        }

        return outStream == null ? null : outStream.toByteArray();
    }

    /**
     * Return the extension for the passed content type string
     * @param contentType previously determined using the file imagePath
     * @return null if the imagePath is null or invalid otherwise a valid image extension (as above)
     */
    static public String getImageExtension(String contentType) {
        // Only image/gif, image/jpeg, image/jpg and image/png are accepted. The match is
        // case-sensitive, so "image/PNG" returns null.
        if (contentType == null) { // weak sanity checks
            return null;
        }

        if (!contentType.startsWith("image/")) {
            return null;
        }

        // 6 is the length of "image/", so "image/jpeg" gives "jpeg" and "image/svg+xml" gives
        // null.
        String ext = contentType.substring(6);
        switch (ext) { // allowed extensions
            case "gif":
            case "jpeg":
            case "jpg":
            case "png":
                return ext;
            default: // fall thru
        } // end switch on file extension

        return null;
    }

    static public String generateTempFilename() {
        // A random UUID string is 36 characters, for example with hyphens in four places.
        String filename = UUID.randomUUID().toString();
        if(filename == null || filename.length() == 0){
            throw new IllegalArgumentException("getTempFilename -- " + "filename is not valid (empty)");
        }
        return filename;
    }
    /**
     * Deletes ALL temp files if deleteAll is true,
     * otherwise deletes the specified file
     * if deleteIfExists is true.
     * @param filename if null, one is generated
     * @param deleteAll if true, the dir is cleared
     * of files
     * @param deleteIfExists if true and file exists,
     * it is deleted
     * @return File in the dir given by {@link com.evledor.mobile.android.AppCommon#getUploadsTempPath()}
     * (plus filename), or null if there is no such dir
     */
    static public File getUploadsTempFile(String filename, boolean deleteAll, boolean deleteIfExists) {
        String path = null;
        File filepath = null;
        try {
            String imagePath = AppCommon.getUploadsPath();
            if(imagePath == null)  {
                return null;
            } // end fi no imagePath

            File dir = new File(imagePath);
            dir.mkdirs();
            // After clearing the whole dir the single-file delete is redundant, so it is switched
            // off.
            if(deleteAll) {
                deleteTempFiles();
                deleteIfExists = false;
            } // end fi deleteAll

            if(filename == null){
                filename = generateTempFilename();
            } // end fi filename

            // No separator is inserted, so imagePath must end with one for the file to land inside
            // the directory. "/tmp/up/" plus "abc" gives "/tmp/up/abc".
            path = String.format(Locale.US, "%s%s", imagePath, filename);
            filepath = new File(path);
            if(deleteIfExists && filepath.exists()) {
                filepath.delete();
            } // end fi deleteIfExists
        } catch (Exception e) {
            CLogger.logWithPriority(TAG, Log.ERROR,
                                    "getUploadsTempFile -- problem getting path: ", e);
        } // end try-catch

        // Null when the path is missing or anything threw. The file itself is never created here.
        return filepath;
    }

    /**
     * Creates a {@link File} with a JPEG extension in the directory {@link AppCommon#getUploadsTempPath()}
     *
     * @param filename if null, one is generated
     * @param deleteIfExists if true, and the {@link File} exists, it gets deleted
     * @return the {@link File}, or null if there is no upload path
     */
    static public File getUploadsTempJpeg(String filename, boolean deleteIfExists) {
        String path = null;
        File filepath = null;

        try {
            String imagePath = AppCommon.getUploadsPath();
            if (imagePath == null) {
                return null;
            } // end fi no upload imagePath

            File dir = new File(imagePath);
            if (dir == null) {
                return null;
            } // end fi no dir
            dir.mkdirs();

            if (filename == null) {
                filename = generateTempFilename();
            } // end fi filename

            // Gives "jpeg", so the name ends in ".jpeg", not ".jpg".
            String format = Bitmap.CompressFormat.JPEG.toString().toLowerCase(Locale.US);

            // As in getUploadsTempFile, imagePath is joined with no separator, so it must end with
            // one.
            path = String.format(Locale.US, "%s%s.%s", imagePath, filename, format);
            filepath = new File(path);
            if (deleteIfExists && filepath.exists()) {
                filepath.delete();
            } // end fi deleteIfExists
        } catch (Exception e) {
            CLogger.logWithPriority(TAG, Log.ERROR,
                                    "getUploadsTempJpeg -- problem getting path", e);
        } // end try-catch

        return filepath;
    }

    /**
     * Reads a text file located in the assets directory
     * @param context {@link Context} used to access the assets
     * @param fname file path (in assets directory)
     * @return null - on exception
     */
    static public String loadAssetText(Context context, String fname) {
        String text = null;

        try {
            InputStream is = context.getAssets().open(fname);
            //get the size of the file if you want to use a buffer
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            text = new String(buffer, utf8Charset);
        } catch (Exception ex) {
            CLogger.logWithPriority(TAG, Log.ERROR, "problem in loadJSONFromAssetsDir", ex);
            text = null;
        }

        return text;
    }

    /**
     * Given something like: "index.html", or "/script/send_data.js", or even "/local/android_asset/js/directives.js", return
     * everything up to the last period (excluding the last period). If there is no period in the passed
     * path, the path is returned unchanged; if the path is null, null is returned.
     * @param path to file
     * @return path up to; but excluding, the last period; if any
     */
    static public String stripExtension( String path) {
        if (path == null) {
            return null; // weak sanity check
        }

        String newPath = path;
        int index = path.lastIndexOf('.');
        if (-1 < index) {
            newPath = path.substring(0, index);
        }

        return newPath;
    } // end method stripExtension

    /**
     * Given a path (ex. ends with .html, .js, or .zip), the extension of
     * 'path' is removed. If the new extension contains no period (or is null),
     * a period is optionally appended, then the new extension (if not null)
     * is appended. For example 'index.html' can be changed to 'index.js', or 'index'
     * can be given a '.zip' extension.
     *
     * @param path full path to file
     * @param newExtension new extension TO BE APPENDED for the file whose path is in
     * parameter 'path'
     * @param addPeriod if true, a period is added when the new extension has none
     * @return a new string with file extension changed, or null if 'path' is
     * null
     */
    static public String replaceExtension(String path, String newExtension, boolean addPeriod) {
        if (path == null) {
            return null; // weak sanity check
        }

        String newPath = stripExtension(path);
        if (newPath == null) {
            return null; // something is wrong here
        }

        boolean hasNewExt = (newExtension != null);
        int index = (newExtension == null ? -1 : newExtension.indexOf('.'));
        if ((-1 == index) && addPeriod) { // no period in extension; optionally add dot
            newPath = newPath + ".";
        }

        if (hasNewExt) { // append the new extension
            newPath = newPath + newExtension;
        }

        return newPath;
    } // end method replaceExtension

    /**
     * Replaces the file's contents with the stream's bytes. Null arguments throw, but I/O errors
     * are only logged.
     */
    public static String writeStreamToFile(InputStream inputStream, File file) {
        FileOutputStream outputStream = null;
        BufferedOutputStream bufferedStream = null;

        if (inputStream == null) {
            throw new IllegalArgumentException("writeStreamToFile -- " + "'inputStream' cannot be null!");
        }

        if (file == null) {
            throw new IllegalArgumentException("writeStreamToFile -- " + "'file' cannot be null!");
        }

        try {
            if (file.exists()) {
                // The result of the delete is not checked. FileOutputStream truncates an existing
                // file anyway.
                file.delete();
            }

            // create and open the file for output
            outputStream = new FileOutputStream(file);
            bufferedStream = new BufferedOutputStream(outputStream);
            StreamUtils.copy(inputStream, bufferedStream);
            // Flush first so the buffered bytes reach the descriptor before sync forces them to
            // storage.
            bufferedStream.flush();
            outputStream.getFD().sync();

        } catch (Exception e) {
            CLogger.logWithPriority(TAG, Log.ERROR,
                                    "writeStreamToFile -- " + "problem writing file", e);
        } finally {
            // This method owns the input stream and always closes it, even on failure.
            FileUtils.closeQuietly(inputStream);
            FileUtils.closeQuietly(bufferedStream);
            FileUtils.closeQuietly(outputStream);
        }

        // The path is returned whenever the file exists. That includes after a failed copy, so a
        // non-null result does not prove the write completed.
        return (file.exists() ? file.getPath() : null);
    }

}
