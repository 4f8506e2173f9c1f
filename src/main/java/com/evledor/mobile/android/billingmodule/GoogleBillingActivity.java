/*
 * Runs the Google Play purchase screen on top of BaseBillingActivity. During setup it creates the
 * PurchaseHelper first, then a BillingManager built from that helper's purchase listener, and then
 * wires up the purchase button. Clicking the button shows the AcquireFragment dialog and links it
 * to this activity as its BillingProvider. The provider queries go to the ProductCatalogue
 * singleton or to the BillingManager, while feature checks are delegated to the PurchaseHelper. UI
 * refreshes are posted to the main thread, purchases are re-queried on resume, and the
 * BillingManager is destroyed on destroy.
 */
package com.evledor.mobile.android.billingmodule;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;

import com.evledor.mobile.android.R;
import com.evledor.mobile.android.bill.BaseBillingActivity;
import com.evledor.mobile.android.bill.ProductCatalogue;
import com.evledor.mobile.android.billingmodule.billing.BillingManager;
import com.evledor.mobile.android.billingmodule.skulist.AcquireFragment;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.ThreadPreconditions;
import com.evledor.util.BaseDialogFragment;

import provider.BillingProvider;
import restore.RestoreTask;

/**
 * Google Play billing screen. It holds the BillingManager, the PurchaseHelper and the
 * AcquireFragment purchase dialog, and every feature check is passed on to the PurchaseHelper.
 */
public class GoogleBillingActivity extends BaseBillingActivity implements BillingProvider, BaseDialogFragment.ResultListener{

    private static final String DEFAULT_PACKAGE_PREFIX = "com.example";

    private static final String TAG = "GoogleBillingActivity";
    
    private static final int LOGIN_TIMEOUT_SECS = 30;
    private static final int CONFIRM_LOGIN_FAILED = 2010;
    
    /**
     * The tag the AcquireFragment is shown under; dismissAcquireDialog and restoreAcquireFragment
     * look the dialog up by it.
     */
    private static final String DIALOG_TAG = "dialog";
    
    /**
     * Null until onPreSetup runs createBillingHelper, so methods that may run earlier check it for
     * null.
     */
    private BillingManager billingHelper;
    private ProductCatalogue billingClient = ProductCatalogue.getInstance();

    /**
     * Created on the first purchase click, or taken back from the fragment manager after the
     * activity is recreated.
     */
    private AcquireFragment acquireFragment;

    private PurchaseHelper purchaseHelper;

    /**
     * The catalogue reset runs in the constructor, before any lifecycle callback of this activity.
     */
    public GoogleBillingActivity() {
        resetProductCatalogue();
    }

    /**
     * Needs purchaseHelper to exist already, because its purchase listener is handed to the
     * BillingManager; onPreSetup calls the two in that order.
     */
    protected void createBillingHelper(){
        billingHelper = new BillingManager(this, purchaseHelper.getPurchaseListener());
    }

    // Refreshes purchases when the billing helper reports state 0
    private void connectBilling() {
        // Before setup has created the manager, the purchase query is skipped.
        if(billingHelper != null) {
            if (billingHelper.getBillingClientResponseCode() == 0)
                billingHelper.queryPurchases();
        }
    }


    private void updateUi() {
        // refreshGui reaches this method through a main-looper post, so the main-thread check
        // holds on that path.
        ThreadPreconditions.checkOnMainThread();
        String msg = "updateUi -- Updating the UI. " + "Thread: " + Thread.currentThread().getName();
        refreshAccountInfo();

    }

    /**
     * False when the dialog was never created or is not currently shown.
     */
    public boolean isAcquireFragmentVisible(){
        return (acquireFragment != null) && (acquireFragment.isVisible()) ;
    }

    /**
     * Links an existing dialog to this activity as its BillingProvider, and does nothing while no
     * dialog exists.
     */
    void attachAcquireFragment() {
        if(acquireFragment != null) {
            acquireFragment.setBillingProvider(this);
        }
    }

    /**
     * May be called from any thread. The work runs later on the main looper, where it hides the
     * wait screen, asks the dialog to rebuild its GUI if the dialog exists, and refreshes account
     * info. Exceptions are logged instead of thrown, so a failed refresh does not propagate out of
     * the main-looper task.
     */
    public void refreshGui(){
        new Handler(Looper.getMainLooper()).post(
         new Runnable() {
            private static final String TASK_TAG = "R-refreshGUI";

            @Override
            public void run() {
                try {
                    setWaitScreen(false);
                    if (acquireFragment != null) acquireFragment.rebuildGUI();
                    else CLogger.log(TASK_TAG, 5, "AcquireFragment is null!");

                    updateUi();
                } catch(Exception x){
                    CLogger.logWithPriority(TASK_TAG, 6, "Problem in run()", x);
                }
            }
         }
        );
    }

     /**
      * Ownership, purchasability and pending state come from the ProductCatalogue singleton.
      * Processing state comes from the BillingManager.
      */
     @Override
     public boolean isProductOwned(String sku){
         return ProductCatalogue.getInstance().isOwned(sku);
     }

     @Override
     public BillingManager getBillingManager() {
         return billingHelper;
     }

     /**
      * Feature checks need purchaseHelper, which exists only after onPreSetup; calling them
      * earlier throws NullPointerException.
      */
     public boolean isThirdFeatureActive() {
         return purchaseHelper.isThirdFeatureActive();
     }

     public boolean isFourthFeatureActive() {
         return purchaseHelper.isFourthFeatureActive();
     }

     public boolean isFifthFeatureActive() {
         return purchaseHelper.isFifthFeatureActive();
     }

     @Override
     public void onDestroy() {
        // The BillingManager is destroyed before the base class runs its own teardown.
        releaseBillingHelper();
        super.onDestroy();
    }

    @Override
    public void onDialogResult(int requestCode, int resultCode, Intent data) {
        // The result is only logged, and a null Intent is shown as -null-.
        String intentStr = data == null ? "-null-" : data.toString();

        String msg = "onDialogResult -- dialog phoned home with: " +
                "requestCode[" + requestCode+ "]; " +
                "resultCode[" + resultCode + "] ; " +
                "Intent: " + intentStr;

        CLogger.log(TAG, 4, msg);
    }

    /**
     * The dialog is created once and reused. It is shown only when not already visible, so
     * repeated taps do not stack dialogs. refreshGui runs on every click, whether or not the
     * dialog was just shown.
     */
    public void onPurchaseButtonClicked(View view){

        if(acquireFragment == null) acquireFragment = new AcquireFragment();

        if( ! isAcquireFragmentVisible() ){

            acquireFragment.show(getSupportFragmentManager(), DIALOG_TAG);

            if(billingHelper != null) {

                int bsc = billingHelper.getBillingClientResponseCode();
                // A response code of 0 or higher links the dialog to this provider, while -1 or
                // lower leaves it unlinked.
                if (bsc > -1){
                    acquireFragment.setBillingProvider(this);
                }
            }
        }
        refreshGui();
    }


    ///////////////////////////////////////////////////////////////
    // !!!!NOTE!!!! If you implement onResume() in your
    //      child class, make sure that you call super.onResume()
    ///////////////////////////////////////////////////////////////
    @Override
    protected void onResume(){
        super.onResume();
        // Runs after the base resume, so purchases are re-queried each time the screen returns to
        // the foreground.
        connectBilling();
    }

    ///////////////////////////////////////////////////////////////
    // !!!!NOTE!!!! If you implement onStart() in your
    //      child class, make sure that you call super.onStart()
    ///////////////////////////////////////////////////////////////
    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Must run before createBillingHelper, which reads this helper's purchase listener.
     */
    protected void createPurchaseHelper() {
        this.purchaseHelper = new PurchaseHelper(this);
    }

    protected void startBillingTask() {
        // Clears earlier purchases before a new RestoreTask reports them to this activity.
        ProductCatalogue.getInstance().resetPurchases();
        RestoreTask billingTask = new RestoreTask();
        billingTask.setActivity(this);
        billingTask.start();
    }

    protected void bindPurchaseButton() {
        // A layout without this view leaves no click listener set.
        android.widget.Button purchaseBtn = (android.widget.Button)findViewById(R.id.b_button_purchase);
        if(null != purchaseBtn) {
            purchaseBtn.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v) {
                    onPurchaseButtonClicked(v);
                }
            });
        }// else There will be no button
    }

    /**
     * Removes the listener first, then resets the catalogue, and returns true when the catalogue
     * no longer reports itself loaded.
     */
    protected boolean clearCatalogueAndCheck() {
        ProductCatalogue catalogue = ProductCatalogue.getInstance();
        catalogue.setListener((ProductCatalogue.CatalogueListener)null);
        catalogue.reset();
        return !catalogue.isLoaded();
    }

    /**
     * Looks the dialog up by tag rather than through the field, so it also finds a dialog the
     * fragment manager re-created.
     */
    public void dismissAcquireDialog(){
        FragmentManager fm = this.getSupportFragmentManager();

        AcquireFragment acquireDiag =
                (AcquireFragment) fm.findFragmentByTag(DIALOG_TAG);
        if( acquireDiag != null ) {
            acquireDiag.dismiss();
        }

    }

    /**
     * Does nothing when setup never created a manager.
     */
    protected void releaseBillingHelper() {
        if(billingHelper != null){
            billingHelper.destroy();
        }
    }

    /**
     * A dialog shown earlier can still be attached under DIALOG_TAG only after recreation. On a
     * fresh start the field stays null until the first click.
     */
    protected void restoreAcquireFragment(Bundle savedInstanceState) {
        if (savedInstanceState != null)
            acquireFragment = (AcquireFragment) getSupportFragmentManager().findFragmentByTag(DIALOG_TAG);
    }

    public boolean isSecondFeatureActive() {
        return purchaseHelper.isSecondFeatureActive();
    }

    public boolean isFirstFeatureActive() {
        return purchaseHelper.isFirstFeatureActive();
    }

    @Override
    public boolean isProductPurchasable(String sku) {
        return ProductCatalogue.getInstance().isPurchasable(sku);
    }

    @Override
    public boolean isPurchasePending(String sku) {
        return ProductCatalogue.getInstance().isPending(sku);
    }

    @Override
    public boolean isPurchaseProcessing(String sku) {
        return billingHelper != null && billingHelper.isPurchasing(sku);
    }

    // runs in the base's setupScreen, once the layout is set
    @Override
    protected void onPreSetup(Bundle savedInstanceState) {
        // Order matters here: the purchase helper first, then the billing manager that uses its
        // listener, then the restored dialog, and the button last. The layout must contain the
        // purchase button, because setVisibility is called on it without a null check.
        createPurchaseHelper();
        createBillingHelper();
        restoreAcquireFragment(savedInstanceState);
        findViewById(R.id.b_button_purchase).setVisibility(View.VISIBLE);
        bindPurchaseButton();
    }

    /**
     * Callable only on the main thread; any other thread gets a RuntimeException. With null args
     * the resource text is shown as it is. Otherwise the resource is formatted with
     * args.toString() as its one argument, so a format of "Error %1$s" with args 42 gives "Error
     * 42". If formatting fails, the failure is logged and a null message is set.
     */
    void showAlert(int messageId, Object args) {
        String fn = "alert";

        if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
            throw new RuntimeException("Dialog could be shown only from the main thread");
        }

        AlertDialog.Builder bldr = new AlertDialog.Builder(this);
        bldr.setNeutralButton("OK", null);

        if(args == null) {
            String msg = "Displaying Alert string with resId: " + messageId;
            CLogger.log(TAG, 5, fn + " -- " + msg);
            bldr.setMessage(messageId);
        }else {
            String s = null;
            try {
                // the message resource is a format string taking one argument
                Resources res = getResources();
                s = res.getString(messageId, args.toString());
            } catch (Exception x) {
                String msg = "problem getting message to display: ";
                CLogger.logWithPriority(TAG, 6, fn + " -- " + msg, x);
            }
            String msg = "Displaying Alert string with message: " + s;
            CLogger.log(TAG, 5, fn + " -- " + msg);
            bldr.setMessage(s);
        }

        AlertDialog dialog = bldr.create();
        dialog.show();
    }

}
