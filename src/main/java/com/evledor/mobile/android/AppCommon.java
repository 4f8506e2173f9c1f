/*
 * Provides shared helpers through static methods and a shared instance: storage folders under the
 * App_ManagersPath setting, and alert, confirm and prompt dialogs on the current activity.
 * getUploadsPath builds on getManagersPath, and both create missing directories and throw
 * IllegalStateException when that fails. The three dialog methods follow one pattern: fill a null
 * title from the shared default and a null message from a resource or a literal, show the dialog
 * only on an AppCompatActivity, and log the title and message at debug level when shown, or as a
 * warning otherwise.
 */
package com.evledor.mobile.android;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.evledor.mobile.android.pref.mgr.ClientSettingsManager;
import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.util.ConfirmDialogFragment;
import com.evledor.util.OkDialog;
import com.evledor.util.PromptDialogFragment;
import com.evledor.util.BaseDialogFragment;

import java.io.File;

public class AppCommon {
    /**
     * Used as the log tag and also at the start of the IllegalStateException messages thrown by
     * the path methods.
     */
    private static final String TAG = "c";

    /**
     * Created during class initialization, before the static fields below it are set. The
     * constructor's assignment to defaultTitle survives only because that field has no initializer
     * of its own; adding one would overwrite it.
     */
    private static final AppCommon instance = new AppCommon();
    
    /**
     * Set to 1 twice during class initialization: first by the constructor that builds the
     * instance, then by this initializer, which runs after it.
     */
    private static int counter = 1;
    
    /**
     * A compile-time constant, so it already holds its value when the constructor above calls
     * setDefaultTitle(null), even though it is declared later.
     */
    private static final String DEFAULT_ALERT_TITLE = "EvleDor";

    private static final String ALLOWED_URI_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-._/?$&=.";

    private static final String FORBIDDEN_URI_CHARS = "!#'()*+,:;@[]%\n\r\t \"<>\\^`{|}~";

    /**
     * Shared by all instances; because setDefaultTitle turns null into DEFAULT_ALERT_TITLE, it is
     * never null once class initialization has finished.
     */
    private static String defaultTitle;

    /**
     * Uses the application context, so the dialog helpers can resolve fallback strings without an
     * activity.
     */
    private static Context getContext() {
        return EvleDorApp.getAppContext();
    }

    public static AppCommon getInstance() {
        // Returns the instance built at class initialization; instances made with the public
        // constructor share the same static title and counter.
        return instance;
    }

    /**
     * Returns the managers path plus an "Uploads" folder, with a trailing separator. For example,
     * "/data/m" becomes "/data/m/Uploads/". Creates the folder if it is missing.
     */
    public static String getUploadsPath() {
        /* make sure the instance is set up */
        getInstance();
        String path;
        boolean isUploadFolderSetup;
        // Any failure from getManagersPath or folder creation is logged here and rethrown
        // unchanged.
        try {
            
            /* get the managers path + setup /Uploads there too */
            String managerPath = getManagersPath();
            path = managerPath + File.separator + "Uploads" + File.separator;
            File pathF = new File(path);
            // Starts true for a folder that already exists; only a failed mkdirs makes it false.
            isUploadFolderSetup = true;
            /* if directory doesn't exist; create it! */
            if(!pathF.exists()) {
                isUploadFolderSetup = pathF.mkdirs();
            }            
        }
        catch(Exception ex) {
            CLogger.debugWithThrowable(TAG, "getUploadsPath -- " + "problem setting up path/directories: ", ex);
            /* re-throw */
            throw ex;
        }
        
        /* test if this worked OK */
        if(!isUploadFolderSetup) {
            // Reached only when mkdirs returned false; errors from getManagersPath have already
            // been rethrown above.
            throw new IllegalStateException(TAG + " cannot startup as its path is not set!");
        }
        
        /* return the path */
        return path;
    }

    private String getDefaultTitle() {
        // Reads the static field, so every instance sees the last title set through any of them.
        return defaultTitle;
    }

    /**
     * Reads the App_ManagersPath setting and creates that directory if needed. Returns it without
     * a trailing separator. A null or empty setting, or a failed mkdirs, ends in
     * IllegalStateException.
     */
    public static String getManagersPath() {
        File path;
        boolean isOkay;
        try {
            /* get our Manager storage area... for managers etc. */
            ClientSettingsManager.getInstance();
            // Null and empty are both rejected below, and that IllegalStateException is itself
            // logged and rethrown by the catch.
            String managerPath = SettingsManager.getSettingAsStringWithConversion("App_ManagersPath");
            if((managerPath == null) || (managerPath.length() == 0)) {
                throw new IllegalStateException("managerPath -- Setting App_ManagersPath is empty/null. Is SettingsManager setup correctly?");
            }
            /* create the file */
            path = new File(managerPath);
            isOkay = true;
            /* if directory doesn't exist; create it! */
            if(!path.exists()) {
                // mkdirs also creates missing parent folders, and it is only tried when the path
                // does not exist yet.
                isOkay = path.mkdirs();
            }            
        }
        catch(Exception ex) {
            CLogger.debugWithThrowable(TAG, "managerPath -- problem setting up 'managerPath'", ex);
            /* rethrow */
            throw ex;
        }
        /* test if this worked OK */
        if(!isOkay) {
            throw new IllegalStateException(TAG + " cannot startup as managerPath path is not set!");
        }
        /* return the path */
        return path.getPath();
    }

    /**
     * With a null title the shared default title is used. With a null message, the
     * error_missing_error_text resource is used, or a literal if no context or resources are
     * available. Exceptions from building or showing the dialog are logged, never thrown.
     */
    public void showAlert(String message, String title) {
        if(title == null) {
            //-- use the default title
            title = getDefaultTitle();
        }
        if(message == null) {
            Context context = getContext();
            if(context != null) {
                Resources resources = context.getResources();
                if(resources != null) {
                    message = resources.getString(R.string.error_missing_error_text);
                }
                else {
                    message = "An error occurred.";
                }
            } 
            else {
                message = "An error occurred.";
            }
        }
        
        // Built before the activity check, so the same text is logged whichever way the method
        // ends.
        String logTitleMessage = "alertMessage -- Unable to display Dialog -- title: " + title + " ; message: " + message;
        
        Activity currActivity = EvleDorApp.getCurrentActivity();
        
        // No activity to host the dialog, so the alert survives only as a warning log.
        if(currActivity == null) {
            CLogger.warn(TAG, logTitleMessage);
            return;
        }
        
        // Decides in finally whether the message is logged at debug level (shown) or as a warning
        // (not shown or failed).
        boolean isShown = false;
        try {
            // The dialog needs the support fragment manager, which only AppCompatActivity provides
            // here.
            if(currActivity instanceof AppCompatActivity) {
                final AppCompatActivity compatActivity = (AppCompatActivity) currActivity;

                // The OK dialog receives the already-resolved title and message, so neither is
                // null here.
                final BaseDialogFragment baseDialog = OkDialog.makeOkDialog(title, message);

                // The OK result is delivered only when the hosting activity implements
                // ResultListener.
                if (compatActivity instanceof BaseDialogFragment.ResultListener) {
                    baseDialog.setTargetCallback((BaseDialogFragment.ResultListener) compatActivity, OkDialog.OK_REQUEST_CODE);
                }
                // All three dialog methods use the same "alert-message" fragment tag.
                baseDialog.show(compatActivity.getSupportFragmentManager(), "alert-message");
                isShown = true;
            } else {
                // Names the activity's class in the log, since no dialog will appear for it.
                String type = currActivity.getClass().getSimpleName();
                CLogger.log(TAG, Log.ERROR, "alertMessage -- WARNING: '" + type
                        + "'' is not a AppCompatActivity, or AppCompatPreferenceActivity. Dialog/Alert will NOT display!");
            }
        } 
        catch (Exception e) {
            CLogger.errorWithThrowable(TAG, "problem in alertMessage; message output as a log (next)", e);
        }
        finally {
            /* write the title + message; as a warning if the dialog was not shown */
            if(isShown) {
                CLogger.debugTagged(TAG, logTitleMessage);
            }
            else {
                CLogger.warn(TAG, logTitleMessage);
            }
        }
    }
    
    /** 
     * confirmMessage
     * @param message - optional
     * @param title - optional
     * @param okButtonCaption - label of the OK button
     * @param callbackName - name of the callback
     */
    public void showConfirm(String message, String title, String okButtonCaption, String callbackName) {
        if(title == null) {
            //-- use the default title
            title = getDefaultTitle();
        }
        if(message == null) {
            Context context = getContext();
            if(context != null) {
                Resources resources = context.getResources();
                if(resources != null) {
                    message = resources.getString(R.string.error_missing_error_text);
                }
                else {
                    message = "An error occurred.";
                }
            } 
            else {
                message = "An error occurred.";
            }
        }
        
        // Also records the button caption and callback name, so a dialog that could not be shown
        // can be traced from the log.
        String logTitleMessage = "confirmMessage -- Unable to display 'confirmMessage' Dialog -- title: " + title + " ; message: " + message + " ; label: " + okButtonCaption
                                    + " ; callbackName: " + callbackName;
        
        Activity currActivity = EvleDorApp.getCurrentActivity();
        
        // Unlike showAlert, this returns without logging anything.
        if(currActivity == null) {
            /* exit - can't continue */
            return;
        }
        
        /* prepare the dialog if okay */
        boolean isShown = false;
        try {           
            // Another activity type leaves isShown false, so only the warning in finally records
            // the message.
            if(currActivity instanceof AppCompatActivity) {
                AppCompatActivity compatActivity = (AppCompatActivity) currActivity;
                
                /* create the dialog box */
                final ConfirmDialogFragment confirmMessage = ConfirmDialogFragment.makeConfirmDialog(title, message, okButtonCaption, callbackName);
                
                /* display it */
                confirmMessage.show(compatActivity.getSupportFragmentManager(), "alert-message");             
                isShown = true;
            }
        } 
        catch (Exception e) {
            String errorTitle = "confirmMessage -- problem: message output as a log (next)";
            CLogger.errorWithThrowable(TAG, errorTitle, e);
        }
        finally {
            /* write the title + message with the following accordingly */
            if(isShown) {
                CLogger.debugTagged(TAG, logTitleMessage);
            }
            else {
                CLogger.warn(TAG, logTitleMessage);
            }
        }
    }   
    
    /**
     * text is the initial input text of the prompt. Null handling matches showAlert, and a missing
     * activity exits silently as in showConfirm.
     */
    public void showPrompt(String message, String title, String text, String okButtonCaption, String callbackName) {
        if(title == null) {
            //-- use the default title
            title = getDefaultTitle();
        }
        
        if(message == null) {
            Context context = getContext();
            if(context != null) {
                Resources resources = context.getResources();
                if(resources != null) {
                    message = resources.getString(R.string.error_missing_error_text);
                }
                else {
                    message = "An error occurred.";
                }
            } 
            else {
                message = "An error occurred.";
            }
        }
        
        // Includes the initial input text, so a prompt that could not be shown is fully recorded
        // in the warning.
        String logTitleMessage = "promptMessage -- Unable to display 'promptMessage' Dialog -- title: " + title + " ; message: " + message
                                    + " ; initialText: " + text + " ; label: " + okButtonCaption
                                    + " ; callbackName: " + callbackName;
        
        Activity currActivity = EvleDorApp.getCurrentActivity();
        
        if(currActivity == null) {
            /* exit - can't continue */
            return;
        }
            
        /* prepare the dialog if okay */
        boolean isShown = false;
        try {          
            // Any other activity type leaves isShown false, so only the warning in finally records
            // the prompt.
            if(currActivity instanceof AppCompatActivity) {
                AppCompatActivity compatActivity = (AppCompatActivity) currActivity;

                /* create the dialog box */
                final PromptDialogFragment promptMessage = PromptDialogFragment.makePromptDialog(title, message, text, okButtonCaption, callbackName);
                
                /* display it */
                promptMessage.show(compatActivity.getSupportFragmentManager(), "alert-message");
                isShown = true;
            }
        } 
        catch(Exception e) {
            String errorTitle = "promptMessage -- problem: message output as a log (next)";
            CLogger.errorWithThrowable(TAG, errorTitle, e);
        }
        finally {
            /* write the title + message with the following accordingly */
            if(isShown) {
                CLogger.debugTagged(TAG, logTitleMessage);
            }
            else {
                CLogger.warn(TAG, logTitleMessage);
            }
        }
    }

    /**
     * defaultTitle is static, so this changes the title for every instance. Null restores
     * DEFAULT_ALERT_TITLE.
     */
    public void setDefaultTitle(String title) {
        // Example: setDefaultTitle(null) sets "EvleDor", while an empty string is kept as it is,
        // giving an empty title.
        defaultTitle = (title == null) ? DEFAULT_ALERT_TITLE : title;
    }
    
    /**
     * Each new instance resets counter and the shared default title.
     */
    public AppCommon() {
        counter = 1;
        
        // NOTE: it's okay to pass null
        setDefaultTitle(null);
        
    }
}
