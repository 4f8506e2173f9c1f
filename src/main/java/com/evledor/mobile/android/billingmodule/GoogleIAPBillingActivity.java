/*
 * Runs the in-app purchase screen. During onPreSetup it builds a MainViewController and a
 * BillingManager, wires the purchase button and re-attaches any product dialog saved with the
 * instance state. A click opens the AcquireFragment product list only when the billing client
 * reports 0. Ownership and pending state come from the shared ProductCatalogue singleton, while
 * in-progress state comes from the BillingManager, which is released in onDestroy. Connection
 * callbacks are registered in onResume and cleared in onStop; a usable connection triggers a
 * purchase query. UI refreshes are posted to the main handler, so the fragment rebuild and account
 * update run on the main thread.
 */
package com.evledor.mobile.android.billingmodule;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.Keep;
import androidx.appcompat.app.AlertDialog;

import com.evledor.mobile.android.R;
import com.evledor.mobile.android.bill.BaseBillingActivity;
import com.evledor.mobile.android.bill.ProductCatalogue;
import com.evledor.mobile.android.billingmodule.billing.BillingManager;
import com.evledor.mobile.android.billingmodule.skulist.AcquireFragment;
import com.evledor.mobile.android.util.AppUtils;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.ThreadPreconditions;
import com.evledor.util.BaseDialogFragment;
import com.evledor.util.OkDialog;
import com.evledor.util.PWConnectionHelper;

import provider.BillingProvider;
import restore.RestoreTask;

public class GoogleIAPBillingActivity extends BaseBillingActivity
  implements BillingProvider, 
             BaseDialogFragment.ResultListener, 
             PWConnectionHelper.ConnectionTypeCallback {

    @Keep private static final String TAG = "GBiap";

    private static final String DEFAULT_PACKAGE_PREFIX = "com.example";
    
    private static final int LOGIN_TIMEOUT_SECS = 30;

    public static final int DEFAULT_CODE = 0;
 
    private static final int CONFIRM_LOGIN_FAILED = 2010;
    
    
    private BillingManager           billingManager;
    private MainViewController       viewController;
    private AcquireFragment          acquireFragment;
    private ProductCatalogue         sessionState    = ProductCatalogue.getInstance();
    
    private static final String      DIALOG_TAG      = "dialog";
    
    
    public GoogleIAPBillingActivity() {
        super();
        // Calls the base class reset at construction, before onPreSetup creates the controller and
        // billing manager.
        resetProductCatalogue();
    }
    
    /**
     * Queries purchases only when a manager exists and its client reports 0. Otherwise it returns
     * silently, so the next usable connection change can try again.
     */
    private void startBillingIfReady() {
        if( billingManager == null || billingManager.getBillingClientResponseCode() != 0 )
            return;
        
        billingManager.queryPurchases();
    }
    
    private void showPurchaseProblem( int responseCode ) {
        // The title gets the text from describeResponseCode; for code 3 it reads "Problem viewing
        // purchases (BILLING_UNAVAILABLE):".
        OkDialog.makeOkDialog(    "Problem viewing purchases" + describeResponseCode(responseCode), 
                "Unable to get the list of purchases from the PlayStore. " +
                "Please check your internet connection.\n\n" +
                "The PlayStore also needs to be logged into your Google account (to make purchases)." ).show(
                getSupportFragmentManager(), "billing-problem");
    }
    
    // Describes a billing response code for display
    private String describeResponseCode(int responseCode) {
        String describe = null;
        // 0 yields an empty suffix, so the title stays plain. -1 returns "Not initialized" here,
        // before the switch is reached.
        if( responseCode == 0 )
            return "";
        else if( -1 == responseCode )
            return "Not initialized";

        switch( responseCode ) {
            case 3:
                describe = "BILLING_UNAVAILABLE";
                break;
            case 2:
                describe = "SERVICE_UNAVAILABLE";
                break;
            case 12: // Network connection is down.
                describe = "NETWORK_ERROR";
                break;
            case -1:
                describe = "SERVICE_DISCONNECTED";
                break;
            default:
                break;
        }
        // A named code is wrapped in parentheses and an unnamed one in brackets: 12 gives "
        // (NETWORK_ERROR):" and 7 gives " [7]:".
        return (describe!=null) ? " (" + describe +"):" : " [" + responseCode + "]:";
    }


    public boolean canPurchase() {
        // Like the other viewController delegates below, this needs onPreSetup to have run first,
        // because viewController is null until then.
        return (boolean)viewController.isPurchaseAllowed();
    }

    private void updateUi() {
        // Throws off the main thread. showRefreshedUi meets this by calling updateUi from a
        // runnable posted to the main handler.
        ThreadPreconditions.checkOnMainThread();
        CLogger.debugTagged( TAG, "updateUi -- Updating the UI. Thread: " + Thread.currentThread().getName() );
        refreshAccountInfo(); // update UI status
    }

    /**
     * Logs the result reported by a dialog.
     * @see BaseDialogFragment.ResultListener#onDialogResult(int, int, Intent)
     */
    @Override
    public void onDialogResult( int requestCode, int resultCode, Intent intent ) {
        CLogger.log( TAG, Log.INFO, "onDialogResult -- dialog phoned home with: requestCode[" + requestCode + "]; resultCode[" + resultCode + "] ; Intent: "
                + (intent == null ? "-null-" : intent.toString()) );
    }
    
    

    @Override
    public BillingManager getBillingManager() { return billingManager; }    

    public boolean loadCatalogue() { 
        ProductCatalogue catalogue = ProductCatalogue.getInstance();
        // Clears the listener before loading. Any later MainViewController.getCatalogue call
        // registers the controller again.
        catalogue.setListener( null );
        return catalogue.load();    
    }
    
    public boolean isCatalogueLoaded() { 
        return viewController.isCatalogueReady();
    }
    
    public boolean isStoreReady() {
        return viewController.isPurchaseEnabled();
    }
    

    protected boolean startRestore() {
        // The wait timer is cancelled before the task starts. The result is always true, whatever
        // the task later does.
        cancelWaitTimer();
        RestoreTask restoreTask = new RestoreTask();
        restoreTask.setActivity( this );
        restoreTask.start();
        
        return true;
    }


    protected void createBillingManager() {
        // Passes the controller's listener, so createViewController must run first; onPreSetup
        // keeps that order.
        billingManager = new BillingManager( this, viewController.getUpdateListener() );
    }

    protected void releaseBillingManager() {
        if( billingManager != null ) {
            billingManager.destroy();
            // Nulling the field makes later clicks log and return early, and makes
            // isPurchaseProcessing answer false.
            billingManager = null;
        }
    }
    
    protected void createViewController() {
        viewController = new MainViewController(this);
    }
    
    
    public boolean isAcquireShowing() {
        return acquireFragment != null && acquireFragment.isVisible();
    }
    
    public void dismissAcquireFragment() {
        // The "dialog" literal equals DIALOG_TAG, the tag the button handler shows the fragment
        // under. The acquireFragment field is kept, so the same instance can be shown again.
        AcquireFragment frag = (AcquireFragment)getSupportFragmentManager().findFragmentByTag("dialog");
        if (frag != null) {
           frag.dismiss();
        }
    }

    public boolean isRestoreEnabled() {
        return viewController.isRestoreEnabled();
    }

    protected void restoreAcquireFragment( Bundle savedInstanceState ) {
        // On recreation the fragment manager restores the shown dialog. Fetching it by tag keeps
        // the field pointing at that live instance, so no second one is created on the next click.
        if( savedInstanceState != null ) {
        // Restore the fragment's instance
            acquireFragment = (AcquireFragment)getSupportFragmentManager().findFragmentByTag(DIALOG_TAG);
        }
    }
    
    protected void bindPurchaseButton() {
        Button purchaseButton = (Button)this.findViewById(R.id.b_button_purchase);
        // If the layout has no purchase button, binding is skipped.
        if( purchaseButton != null ) {
            purchaseButton.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick( View v ) {
                            onPurchaseButtonClicked( v );
                        }
                    } 
            );
        }
    }
    
    
    @Override
    public void onDestroy() {
        CLogger.debugTagged( TAG, "Destroying helper." );

        releaseBillingManager();
        
        super.onDestroy();
    }
    
    /***********
     * CALLBACKS
     **********/
    
    /**
     * Handler for the 'Purchase Now' button. 
     */
    public void onPurchaseButtonClicked( View v ) {
        CLogger.debugTagged( TAG, "GBiap.onPurchaseButtonClicked -- Purchase button clicked." );
        
        // A click before onPreSetup or after onDestroy finds no manager and is ignored.
        if( billingManager == null ) {
            CLogger.log( TAG, Log.ERROR, "GBiap.onPurchaseButtonClicked -- BillingManager should not be null. Ignoring click." );
            return;
        }
        
        // 0 continues to the product dialog. -1 is logged and ignored without user feedback. Any
        // other code, such as 3 or 12, shows the purchase-problem dialog.
        int billingResponseCode = billingManager.getBillingClientResponseCode();
        if( 0 == billingResponseCode ) {
            // billing client is ready
        }
        else if ( -1 == billingResponseCode ) { // ignore click if billing client isn't ready
            CLogger.log( TAG, Log.ERROR, "GBiap.onPurchaseButtonClicked -- unexpected billingResponseCode("+billingResponseCode+"). Ignoring click." );
            return;
        }
        else {
            CLogger.log( TAG, Log.ERROR, "GBiap.onPurchaseButtonClicked -- billingResponseCode("+billingResponseCode+") not 'OK'. Ignoring click." );
            showPurchaseProblem( billingResponseCode );
              return;
        }
            
        // The fragment is created once and reused. Its billing provider is set right after show,
        // so it can query this activity.
        if( !isAcquireShowing() ) { // Show a dialog of available products (to buy)
                if( acquireFragment == null )
                    acquireFragment = new AcquireFragment();
                acquireFragment.show( getSupportFragmentManager(), DIALOG_TAG );
                acquireFragment.setBillingProvider( this );
        }
        
        // Runs whether or not a dialog was just shown, so a visible list is rebuilt too.
        showRefreshedUi();
    }


    void notifyAcquireFragment() {
        // Called through the controller's onAcquireRequested. It does nothing until a fragment
        // exists.
        if( acquireFragment != null )
            acquireFragment.setBillingProvider( this );
    }

    public void registerConnectionCallback() {
        PWConnectionHelper.addConnectionTypeCallback(this);
        // The boolean returned by isConnected is not used here.
        PWConnectionHelper.isConnected();
    }
    
    
    /**
     * Refreshes current GUI by posting a runnable on UI thread.
     */
    public void showRefreshedUi() {
        final Handler handler = getMainHandler();
        
        if( handler == null ) {
            CLogger.log( TAG, Log.ERROR, "showRefreshedUi -- " + "handler was null! Exiting..." );
            return;
        }
        
        handler.post( 
          new Runnable() {
              private static final String TASK_TAG = "R-refreshGUI";
              @Override
              public void run() {
                  // Catching here keeps an exception from the fragment rebuild or UI update from
                  // leaving the runnable on the main looper.
                  try {
                      // The wait screen is cleared first, so it goes away even if the rebuild
                      // below fails.
                      setWaitScreen( false );
                      if( acquireFragment != null )
                          acquireFragment.rebuildGUI();
                      else
                          CLogger.log( TASK_TAG, Log.WARN, "AcquireFragment is null!" );
                      
                      updateUi();
                  } catch( Exception e ) {
                      CLogger.logWithPriority( TASK_TAG, Log.ERROR, "Problem in run()", e );
                  }
              }
          }
        );
    }
    

    @Override
    public void onConnectionTypeChanged( PWConnectionHelper.PWConnectionType connectionType ) {
        // A usable connection queries purchases if billing is ready. Any other type shows the
        // offline toast, and failures there are only logged.
        if( connectionType.isUsable() )
            startBillingIfReady();
        else
            try {
                AppUtils.showToast( this.getResources().getString( R.string.subscription_internet_offline ) );
            } 
            catch( Exception e ) {
                CLogger.logWithPriority( TAG, Log.ERROR, "GBiap.onConnectionTypeChanged -- problem: ", e );
            }
    }
    
    
    @Override
    protected void onResume() {
        super.onResume();
        // Pairs with clearConnectionCallbacks in onStop, so callbacks arrive only while the screen
        // is started.
        registerConnectionCallback();
    }

    @Override
    protected void onStop() {
        PWConnectionHelper.clearConnectionCallbacks();
        super.onStop();
    }

    @Override
    public boolean isProductOwned( String sku ) {
        // Ownership comes from the shared catalogue, not from the BillingManager.
        if( ProductCatalogue.getInstance().isOwned( sku ) )
            return true;
        
        return false;
    }
    
    public boolean isRestoreAllowed() {
        return viewController.isSubscriptionEnabled();
    }
    
    @Override
    public boolean isProductPurchasable( String sku ) {
        if( ProductCatalogue.getInstance().isPurchasable( sku ) )
            return true;
        
        return false;
    }

    @Override
    public boolean isPurchasePending( String sku ) {
        return ProductCatalogue.getInstance().isPending( sku );
    }

    @Override
    public boolean isPurchaseProcessing( String sku ) {
        // False once the manager is released, even if a purchase flow was still running.
        return billingManager != null && billingManager.isPurchasing( sku );
    }

    // runs in the base's setupScreen, once the layout is set
    @Override
    protected void onPreSetup( Bundle savedInstanceState ) {
        // The controller must exist before the manager, which takes its listener. The fragment is
        // restored before the button is bound, so a click can find it.
        createViewController();
        createBillingManager();
        restoreAcquireFragment( savedInstanceState );
        findViewById( R.id.b_button_purchase ).setVisibility( View.VISIBLE );
        bindPurchaseButton();
    }


    void showAlert( final int alertId, final Object arg ) {
        // Dialogs may only be built on the main thread. Any other thread gets a RuntimeException,
        // including the consume-failure callback that calls this method.
        if( Looper.getMainLooper().getThread() != Thread.currentThread() ) {
            String ERR = "Dialog could be shown only from the main thread";
            throw new RuntimeException( ERR );
        }

        AlertDialog.Builder builder = new AlertDialog.Builder( this );
        builder.setNeutralButton( "OK", null );
        // With no argument the resource id is used directly as the message. Otherwise
        // arg.toString() fills the resource's format string.
        if( arg == null ) {
          CLogger.log( TAG, Log.WARN, "alert -- " + "Displaying Alert string with resId: " + alertId );
            builder.setMessage( alertId );
        }
        else {
            String m = null;
            try {
                // If the lookup or formatting throws, m stays null and the dialog is still built
                // and shown.
                m = this.getResources().getString( alertId, arg.toString() );
            } catch( Exception e ) {
                CLogger.logWithPriority( TAG, Log.ERROR, "alert -- " + "problem getting message to display: ", e );
            }
            
          CLogger.log( TAG, Log.WARN, "alert -- " + "Displaying Alert string with message: " + m );
            builder.setMessage( m );
        }
        AlertDialog alert = builder.create();
        alert.show();
    }


}
