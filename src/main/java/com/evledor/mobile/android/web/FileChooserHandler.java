package com.evledor.mobile.android.web;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.ValueCallback;

import com.evledor.mobile.android.R;
import com.evledor.mobile.android.util.CLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Handles FileChooser requests for uploading files from a WebView.
 */

public class FileChooserHandler
{
  private static final String TAG = "g";

  public static final String SPLIT_EXPRESSION = ",";
  public static final String MEDIA_CONTENT_PREFIX = "content://media/";
  public final static String SAMSUNG_GALLERY_PKG_NAME = "com.sec.android.gallery3d";
  public final static String GOOGLE_FILES_PKG_NAME = "com.google.android.documentsui";
  public final static String GOOGLE_PHOTOS_PKG_NAME = "com.google.android.apps.photos";
  public final static String PHOTO_PICKER = "com.android.providers.media.photopicker";

  private PWGWebViewFragment parentFragment;
  private Activity parentActivity = null;
  private ValueCallback filePathCallback = null;
  /**
   * This is static and shared by all instances. Each new handler resets it, discarding a package
   * recorded for another instance.
   */
  private static String chooserPackage;

  public FileChooserHandler(PWGWebViewFragment fragment) {
    parentFragment = fragment;
    parentActivity = fragment.getParentActivity();
    chooserPackage = null;
  }

  /**
   * Create a chooser intent to select the source to get image from.
   * <p>
   *
   * @return The intent of the created chooser, or null if there was nothing to choose from.
   */
  private Intent createChooserIntent(boolean isCapture) {
    Intent chooser = null;
    Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

    List<Intent> intentList = new ArrayList<Intent>();
    intentList.add(i);

    Intent shareIntent = new Intent();
    shareIntent.setAction(Intent.ACTION_SEND);
    shareIntent.putExtra(Intent.EXTRA_TEXT , "webview upload chooser");
    shareIntent.setType("text/plain");
    Intent receiverIntent = new Intent(parentActivity, PWUploadSelectorReceiver.class);

    // from API 31+ (Android 12 or newer) the pending intent is also marked mutable
    int flags = PendingIntent.FLAG_UPDATE_CURRENT;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      flags |= PendingIntent.FLAG_MUTABLE;
    }
    PendingIntent pendingIntent = PendingIntent.getBroadcast(parentActivity, 0, receiverIntent, flags );

    String title = parentActivity.getResources().getString(R.string.filechooser_select_only_image);

    int targetLen = intentList.size();
    if (targetLen > 0) {
      // remove last so that we can use it before loop
      Intent intentRemoved = intentList.remove(intentList.size()-1);
      chooser = Intent.createChooser(intentRemoved, title, pendingIntent.getIntentSender());

      // the remaining intents become the initial intents
      targetLen--;

      if (chooser != null) {
        Parcelable[] parcels  = new Parcelable[targetLen];
        int pos = 0;
        for (Intent tmp : intentList) {
          parcels[pos++] = tmp;
        }
        if (targetLen > 0) {
          chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, parcels);
        }
      }
    }  

    return chooser;
  }

  /**
   * Sets the selected package to handle upload.
   *
   * @param packageName to name of the package handling chooser callback
   */
  public static void setChooserPackage(String packageName) {
    chooserPackage = packageName;
  }

  /**
   * Process the result after the WebView.showFileChooser chooser has finished.
   *
   * @param resultCode result code returned by the chooser
   * @param intent resulting intent filled when the chooser was required
   */
  public void onChooserResult(int resultCode, Intent intent){
    final String logPrefix = TAG + ".onChooserResult -- ";
    CLogger.log(TAG, Log.VERBOSE, logPrefix + "processing...");
    if (intent == null) {
      // A placeholder makes getDataString return null instead of failing on a null intent.
      intent = new Intent();
    }
    if (filePathCallback !=null) {
      final int MAX_FILES_SELECTABLE = 1;
      CLogger.debugTagged(TAG,"Activity result: " + resultCode);
      // The callback gets a one-element array, or null on cancel or an unrecognised source.
      Uri[] results = new Uri[MAX_FILES_SELECTABLE];
      if ( Activity.RESULT_OK == resultCode) {
        boolean conditionCheck = false;
        // This is the value last passed to setChooserPackage. showFileChooser resets it to null
        // before each chooser.
        boolean googlePhotosCheck = GOOGLE_PHOTOS_PKG_NAME.equals(FileChooserHandler.chooserPackage);
        boolean samsungGalleryCheck = SAMSUNG_GALLERY_PKG_NAME.equals(FileChooserHandler.chooserPackage);
        String intentDataStr = intent.getDataString();
        boolean androidThirteenPhotoPicker = (intentDataStr != null) && intentDataStr.contains(PHOTO_PICKER);
        boolean androidEarlierMediaChecker = (intentDataStr != null) && intentDataStr.contains(MEDIA_CONTENT_PREFIX);

        // A result is accepted only from the listed gallery packages or from a data URI containing
        // a known media marker.
        if ((samsungGalleryCheck || googlePhotosCheck || androidThirteenPhotoPicker ||  androidEarlierMediaChecker)) {
          conditionCheck = true;
        }
        if (conditionCheck) {
          if (googlePhotosCheck || samsungGalleryCheck) {
            if (intentDataStr != null) {
              results[0] = Uri.parse(intentDataStr);
            }
          } else {
            if (androidThirteenPhotoPicker || androidEarlierMediaChecker) {
              if (intentDataStr != null) { // required to prevent crashing
                results[0] = Uri.parse(intentDataStr);
              }
            }
          }
        }
      }
      else if (resultCode == Activity.RESULT_CANCELED) {
        CLogger.log(TAG, Log.DEBUG, logPrefix + "user cancelled upload");
      }
      for (int i = 0; i < MAX_FILES_SELECTABLE; i++) {
        Uri u = results[i];
        if (u != null) {
          CLogger.debugTagged(TAG, logPrefix + "Received file: " + u);
        }
      }
      filePathCallback.onReceiveValue(results[0] != null ? results : null);
      // The callback is cleared so it is answered once and later results are ignored.
      filePathCallback = null;
    }
  }

  /**
   * Create and launch a chooser Intent which allows users to pick an image for upload.
   *
   * @param fPathCB Callback indicating a file request after the user has clicked an upload element, which requires calling onReceivedValue() on it in order to proceed
   *                file selection.
   * @param acceptTypes String indicating mime types supported by the targeted file input, like "image/*, application/msword" or "image/jpg"
   * @param capture Optional string indicating whether capture was requested ("true")
   * @return Return true if chooser activity could be shown, false if something went wrong.
   */
  public boolean showFileChooser(ValueCallback fPathCB, String acceptTypes, String capture) {
    final String logPrefix = TAG + ".showFileChooser -- ";
    // A callback still pending from an earlier request is replaced without being answered.
    this.filePathCallback = fPathCB;
    if (acceptTypes != null) {
      acceptTypes = acceptTypes.toLowerCase(Locale.US);
    }
    if (capture == null) {
      capture = "false";
    }
    // Capture is matched case-insensitively, and a missing value counts as "false".
    boolean isCaptureEnabled = "true".equals(capture.toLowerCase(Locale.US));

    FileChooserHandler.setChooserPackage(null); // reset first, always start with null
    Intent intent = createChooserIntent(isCaptureEnabled);

    try {
      parentFragment.launchChooserActivity(intent);
    } catch (ActivityNotFoundException e) {
      // On failure the callback stays set and unanswered until a later result arrives.
      CLogger.logWithPriority(TAG, Log.WARN, logPrefix + "problem starting activity #4", e);
      return false;
    }
    CLogger.debugTagged(TAG, "Started chooser");
    return true;
  }

} // class FileChooserHandler
