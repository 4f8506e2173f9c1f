/*
 * Shows a login dialog that cannot be cancelled, with username and password fields, and returns
 * the entered values in an Intent under ARG_USERNAME and ARG_PASSWORD. newInstance stores the
 * title, message and request code as arguments. onCreateDialog reads those arguments, falling back
 * to string resources, builds the dialog and attaches text watchers to both fields. Each edit
 * updates the stored username or password and posts a delayed enable or disable of the OK button,
 * which is enabled only while both values are non-empty. OK passes the values to deliverResult,
 * which also answers a web view's pending HTTP auth request when one was set through
 * setAuthHandler.
 */
package com.evledor.client.account;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.HttpAuthHandler;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.evledor.mobile.android.R;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.ThreadPreconditions;
import com.evledor.util.BaseDialogFragment;

import java.util.Objects;

/**
 * BasicAuthDialogFragment is a dialog for supplying a <em>username</em> and a <em>password</em>
 * to support server <b>basic authentication</b>.
 *
 */
public class BasicAuthDialogFragment extends BaseDialogFragment {

    /**
     * The <b>basic authentication</b> result indicator.
     */
    public static final int BASIC_AUTH_DIALOG_RESULT_CODE = 2006;

    /**
     * <code>Intent</code> {@link android.content.Intent#getExtras()} key used for storing/retrieving a <code>String</code>
     * value that specifies the user-name of the login.
     */
    static public final String ARG_USERNAME = "BasicAuthDialog.Username";

    /**
     * <code>Intent</code> {@link android.content.Intent#getExtras()} key used for storing/retrieving a <code>String</code>
     * value that specifies the password of the login.
     */
    static public final String ARG_PASSWORD = "BasicAuthDialog.Password";

    /**
     * Argument keys read by onCreateDialog; when a key is absent, the title or message comes from
     * a string resource instead.
     */
    static public final String ARG_TITLE = "BasicAuthDialog.Title";
    static public final String ARG_MESSAGE = "BasicAuthDialog.Message";

    /**
     * Set in onCreateDialog and cleared by reset on dismiss, so the view references are null
     * before the dialog is built and after it closes.
     */
    private EditText usernameView;
    private EditText passwordView;

    /**
     * The latest text from the fields; reset leaves these values in place, so the positive
     * listener falls back to them when the views are gone.
     */
    private String username;
    private String password;

    // a web view's pending HTTP auth request, answered by the dialog's buttons (see setAuthHandler)
    private HttpAuthHandler authHandler;

    private static final String TAG = "a";

    /**
     * Returns <code>true</code> if the <code>username</code> and <code>password</code> have
     * been populated.
     *
     * @return <code>true</code> if stored credentials.
     */
    private boolean hasCredentials() {
        // Both values must be non-empty; for example, username "bob" with an empty password gives
        // false.
        return !TextUtils.isEmpty(username) && !TextUtils.isEmpty(password);
    }

    /**
     * Returns a <code>BasicAuthDialogFragment</code> instance using the given <code>title</code>
     * and <code>message</code>.
     *
     * @param title a <code>String</code> specifying the dialog title.
     * @param message a <code>String</code> specifying the dialog message.
     * @return a <code>BasicAuthDialogFragment</code> instance.
     */
    public static BasicAuthDialogFragment newInstance(String title, String message) {
        // A null title or message becomes "", and the empty checks below then leave it out of the
        // Bundle, so onCreateDialog uses the resource default.
        if (title == null) {
           title = "";
        }
        if (message == null) {
           message = "";
        }
        Bundle args = new Bundle();
        args.putInt("requestCode", BASIC_AUTH_DIALOG_RESULT_CODE);
        if (!TextUtils.isEmpty(title)) {
           args.putString(ARG_TITLE, title);
        }
        if (!TextUtils.isEmpty(message)) {
           args.putString(ARG_MESSAGE, message);
        }

        BasicAuthDialogFragment fragment = new BasicAuthDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Keeps the password field in step with each edit and re-evaluates the OK button; skipped when
     * the view was not found in the layout.
     */
    private void attachPasswordWatcher() {
        if (passwordView == null) {
            return;
        }
        TextWatcher tw = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
               // Store the value before calling hasCredentials, so the check sees the character
               // just typed.
               password = s.toString();
               boolean enableLogin = hasCredentials();
               enableOkButton(enableLogin);
            }
        };
        passwordView.addTextChangedListener(tw);
    }

    /**
     * Mirrors attachPasswordWatcher for the username field.
     */
    private void attachUsernameWatcher() {
        if (usernameView == null) {
            return;
        }
        TextWatcher tw = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                username = s.toString();
                boolean enableLogin = hasCredentials();
                enableOkButton(enableLogin);
            }
        };
        usernameView.addTextChangedListener(tw);
    }

    /**
     * Called from onDismiss; the positive listener and watchers check these views for null, so
     * clearing them is safe after the dialog closes.
     */
    private void reset() {
        usernameView = null;
        passwordView = null;
    }
    
    /**
     * Builds the OK listener only when none is set yet, so a listener supplied through
     * setPositiveListener is kept.
     */
    @Override
    protected void ensurePositiveListener() {
      if (positiveListener == null) {
         DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
               // Reads the current field text rather than trusting the watcher values, since a
               // view can change without a watcher firing first.
               if (usernameView != null) {
                   username = usernameView.getText().toString();
               }
               if (passwordView != null) {
                  password = passwordView.getText().toString();
               }
               // Check credentials
               if (hasCredentials()) {
                  // We can now process the credentials
                  Intent returnIntent = new Intent();
                  returnIntent.putExtra(ARG_USERNAME, username);
                  returnIntent.putExtra(ARG_PASSWORD, password);

                  deliverResult(DialogInterface.BUTTON_POSITIVE, returnIntent);
               }
            }
         };
         setPositiveListener(l);
      }
   }

   /**
    * Posts the change 100 ms later on the fragment's handler; when there is no handler, the button
    * is left as it is.
    */
   public void enableOkButton(final boolean enable) {
      // we disable/enable the Ok button on a delay to allow the previous
      // key stroke to be processed properly:
      final long ENABLE_OK_LATER_DELAY_MILLIS = 100;
      Handler h = getHandler();
      if (h == null) {
         // no handler available
         return;
      }
      Runnable enableOkNowRunnable = new Runnable() {
         private static final String RUNNABLE_TAG = "R-enableDisableOKButton";

         @Override
         public void run() {
            try {
               CLogger.verbose(RUNNABLE_TAG, "addContentFragment -- starting...");
               // Button state must be changed on the main thread; any failure here, including
               // getDialog not returning an AlertDialog, is caught and logged below.
               ThreadPreconditions.checkOnMainThread();
               final AlertDialog dlg = (AlertDialog) getDialog(); // Note: CAN throw
               // The dialog may already be gone when the delayed task runs, for example after a
               // quick dismiss.
               if (dlg == null) {
                  CLogger.log(TAG, Log.VERBOSE, "enableDisableOKButton -- dialog is null. Ignoring!");
                  return;
               }

               final Button btn = dlg.getButton(DialogInterface.BUTTON_POSITIVE); // get the OK button
               if (btn != null) {
                  btn.setEnabled(enable);
               }
            } catch (Exception e) {
               CLogger.infoWithThrowable(RUNNABLE_TAG, "Problem in " + RUNNABLE_TAG, e);
            }
         }
      };
      h.postDelayed(enableOkNowRunnable, ENABLE_OK_LATER_DELAY_MILLIS);
   }

   /**
    * Lets the dialog answer a web view's HTTP auth request: OK proceeds with the entered
    * credentials, Cancel cancels the request.
    */
   public void setAuthHandler(HttpAuthHandler handler) {
      // The handler is answered once, in deliverResult, and then forgotten.
      authHandler = handler;
   }

   @Override
   protected void deliverResult(int code, Intent data) {
      // Non-null data means OK with credentials, so the request proceeds with the stored username
      // and password, which the positive listener set just before; null data cancels the request.
      if (authHandler != null) {
         if (data != null) {
            authHandler.proceed(username, password);
         } else {
            authHandler.cancel();
         }
         // Cleared so that a later result cannot answer the same request a second time.
         authHandler = null;
      }
      super.deliverResult(code, data);
   }

    @Override
    public void onDismiss(DialogInterface dlg) {
       super.onDismiss(dlg);
       // Runs after the base dismissal, so base handling still sees the views.
       reset();
   }

    //============================
    //   overridden methods
    //============================

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
       // Prefix for log and exception messages from this method.
       final String mt = TAG + ".onCreateDialog -- ";
       FragmentActivity activity = getActivity();
       // The dialog needs an attached activity for its resources and inflater; without one this
       // throws a NullPointerException.
       Objects.requireNonNull(activity, "activity was null");
       Resources res = activity.getResources();
       Objects.requireNonNull(res, "resources was null");

       AlertDialog.Builder builder = null;

       LayoutInflater inflater = activity.getLayoutInflater();
       // Inflate the basic authentication layout
       View content = inflater.inflate(R.layout.dialog_basicauth, null);

       final String titlex;
       final String messagex;
       Bundle args = getArguments();
       // A title missing from the arguments, which includes a null or empty one passed to
       // newInstance, falls back to R.string.dialog_basicauth_title; the message is handled the
       // same way below.
       if (args != null) {
          titlex = args.getString(ARG_TITLE);
       } else {
          titlex = null;
       }
       String title = titlex;
       if (title == null) {
          title = res.getString(R.string.dialog_basicauth_title);
       }
       if (args != null) {
          messagex = args.getString(ARG_MESSAGE);
       } else {
          messagex = null;
       }
       String message = messagex;
       if (message == null) {
          message = res.getString(R.string.dialog_basicauth_message);
       }

       try {
          builder = new AlertDialog.Builder(activity, R.style.AlertDialogDefault);
       } catch (Exception e) {
          CLogger.logWithPriority(TAG, Log.ERROR, mt + "problem creating builder: ", e);
       }
       // When the builder constructor threw, the exception is logged above and then rethrown here
       // as a NullPointerException.
       Objects.requireNonNull(builder, mt + "builder was null");

       AlertDialog dialog = builder
               .setView(content)
               .setTitle(title)
               .setMessage(message)
               .setPositiveButton(getPositiveLabel(), getPositiveListener())
               .setNegativeButton(getNegativeLabel(), getNegativeListener())
               .setCancelable(false)
               .create();

       usernameView = (EditText) content.findViewById(R.id.dialog_login_basicauth_username__value);
       if (usernameView != null) {
           attachUsernameWatcher();
       }

       passwordView = (EditText) content.findViewById(R.id.dialog_login_basicauth_password__value);
       if (passwordView != null) {
           attachPasswordWatcher();
           
           // Masks the password characters while keeping a text keyboard.
           passwordView.setInputType((InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD));

           // Falls back to position 0 if reading the text length throws.
           int c = 0;
           try {
               c = passwordView.getText().length();
           } catch (Exception ignored) {}
           // Reposition cursor to end of password text:
           passwordView.setSelection(c);
       }

       // The OK button does not exist until the dialog is shown, so the 100 ms post lets it start
       // disabled once it is there.
       enableOkButton(false);

       Window w = dialog.getWindow();
       if (w != null) {
           // Show the soft keyboard:
           w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
       }

       return dialog;
    }
 }
