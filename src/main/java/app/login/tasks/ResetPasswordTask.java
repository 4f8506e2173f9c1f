package app.login.tasks;

import android.content.res.Resources;
import android.util.Log;

import com.evledor.mobile.android.EvleDorApp;
import com.evledor.mobile.android.R;
import com.evledor.mobile.android.data.Consts;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.task.ResultCode;
import com.evledor.task.ServerRequestTask;
import com.evledor.task.TaskListener;

import java.net.URLEncoder;

/*
 * "reset password" request
 *
 * Attempts to reset a user's password.
 */
public class ResetPasswordTask extends ServerRequestTask {

    private static final String TAG = "f";

    private String emailAddress;

    /**
     * Constructor
     * @param email     email address
     */
    public ResetPasswordTask(String email) {
        super();

        // Rejected here so getUrl never has to encode a null address.
        if (email == null) {
            throw new IllegalArgumentException("ResetPasswordTask -- emailAddress cannot be null!");
        }

        emailAddress = email;
    }

    /**
     * Provides this classes TAG.
     *
     * @return TAG
     */
    @Override
    public String getClassname() {
        return TAG;
    }

    /**
     * Get the URL used to request the password reset for the email address.
     */
    @Override
    protected String getUrl(boolean isLive) {

        final String TAG_TASK = "getUrl -- ";
        CLogger.debugTagged(TAG, TAG_TASK + "starting...");

        String req = null;
        try {
            // The host comes from getTestServerName() for both values of isLive.
            String domain = Consts.getTestServerName();

            req = domain + "/smartPhone/password/reset?email=" + URLEncoder.encode(emailAddress, "UTF-8");

            CLogger.info(TAG, "getUrl [" + getClassname() + "] (liveSite=" + isLive + "): " + req);

            return req;
        } catch (Exception ex) {
            CLogger.errorWithThrowable(TAG, "Problem encoding url", ex);
            // Returns what req held when the exception occurred: null if encoding failed.
            return req;
        }
    }

    /**
     * Reports any server error to the connected listener.
     */
    @Override
    protected void reportAnyError() {

        ResultCode code = serverResultReportsError();

        // Ok codes produce no listener call.
        if (code.isOk()) {
            return; // don't need to process.
        }

        // add on the general message...
        TaskListener listener = this.getConnectedListener();

        // get from string resource...
        Resources res = EvleDorApp.getAppContext().getResources();
        // The generic message is always sent. A non-empty server error is appended after a blank
        // line, for example "...\n\n(Unknown email)".
        String msg = res.getString(R.string.error_unexpected_failure);

        if (code.isUndefined()) {
            CLogger.log(TAG, Log.VERBOSE, "reportAnyError -- " + "serverRequestResult is null! Logic error?");
        }

        // could be null
        String errStr = getServerResultError();
        if ((errStr != null) && (errStr.length() != 0)) {
            msg += "\n\n(" + errStr + ")";
        }

        listener.onTaskError(this, msg);
    }
}
