package com.evledor.mobile.android.web;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Log;

import androidx.annotation.Keep;

import com.evledor.mobile.android.AppCommon;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.FileUtils;

import id.zelory.compressor.Compressor;

import java.io.File;
import java.io.InputStream;
import java.util.Objects;

/**
 * Helper class for resizing images used for uploads; file is written to the UPLOAD temp area, in both raw and resized form.
 */
@SuppressWarnings("unused")
public abstract class PickerHelper {
    private static final String TAG = PickerHelper.class.getSimpleName();
    /**
     * -1 means "no preference". resizeImage passes dimensions to the compressor only when the
     * width differs from this value.
     */
    private static final int DEFAULT_WIDTH = -1;
    private static final int DEFAULT_HEIGHT = -1;
    public static final long BAD_SIZE = -1;
    private static final int JPEG_QUALITY_100 = 100;
    private static final int JPEG_QUALITY_95 = 95;
    private static final int JPEG_QUALITY_90 = 90;
    private static final int JPEG_QUALITY_70 = 70;
    private static final int JPEG_QUALITY_40 = 40;
    private static final int JPEG_QUALITY_REDUCTION = 5; // reduce quality by 'x' each iteration
    /**
     * Attempts start at the caller's quality. With 95 and 5 attempts the qualities tried are at
     * most 95, 90, 85, 80 and 75.
     */
    private static final int RECOMPRESSION_ATTEMPTS = 5; // no. of times to reduce the quality of JPEG images by REDUCTION%
    /**
     * 4 * 1024 * 1024 bytes. JPEG_RESIZE_TARGET is a decimal 4,000,000, so a resized JPEG must
     * come out 194,304 bytes under the size that triggers a resize.
     */
    public static final int UPLOAD_MAX_SIZE = 4194304; // 4MB (used for unknown file-types)
    public static final int JPEG_RESIZE_TARGET = 4000000; // 4,000,000 Bytes (4 MB) max for JPEG images
    public static final String CONTENT_PREFIX = "content://";
    public static final int DISCOURSE_WIDTH = 690;
    public static final int DISCOURSE_HEIGHT = 500;
    public static final String GOOGLE_GALLERY_PROVIDER = "content://com.android.providers.media.documents";
    public static final String PHOTOSAPP_PROVIDER = "content://com.google.android.apps.photos.content";
    public static final String SAMSUNG_GALLERY_PROVIDER = "content://media/external/images/media/";

    @Keep
    @SuppressWarnings({"SpellCheckingInspection"})
    public enum ResizeResult {
        // FAILED comes from both resizeImage and imageNeedsResizing. RESIZE_REQUIRED and GOOD come
        // only from imageNeedsResizing, and RESIZED only from resizeImage.
        FAILED,
        RESIZE_REQUIRED,
        RESIZED,
        GOOD;

        @SuppressWarnings("unused")
        public static final String TAG = ResizeResult.class.getSimpleName();
    }


    /**
     * Resize the image to the size specified for its intended use.
     *
     * @param activity       Activity instance
     * @param srcUri         Image URI
     * @param upload         boolean true, sets up the image for upload
     * @return a `String` containing the the path to the resized media, or null on failure
     */
    public static String resizeAsMediumImage(Activity activity, Uri srcUri, boolean upload) {
        // Steps run in order: raw copy, then target path, then resize. Any result other than
        // RESIZED returns null and leaves the raw copy on disk. Only a successful resize deletes
        // it.
        final String METHOD_TAG = TAG+".resizeAsMediumImage -- ";

        // Parameters check
        if (activity == null) {
            CLogger.log(TAG, Log.ERROR, METHOD_TAG + "activity is null!");
            return null;
        }

        if (srcUri == null) {
            CLogger.log(TAG, Log.ERROR, METHOD_TAG + "uri is null!");
            return null;
        }

        final ResizeResult resizeResult;
        File srcFile = saveImage(activity, srcUri, upload);  // save image in the 'UPLOADS_TEMP(upload-true)' folder
        if (srcFile == null)
            return null;

        // The target is resolved with upload=true whatever the caller passed.
        File targetFile = resolveTargetFile(activity, srcUri, true);
        if (targetFile == null)
            return null;

        // Provide the source image's dimensions to the compressor as guidance for resizing;
        // fall back to the Discourse medium-image size when they can't be read.
        final int[] imageDimensions = getImageDimensions(activity, srcUri);
        int width;
        int height;
        // An undecodable stream still gives an array, holding BitmapFactory's -1 values. -1 equals
        // DEFAULT_WIDTH, so no width is passed on in that case.
        if (imageDimensions != null) {
            width = imageDimensions[0];
            height = imageDimensions[1];
        } else {
            width = DISCOURSE_WIDTH;
            height = DISCOURSE_HEIGHT;
        }

        // Starts at quality 95 and allows 5 attempts. Success needs the output at or under
        // 4,000,000 bytes.
        resizeResult = resizeImage(activity, srcFile, targetFile, JPEG_QUALITY_95, width, height, JPEG_RESIZE_TARGET, RECOMPRESSION_ATTEMPTS);

        if (ResizeResult.RESIZED == resizeResult) {
            // The result of delete is ignored; the resized path is returned either way.
            srcFile.delete(); // ensure we don't transfer a large image
            return targetFile.getPath(); // return the resized image
        } else {
            return null;
        }
    }


    /**
     * Saves the image and normalizes its extension.
     *
     * @param srcUri         the Uri of the original source image
     * @param upload         boolean true, to get the image from the 'uploads' area; false, to get the image from the 'cache' area
     *
     * @return the File where the image was saved, or `null` upon failure
     */
    public static File saveImage(Activity activity, Uri srcUri, boolean upload) {
        final String METHOD_TAG = "saveImage -- ";

        try {
            // Parameters check
            if (activity == null) {
                CLogger.log(TAG, Log.ERROR, METHOD_TAG + "activity is null!");
                return null;
            }

            if (srcUri == null) {
                CLogger.log(TAG, Log.ERROR, METHOD_TAG + "uri is null!");
                return null;
            }

            String originalName = pathFromUri(activity, srcUri);
            if (originalName == null) {
                CLogger.log(TAG, Log.WARN, METHOD_TAG + "originalName is null!");
            }

            // retrieve media
            ContentResolver cr = activity.getContentResolver();
            InputStream input = cr.openInputStream(srcUri);
            String mimeType = getMimeType(activity, srcUri);

            if (input != null) {
                // -- copy the content URI file into the uploads temp (raw) dir
                // The content system returns an `InputStream`, so the MIME type is used to determine the file extension.
                final String extension = FileUtils.getImageExtension(mimeType);
                if (extension != null) {
                    originalName += ('.' + extension);
                }

                File destFile = FileUtils.getUploadsTempFile(originalName, upload, true); // raw
                // The NullPointerException thrown here is caught below and turned into a null
                // return.
                Objects.requireNonNull(destFile, "destFile cannot be null");
                // A null from writeStreamToFile counts as failure, so the method falls through to
                // return null.
                if (FileUtils.writeStreamToFile(input, destFile) != null) {
                    CLogger.log(TAG, Log.VERBOSE, METHOD_TAG + "wrote " + destFile.length() + " bytes");
                    return destFile;
                }
            }

        } catch (Exception ex) {
            // Any failure, including openInputStream throwing for a missing item, yields null.
            CLogger.logWithPriority(TAG, Log.ERROR, METHOD_TAG + "problem: ", ex);
        }

        return null;
    }


    /**
     * Resizes the image specified.
     *
     * @param activity       Activity instance
     * @param targetSize     max size of the target image (Bytes)
     * @param reAttempts     max re-attempts to resize the image
     * @param width          optional specific width (DEFAULT_WIDTH is 'no preference')
     * @param height         optional specific height
     * @param quality        initial JPEG quality setting
     * @param srcFile        the File containing the media to be resized
     * @param dstFile        the File where the resized media will be written
     * @return RESIZED if the resized image was written within the target size; FAILED otherwise.
     */
    private static ResizeResult resizeImage(Activity activity, File srcFile, File dstFile, int quality, int width, int height, int targetSize, int reAttempts) {
        final String METHOD_TAG = "resizeImage -- ";
        final ResizeResult failedResort = ResizeResult.FAILED;
        
        try {
            // parameters check
            if (activity == null) {
                CLogger.log(TAG, Log.ERROR, METHOD_TAG + "activity is null!");
                return failedResort;
            }

            if (srcFile == null) {
                CLogger.log(TAG, Log.ERROR, METHOD_TAG + "sourceImage is null!");
                return failedResort;
            }

            if (dstFile == null) {
                CLogger.log(TAG, Log.ERROR, METHOD_TAG + "targetImage is null!");
                return failedResort;
            }

            // The compressor gets the directory and the name separately. Output therefore lands at
            // dstFile's own path, extension included.
            final String targetDir = dstFile.getParent();
            final String targetName = dstFile.getName(); // include extension if the required; we honor the target's extension
            File resizedImage = null;

            /*
             * File Size Reduction
             * If the image is too big we'll reduce (each time by REDUCTION%) its quality until it's below
             * the required size ('targetSize' bytes) or 'reAttempts' have been made.
             */
            boolean quit = false;
            // Post-decrement: reAttempts of 5 gives exactly 5 passes, and 0 or less gives none.
            while (!quit && (reAttempts-- > 0)) {
                try {
                    // A fresh compressor is built for every attempt and configured with the
                    // current quality.
                    Compressor compressor = new Compressor(activity);
                    if (DEFAULT_WIDTH != width)
                        compressor.setMaxWidth(width);

                    if (DEFAULT_WIDTH != width)
                        compressor.setMaxHeight(height);

                    resizedImage = compressor.setQuality(quality)
                            .setCompressFormat(Bitmap.CompressFormat.JPEG)
                            .setDestinationDirectoryPath(targetDir)
                            .compressToFile(srcFile, targetName);

                    // check result
                    if (resizedImage != null) {
                        if (resizedImage.exists()) {
                            // the image has been successfully compressed, check the size
                            long sizeBytes = resizedImage.length();

                            CLogger.log(TAG, Log.VERBOSE, METHOD_TAG + "image quality @" +  quality + "% ; resized image size: " + sizeBytes);

                            // A size equal to targetSize counts as success.
                            if (sizeBytes <= targetSize) {
                                quit = true; // success
                                return ResizeResult.RESIZED;
                            } else {
                                //  image is still too big reduce quality and try to resize again...
                                resizedImage.delete();
                                // Quality drops only after an output that was too large. A null or
                                // missing output, or an exception, uses up an attempt at the same
                                // quality.
                                quality -= JPEG_QUALITY_REDUCTION;
                            }
                        } else {
                            CLogger.log(TAG, Log.ERROR, METHOD_TAG + "failed to compress; output `File` does not exist!");
                        }
                    } else {
                        CLogger.log(TAG, Log.ERROR, METHOD_TAG + "failed to compress; output `File` is null!");
                    }
                } catch (Exception ex) {
                    CLogger.logWithPriority(TAG, Log.ERROR, METHOD_TAG + "problem resizing image: ", ex);
                }
            }
            
        } catch (Exception ex) {
            CLogger.logWithPriority(TAG, Log.ERROR, METHOD_TAG + "problem: ", ex);
        }

        // Reached once attempts run out; every output that was too large has been deleted along
        // the way.
        return failedResort;
    }

    
    /**
     * Get the image dimensions.
     * 
     * @param activity      Activity instance
     * @param srcUri        URI of the image in question
     * @return int[]        an integer array containing the width and height of the image in question (null on failure)
     */
    private static int[] getImageDimensions(Activity activity, Uri srcUri) {
        final String METHOD_TAG = "getImageInfo -- ";

        try {
            if (activity == null) {
                CLogger.log(TAG, Log.ERROR, METHOD_TAG + "activity is null!");
                return null;
            }

            if (srcUri == null) {
                CLogger.log(TAG, Log.ERROR, METHOD_TAG + "uri is null!");
                return null;
            }

            ContentResolver cr = activity.getContentResolver();
            InputStream stream = cr.openInputStream(srcUri); // get content of the image

            if (stream != null) {
                final int[] dimensions = new int[2];
                final BitmapFactory.Options o = new BitmapFactory.Options();
                // Only the header is read and no pixels are allocated. decodeStream returns null,
                // and the size lands in outWidth/outHeight, or -1 each if decoding fails.
                o.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(stream,new Rect(),o);
                stream.close(); // the 'BitmapFactory' does NOT close the stream, we must close it
                dimensions[0] = o.outWidth;
                dimensions[1] = o.outHeight;
                return dimensions;
            }
        } catch (Exception ex) {
            CLogger.logWithPriority(TAG, Log.ERROR, METHOD_TAG + "problem: ", ex);
        }

        return null;
    }


    /**
     * Given the URI, obtain the original file name.
     * 
     * @param activity      Activity instance
     * @param uri           URI of the image in question
     * @return String       the file name (image name) for the URI provided
     */
    private static String pathFromUri(Activity activity, Uri uri) {
        final String METHOD_TAG = "pathFromUri -- ";
        String result = null;

        try {
            // parameters check
            if (activity == null) {
                CLogger.log(TAG, Log.ERROR, METHOD_TAG + "activity is null!");
                return null;
            }

            if (uri == null) {
                CLogger.log(TAG, Log.ERROR, METHOD_TAG + "uri is null!");
                return null;
            }

            // The last segment is used as a file name. For example, a document id "image:1234"
            // becomes "image_1234".
            result = uri.getLastPathSegment();
            if (result != null) {
                result = result.replaceAll(":", "_"); // replace ':' with '_'
            }
        } catch (Exception ex) {
            CLogger.logWithPriority(TAG, Log.ERROR, METHOD_TAG + "problem: ", ex);
        }

        return result;
    }
    

    /**
     * Get the MimeType of the URI content provided.
     * 
     * @param context       Context instance
     * @param uri           URI of the image in question
     * @return String       the mime-type string for the image in question
     */
    private static String getMimeType(Context context, Uri uri) {
        String result = null;
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            ContentResolver cr = context.getContentResolver();
            result = cr.getType(uri);
        }

        return result;
    }
    

    /**
     * Get the image size of the file pointed by the `srcUri` Uri instance provided.
     * 
     * @param srcUri URI of the file in question
     * @return long (the file's real length), or BAD_SIZE on failure
     */
    private static long sizeFromUri(Activity activity, Uri srcUri) {
        final String METHOD_TAG = "sizeFromUri -- ";
        long result = BAD_SIZE;

        try {
            // parameters check
            if (activity == null) {
                CLogger.log(TAG, Log.ERROR, METHOD_TAG + "activity is null!");
                return BAD_SIZE;
            } else if (srcUri == null) {
                CLogger.log(TAG, Log.ERROR, METHOD_TAG + "uri is null!");
                return BAD_SIZE;
            }

            // Retrieve the file's real length
            ContentResolver cr = activity.getContentResolver();
            // An empty cursor or a missing SIZE column makes getLong throw. The catch below then
            // leaves BAD_SIZE as the result.
            Cursor cursor = cr.query(srcUri, null, null, null, null);
            if (cursor != null) {
                int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
                cursor.moveToFirst();

                result =  cursor.getLong(sizeIndex);
                cursor.close();
            }
        } catch (Exception ex) {
            CLogger.logWithPriority(TAG, Log.ERROR, METHOD_TAG + "problem: ", ex);
        }

        return result;
    }


    /**
     * Determines if the image requires resizing (i.e. whether its file size exceeds UPLOAD_MAX_SIZE).
     *
     * @param activity Activity instance
     * @param srcUri   the Uri of the original source image
     * @return RESIZE_REQUIRED if the file size exceeds the limit; GOOD if not; FAILED on failure
     *         or when the Uri is not a content Uri.
     */
    public static ResizeResult imageNeedsResizing(Activity activity, Uri srcUri) {
        // A non-content URI skips every check and returns FAILED.
        final String METHOD_TAG = "imageNeedsResizing -- ";

        ResizeResult result = ResizeResult.FAILED;

        try {
            // parameters check
            if (activity == null) {
                CLogger.log(TAG, Log.ERROR, METHOD_TAG + "activity is null!");
                return result;
            } else if (srcUri == null) {
                CLogger.log(TAG, Log.ERROR, METHOD_TAG + "uri is null!");
                return result;
            }

            if (srcUri.toString().startsWith(CONTENT_PREFIX)) { // the URI must point to an image
                // Obtain the width and height of the image
                int[] dimensions = getImageDimensions(activity, srcUri);

                // 1. ensure we got the info        
                if (dimensions == null) {
                    CLogger.log(TAG, Log.ERROR, METHOD_TAG + "unable to get image dimensions. Exiting...");
                    return result;
                }

                // 2. Resize if the file size is exceeded
                boolean resizeRequired = false;

                // . check the file size
                try {
                    long size = sizeFromUri(activity, srcUri);
                    if (BAD_SIZE != size) {
                        // Strictly greater: a file of exactly 4,194,304 bytes is GOOD.
                        if (UPLOAD_MAX_SIZE < size ) { // check the file size
                            resizeRequired = true;
                        }
                    } else {
                        CLogger.log(TAG, Log.ERROR, METHOD_TAG + "failed to get image size. Exiting...");
                        return result;
                    }
                } catch (Exception ex) {
                    CLogger.logWithPriority(TAG, Log.ERROR, METHOD_TAG + "problem: ", ex);
                }

                // 3. log the reason for the resize and make the decision....
                if (resizeRequired) {
                    String msg = "need to resize the image; reason(s): ";

                    // note the cause for resize in the log...
                    if (resizeRequired) {
                        msg += "file-size";
                    }

                    CLogger.log(TAG, Log.INFO, METHOD_TAG + msg);
                    result = ResizeResult.RESIZE_REQUIRED;
                } else {
                    result = ResizeResult.GOOD;
                }
            }
        } catch (Exception ex) {
            CLogger.logWithPriority(TAG, Log.ERROR, METHOD_TAG + "problem: ", ex);
        }

        return result;
    }


    /**
     * With ensureExist, only an existing non-empty regular file is returned, otherwise null.
     * Without it, the File may not exist yet, which is how resolveTargetFile uses it as an output
     * path.
     */
    public static File findMediumImage(String imagePath, boolean pageInitiated, boolean ensureExist) {
        // compose a 'destination' file name, based on the original image
        String newfilePath = FileUtils.replaceExtension(imagePath, "-medium", false);
        final File result = FileUtils.getUploadsTempJpeg(newfilePath, pageInitiated);
        if (result != null) {
            if (ensureExist) {
                return (result.isFile() && (0l != result.length()))? result: null;
            } else {
                return result;
            }
        }

        return null;
    }


    // Resolve the 'target' file for the image being processed
    private static File resolveTargetFile(Activity activity, Uri uri, boolean upload) {
        File result = null;
        if (uri != null) {
            String imagePath = pathFromUri(activity, uri); // retrieve the image file name from the Uri
            AppCommon.getInstance();
            // The upload flag is passed as pageInitiated.
            result = findMediumImage(imagePath, upload, false);
        }

        return result;
    }
}
