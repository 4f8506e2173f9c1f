/*
 * Runs a GET check that needs no login, then compares the forecast product name from
 * RevenueCatHelper with the name given at construction. postProcess decides whether the server
 * response counts as handled. handleSessionResult stores the current product name in resultValue.
 * completeForSubclass then tells the listener whether the names match or differ. The login
 * notification hooks do nothing.
 */
package app.login.tasks;

import com.evledor.mobile.android.util.CLogger;
import com.evledor.task.ApiResponse;
import com.evledor.util.RevenueCatHelper;

import listeners.PWUpgradeListener;

/**
 * Checks whether the current forecast product matches the expected one and notifies the
 * listener of the outcome.
 *
 */
public class UpdateCheckTask extends LoginTask {
    private final static String TAG = "d";
    
    private String expected;
    private PWUpgradeListener callback;
    private String resultValue; // set in handleSessionResult
    
    public UpdateCheckTask(String forDataName, PWUpgradeListener listener) {
        super(null); // not a POST request
        setLoginRequired(false);        
        this.expected = forDataName;
        this.callback = listener;
        this.resultValue = null;
    }

    @Override
    public ApiResponse doUpdate() {
        // Sends the check as a GET, which matches the null request JSON passed to the base
        // constructor.
        return doGetUpdate();
    }

    @Override
    protected boolean postProcess(ApiResponse checkUpdtResult) {
        final String mtag = TAG + ".postProcess -- ";
        CLogger.debugTagged(TAG, "postProcess [" + getClassname() + "]...");
        boolean bDataWasHandled = false;
        
        if (null != checkUpdtResult) {
            try {
                logPostDetails();

                boolean needsLoginBack = checkUpdtResult.serverRequestsLogin(true);
                // Data is processed only when the response has no error code, the server is not
                // asking for login and data is present. In any other case bDataWasHandled stays
                // false and the response is not marked completed.
                if (!checkUpdtResult.hasErrorCode() && !needsLoginBack && checkUpdtResult.hasData()) {
                    processDataFromResponse(checkUpdtResult);
                    bDataWasHandled = true;
                }
            } catch (Throwable t) {
                // A Throwable from logging or from processDataFromResponse is logged and skips the
                // assignment to bDataWasHandled, so the check returns false.
                CLogger.infoWithThrowable(TAG, mtag + "caught 'throwable'", t);
            }
        } else {
            CLogger.info(TAG, mtag + "server response was null!");
        }
        
        if (bDataWasHandled) {
            checkUpdtResult.setCompleted(true); 
        }
        
        CLogger.debugTagged(TAG, mtag + "success? " + bDataWasHandled);
        
        return bDataWasHandled;
    }

    @Override
    protected void handleSessionResult(boolean updateOperationCallSucceeded, 
                                       boolean inferredIsLoggedIn, 
                                       String loggedUsername) {
        // The three arguments are ignored; only the product name read here decides the later
        // callback.
        this.resultValue = RevenueCatHelper.getForecastProductName();
    }
    
    @Override
    protected void completeForSubclass() {
        // No callback fires if resultValue is still null or no listener was given. Otherwise
        // exactly one of the two listener methods is called.
        if ((null != resultValue) && (null != callback)) {
            if (resultValue.equals(expected)) {
                callback.onPwUpgradeComplete(resultValue);
            } else {
                callback.onPwUpgradeMismatch(resultValue, expected);
            }
        }
    }
    
    // -- login notifications are not used by this task -------------------
    @Override
    protected void notifyLoginSuccess() { }

    @Override
    protected void notifyLoginFailure() { }

    @Override
    protected void notifyListenerAuthNeeded() { }

    @Override
    public String getClassname() {
        return TAG;
    }
}
