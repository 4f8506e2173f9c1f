/*
 * Short-lived activity opened from a notification. It records any deep link carried by the
 * launching intent, then, once resumed, queues a task that starts the app's main menu activity and
 * finishes itself. It shows no content of its own.
 */
package com.evledor.mobile.android.fcm;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import app.actionbar.ActionBarHelper;
import com.evledor.mobile.android.menu.PortraitMenuActivity;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.PWFragmentActivityBase;
import com.evledor.task.DescribedTask;
import com.evledor.task.SerialTaskQueue;

/**
 * Bootstrap activity for launching our 'parent' activity from a delivered notification.
 */
public class OpenViaNotification extends PWFragmentActivityBase {

    public static final String TAG = OpenViaNotification.class.getSimpleName();

    /**
     * This static bridge lets the anonymous task posted in onResume call the private
     * startMainActivity.
     */
    static void launchMainActivity(OpenViaNotification activity) {
        activity.startMainActivity();
    }

    private void startMainActivity() {

        // ACTION_MAIN with CATEGORY_LAUNCHER builds the same kind of intent the launcher uses,
        // aimed at whatever class getMenuActivityClass returns.
        Intent mainIntent = new Intent(getApplicationContext(), PortraitMenuActivity.getMenuActivityClass());
        mainIntent.setAction(Intent.ACTION_MAIN);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        startActivity(mainIntent);
        CLogger.info(TAG, getClassSimpleName() + ".startMainActivity -- starting 'main' activity");
    }

    @Override
    protected void onCreateContent() {}

    @Override
    public void setupActionBar() {
        ActionBarHelper.configure(this, this.getActivityTitle(), getMenuTitle(), false,
                false, "OpenViaNotification.setupActionBar()");
    }

    @Override
    public String getActivityTitle() {
        return "Opening...";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The link is stored before super.onCreate, so it is already pending when the base class's
        // creation runs. An intent with no parsable link leaves any earlier pending link
        // untouched.
        final PWFragmentActivityBase.DeepLinkTarget deepLink = parseDeepLink(getIntent());
        if (deepLink != null) {
            PWFragmentActivityBase.setPendingDeepLink(deepLink);
        }

        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Launching goes through the serial task queue rather than happening directly. If posting
        // fails, this is only logged and this activity stays open.
        if (!SerialTaskQueue.post(new DescribedTask() {

            private static final String BR_TAG = "BR-Import";

            @Override
            public String getLogTag() {
                return BR_TAG;
            }

            @Override
            protected String getDefaultTag() {
                return BR_TAG;
            }

            @Override
            public void doWork() {

                try {
                    launchMainActivity(OpenViaNotification.this);

                    //finish the activity
                    OpenViaNotification.this.finish();
                }
                catch (Exception ex) {
                    // 6 equals Log.ERROR.
                    CLogger.logWithPriority(getLogTag(), 6, "main() -- problem: ", ex);
                }
            }
        })) {
            CLogger.log(TAG, Log.ERROR, "onResume -- failed to post task!");
        }
    }
}
