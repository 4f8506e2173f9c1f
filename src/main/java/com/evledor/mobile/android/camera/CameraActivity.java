/*
 * Shows a full-screen back-camera preview with CameraX, takes one JPEG into the MediaStore
 * external images collection, and returns its location to the caller as an activity result. At
 * startup, runStartupSetup either starts the camera or requests the missing permissions, and the
 * permission callback then starts the camera or shows a snackbar whose OK button ends the
 * activity. startCamera waits for the camera provider on the main thread, and bindPreview then
 * binds the preview and capture use cases to this activity's lifecycle and wires the back and
 * capture buttons. After a capture attempt, the camera is unbound with finish requested. The
 * overridden finish turns imageFile or imageUri into the result before cleanup clears them.
 * Separately, refreshActionBar schedules one delayed menu and ActionBar refresh at a time, shared
 * by all instances through static state.
 */
package com.evledor.mobile.android.camera;

import static android.util.Log.DEBUG;
import static android.util.Log.ERROR;
import static android.util.Log.VERBOSE;
import static android.util.Log.WARN;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

import app.actionbar.ActionBarHelper;
import app.actionbar.ActionBarManager;

import com.evledor.mobile.android.R;
import com.evledor.mobile.android.util.AppUtils;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.FragmentSetupException;
import com.evledor.mobile.android.util.PWActivityBase;
import com.evledor.mobile.android.util.ThreadPreconditions;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.google.common.util.concurrent.ListenableFuture;

public class CameraActivity extends PWActivityBase {
    /**
     * Guards the check and set of the static refreshRunnable in refreshActionBar, so concurrent
     * callers cannot schedule two refreshes.
     */
    private static final Object LOCK = new Object();

    private static final String TAG = "CameraActivity";

    /**
     * Intent extra key holding the saved image's content Uri as a string; setImageResult uses it
     * only when no file path is set.
     */
    public static final String IMAGE_URI = "CameraActivity.ImageUri";
    /**
     * Intent extra key holding a file path; setImageResult uses it in preference to IMAGE_URI.
     */
    public static final String IMAGE_PATH = "CameraActivity.ImagePath";

    private static String CAMERA_STORAGE_PERMISSION = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private static String CAMERA_PERMISSION = Manifest.permission.CAMERA;
    /**
     * Non-null while a refresh is posted and not yet run; it is static, so the pending refresh is
     * shared across all instances of this activity.
     */
    private static volatile RefreshMenuRunnable refreshRunnable = null;
    /**
     * Assigned in registerDevOptionsLauncher; requestCameraPermissions logs an error and returns
     * without asking if this is still null.
     */
    private ActivityResultLauncher<String[]> permissionsLauncher;
    
    /**
     * (readonly) Just the name of this class.
     */
    private String className = getClass().getSimpleName();

    private ProcessCameraProvider cameraProvider;
    private PreviewView previewView;
    private ImageCapture imageCaptureUseCase;
    private Preview previewUseCase;

    private ImageView backImage;
    private ImageView captureImage;

    /**
     * Sources of the result built in setImageResult; both are cleared in doCleanup, which is why
     * finish sets the result first.
     */
    private File imageFile;
    private Uri imageUri;
    /**
     * Single-thread executor that runs the capture callbacks; a new one is created on each capture
     * click, and doCleanup shuts down the most recent one.
     */
    private ExecutorService executor;
    private OrientationEventListener orientationListener;

    public static String[] getCameraPermissions() {
        String[] perms;
        // From Android Q (API 29) only CAMERA is requested. Earlier versions also request
        // WRITE_EXTERNAL_STORAGE, since the capture writes into the shared external images
        // collection.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            perms = new String[] {CAMERA_PERMISSION};
        }
        else {
            perms = new String[]{
                    CAMERA_STORAGE_PERMISSION,
                    CAMERA_PERMISSION
            };
        }
        return perms;
    }
 
    public static int getSystemUiFlags() {
        // IMMERSIVE without STICKY hides the status and navigation bars until the user swipes. The
        // LAYOUT_ flags let the preview draw behind where the bars would be, so the layout does
        // not jump when they reappear.
        int flags = View.SYSTEM_UI_FLAG_IMMERSIVE |
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                    View.SYSTEM_UI_FLAG_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

        return flags;
    }

    private boolean isPermissionGranted(String perm) {
        // A null or empty name counts as not granted. getUngrantedPermissions therefore keeps it
        // in the request list, and allCameraPermissionsGranted returns false.
        if (TextUtils.isEmpty(perm)) {
            return false;
        }

        int status = ContextCompat.checkSelfPermission(this, perm);
        return status == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Applies the immersive flags to the decor view; it is called once from runStartupSetup,
     * before the camera starts.
     */
    private void hideSystemUi() {
        Window w = getWindow();
        View decor = w.getDecorView();
        int flags = getSystemUiFlags();

        decor.setSystemUiVisibility(flags);
    }

    private void setImageResult() {
        Intent i = new Intent();
        // A file path wins over a Uri. If both are null, for example when the user backed out or
        // the capture failed, the caller receives RESULT_CANCELED.
        String path = imageFile == null ? null : imageFile.getPath();
        String uri = imageUri == null ? null : imageUri.toString();

        if (path != null) {
            i.putExtra(IMAGE_PATH, path);
            setResult(Activity.RESULT_OK, i);
        }
        else if (uri != null) {
            i.putExtra(IMAGE_URI, uri);
            setResult(Activity.RESULT_OK, i);
        }
        else { // indicate activity cancellation
            setResult(Activity.RESULT_CANCELED);
        }
    }

    /**
     * Entry point used by the permission callback once every requested permission is granted.
     */
    private void startCameraAfterPermission() {
        startCamera();
    }

    @Override
    protected void onCreateContent() {
        setContentView(R.layout.activity_camera);
    }

    protected void requestCameraPermissions() {
        final String TAG = CameraActivity.TAG;
        final String MNAME = ".requestCameraPermsDialog -- ";

        if (permissionsLauncher == null) {
            CLogger.log(TAG, ERROR, TAG + MNAME + "launcher not set!");
            return;
        }

        // Asks only for permissions not yet held. On pre-Q devices where storage is already
        // granted, the request holds just CAMERA.
        String[] requested = getUngrantedPermissions(getCameraPermissions());
        int count = requested == null ? 0 : requested.length;

        // With nothing outstanding, no dialog is launched and no callback fires, so this path does
        // not start the camera by itself.
        if (count == 0) {
            CLogger.log(TAG, VERBOSE,  TAG + MNAME + "no outstanding permissions to request. Won't launch the dialog");
            return;
        }

        permissionsLauncher.launch(requested);
    }

    @Override
    protected void configureActionBar(String contextInfo) {
        final String MNAME = ".actionbarConfig";
        final String TAG = CameraActivity.TAG + MNAME;

        // The base configuration runs first, so the settings below override whatever it set on the
        // shared ActionBarManager.
        super.configureActionBar(contextInfo);

        ActionBarManager ab = ActionBarManager.getInstance();

        ab.setTitle(contextInfo, TAG);
        // Locks the title after setting it, so later callers through the manager cannot replace it
        // while this screen is shown.
        ab.setTitleChangeAllowed(false);
        // getMenuTitle returns null here, so the summary is set to null.
        ab.setSummary(getMenuTitle(), TAG);
        ab.setBackEnabled(true, TAG);
    }

    @Override
    public String getMenuTitle() {
        return null;
    }

    @Override
    public void setupActionBar() {
        // Must run on the main thread because it changes the ActionBar and views;
        // RefreshMenuRunnable calls it from a main-looper Handler.
        ThreadPreconditions.checkOnMainThread();

        // call the common configuration for PWActivityBase based activities
        configureActionBar(getActivityTitle());

        // The same flag decides both the phone layout and whether the title bar is shown, which
        // ActionBarHelper receives as two separate arguments.
        boolean isPhone = isActionBarFlagged();
        boolean showTitlebar = isPhone;
        String title  = getActionBarTitle();
        String summary = getActionBarSubtitle();

        ActionBarHelper.configure(this, title, summary, isPhone, showTitlebar, TAG + ".setupActionBar()");

        CLogger.log(TAG,ERROR,TAG + ".setupActionBar - done");
    }

    @Override
    public String getActivityTitle() {
        String title = getResources().getString(R.string.webview_uploadchoice_takephoto);
        // Falls back to an empty string so configureActionBar never receives a null title.
        return title == null ? "" : title;
    }

    @Override
    protected void registerDevOptionsLauncher() {
        super.registerDevOptionsLauncher();
        // Registers the multiple-permissions launcher here, during the base class's launcher
        // registration, and passes it to launcherWithPermsNonNull with an error message for the
        // null case.
        PWActivityBase.launcherWithPermsNonNull(permissionsLauncher = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(),
                new ActivityResultCallback<Map<String, Boolean>>() {
                    @Override
                    public void onActivityResult(Map<String, Boolean> mapResult) {
                        // A null map means there is no result, so neither the denial dialog nor
                        // the camera start runs.
                        if (mapResult == null) {
                            return;
                        }

                        try {
                            boolean denied = false;
                            boolean prevGranted = true;
                            Set<Map.Entry<String, Boolean>> set = mapResult.entrySet();
                            for (Map.Entry<String, Boolean> entry : set) {
                                String perm = entry.getKey();
                                // Unboxes the Boolean. A null value would throw here and land in
                                // the catch below, which only logs, so neither branch runs.
                                boolean result = entry.getValue();

                                // Keeps a running AND of all results and stops at the first
                                // denial. For example, {CAMERA=true, WRITE_EXTERNAL_STORAGE=false}
                                // gives denied = true. An empty map leaves prevGranted true, so
                                // the camera starts.
                                if (prevGranted && result) {
                                    prevGranted = true;
                                } else {
                                    prevGranted = false;
                                }

                                if (! prevGranted) {
                                    break;
                                }
                            }
                            denied = ! prevGranted;

                            if (denied) {
                                showPermissionDeniedDialog();
                            } else {
                                startCameraAfterPermission();
                            }
                        } catch (Exception e) {
                            CLogger.logWithPriority(TAG, ERROR, "<CameraPermissionsLauncher>.onActivityResult -- problem: ", e);
                        }
                    }
                }), "'mCameraPermissionsLauncher' is null");
    }

    @Override
    protected void runStartupSetup() {
        // Base setup runs first, so the permission launcher registered through
        // registerDevOptionsLauncher is expected to exist before requestCameraPermissions uses it.
        super.runStartupSetup();

        hideSystemUi();

        // When every permission is already held, the camera starts right away. Otherwise the
        // camera starts later from the launcher callback.
        if (allCameraPermissionsGranted()) {
            startCamera();
        } else {
            requestCameraPermissions();
        }
    }

    private String[] getUngrantedPermissions(String[] perms) {
        // Returns an empty array rather than null for null input. Any entry that
        // isPermissionGranted rejects, including an empty name, is kept in its original order.
        ArrayList<String> outList = new ArrayList<String>();

        if (perms == null) {
            return outList.toArray(new String[]{});
        }

        for (String permission : perms) {
            if (isPermissionGranted(permission)) {
                continue;
            }

            outList.add(permission);
        }

        return outList.toArray(new String[]{});
    }

    private void startCamera() {
        // ProcessCameraProvider and bindToLifecycle must be used on the main thread, so the
        // listener below is also given the main executor.
        ThreadPreconditions.checkOnMainThread();

        try {
            final ListenableFuture<ProcessCameraProvider> cameraProviderFuture =
                ProcessCameraProvider.getInstance(this);

            final Executor executor = ContextCompat.getMainExecutor(this);

            cameraProviderFuture.addListener(new Runnable() {
                @Override
                public void run() {
                    try {
                        // get() does not block here, because the listener runs only after the
                        // future completes. A failed future throws ExecutionException, which ends
                        // the activity.
                        ProcessCameraProvider provider = cameraProviderFuture.get();
                        bindPreview(provider);

                        // bindPreview returns early without setting the cameraProvider field when
                        // given null. This check turns that case into an exception, which is only
                        // logged.
                        if (cameraProvider == null) {
                            throw new FragmentSetupException("failed to create cameraProvider");
                        }
                    } catch (ExecutionException | InterruptedException e) {
                        CLogger.logWithPriority(TAG, ERROR, "startCamera -- failed to obtain cameraProvider: ", e);
                        finish();
                    } catch (Exception e) {
                        CLogger.logWithPriority(TAG, ERROR, "startCamera --  -- problem: ", e);
                    }
                }
            }, executor);
        } catch (Exception e) {
            CLogger.logWithPriority(TAG, ERROR, "startCamera -- problem: ", e);
        }
    }

    void bindPreview(@NonNull ProcessCameraProvider cameraProvider) {
        if (cameraProvider == null) {
            CLogger.log(TAG, ERROR, "bindPreview -- cameraProvider was null!");
            return;
        }

        // Stores the provider so that capture and unbindUseCases can unbind it later.
        // unbindUseCases sets it back to null.
        this.cameraProvider = cameraProvider;

        try {
            // Clears any earlier bindings, so that calling startCamera again does not leave use
            // cases from a previous bind attached.
            cameraProvider.unbindAll();
            previewUseCase = new Preview.Builder()
                    .build();

            if (previewUseCase == null) {
                throw new FragmentSetupException("bindPreview -- failed to create preview usecase");
            }

            CameraSelector cameraSelector = new CameraSelector.Builder()
                    .requireLensFacing(CameraSelector.LENS_FACING_BACK)
                    .build();

            if (cameraSelector == null) {
                throw new FragmentSetupException("bindPreview -- failed to create camera selector");
            }

            ImageCapture.Builder builder = new ImageCapture.Builder();
            Display display = AppUtils.getDisplay(this);
            // The capture rotation starts from the current display rotation, falling back to
            // ROTATION_0 (0) if AppUtils returns no display. The orientation listener then keeps
            // it updated.
            int rot = display == null ? 0 : display.getRotation();
            imageCaptureUseCase = builder.setTargetRotation(rot)
                    .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
                    .build();

            if (imageCaptureUseCase == null) {
                throw new FragmentSetupException("bindPreview -- failed to create imagecapture usecase");
            }

            orientationListener = new OrientationEventListener(this) {
                @Override
                public void onOrientationChanged(int orientation) {
                    int rotation;

                    // Maps sensor degrees into four 90-degree sectors centred on 0, 90, 180 and
                    // 270. For example, 100 gives ROTATION_270 and 200 gives ROTATION_180. Values
                    // of 315 to 359, 0 to 44 and ORIENTATION_UNKNOWN (-1) all give ROTATION_0.
                    if (orientation >= 45 && orientation < 135) {
                        rotation = Surface.ROTATION_270;
                    } else if (orientation >= 135 && orientation < 225) {
                        rotation = Surface.ROTATION_180;
                    } else if (orientation >= 225 && orientation < 315) {
                        rotation = Surface.ROTATION_90;
                    } else {
                        rotation = Surface.ROTATION_0;
                    }

                    if (imageCaptureUseCase == null) {
                        return;
                    }

                    imageCaptureUseCase.setTargetRotation(rotation);
                }
            };
            // The listener keeps receiving sensor callbacks until onDestroy disables it.
            orientationListener.enable();

            // previewView was looked up in onCreate and is cleared by doCleanup, so binding after
            // finish would throw here and be caught below.
            previewUseCase.setSurfaceProvider(previewView.getSurfaceProvider());

            // Binding to this activity's lifecycle lets CameraX open and close the camera as the
            // activity starts and stops. Both use cases are bound together under the back-lens
            // selector.
            if (cameraProvider.bindToLifecycle(this, cameraSelector,
                    previewUseCase, imageCaptureUseCase) == null) {
                throw new FragmentSetupException("bindPreview -- failed to create camera");
            }

            // The back button is optional in the layout and is null-checked, unlike captureImage
            // below.
            if (backImage != null) {
                backImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        finish();
                    }
                });
            }


            captureImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CLogger.log(TAG,DEBUG,"capture.onClick -- Starting...");

                    if (previewUseCase != null) {
                        // Unbinds only the preview, so the screen stops updating while the still
                        // capture use case stays bound for takePicture.
                        CameraActivity.this.cameraProvider.unbind(previewUseCase);
                    }

                    try {
                        // A fresh executor is created on every click and stored in the field,
                        // which replaces any earlier one without shutting it down.
                        executor = Executors.newSingleThreadExecutor();

                        if (executor == null) {
                            CLogger.log(TAG, ERROR, "capture.onClick -- Executor is null. Exiting!");
                            unbindUseCases(true);
                            return;
                        }

                        // The display name is a 14-digit local timestamp followed by ".jpg".
                        // Locale.US keeps the digits ASCII whatever the device locale.
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
                        String fileName = simpleDateFormat.format(new Date()) + ".jpg";

                        ContentValues contentValues = new ContentValues();
                        contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                        contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");

                        // Writes through the ContentResolver into MediaStore's external images
                        // collection, not to a File, so imageFile stays null and the result
                        // carries a Uri.
                        ImageCapture.OutputFileOptions options =
                            new ImageCapture.OutputFileOptions.Builder(getContentResolver(),
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues).build();

                        // Both callbacks run on the single-thread executor, not the main thread.
                        // That is why each one hands the unbinding to unbindUseCases, which posts
                        // it to the main handler.
                        imageCaptureUseCase.takePicture(options, executor, new ImageCapture.OnImageSavedCallback() {
                            @Override
                            public void onImageSaved(@NonNull ImageCapture.OutputFileResults outputFileResults) {
                                final String TAG = CameraActivity.TAG;
                                final String MNAME = ".onImageSaved -- ";

                                try {
                                    CLogger.log(TAG, ERROR, TAG + MNAME + "starting...");
                                    // Saves the Uri for setImageResult, which the finish triggered
                                    // below turns into a RESULT_OK result.
                                    imageUri = outputFileResults.getSavedUri();

                                } catch (Exception e) {
                                    CLogger.logWithPriority(TAG, ERROR, TAG + MNAME + "problem: ", e);
                                }
                                finally {
                                    // Runs whether or not reading the Uri succeeded, so every
                                    // successful capture ends the activity.
                                    unbindUseCases(true);
                                    CLogger.log(TAG, ERROR, TAG + MNAME + "done");
                                }
                            }

                            @Override
                            public void onError(@NonNull ImageCaptureException exception) {
                                final String TAG = CameraActivity.TAG;
                                final String MNAME = ".onError -- ";

                                try {
                                    int code = exception.getImageCaptureError();
                                    String msg = exception.getMessage();
                                    CLogger.logWithPriority(TAG, ERROR, TAG + MNAME + "image capture error: " + code + " ; message: " + msg, exception);
                                } catch (Exception e) {
                                    CLogger.logWithPriority(TAG, ERROR, TAG + MNAME + "problem: ", e);
                                } finally {
                                    // A failed capture also unbinds and finishes. imageUri stays
                                    // null, so the caller receives RESULT_CANCELED.
                                    unbindUseCases(true);
                                    CLogger.log(TAG, ERROR, TAG + MNAME + "done");
                                }
                            }
                        });
                    } catch (Exception e) {
                        CLogger.logWithPriority(TAG, ERROR, "capture.onClick -- problem, exiting: ", e);
                        finish();
                    }
                }
            });
        } catch (Exception e) {
            CLogger.logWithPriority(TAG, ERROR, "bindPreview -- problem: ", e);
            // Any setup failure unbinds whatever was bound and ends the activity.
            unbindUseCases(true);
        }
    }

    private boolean allCameraPermissionsGranted() {
        final String MNAME = ".allCameraPermissionsGranted -- ";
        final String TAG = CameraActivity.TAG;
        String[] perms = getCameraPermissions();
        // count is taken before the null check so that the final return can tell an empty list
        // from a fully granted one.
        int count = perms == null ? 0 : perms.length;

        if (perms == null) {
            CLogger.log(TAG, ERROR, TAG + MNAME + "permission(s) list is null!");
            return false;
        }

        for (String perm : perms) {
            if (!isPermissionGranted(perm)) {
                return false;
            }
        }

        // An empty permission list returns false, so runStartupSetup would request permissions
        // instead of starting the camera.
        return count > 0;
    }

    private void showPermissionDeniedDialog() {
        // show error msg and finish()
        final String MNAME = ".onCameraPermissionsDenied -- ";
        final String TAG = CameraActivity.TAG;

        CLogger.log(TAG, WARN, TAG + MNAME + "Camera permission(s) were NOT granted");

        String msg = AppUtils.formatTitleMessage("Permission(s) required.",
                "The required 'Camera' permissions were not granted by the user. Click 'OK' to exit.");

        // -2: indefinite duration
        AppUtils.makeSnackbarWithAction(this, msg,
                -2, "OK", new CameraActivity.FinishClickListener());
    }

    private class FinishClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            finish();
        }
    }

    private void unbindUseCases(boolean finish) {
        final String TAG = CameraActivity.TAG;
        final boolean finishAfter = finish;
        final String prefix = TAG + ".unbindUseCases -- ";

        // With nothing bound, there is nothing to unbind on the main thread, so this returns at
        // once, calling finish first when asked.
        if (cameraProvider == null) {
            if (finishAfter) {
                finish();
            }
            return;
        }

        try {
            // unbindAll must run on the main thread, and this method is called from capture
            // callbacks on the executor thread, so the work is posted to the main handler.
            Handler h = getMainHandler();

            if (h == null) {
                CLogger.log(TAG, ERROR, prefix + "handler was null, unable to post Runnable!");
                // Clears the provider without unbinding it. The lifecycle binding still releases
                // the camera when the activity is destroyed.
                cameraProvider = null;
                finish();
                return;
            }

            h.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Checked again inside the Runnable because the field may have been
                        // cleared between posting and running.
                        if (cameraProvider != null) {
                            cameraProvider.unbindAll();
                            cameraProvider = null;
                            CLogger.log(TAG, DEBUG, prefix + "run(); successfully called unbindAll");
                        }
                    } catch (Exception e) {
                        CLogger.logWithPriority(TAG, ERROR, prefix + "run(); problem: ", e);
                    }
                    finally {
                        // Finishing in finally ends the activity even when unbindAll throws.
                        if (finishAfter) {
                            finish();
                        }
                    }
                }
            });
        } catch (Exception e) {
            CLogger.logWithPriority(TAG, ERROR, prefix + "problem: ", e);
            finish();
        }
   }

    @Override
    public void finish() {
        final String MNAME = ".finish -- ";

        try {
            // Order matters: the result must be built before doCleanup clears imageFile and
            // imageUri, or every exit would report RESULT_CANCELED. Exceptions are logged so that
            // super.finish always runs.
            setImageResult();
            doCleanup();
        } catch (Exception e) {
            CLogger.logWithPriority(TAG, ERROR, TAG + MNAME + "problem: ", e);
        }

        super.finish();
    }

    private void doCleanup() {
        final String MNAME = ".doCleanup -- ";
        previewView = null;
        backImage = null;
        captureImage = null;
        imageFile = null;
        imageUri = null;

        if (executor != null) {
            try {
                if (! executor.isShutdown()) {
                    // shutdownNow interrupts a capture callback still running on the executor.
                    // finish may itself be called from that thread, since unbindUseCases finishes
                    // directly when no provider is set.
                    executor.shutdownNow();
                }
            } catch (Exception e) {
                CLogger.logWithPriority(TAG, ERROR, TAG + MNAME + "problem: ", e);
            }
        }

        executor = null;
        clearReferences();
    }

    /**
     * Shared by doCleanup and onDestroy, so the use cases are dropped whichever of the two runs.
     */
    private void clearReferences() {
        imageCaptureUseCase = null;
        captureImage = null;
        previewUseCase = null;
    }

    /**
     * Returns the 'simple' classname this instance, without package info.
     */
    @Override
    public String getClassSimpleName() {
        return this.className;
    }

    @Override
    protected void onCreate(Bundle savedInstanceBundle) {
        super.onCreate(savedInstanceBundle);
        previewView = findViewById(R.id.previewView);
        backImage = findViewById(R.id.backImg);
        captureImage = findViewById(R.id.captureImg);
        // The canceled result stays in place unless setImageResult, called from finish, replaces
        // it with RESULT_OK.
        setResult(Activity.RESULT_CANCELED);
    }

    @Override
    public void onDestroy() {
        // Disabling stops the orientation sensor callbacks, which would otherwise keep calling
        // into this destroyed activity.
        if (orientationListener != null) {
            orientationListener.disable();
            orientationListener = null;
        }
        clearReferences();
        super.onDestroy();
    }

    /**
     * Schedules a delayed refresh of the options menu and the ActionBar, unless one is already pending.
     */
    @Override
    @Keep
    public void refreshActionBar() {
        // LOCK and refreshRunnable are static, so at most one refresh is pending across all
        // instances. Example: three calls within 100 ms cause one refresh.
        synchronized (LOCK) {
            if (isFinishing()) {
                return;
            }

            Handler handler = getMainHandler();

            // If the main handler is missing, no refresh is scheduled and refreshRunnable stays
            // null, so a later call can try again.
            if (handler != null && refreshRunnable == null) {
                refreshRunnable = new RefreshMenuRunnable(this);
                long delay = 100;
                handler.postDelayed(refreshRunnable, delay);
            }
        }
    }

    /**
     * A static nested class holding only a WeakReference, so a pending refresh does not keep a
     * finished activity in memory.
     */
    private static class RefreshMenuRunnable implements Runnable {
        private final static String R_TAG = "AB-RefreshRunnable";

        /**
         * Static, so each new instance replaces the reference for every instance. refreshActionBar
         * creates a new one only while no refresh is pending.
         */
        private static WeakReference baseRef;

        RefreshMenuRunnable(PWActivityBase base) {
            baseRef = new WeakReference<PWActivityBase>(base);
        }

        @Override
        public void run() {
            String savedThreadName = Thread.currentThread().getName();
            // Renames the current thread while running so that log lines can be told apart, and
            // the finally block restores the old name.
            Thread.currentThread().setName(R_TAG);
            try {
                CLogger.debugTagged(R_TAG, "Refreshing menu state...");

                PWActivityBase base = null;

                if (baseRef != null) {
                    base = (PWActivityBase) baseRef.get();
                    // Drops the weak reference as soon as the activity is read from it, so the
                    // runnable holds nothing once it has run.
                    baseRef.clear();
                }

                // Skips a finishing activity, because refreshing its menu and ActionBar would have
                // no visible effect.
                if (base != null && ! base.isFinishing()) {
                    base.invalidateOptionsMenu();
                    base.setupActionBar(); // refresh the ActionBar title info
                }

                RefreshMenuRunnable.baseRef = null;
                // Resetting the static field lets the next refreshActionBar call schedule a new
                // refresh.
                refreshRunnable = null;
            } catch (Exception e) {
                CLogger.logWithPriority(R_TAG, ERROR, "Problem in AB-RefreshRunnable", e);
            } finally {
                Thread.currentThread().setName(savedThreadName);
            }
        }
    }
}
