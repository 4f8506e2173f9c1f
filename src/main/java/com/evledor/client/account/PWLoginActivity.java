/*
 * Runs the sign-in screen: it reads an email and password, checks them locally, wraps them in a
 * JSON command and queues a LoginTask. It then shows a progress dialog and a LoginTimer until a
 * result arrives through onLoginResult. Results move to the main thread and end in a menu page on
 * success, a basic-auth prompt, or an OK dialog with the error. Static flags shared across
 * instances (connected, connectionUsable and the layout restart timer) choose between the online
 * and offline layouts, and a connection change restarts the activity, at once or after a
 * countdown, so onCreateContent loads the matching layout. Password reset and developer settings,
 * reached by tapping the logo, go through the same dialog-result and click handlers.
 */
package com.evledor.client.account;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.appcompat.widget.AppCompatButton;

import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.evledor.mobile.android.AppClient;
import com.evledor.mobile.android.R;
import com.evledor.mobile.android.menu.DataChangeListeningActivity;
import com.evledor.mobile.android.setn.SettingsStore;
import com.evledor.mobile.android.util.AppUtils;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.PWFragmentActivityBase;
import com.evledor.mobile.android.web.BasicAuthManager;
import com.evledor.mobile.android.widget.PWEditText;
import com.evledor.mobile.android.xweb.ContentFragment;
import com.evledor.task.BackgroundTask;
import com.evledor.mobile.android.EvleDorApp;
import com.evledor.util.BaseDialogFragment;
import com.evledor.util.KeyboardHelper;
import com.evledor.util.OkDialog;
import com.evledor.util.PWConnectionHelper;
import com.evledor.util.PWLoginHelper;
import com.evledor.util.SessionHelper;
import com.evledor.util.UiUtils;
import app.login.tasks.FetchLocationInfoTask;
import app.login.tasks.LoginTask;
import app.login.tasks.OfflineCheckTask;
import app.login.tasks.ResetPasswordTask;
import app.session.LoginTimer;

import java.util.Locale;
import java.util.Objects;

import org.json.JSONObject;

//
// Screen provides user with a way to login to PW, using a JSON login command.
// When offline, a separate layout is shown and the layout is swapped once the connection state changes.
//

public class PWLoginActivity extends DataChangeListeningActivity
        implements View.OnClickListener, PWEditText.PWKeyboardListener, LoginResultListener, LoginTimer.LoginListener, BaseDialogFragment.ResultListener,
        PWConnectionHelper.ConnectionTypeCallback {
    /**
     * Serves as the log tag, as the request key set on tasks from createLoginTask, and as the
     * caller value passed to developer settings.
     */
    private static final String TAG = "PWLoginActivity";

    private static final boolean mDisableTimer = false;

    private static final int ACTIVATION_DURATION_SEC = 5000;

    /**
     * Request code for the OK dialog shown after a failed login; onDialogResult accepts its answer
     * and takes no action.
     */
    private static final int CONFIRM_LOGIN_FAILED = 2010;

    /**
     * Request codes for the basic-auth prompt and the three reset dialogs. onDialogResult sends
     * REQUEST_BASIC_AUTH to handleBasicAuth and REQUEST_PWD_RESET to resetEmailAndConfirm, while
     * the confirmation and failure codes need no action.
     */
    private static final int REQUEST_BASIC_AUTH = 2006;
    private static final int REQUEST_PWD_RESET = 2011;
    private static final int CONFIRM_PWD_RESET = 2012;
    private static final int FAILURE_PWD_RESET = 2013;

    /**
     * Seconds given to LoginTimer.start when a login begins; if no result comes first, onExpired
     * reports a TIMEOUT failure.
     */
    private static final int LOGIN_TIMEOUT_SECS = 30;

    private static final int DEV_SETTING_CLICKS = 5;

    /**
     * Shared 5000 ms delay: the gap between session-id polls, and the wait before a queued logo
     * click-count reset runs.
     */
    private static final long DELAY_MS = 5000;

    /**
     * Static, so the logo tap count carries across instances. It is changed only through the
     * synchronized click-count helpers and returns to zero through resetClickCount.
     */
    private static int clickCount = 0;
    /**
     * True while a delayed click-count reset is posted, so a burst of taps queues at most one
     * reset.
     */
    private static boolean resetTaskQueued;

    /**
     * Single static countdown that restarts the activity to load the offline layout; null means
     * none exists, and startLayoutTimer will not create a second one.
     */
    private static volatile CountDownTimer layoutRestartTimer = null;
    private static String layoutTag = "ChangeLayout?";

    /**
     * Message from the launching intent's login-reason extra; onResume shows it once in an
     * indefinite snackbar and then clears it.
     */
    private volatile String loginReason = null;

    private volatile ImageView logoView = null;

    private volatile AppCompatButton loginButton = null;
    private volatile AppCompatButton registerButton = null;

    private volatile TextView forgotPasswordLink = null;
    private volatile TextView validationText = null;
    private volatile TextView versionLabel = null;

    private volatile TextInputLayout emailLayout = null;
    private volatile TextInputLayout passwordLayout = null;

    private volatile TextInputEditText emailInput = null;
    private volatile TextInputEditText passwordInput = null;

    /**
     * Static so it survives a restart: considerLayoutChange writes it before restarting and
     * onCreateContent reads it to choose the layout. It starts true, and onStopped sets it back to
     * true.
     */
    private static volatile boolean connected = true;

    private volatile androidx.appcompat.app.AlertDialog progressDialog = null;
    /**
     * Holds whether createLoginTask queued a task on the latest attempt.
     */
    private volatile boolean loginStarted;
    /**
     * Result of the last login-button press; notifyLoggingIn reads it to decide whether the button
     * stays clickable while the progress dialog shows.
     */
    private volatile boolean loginAttempted;
    /**
     * Records which layout onCreateContent loaded, so considerLayoutChange can tell whether the
     * current layout matches the connection.
     */
    private volatile boolean offlineLayoutShown;
    /**
     * When true, validation is bypassed: the editor Done action counts as accepted, and
     * validateInputs reports invalid input as valid when asked to focus on errors.
     */
    private volatile boolean validationBlocked;
    /**
     * When set, the next focus on the password field is sent to the email field instead; the flag
     * is consumed by that one redirect.
     */
    private volatile boolean needsPasswordFocus = false;
    private volatile boolean editorFocused = false;
    /**
     * Requests one scroll to the bottom; scrollToBottom clears it after scrolling, so it happens
     * once per setup.
     */
    private volatile boolean needsScroll;
    /**
     * Set once onCreateContent has loaded a layout; before that, considerLayoutChange only records
     * the connection state.
     */
    private volatile boolean layoutReady;

    /**
     * Last view the focus listener handled, so further focus events for that same view are
     * ignored.
     */
    private volatile View currentFocusView = null;

    /**
     * Error text from the last failed background task. onTaskComplete uses it to choose between
     * the reset failure and confirmation dialogs, and it is cleared before each reset request and
     * basic-auth retry.
     */
    private volatile String lastError;

    /**
     * Static result of the latest usable connection report; while true, startOfflineCheck
     * schedules nothing. onStopped sets it back to false.
     */
    private static volatile boolean connectionUsable = false;

    /**
     * Pending offline check posted by startOfflineCheck; at most one is held, and cancelLoginTask
     * marks it done and clears it.
     */
    private volatile OfflineCheckTask offlineCheckTask = null;

    private final boolean autoLoginEnabled = false;

    /**
     * Handles the keyboard Done action on the password field: it validates the form and hides the
     * keyboard when the form is accepted, consuming the event either way; other actions pass
     * through.
     */
    private final TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                // Blocked validation counts as accepted, so the keyboard is hidden without
                // checking the fields again.
                boolean activated = validationBlocked;
                if (!activated) {
                    activated = validateInputs(true);
                }

                if (activated) {
                    KeyboardHelper.hideKeyboard(PWLoginActivity.this);
                }

                return true;
            }

            return false;// pass on to other listeners.
        }
    };

    /**
     * When a credential field gains focus, this focuses it explicitly, except that a pending
     * needsPasswordFocus request turns password focus into email focus.
     */
    private final View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {

        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            // Only focus gains on a view other than the last one handled are processed, so
            // repeated events for one view do nothing.
            if (view != null && currentFocusView != view && hasFocus) {
                int id = view.getId();
                if (R.id.login_emailaddress == id) {
                    focusEmailField();
                } else if (R.id.login_password == id) {
                    if (needsPasswordFocus) {
                        needsPasswordFocus = false;
                        focusEmailField();
                        // Records the email field, not the password field, as the view last
                        // handled, since focus was sent there.
                        view = emailInput;
                    } else {
                        focusPasswordField();
                    }
                }
                currentFocusView = view;
            }
        }
    };

    /**
     * Count of session-id polls since startSessionPoller last reset it; sessionPoller stops
     * reposting once it reaches MAX_ATTEMPTS.
     */
    private static volatile int pollAttempts = 0;

    /**
     * With the first poll 2 s after startSessionPoller and 5 s between polls, the tenth poll runs
     * about 47 s after the start and does not repost.
     */
    private static final int MAX_ATTEMPTS = 10;

    // Polls until a session id is available, then starts a session login task
    private static Runnable sessionPoller = new Runnable() {
        @Override
        public void run() {
            // Incremented before the check, so the first run logs attempt 1, and the run that
            // brings the count to MAX_ATTEMPTS gives up instead of reposting.
            ++pollAttempts;

            CLogger.log("sessId.Poller", 2, "starting attempt: " + pollAttempts);

            Handler handler = AppUtils.getMainHandler();
            // Without the main handler the poller cannot reschedule itself, so it stops.
            if (handler == null) {
                CLogger.log("sessId.Poller", 6, "handler is null. Exiting!");
                return;
            }

            if (TextUtils.isEmpty(SessionHelper.getSessionId())) {
                if (pollAttempts < MAX_ATTEMPTS) {
                    handler.postDelayed(this, DELAY_MS);
                    CLogger.log("sessId.Poller", 5, "sessionId not valid; waiting for retry");
                } else {
                    CLogger.log("sessId.Poller", 6, "Too many retries; failed to get sessionId. Exiting!");
                }
            } else {
                // Drops any other pending copy of this poller before logging in, so a second
                // queued copy cannot start another session login later.
                handler.removeCallbacks(this);
                CLogger.log("sessId.Poller", 2, "removing callbacks; sessionId is available");
                startSessionLogin("sessId.Poller");
            }
        }
    };


    /**
     * Opens RegistrationActivity on top of this screen; used by the register button and by
     * handleExtraUrl.
     */
    private void launchRegistration() {
        Intent registerIntent = new Intent(getApplicationContext(), RegistrationActivity.class);
        startActivity(registerIntent);
        CLogger.debugTagged(TAG, getClassSimpleName() + ".launchRegistration -- starting registration...");
    }


    /**
     * Resets SettingsStore to its default settings when a store instance exists, and clears both
     * login flags; handleLoginResult calls it after a successful login.
     */
    public static void clearLoginSettings() {
        SettingsStore settings = SettingsStore.getInstance();
        if (settings != null)
            settings.applySettings(SettingsStore.getDefaultSettings());

        PWLoginHelper.setLoginRequired(false);
        PWLoginHelper.setLoginPending(false);
    }


    /**
     * Resets LoginTimer and starts with no progress dialog, no last error and no login reason.
     */
    public PWLoginActivity() {
        super();
        initSession();

        setProgressDialog(null);

        setLastError(null);

        loginReason = null;
    }


    /**
     * Based on current user input, decide whether to allow login to begin.
     *
     * @return <code>true</code> if login started (this does not imply it succeeded or not.)
     */
    private boolean makeLoginAttempt() {
        // Any failed check returns false before the fields are read, so no task is queued and no
        // progress dialog appears.
        if (isLoginBlocked()) {
            return false;
        }

        // With focus enabled, an invalid form shows the inline error and moves focus to the
        // failing field; a valid form also stores the email through storeCredentials.
        if (!validateInputs(true)) {
            return false;
        }

        Editable userEditable = null;
        Editable passEditable = null;

        // Empty defaults replace null Editables; createLoginTask rejects empty values, so a null
        // field still stops the attempt there.
        String username = "";
        String password = "";
        try {
            userEditable = emailInput.getText();
            if (userEditable != null) {
                // The username is trimmed to match what validateInputs checked, but the password
                // is used exactly as typed, spaces included.
                username = userEditable.toString().trim();
            }
            passEditable = passwordInput.getText();
            if (passEditable != null) {
                password = passEditable.toString();
            }
        } catch (Exception e) {
            CLogger.logWithPriority(TAG, Log.ERROR, "makeLoginAttempt -- username, or password issue: ", e);
            return false;
        } finally {
            userEditable = null;
            passEditable = null;
        }

        // createLoginTask rejects empty input and JSON failures; only a queued task leads to the
        // progress dialog and the login timer.
        loginStarted = createLoginTask(this, username, password);

        if (loginStarted) {
            notifyLoggingIn(); // show prog dialog etc
        }

        return loginStarted;
    }


    /**
     * Builds the login command with key login set to 1, u set to the username and p set to the
     * password; either argument null, or a failed put, returns null.
     */
    public static JSONObject makeLoginJSON(String username, String password) {
        if (username == null || password == null) {
            return null;
        }

        JSONObject jso = null;

        try {
            jso = new JSONObject();
            jso.put("login", 1);
            jso.put("u", username);
            jso.put("p", password);
        } catch (Exception e) {
            CLogger.logWithPriority(TAG, Log.ERROR, "makeLoginJSON -- " + "problem creating JSON: ", e);
            return null;
        }

        return jso;
    }


    /**
     * Looks up the online layout's views, styles the two credential fields, wires click listeners
     * and fills the version label. Each view is checked for null, so a layout lacking one skips
     * its setup; runStartupSetup calls this only when connected.
     */
    private void bindViews() {

        logoView = (ImageView) findViewById(R.id.login_pwlogo);

        if (logoView != null) {
            Drawable logo = getLogoDrawable();
            if (logo != null) {
                logoView.setImageDrawable(logo);
            }

            logoView.setClickable(true);
            logoView.setOnClickListener(this);
        }

        validationText = (TextView) findViewById(R.id.login_validation_text);

        // Hides the inline error area until validation has something to report.
        setValidationText(null);

        final int credentialsBlue = UiUtils.getColor(this, R.color.login_credentials_blue);
        final ColorStateList hintColor = ColorStateList.valueOf(credentialsBlue);

        emailLayout = (TextInputLayout) findViewById(R.id.login_emailaddress_layout);
        emailInput = (TextInputEditText) findViewById(R.id.login_emailaddress);
        if (emailInput != null) {
            if (null != emailLayout) {
                emailLayout.setBoxBackgroundMode(TextInputLayout.BOX_BACKGROUND_OUTLINE);
                emailLayout.setBoxStrokeColor(credentialsBlue);
                emailLayout.setHintTextColor(hintColor);
            }
        }

        passwordLayout = (TextInputLayout) findViewById(R.id.login_password_layout);
        passwordInput = (TextInputEditText) findViewById(R.id.login_password);
        if (passwordInput != null) {
            // Only the password field gets the Done handler, so Done on the keyboard there
            // triggers validation.
            passwordInput.setOnEditorActionListener(editorActionListener);
            if (null != passwordLayout) {
                passwordLayout.setBoxBackgroundMode(TextInputLayout.BOX_BACKGROUND_OUTLINE);
                passwordLayout.setBoxStrokeColor(credentialsBlue);
                passwordLayout.setHintTextColor(hintColor);
                passwordLayout.setEndIconMode(TextInputLayout.END_ICON_PASSWORD_TOGGLE);
            }
            // The password input type masks the characters, and the layout's end icon lets the
            // user toggle their visibility.
            passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }

        // Runs after both fields are bound, since it may fill the email field and then move focus
        // to the password field.
        prefillEmail();

        forgotPasswordLink = (TextView) findViewById(R.id.login_forgotpassword_link);
        if (forgotPasswordLink != null) {
            UiUtils.applyUnderline(forgotPasswordLink);
            forgotPasswordLink.setOnClickListener(this);
        }

        loginButton = (AppCompatButton) findViewById(R.id.login_login_button);
        if (loginButton != null) {
            loginButton.setOnClickListener(this);
        }

        registerButton = (AppCompatButton) findViewById(R.id.login_register_button);
        if (registerButton != null) {
            registerButton.setOnClickListener(this);
        }

        versionLabel = (TextView) findViewById(R.id.login_version_label);
        if (versionLabel != null) {
            String version = AppUtils.getVersionNameAsString();
            versionLabel.setText(version);
        }
    }


    /**
     * True only when the password field exists and holds at least one character; spaces count.
     */
    private boolean isPasswordFilled() {
        if (passwordInput == null) {
            return false;
        }

        final Editable pwd = passwordInput.getText();

        return !TextUtils.isEmpty(pwd == null ? null : pwd.toString());
    }


    /**
     * A stored username fills the email field so a returning user lands on the password field;
     * otherwise the email field gets focus and the keyboard.
     */
    private void prefillEmail() {
        // pre-fill the email address field if possible
        String oldEmail = AppClient.getUsername();
        if (emailInput != null && !TextUtils.isEmpty(oldEmail)) {
            emailInput.setText(oldEmail);
            focusPasswordField();
        }
        else {
            focusEmailWithKeyboard( true );
        }
    }


    /**
     * Posts one delayed reset of the logo tap count; while it is pending, later taps add none, so
     * the count clears DELAY_MS after the first tap of a burst. Example: taps at 0 s, 1 s and 2 s
     * leave a count of three until the reset at 5 s.
     */
    private void queueClickCountReset() {
        if (!resetTaskQueued) {
            Handler handler = getMainHandler();
            if (handler != null) {
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        resetClickCount();
                        resetTaskQueued = false;
                    }
                }, DELAY_MS);
                // Set only after a successful post, so a missing handler leaves the next tap free
                // to try again.
                resetTaskQueued = true;

                CLogger.debugTagged(TAG, "Queued reset task!");
            }
        }
    }


    /**
     * Requests fresh location data and tells data-change listeners to update; the menu page itself
     * opens from updateProgressDialog.
     */
    private void onLoginSuccess() {

        requestLocations(true);

        DataChangeListeningActivity.updateData();
    }


    /**
     * Clears the static tap count; called by the delayed reset and right after developer settings
     * open.
     */
    private synchronized void resetClickCount() {
        clickCount = 0;

        CLogger.info(TAG, "Click count reset!");
    }


    /**
     * Takes the email typed in the reset dialog and queues a ResetPasswordTask bound to this
     * activity. The last error is cleared first so onTaskComplete reports this request's outcome,
     * not an older one.
     */
    private void resetEmailAndConfirm(Intent intent) {
        if (intent != null) {
            String username = intent.getStringExtra("ResetPasswordDialog.EMail");
            if (username != null) {
                CLogger.log(TAG, Log.DEBUG, "resetEmailAndConfirm -- User entered: " + username);

                setLastError(null);

                EvleDorApp.addTask(new ResetPasswordTask(username), this);
            }
        }
    }


    /**
     * Resets the static LoginTimer each time an instance is built.
     */
    private void initSession() {
        LoginTimer.reset();
    }


    /**
     * Returns true for a valid form and stores the email on the way. With focusOnError, an invalid
     * form shows the first failing field's message and focuses that field with the keyboard;
     * without it, invalid input just returns false. A missing field view returns false.
     */
    private boolean validateInputs(final boolean focusOnError) {
        if (emailInput == null) {
            return false;
        }

        if (passwordInput == null) {
            return false;
        }

        // Clears any earlier message first, so a form that is now valid leaves no stale error on
        // screen.
        setValidationText(""); // no error at first

        String email = "";
        String password = "";
        Editable content = null;
        try {
            content = emailInput.getText();
            if (content != null) {
                email = content.toString().trim();
            }

            content = passwordInput.getText();
            if (content != null) {
                password = content.toString();
            }
        } catch (Exception e) {
            CLogger.logWithPriority(TAG, Log.ERROR, "runValidationCheck -- username, or password problem: ", e);
            return false;
        } finally {
            content = null;
        }

        if (isFormValid(email, password)) { // we're valid, so do stuff...

            storeCredentials(email, password);

            return true;
        }

        // The login button is made clickable again after any failed check, so the user can retry
        // once the fields are corrected.
        setLoginButtonClickable(true);

        if (!focusOnError) {
            return false;
        }

        // invalid input, so handle it

        if (validationBlocked) {
            // With validation blocked, an invalid form is reported as accepted and no message is
            // shown.
            return true;
        }

        String error;

        // Email is checked before password, so only one message shows at a time; an email error
        // returns here even when the password is empty too.
        error = validateEmailAddress(email);
        if (!TextUtils.isEmpty(error)) {
            showValidationMessage(error); // show alert inline
            focusEmailWithKeyboard(true); // focus & show input method
            return false;
        }

        error = validatePassword(password);
        if (!TextUtils.isEmpty(error)) {
            showValidationMessage(error); // show alert inline
            focusPasswordWithKeyboard(true); // focus & show input method
        }

        return false;
    }


    /**
     * Restarts with the same intent, so extras such as the login reason arrive again, and the new
     * instance's onCreateContent reads the static connected flag to choose its layout.
     */
    private void restartActivity() {
        Intent oldIntent = getIntent();

        finish();

        startActivity(oldIntent);
    }


    /**
     * The scroll is posted to the ScrollView's queue so it runs after the content is laid out; the
     * flag limits it to one scroll.
     */
    private void scrollToBottom() {
        final ScrollView scrollView = (ScrollView) findViewById(R.id.login_scrollview);

        if (scrollView != null && needsScroll) {
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                    needsScroll = false; // we're not doing this again
                }
            });
        }
    }


    /**
     * Only the username reaches AppClient, first set to empty and then to the trimmed email.
     */
    private void storeCredentials(final String username, final String password) {
        try {
            AppClient.setUsername("");
            AppClient.setUsername(username);
        } catch (Exception e) {
            CLogger.errorWithThrowable(TAG, "problem in setCredentials", e);
        }
    }


    /**
     * Synchronized with the getter and the dismiss helper, so the dialog reference is read and
     * replaced under the same lock.
     */
    private synchronized void setProgressDialog(androidx.appcompat.app.AlertDialog dialog) {
        progressDialog = dialog;
    }


    private void setLastError(String message) {
        lastError = message;
    }


    /**
     * Shows a non-empty message in the inline error view and hides the view for null or empty
     * text. On phones, line breaks become spaces, so a two-line message shows as one line.
     */
    private void setValidationText(String message) {
        if (validationText == null) {
            return;
        }

        int visibility = View.VISIBLE;

        boolean noMessage = TextUtils.isEmpty(message);
        if (noMessage) {
            visibility = View.GONE;
            message = "";
        }

        if (!AppUtils.isTabletDevice(this)) {
            message = message.replaceAll("[\n\r]", " ");
        }

        validationText.setText(message);
        validationText.setVisibility(visibility);
    }


    /**
     * Builds an OK dialog from string resources with CONFIRM_PWD_RESET as its request code; its
     * answer needs no action in onDialogResult.
     */
    private void showPasswordResetConfirmed() {
        OkDialog dialog = new OkDialog();

        Bundle data = new Bundle();

        Resources res = getResources();

        String title = res.getString(R.string.dialog_login_passwordresetconfirmed_title);
        String message = res.getString(R.string.dialog_login_passwordresetconfirmed_body);

        data.putString("OKDialog.Title", title);
        data.putString("OKDialog.Message", message);

        data.putInt("requestCode", CONFIRM_PWD_RESET);

        dialog.setArguments(data);

        dialog.setTargetCallback(this, CONFIRM_PWD_RESET);
        dialog.show(getSupportFragmentManager(), "confirm-password-reset");
    }


    /**
     * Reads the basic-auth dialog's username and password extras, saves them through
     * BasicAuthManager and retries the login; a missing intent or a missing extra ends it with
     * only a log line.
     */
    private void handleBasicAuth(Intent data) {

        if (data == null) {
            CLogger.log(TAG, Log.ERROR, "basicAuthCredentials -- " + "No 'data'. Exiting...");
            return;
        }

        String username = data.getStringExtra("BasicAuthDialog.Username");
        if (username == null) {
            CLogger.log(TAG, Log.ERROR, "basicAuthCredentials -- " + "No username. Exiting...");
            return;
        }

        String password = data.getStringExtra("BasicAuthDialog.Password");
        if (password == null) {
            CLogger.log(TAG, Log.ERROR, "basicAuthCredentials -- " + "No password. Exiting...");
            return;
        }

        CLogger.log(TAG, Log.VERBOSE, "basicAuthCredentials -- User username: " + username);
        CLogger.log(TAG, Log.VERBOSE, "basicAuthCredentials -- User password: [hidden]");

        setLastError(null);

        BasicAuthManager.saveBasicAuthCredentials(username, password);

        // The retry validates and reads the form fields again, so it uses whatever is typed at
        // that moment.
        makeLoginAttempt(); // retry the request
    }


    /**
     * Appends the task's error to the standard body in parentheses after a blank line, so an error
     * of timeout adds two line breaks and (timeout).
     */
    private void showPasswordResetFailure(String message) {
        OkDialog dialog = new OkDialog();

        Bundle data = new Bundle();

        Resources res = getResources();

        String title = res.getString(R.string.dialog_login_passwordresetfailure_title);
        String body = res.getString(R.string.dialog_login_passwordresetfailure_body);

        if (null != message) {
            body = body + String.format(Locale.US, "\n\n(%s)", message);
        }

        data.putString("OKDialog.Title", title);
        data.putString("OKDialog.Message", body);

        data.putInt("requestCode", FAILURE_PWD_RESET);

        dialog.setArguments(data);

        dialog.setTargetCallback(this, FAILURE_PWD_RESET);
        dialog.show(getSupportFragmentManager(), "failure-password-reset");
    }


    /**
     * Register with PWConnectionHelper to receive updates regarding device connectivity.
     *
     * @see #onPause()
     */
    private void registerConnectionCallback() {
        // register for connection updates
        PWConnectionHelper.addConnectionTypeCallback(this);

        // update UI state to current
        connected = PWConnectionHelper.isConnected();
    }


    /**
     * Shows the dialog that asks for the reset email; its answer returns through onDialogResult as
     * REQUEST_PWD_RESET with the email in the intent's extras.
     */
    private void showResetPasswordDialog() {
        ResetPasswordDialogFragment resetDialog = new ResetPasswordDialogFragment();

        Resources res = getResources();

        String title = res.getString(R.string.dialog_login_passwordresetrequest_title);
        String body = res.getString(R.string.dialog_login_passwordresetrequest_body);

        Bundle data = new Bundle();
        data.putString("ResetPasswordDialog.Title", title);
        data.putString("ResetPasswordDialog.Message", body);

        data.putInt("requestCode", REQUEST_PWD_RESET);

        resetDialog.setArguments(data);

        resetDialog.setTargetCallback(this, REQUEST_PWD_RESET);
        resetDialog.show(getSupportFragmentManager(), "reset-password?");
    }


    /**
     * Queues a LoginTask with no JSON command, keyed by the given tag and bound to no activity, so
     * leaving this screen does not cancel it; it always returns true.
     */
    public static boolean startSessionLogin(final String tag) {

        final LoginTask task = new LoginTask(null);
        task.setRequestKey(tag);

        EvleDorApp.addTask(task, null);// do not cancel based on our activity

        return true;
    }


    private void startLayoutTimer(int seconds) {
        // The timer is static and only one may exist. onFinish leaves the field set, so later
        // starts are ignored until cancelLayoutTimer runs. The restarted activity calls it in
        // runStartupSetup.
        if (null != layoutRestartTimer) {
            CLogger.log(layoutTag, Log.VERBOSE, "timer already exists. Ignoring subsequent start attempt");
            return;
        }

        // Seconds become milliseconds in long arithmetic, so 30 gives a 30000 ms countdown whose
        // one-second ticks only log the time left.
        long duration = seconds * 1000L;
        long interval = 1000L; // 1 second

        layoutRestartTimer = new CountDownTimer(duration, interval) {

            @Override
            public void onFinish() {
                CLogger.log(layoutTag, Log.VERBOSE, "onFinish - restarting for new layout");
                // Restarting lets the new instance's onCreateContent pick the layout from the
                // static connected flag, which considerLayoutChange has already set to false.
                restartActivity();
            }

            @Override
            public void onTick(final long remaining) {
                CLogger.log(layoutTag, Log.VERBOSE, "onTick - remaining: " + remaining);
            }
        };

        if (null != layoutRestartTimer) {
            layoutRestartTimer.start();
        }
    }


    /**
     * Resets the attempt count and posts the first poll two seconds later on the main handler;
     * without a handler nothing is scheduled.
     */
    public static void startSessionPoller() {
        pollAttempts = 0;

        Handler handler = AppUtils.getMainHandler();
        if (null != handler) {
            handler.postDelayed(sessionPoller, 2000);
        }
    }


    /**
     * Arms LoginTimer with this activity as listener; a failure to start is logged and the login
     * goes on without a timeout.
     */
    private void startLoginTimer() {
        final String tag = TAG + ".startLoginTimer -- ";

        try {
            LoginTimer.start(LOGIN_TIMEOUT_SECS, this);
        } catch (Exception e) {
            CLogger.logWithPriority(TAG, Log.ERROR, tag + "problem: ", e);
        }
    }


    /**
     * Dismisses whatever progress dialog is stored and clears the reference.
     */
    private synchronized void dismissProgressDialog() {
        dismissDialog(getProgressDialog());
    }


    /**
     * Releases per-visit state on pause: the pending offline check, all connection callbacks and
     * the progress dialog. An exception in one step skips the later steps and is only logged.
     */
    private void cleanupRefs() {
        final String tag = TAG + ".cleanupRefs -- ";

        boolean success = false;

        try {
            cancelLoginTask();
            PWConnectionHelper.clearConnectionCallbacks();
            dismissProgressDialog();

            success = true;
        } catch (Exception e) {
            CLogger.logWithPriority(TAG, Log.ERROR, tag + "problem: ", e);
            success = false;
        } finally {
            CLogger.log(TAG, Log.VERBOSE, tag + "success? " + success);
        }
    }


    /**
     * Static so any instance, including a restarted one, can stop the countdown; the field is
     * cleared even when no timer ran, which lets startLayoutTimer create a new one.
     */
    public static void cancelLayoutTimer() {
        if (null != layoutRestartTimer) {
            layoutRestartTimer.cancel();
        }

        layoutRestartTimer = null;
    }


    private void clearFocus() {
        final View old = getCurrentFocus();
        if (old != null) {
            old.clearFocus();
        }
    }


    /**
     * Called first whenever a result is handled, so the timer is stopped before the result is
     * shown.
     */
    private void stopLoginSession() {
        LoginTimer.stop();
    }


    /**
     * Marks the pending OfflineCheckTask done and forgets it; clearing the field lets
     * startOfflineCheck schedule a new check later.
     */
    private synchronized void cancelLoginTask() {
        final OfflineCheckTask task = getOfflineCheckTask();
        if (null != task) {
            task.markDone();
            setOfflineCheckTask(null);
        }
    }


    /**
     * Create and launch a new LoginTask based on the given parameters.
     *
     * @param caller   caller (<code>activity</code>) requesting the task.
     * @param username non-null, non-empty username string
     * @param password non-null, non-empty password string.
     * @return <code>true</code> if task was created and launched else <code>false</code> indicating task not created.
     */
    public static boolean createLoginTask(final DataChangeListeningActivity caller, final String username, final String password) {
        // A null or empty username or password returns false here, before any JSON is built.
        if (TextUtils.isEmpty(username)) {
            return false;
        }

        if (TextUtils.isEmpty(password)) {
            return false;
        }

        JSONObject jso = null;

        try {
            jso = makeLoginJSON(username, password);
        } catch (Exception e) {
            CLogger.logWithPriority(TAG, Log.ERROR, "createLoginTask -- " + "problem encoding JSON", e);
            return false;
        }

        if (jso == null) {
            return false;
        }

        final LoginTask task = new LoginTask(jso);
        // Unlike startSessionLogin, this task carries the credentials and is bound to the calling
        // activity.
        task.setRequestKey(TAG);

        EvleDorApp.addTask(task, caller);

        return true;
    }


    /**
     * Makes the field focusable in both touch and non-touch modes before asking for focus, so
     * requestFocus can take effect.
     */
    private void focusPasswordField() {
        if (passwordInput != null) {
            passwordInput.setFocusable(true);
            passwordInput.setFocusableInTouchMode(true);
            passwordInput.requestFocus();
        }
    }


    /**
     * Focuses the password field, then shows the keyboard for it or hides the keyboard; with no
     * password field, the keyboard is left as it is.
     */
    private void focusPasswordWithKeyboard(final boolean keyboard) {
        focusPasswordField();

        if (null != passwordInput) {
            if (keyboard) {
                KeyboardHelper.showKeyboard(this, passwordInput);
            } else {
                KeyboardHelper.hideKeyboard(this);
            }
        }
    }


    private void focusEmailField() {
        if (emailInput != null) {
            emailInput.setFocusable(true);
            emailInput.setFocusableInTouchMode(true);
            emailInput.requestFocus();
        }
    }


    /**
     * Focuses the email field, then shows the keyboard for it or hides the keyboard; with no email
     * field, the keyboard is left as it is.
     */
    private void focusEmailWithKeyboard(final boolean keyboard) {
        focusEmailField();

        if (null != emailInput) {
            if (keyboard) {
                KeyboardHelper.showKeyboard(this, emailInput);
            } else {
                KeyboardHelper.hideKeyboard(this);
            }
        }
    }

    /**
     * Does nothing until bindViews has found the button, as on the offline layout.
     */
    private void setLoginButtonClickable(boolean clickable) {
        if (null == loginButton) {
            return;
        }

        loginButton.setClickable(clickable);
    }


    /**
     * Dismiss the given dialog if it is showing, and forget the stored progress dialog.
     *
     * @param dialog
     * @see #notifyLoggingIn()
     */
    private void dismissDialog(androidx.appcompat.app.AlertDialog dialog) {
        // Dismisses only a showing dialog while the activity is not finishing; the stored
        // reference is cleared in every case.
        if (dialog != null && dialog.isShowing() && !isFinishing()) {
            dialog.dismiss();
        }

        setProgressDialog(null);
    }


    /**
     * A null result is treated as NO_RESULT. Success swaps the dialog text for the done message
     * and schedules the hand-off to the menu; every other result closes the dialog at once, since
     * handleLoginResult shows its own dialog next.
     */
    private synchronized void updateProgressDialog(final LoginResult result) {
        final String tag = TAG + ".updateProgressDialog -- ";

        androidx.appcompat.app.AlertDialog currDialog = getProgressDialog();
        Handler handler = getMainHandler();
        final LoginResult localResult = result == null ? LoginResult.NO_RESULT : result;

        switch (localResult) {
            case LOGIN_SUCCESS: {
                String message = getCompletedMessage();
                if (null != currDialog) {
                    AppUtils.updateProgressMessage(currDialog, message);
                }

                if (null != handler) {
                    // The dialog shows the done message for 100 ms before cleanup, startMenuPage
                    // and onLoginSucceeded run.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            cleanupRefs(); // dismiss dialog

                            LoginTask.startMenuPage(PWLoginActivity.this);

                            final AppClient app = AppClient.getInstance();
                            if (null != app) {
                                app.onLoginSucceeded();
                            }
                        }
                    }, 100);
                } else {
                    CLogger.log(TAG, Log.ERROR, tag + "handler is null. Yikes!");
                }

                break;
            }
            default: {
                // hide the progress dialog - caller has it covered
                dismissProgressDialog();
            }
        }
    }


    private void showValidationMessage(String message) {
        setValidationText(message == null ? "" : message);
    }


    /**
     * True only when the email field exists and contains at least one character.
     */
    private boolean hasEmailText() {
        if (emailInput == null) {
            return false;
        }

        final Editable username = emailInput.getText();

        return !TextUtils.isEmpty(username == null ? null : username.toString());
    }


    /**
     * @return <code>true</code> if login must not be attempted; currently always <code>false</code>.
     */
    private boolean isLoginBlocked() {
        if (AppUtils.shouldCheckProxy()) {
            boolean noHTTPProxy = !PWConnectionHelper.hasProxy();
            if (noHTTPProxy) {
                return false;
            }
        }

        return false;
    }


    /**
     * Accepts a non-empty address with no leading or trailing spaces that also passes
     * validateEmailAddress; a value starting with a space fails the trim check before the address
     * test.
     */
    private boolean validateEmail(String email) {
        final String tag = TAG + ".validateEmail -- ";

        if (TextUtils.isEmpty(email)) {
            return false;
        }

        // leading/trailing spaces should never be allowed
        String trimmed = email.trim();
        if (email.length() != trimmed.length()) {
            CLogger.log(TAG, Log.ERROR, tag + "email address contains leading/trailing spaces!");
            return false;
        }

        // we passed initial tests; now test the address itself
        return validateEmailAddress(email) == null;
    }


    /**
     * The form is valid only when the email passes validateEmail and the password has at least one
     * character.
     */
    private boolean isFormValid(String email, String password) {
        boolean validEmail = validateEmail(email);
        boolean validPassword = (password != null) && (password.length() > 0);
        return validEmail && validPassword;
    }


    /**
     * Loads the online or offline layout, depending on the current connection state.
     */
    @Override
    protected void onCreateContent() {
        // Reads the static flag, which the instance that restarted this one may have set.
        if (!connected) {
            setContentView(R.layout.activity_login_offline);
            offlineLayoutShown = true;
        } else {
            setContentView(R.layout.activity_login);
            offlineLayoutShown = false;
        }

        layoutReady = true;
    }


    /**
     * Prepares the waiting state once a login task is queued: it cancels any offline check, sets
     * the button's clickability, shows a progress dialog and starts the timeout timer. A failure
     * in the strings, dialog or timer step is logged and the remaining steps still run.
     */
    public void notifyLoggingIn() {
        final String tag = TAG + ".notifyLoggingIn -- ";

        cancelLoginTask();

        String message = "Logging in";

        try {
            Resources res = getResources();
            String contacting = res.getString(R.string.contacting_evledor);
            String pleaseWait = res.getString(R.string.please_wait);

            message = contacting + "\n" + pleaseWait;
        } catch (Exception e) {
            message = "Logging in";
            CLogger.logWithPriority(TAG, Log.ERROR, tag + "problem with alert strings: ", e);
        }

        // loginAttempted still holds the previous press's result here, because onClick assigns it
        // only after makeLoginAttempt returns; on the first press it is false, so the button stops
        // responding while the dialog shows.
        setLoginButtonClickable(loginAttempted);

        try {
            setProgressDialog(AppUtils.createProgressDialog(this, message, false));
        } catch (Exception e) {
            CLogger.logWithPriority(TAG, Log.ERROR, tag + "problem with progress alert: ", e);
        }

        try {
            startLoginTimer(); // make sure we eventually get some result...
        } catch (Exception e) {
            CLogger.logWithPriority(TAG, Log.ERROR, tag + "problem with wait timer: ", e);
        }
    }


    /**
     * Falls back to the plain Done text when the resource strings cannot be read.
     */
    private String getCompletedMessage() {
        String message = "Done";

        try {
            Resources res = getResources();
            message = res.getString(R.string.contacting_evledor) + "\n" + res.getString(R.string.done);
        } catch (Exception e) {
            message = "Done";
            CLogger.logWithPriority(TAG, Log.ERROR, TAG + ".getCompletedMessage -- problem: ", e);
        }

        return message;
    }


    /**
     * Loads the white logo and tints it with the color from getLoginButtonColorRes unless that
     * value is -1 or the drawable is missing.
     */
    private Drawable getLogoDrawable() {
        Drawable logo = UiUtils.getDrawable( this, R.drawable.evledor_logo_white );

        final int color = getLoginButtonColorRes();
        if (-1 != color) {
            if ( null != logo) {
                logo.setTint( getResources().getColor( color, null));
            }
        }

        return logo;
    }


    private int getLoginButtonColorRes() {
        return R.color.login_button_register;
    }


    private synchronized androidx.appcompat.app.AlertDialog getProgressDialog() {
        return progressDialog;
    }


    private synchronized OfflineCheckTask getOfflineCheckTask() {
        return offlineCheckTask;
    }


    /**
     * Validate the password's content.
     *
     * @param password
     * @return <code>null</code> if the password is valid, else the error message to show.
     */
    private String validatePassword(String password) {
        // Any non-empty password passes; an empty one yields the formatted message that names the
        // password field.
        if (!TextUtils.isEmpty(password)) {
            return null;
        }

        return getResources().getString(R.string.login_password_invalid, getString(R.string.login_password));
    }


    private String getLastError() {
        return lastError;
    }


    /**
     * Validate the username content.
     *
     * @param text
     * @return <code>null</code> if the email address is valid, else the error message to show.
     */
    private String validateEmailAddress(String text) {
        // AppClient.isValidEmail decides; a rejected address yields the formatted message that
        // names the email field.
        if (AppClient.isValidEmail(text)) {
            return null;
        }

        return getResources().getString(R.string.login_emailaddress_invalid, getString(R.string.login_emailaddress));
    }


    /**
     * Runs on the main thread for every login outcome: stops the timer, re-enables the button and
     * updates the progress dialog, then shows the basic-auth prompt for AUTH_NEEDED, an OK dialog
     * for other failures, or runs the success steps. Any exception is logged and the remaining
     * steps are skipped.
     */
    private void handleLoginResult(LoginResult resultSource, boolean success, String errorMessage) {
        final String tag = TAG + ".handleLoginResult -- ";

        CLogger.log(TAG, Log.INFO,
                tag + "login result: resultSource[" +
                        (resultSource != null ? resultSource.toString() : "-null-") + "]; " + "success[" + success + "] ; " + "errorMessage: " +
                        (errorMessage != null ? errorMessage : "-null-"));

        try {
            stopLoginSession();

            setLoginButtonClickable( true );

            updateProgressDialog(resultSource);
            
            final Resources res = getResources();
            Objects.requireNonNull( res, tag + "'res' is null");

            String title = res.getString(R.string.dialog_login_loginfailed_title);

            // AUTH_NEEDED is checked before the success flag, so it opens the credentials prompt
            // whatever that flag says; the answer returns through onDialogResult as
            // REQUEST_BASIC_AUTH.
            if (LoginResult.AUTH_NEEDED == resultSource) {
                BaseDialogFragment dialog = BasicAuthDialogFragment.newInstance( null, res.getString(R.string.dialog_login_loginfailed_authorizationrequired));
                dialog.setTargetCallback(this, REQUEST_BASIC_AUTH);
                dialog.show(getSupportFragmentManager(), "basic-auth");
            }
            else if (!success) {
                String message = res.getString(R.string.dialog_login_loginfailed_body);
                // A non-empty error from the result replaces the standard failure body, for
                // example the two-line timeout text built by onExpired.
                if (!TextUtils.isEmpty(errorMessage)) {
                    message = errorMessage;
                }

                OkDialog dialog = new OkDialog();

                Bundle data = new Bundle();
                data.putString("OKDialog.Title", title);
                data.putString("OKDialog.Message", message);

                data.putInt("requestCode", CONFIRM_LOGIN_FAILED);

                dialog.setArguments(data);

                dialog.setTargetCallback(this, CONFIRM_LOGIN_FAILED);
                dialog.show(getSupportFragmentManager(), "login-failed");
            }
            else // we are good; it worked !!!
            {
                // Success returns the app settings to their defaults and clears the login-required and
                // login-pending flags. Only then are locations and a data refresh requested.
                clearLoginSettings();
                onLoginSuccess();
            }
        } catch (Exception e) {
            CLogger.logWithPriority(TAG, Log.ERROR, tag + "problem: ", e);
        }
    }


    private synchronized int getClickCount() {
        return clickCount;
    }


    /**
     * The count only grows here and returns to zero through resetClickCount.
     */
    private synchronized void incrementClickCount() {
        ++clickCount;

        CLogger.info(TAG, "Click count incremented. Now: " + clickCount);
    }


    /**
     * Shows the outcome of a password reset once its task has completed.
     *
     * @param task the completed {@link BackgroundTask}.
     */
    @Override
    public void onTaskComplete(final BackgroundTask task) {
        // Only reset tasks are handled: a non-empty last error shows the failure dialog with that
        // text, otherwise the confirmation dialog appears.
        if (null != task && task instanceof ResetPasswordTask) {
            String errorMessage = getLastError();

            if (!TextUtils.isEmpty(errorMessage)) {
                showPasswordResetFailure(errorMessage);
            } else {
                showPasswordResetConfirmed();
            }
        }
    }


    @Keep
    @Override
    protected ContentFragment getContentFragment() {
        // Supplies no content fragment; the screen's views come from the layouts set in
        // onCreateContent.
        return null;
    }


    /**
     * Receives connection "type" updates and switches layout if needed.
     *
     * @param type {@link PWConnectionHelper.PWConnectionType } containing details of the update.
     */
    @Override
    public void onConnectionTypeChanged(final PWConnectionHelper.PWConnectionType type) {
        // Shutdown and unknown reports are ignored and leave the last known state in place; other
        // reports update connectionUsable and may switch layouts.
        if (null != type) {
            boolean shutdown = type.isShutdown();
            boolean unknown = type.isUnknown();
            if (shutdown || unknown) {
                return;
            }

            connectionUsable = type.isUsable();
            considerLayoutChange(connectionUsable);
        }
    }


    /**
     * True at five or more taps; handleLogoClick resets the count as soon as this opens developer
     * settings.
     */
    public synchronized boolean isDevSettingsActivated() {
        return 5 <= getClickCount();
    }


    /**
     * Each logo tap counts; the fifth tap before the queued reset opens developer settings with
     * this screen's tag as caller and zeroes the count. A reset is then queued if none is pending.
     */
    public void handleLogoClick() {
        incrementClickCount();

        if (isDevSettingsActivated()) {
            CLogger.debugTagged(TAG, "Click activation count reached.");

            Bundle data = new Bundle();
            data.putString("com.evledor.mobile.android.EXTRA_DEVSETN_CALLER", TAG);

            openDevelopSettings(data);

            resetClickCount();
        }

        queueClickCountReset();
    }


    public void imageClick(View image) {
    }


    /**
     * Records the error of a failed background task.
     *
     * @param task         non-null {@link BackgroundTask}.
     * @param errorMessage message that was used to notify of the error.
     */
    @Override
    public void onTaskError(final BackgroundTask task, final String errorMessage) {
        // Keeps only the latest message, which a reset task's onTaskComplete reads afterwards.
        setLastError(errorMessage);

        CLogger.debugTagged(TAG, getClassSimpleName() + ".notifyError() -- " + "async task '" + task.getClass().getSimpleName() + "'' failed: " + errorMessage);
    }


    @Override
    public void onClick(View view) {
        final String tag = TAG + ".onClick -- ";

        if (view == null) {
            return;
        }

        int id = view.getId();

        // The logo is handled before the try block; the other clicks run inside it so an exception
        // is logged instead of propagating.
        if (R.id.login_pwlogo == id) {
            handleLogoClick();
            return;
        }

        try {
            if (R.id.login_login_button == id) {
                // Stores whether this press queued a login; the next press's notifyLoggingIn reads
                // it.
                loginAttempted = makeLoginAttempt();
            } else if (R.id.login_register_button == id) {
                launchRegistration();
            } else if (R.id.login_forgotpassword_link == id) {
                showResetPasswordDialog();
            } else {
                CLogger.info(TAG, "onClick -- unknown button with id: " + id);
            }
        } catch (Exception e) {
            CLogger.logWithPriority(TAG, Log.ERROR, tag + "problem: ", e);
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The insets state is set before super.onCreate.
        setInsetsState(PWFragmentActivityBase.InsetsState.NONE);

        // An EXIT extra closes the screen at once; super.onCreate still runs first, as Android
        // requires of every onCreate.
        if (getIntent().getBooleanExtra("EXIT", false)) {
            super.onCreate(savedInstanceState);
            finish();
            return;
        }

        super.onCreate(savedInstanceState);
    }


    /**
     * Removes any pending session poll and stops the layout countdown, both static, so neither
     * acts after this screen is gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        Handler handler = getMainHandler();
        if (handler != null) {
            handler.removeCallbacks(sessionPoller);
        }

        cancelLayoutTimer();
    }


    /**
     * Launches registration if the launching intent carries an URL extra.
     *
     * @return <code>true</code> always.
     */
    private boolean handleExtraUrl() {
        // A non-empty URL extra other than the one excluded path opens registration; no extras, or
        // no such URL, leaves the screen as it is.
        Intent intent = getIntent();
        Bundle data = intent.getExtras();
        if (null == data) {
            return true;
        }

        String url = data.getString("com.evledor.mobile.android.menu.EXTRA_URL");

        boolean filtered = (url != null && url.length() != 0 && !url.equals("/dontloadthisnonsense"));

        if (filtered) {
            launchRegistration();
        }

        return true;
    }


    /**
     * Stops any pending layout countdown, including the one that caused this restart, then reads
     * the optional login reason. Views are bound and the form scrolled to the bottom only on the
     * online layout, and the result starts as canceled.
     */
    @Override
    protected void runStartupSetup() {
        super.runStartupSetup();

        cancelLayoutTimer();

        Intent intent = getIntent();
        if (null != intent && intent.hasExtra("com.evledor.mobile.android.EXTRA_LOGIN_REASON")) {
            this.loginReason = intent.getStringExtra("com.evledor.mobile.android.EXTRA_LOGIN_REASON");
        }

        if (connected) {
            bindViews();

            needsScroll = true;

            scrollToBottom();
        }

        setResult(RESULT_CANCELED);
    }


    public void onIdle() {
    }


    /**
     * Starts the offline check before passing on the window change.
     */
    @Override
    protected void onWindowChanged(final boolean hasFocus) {
        // Every window focus change may schedule an offline check; startOfflineCheck skips when
        // one exists or the last report was usable.
        startOfflineCheck();

        super.onWindowChanged(hasFocus);
    }


    /**
     * Records whether a credential field is being edited; leaving either field runs a full
     * validation that focuses the first failing field.
     */
    @Override
    public void onKeyboardVisibilityChanged(final PWEditText input, final boolean editing) {
        this.editorFocused = editing;

        int id = input.getId();

        if (R.id.login_emailaddress == id || R.id.login_password == id) {
            if (!editing) {
                validateInputs(true);
            }
        } else {
            CLogger.info(TAG, "onStateChanged -- unexpected 'id': " + id);
        }
    }


    @Override
    public void onLoginResult(final LoginResult resultSource, final boolean success, final String errorMessage) {
        // Results may arrive off the main thread; those are posted to the main handler, and are
        // not handled if it is missing, so handleLoginResult runs on the main thread.
        if (AppUtils.isOnMainThread()) {
            handleLoginResult(resultSource, success, errorMessage);
        } else {
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    handleLoginResult(resultSource, success, errorMessage);
                }
            };

            Handler handler = getMainHandler();
            if (handler != null) {
                handler.post(task);
            }
        }
    }


    public synchronized void setOfflineCheckTask(OfflineCheckTask task) {
        offlineCheckTask = task;
    }


    /**
     * Schedules one OfflineCheckTask 15 s later when no check exists and the last connection
     * report was not usable; returns true only when it scheduled one.
     */
    public boolean startOfflineCheck() {
        OfflineCheckTask task = getOfflineCheckTask();
        if (null != task) {
            CLogger.log(TAG, Log.ERROR, "startOfflineCheck -- check already created. Exiting.");
            return false;
        }

        boolean serverAvailable = connectionUsable;
        if (serverAvailable) {
            return false;
        }

        // we're not connected, so...

        Handler handler = getMainHandler();
        if (null == handler) {
            return false;
        }

        setOfflineCheckTask(new OfflineCheckTask(this));

        long delay = 15 * 1000;
        handler.postDelayed(getOfflineCheckTask(), delay);

        return true;
    }


    /**
     * Acts on a connection report: connected while on the offline layout restarts now;
     * disconnected while on the online layout starts a 30 s countdown; any connected report stops
     * a running countdown. Before onCreateContent has run, only the static flag changes.
     */
    public void considerLayoutChange(final boolean connected) {
        // if the connected state has changed and we're on the wrong layout...
        boolean refresh = false;

        if (layoutReady) {
            if (connected) {
                cancelLayoutTimer();
            }

            if (connected && offlineLayoutShown) {
                refresh = true;
            } else if (!connected && !offlineLayoutShown) {
                int layoutWaitSecs = 30;
                startLayoutTimer(layoutWaitSecs);
            }
        }

        // update UI state to current
        PWLoginActivity.connected = connected;

        // The static connected flag is set before any restart, so onCreateContent in the
        // new instance loads the layout that matches the connection.
        if (refresh) {
            restartActivity();
        }

        CLogger.log(TAG, Log.ERROR, "considerLayoutChange -- restartActivity: " + refresh);
    }


    @Override
    protected void onBeforeSetupDone() {
        // Handles a URL extra from the launching intent before setup completes.
        handleExtraUrl();
    }


    /**
     * Implements LoginTimer.LoginListener to receive a timer expired event.
     */
    @Override
    public void onExpired() {
        // Turns an expired timer into a TIMEOUT failure with a two-line message, sent through
        // onLoginResult so it reaches the main thread.
        CLogger.log(TAG, Log.WARN, "lgoinTimerExpired -- LoginTimer expired");

        try {
            Resources res = getResources();
            String reasonMain = res.getString(R.string.dialog_login_loginfailed_timeout);
            String reasonSub = res.getString(R.string.dialog_login_loginfailed_checkinternet);

            String errorMessage = reasonMain + "\n" + reasonSub;
            onLoginResult(LoginResult.TIMEOUT, false, errorMessage);

        } catch (Exception e) {
            CLogger.logWithPriority(TAG, Log.ERROR, "lgoinTimerExpired -- problem: ", e);
        }
    }


    @Override
    public void requestLocations(boolean refresh) {
        try {
            EvleDorApp.addTask(new FetchLocationInfoTask(refresh), null);
        } catch (Exception e) {
            CLogger.logWithPriority(TAG, Log.ERROR, "requestLocations -- " + "Something went wrong requesting 'locations' from server", e);
        }
    }


    /**
     * Process the results of a launched dialog that has a defined request code.
     *
     * @param requestCode used to identify the dialog
     * @param resultCode  code which indicates whether OK, cancelled etc.
     * @param data        optional Intent containing extras (if any)
     * @see BaseDialogFragment
     */
    @Override
    public void onDialogResult(final int requestCode, final int resultCode, final Intent data) {
        String dataText = (null == data ? "-null-" : data.toString());

        CLogger.log(TAG, Log.INFO, "onDialogResult -- " + "dialog phoned home with: " + "requestCode[" + requestCode + "]; " + "resultCode[" +
                resultCode + "] ; " + "Intent: " + dataText);

        // Only the basic-auth and reset-request dialogs need follow-up; confirmations and unknown
        // codes are just logged.
        switch (requestCode) {
            case REQUEST_BASIC_AUTH: {
                handleBasicAuth(data);
                break;
            }

            case REQUEST_PWD_RESET: {
                resetEmailAndConfirm(data);
                break;
            }

            case CONFIRM_LOGIN_FAILED:
            case CONFIRM_PWD_RESET:
            case FAILURE_PWD_RESET: {
                break;
            }

            default: {
                break;
            }
        }
    }


    @Override
    public void onPause() {
        // Releases the offline check, connection callbacks and progress dialog on each pause;
        // onResume registers the connection callback again.
        cleanupRefs();

        super.onPause();
    }


    /**
     * Re-registers for connection updates and refreshes the static flag, then on the online layout
     * moves focus to the first empty field. The login reason shows once in a snackbar whose OK
     * action does nothing beyond the snackbar's own dismissal.
     */
    @Override
    public void onResume() {
        super.onResume();

        registerConnectionCallback();

        if (connected) {
            if (!hasEmailText()) {
                clearFocus();
                focusEmailField();
            } else if (!isPasswordFilled()) {
                clearFocus();
                focusPasswordField();
            }
        }

        if (loginReason != null) {
            AppUtils.makeSnackbarWithAction(this, loginReason, BaseTransientBottomBar.LENGTH_INDEFINITE, "OK", new EmptyClickListener());
            loginReason = null;
        }
    }


    @Override
    public void onStopped() {
        // Resets the static connection flags on stop: the next onCreateContent assumes online, and
        // startOfflineCheck may schedule again.
        connected = true;
        connectionUsable = false;
    }

    /**
     * Gives the snackbar's OK action a listener with no work of its own.
     */
    private static class EmptyClickListener implements View.OnClickListener {
        @Override
        public void onClick(final View v) {
        }
    }
}
