package app.login.tasks;

import android.util.Log;

import com.evledor.client.account.PWLoginActivity;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.util.BackgroundWorker;
import com.evledor.util.PWConnectionHelper;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

public class OfflineCheckTask extends BackgroundWorker {

    /**
     * Weak, so this worker does not keep the Activity alive after it is destroyed.
     */
    private WeakReference activityRef;
    private String tag = "R-OfflineCheck";

    public OfflineCheckTask(PWLoginActivity pwLoginActivity) {
        this.activityRef = new WeakReference(pwLoginActivity);
    }

    @Override // BackgroundWorker
    protected String getDefaultTag(){
        return tag;
    }

    /**
     * Releases the Activity by clearing the activityRef.
     */
    private void clearActivity() {
        if (activityRef != null) {
            activityRef.clear();
        }
        activityRef = null;
    }

    @Override // BackgroundWorker
    public String getWorkerName() {
        return "OfflineCheck";
    }

    @Override // BackgroundWorker
    public void doWork() {

        // Guards against repeated calls. One pass checks the network, informs the Activity and
        // marks the work done.
        if (isDone()) {
            return;
        }

        boolean networkUp = PWConnectionHelper.hasNetworking();

        // May be null if the Activity was collected. The check then just completes without
        // notifying anyone.
        PWLoginActivity pwLoginActivity = getActivity(); // may have been cleaned-up during life
        if (pwLoginActivity != null) {
            pwLoginActivity.considerLayoutChange(networkUp);
        }

        markDone();
    } // void doWork()

    /**
     * Called when the BackgroundWorker's loop has stopped; detaches from and releases the Activity.
     */
    @Override // BackgroundWorker
    protected void onLoopStopped() {
       CLogger.log(getWorkerName(), Log.VERBOSE, "main() has stopped"); // log as soon as it happens

        // The Activity's link to this task is removed first, because getActivity returns null once
        // clearActivity has run.
        PWLoginActivity pwLoginActivity = getActivity(); // reference may be cleaned up during life
        if (pwLoginActivity != null) {
            pwLoginActivity.setOfflineCheckTask(null);
        }
        clearActivity();
    }

    /**
     * Returns the Activity or null if it has been collected.
     *
     * @return the Activity or null if it has been collected
     */
    private PWLoginActivity getActivity() {
        return (activityRef != null) ? (PWLoginActivity) activityRef.get() : null;
    }
}
