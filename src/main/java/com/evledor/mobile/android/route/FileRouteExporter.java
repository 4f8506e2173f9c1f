/*
 * Writes an exported GPX route buffer to a fixed file inside a folder under the device's public
 * Downloads directory, replacing the base exporter's app-private write. Before writing, it checks
 * that external storage is mounted. It then resolves the folder and creates it if needed, and that
 * lookup also records a user-facing path label in a static field shared by all instances.
 * getExternalDirName reports that label, so it is null until a write has reached the folder
 * lookup, and every new instance clears it again.
 */
package com.evledor.mobile.android.route;

import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.evledor.mobile.android.util.ByteBufferUtils;
import com.evledor.mobile.android.util.CLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;

public class FileRouteExporter extends RouteExporter {
    private static final String TAG = FileRouteExporter.class.getSimpleName();

    public static final String EXTERNAL_EXPORT_DIR = "SeaCast";
    private static final String BASE = "Internal Storage > ";
    protected static final String SEPARATOR = " > ";
    /**
     * Static, so a label set during one instance's write is seen by every instance, and any
     * constructor call resets it to null.
     */
    private static String exportDirLabel;


    public FileRouteExporter() {
        super();
        setExportDirLabel(null);
    }

    /**
     * Returns false early when storage is not mounted or the folder is missing after the lookup. A
     * previous file of the same name is deleted first, so each export replaces the last one.
     * Unlike the base method, an empty buffer is refused and returns false instead of leaving a
     * zero-length file.
     */
    @Override
    /** Write out a non-empty set of gpx-formatted route points contained in a buffer. */
    public boolean writeExportRouteFile(ByteBuffer buffer) {
        if (isExternalStorageWritable() == false) {
            CLogger.log(TAG, Log.VERBOSE, "writeExportRouteFile -- external storage not writable");
            return false;
        }

        File exportDir = getPublicDownloadsDir(EXTERNAL_EXPORT_DIR, true);
        if(exportDir == null || !exportDir.exists()) {
            return false;
        }

        final String name = "pwclient-route.gpx";
        File file = new File(exportDir, name);

        if(file.exists()) {
            file.delete();
        }

        byte[] bytes = ByteBufferUtils.toByteArray(buffer);
        if(bytes.length == 0) {
            CLogger.log(TAG, Log.ERROR, "writeExportRouteFile -- 0 bytes to write, skipping!");
            return false;
        }

        try {
            FileOutputStream out = new FileOutputStream(file);
            out.write(bytes, 0, bytes.length);
            // Syncing the descriptor forces the bytes to the storage device before success is
            // reported.
            out.getFD().sync();

            out.close();
            return true;
        } catch (Exception ex) {
            CLogger.logWithPriority(TAG, Log.ERROR, "writeExportRouteFile --" + " problem writing export file: ", ex);
            return false;
        }
    }

    /** Should return either the name of the parent directory or a friendly placeholder for the file path. */
    @Override
    public String getExternalDirName() {
        return exportDirLabel;
    }

    /** Stores the user-facing label of the export directory. */
    protected static void setExportDirLabel(String path) {
        exportDirLabel = path;
    }

    /** Helper to ensure we can access external storage before attempting to write. */
    protected boolean isExternalStorageWritable() {
        boolean rc = false;

        String state = Environment.getExternalStorageState();
        // Only the read-write mounted state passes; a read-only mount reports a different state
        // and gives false.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            rc = true;
        }

        return rc;
    }

    /** Returns a folder in the public downloads directory, optionally creating it, and records its label. */
    private static File getPublicDownloadsDir(String sub_dir, boolean create) {
        File exportDir;
        String label;
        if (!TextUtils.isEmpty(sub_dir)) {
            //noinspection deprecation
            exportDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), sub_dir);
            label = BASE + Environment.DIRECTORY_DOWNLOADS + SEPARATOR + sub_dir;
        } else {
            //noinspection deprecation
            exportDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            label = BASE + Environment.DIRECTORY_DOWNLOADS;
        }

        if(exportDir != null) {
            // The label is recorded before the existence checks, so it is set even when the folder
            // later cannot be created.
            setExportDirLabel(label);

            boolean exists = exportDir.exists();
            boolean is_dir = exportDir.isDirectory();

            if(create) {
                // mkdirs runs when the path is missing or is not a directory. A failure is only
                // logged, and the state is read again so the logs reflect the real outcome.
                if(exists == false || is_dir == false) {
                    if(exportDir.mkdirs() == false) {
                        CLogger.log(TAG, Log.ERROR, "getPublicDownloadsDir -- Directory creation failed");
                    }
                }

                exists = exportDir.exists();
                is_dir = exportDir.isDirectory();
            }

            if(!exists) {
                CLogger.log(TAG, Log.VERBOSE, "getPublicDownloadsDir -- Directory does not exist!");
            }

            if (!is_dir) {
                CLogger.log(TAG, Log.VERBOSE, "getPublicDownloadsDir -- Not a directory!");
            }
        }

        // Returned even when the folder is missing or not a directory; the exists() check in
        // writeExportRouteFile is what rejects that case.
        return exportDir;
    }
}
