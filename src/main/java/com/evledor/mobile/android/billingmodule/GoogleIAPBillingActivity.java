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
import com.evledor.mobile.android.util.AppLog;
import com.evledor.mobile.android.util.AppState;
import com.evledor.mobile.android.util.ThreadUtils;
import com.evledor.util.DialogHelper;
import com.evledor.util.MessageDialog;
import com.evledor.util.PWConnectionHelper;

import provider.BillingProvider;
import restore.RestoreTask;
import session.SessionState;

public class GoogleIAPBillingActivity extends BaseBillingActivity
  implements BillingProvider, 
             DialogHelper.DialogResultListener, 
             PWConnectionHelper.ConnectionListener {

    @Keep private static final String TAG = "GBiap";

    private static final String DEFAULT_PACKAGE_PREFIX = "com.example";
    
    private static final int LOGIN_TIMEOUT_SECS = 30;

    public static final int DEFAULT_CODE = 0;
 
    private static final int CONFIRM_LOGIN_FAILED = 2010;
    
    
    private BillingManager           billingManager;
    private MainViewController       viewController;
    private AcquireFragment          acquireFragment;
    private SessionState             sessionState    = SessionState.getInstance();
    
    private static final String      DIALOG_TAG      = "dialog";
    
    
    public GoogleIAPBillingActivity() {
        super();
        SessionState.initialize();
    }
    
    private void startBillingIfReady() {
        if( billingManager == null || billingManager.getBillingClientResponseCode() != 0 )
            return;
        
        billingManager.queryPurchases();
    }
    
    private void showPurchaseProblem( int responseCode ) {
        MessageDialog.newInstance(    "Problem viewing purchases" + describeResponseCode(responseCode), 
                "Unable to get the list of purchases from the PlayStore. " +
                "Please check your internet connection.\n\n" +
                "The PlayStore also needs to be logged into your Google account (to make purchases)." ).show(
                getSupportFragmentManager(), "billing-problem");
    }
    
    // Describes a billing response code for display
    private String describeResponseCode(int responseCode) {
        String describe = null;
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
        return (describe!=null) ? " (" + describe +"):" : " [" + responseCode + "]:";
    }


    @Override
    public boolean canPurchase() {
        return (boolean)viewController.isPurchaseAllowed();
    }

    private void updateUi() {
        ThreadUtils.checkMainThread();
        AppLog.debug( TAG, "updateUi -- Updating the UI. Thread: " + Thread.currentThread().getName() );
        updateStatus(); // update UI status
    }

    /**
     * Logs the result reported by a dialog.
     * @see DialogHelper.DialogResultListener#onDialogResult(int, int, Intent)
     */
    @Override
    public void onDialogResult( int requestCode, int resultCode, Intent intent ) {
        AppLog.log( TAG, Log.INFO, "onDialogResult -- dialog phoned home with: requestCode[" + requestCode + "]; resultCode[" + resultCode + "] ; Intent: "
                + (intent == null ? "-null-" : intent.toString()) );
    }
    
    

    @Override
    public BillingManager getBillingManager() { return billingManager; }    

    @Override
    public boolean loadCatalogue() { 
        ProductCatalogue catalogue = getCatalogue();
        catalogue.setListener( null );
        return catalogue.load();    
    }
    
    @Override
    public boolean isCatalogueLoaded() { 
        return viewController.isCatalogueReady();
    }
    
    @Override
    public boolean isStoreReady() {
        return viewController.isPurchaseEnabled();
    }
    

    @Override
    protected boolean startRestore() {
        closeLogin();
        RestoreTask restoreTask = new RestoreTask();
        restoreTask.setActivity( this );
        restoreTask.start();
        
        return true;
    }


    @Override
    protected void createBillingManager() {
        billingManager = new BillingManager( this, viewController.getUpdateListener() );
    }

    protected void releaseBillingManager() {
        if( billingManager != null ) {
            billingManager.destroy();
            billingManager = null;
        }
    }
    
    @Override
    protected void createViewController() {
        viewController = new MainViewController(this);
    }
    
    
    public boolean isAcquireShowing() {
        return acquireFragment != null && acquireFragment.isVisible();
    }
    
    public void dismissAcquireFragment() {
        AcquireFragment frag = (AcquireFragment)getSupportFragmentManager().findFragmentByTag("dialog");
        if (frag != null) {
           frag.dismiss();
        }
    }

    @Override
    public boolean isRestoreEnabled() {
        return viewController.isRestoreEnabled();
    }

    @Override
    protected void restoreAcquireFragment( Bundle savedInstanceState ) {
        if( savedInstanceState != null ) {
        // Restore the fragment's instance
            acquireFragment = (AcquireFragment)getSupportFragmentManager().findFragmentByTag(DIALOG_TAG);
        }
    }
    
    @Override
    protected void bindPurchaseButton() {
        Button purchaseButton = (Button)this.findViewById(R.id.b_button_purchase);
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
        AppLog.debug( TAG, "Destroying helper." );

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
        AppLog.debug( TAG, "GBiap.onPurchaseButtonClicked -- Purchase button clicked." );
        
        if( billingManager == null ) {
            AppLog.log( TAG, Log.ERROR, "GBiap.onPurchaseButtonClicked -- BillingManager should not be null. Ignoring click." );
            return;
        }
        
        int billingResponseCode = billingManager.getBillingClientResponseCode();
        if( 0 == billingResponseCode ) {
            // billing client is ready
        }
        else if ( -1 == billingResponseCode ) { // ignore click if billing client isn't ready
            AppLog.log( TAG, Log.ERROR, "GBiap.onPurchaseButtonClicked -- unexpected billingResponseCode("+billingResponseCode+"). Ignoring click." );
            return;
        }
        else {
            AppLog.log( TAG, Log.ERROR, "GBiap.onPurchaseButtonClicked -- billingResponseCode("+billingResponseCode+") not 'OK'. Ignoring click." );
            showPurchaseProblem( billingResponseCode );
              return;
        }
            
        if( !isAcquireShowing() ) { // Show a dialog of available products (to buy)
                if( acquireFragment == null )
                    acquireFragment = new AcquireFragment();
                acquireFragment.show( getSupportFragmentManager(), DIALOG_TAG );
                acquireFragment.setBillingProvider( this );
        }
        
        showRefreshedUi();
    }


    void notifyAcquireFragment() {
        if( acquireFragment != null )
            acquireFragment.setBillingProvider( this );
    }

    public void registerConnectionCallback() {
        PWConnectionHelper.addConnectionTypeCallback(this);
        PWConnectionHelper.isConnected();
    }
    
    
    /**
     * Refreshes current GUI by posting a runnable on UI thread.
     */
    public void showRefreshedUi() {
        final Handler handler = this.getHandler();
        
        if( handler == null ) {
            AppLog.log( TAG, Log.ERROR, "showRefreshedUi -- " + "handler was null! Exiting..." );
            return;
        }
        
        handler.post( 
          new Runnable() {
              private static final String TASK_TAG = "R-refreshGUI";
              @Override
              public void run() {
                  try {
                      showBusy( false );
                      if( acquireFragment != null )
                          acquireFragment.rebuildGUI();
                      else
                          AppLog.log( TASK_TAG, Log.WARN, "AcquireFragment is null!" );
                      
                      updateUi();
                  } catch( Exception e ) {
                      AppLog.logException( TASK_TAG, Log.ERROR, "Problem in run()", e );
                  }
              }
          }
        );
    }
    

    @Override
    public void hasConnectionType( PWConnectionHelper.PWConnectionType connectionType ) {
        if( connectionType.isUsable() )
            startBillingIfReady();
        else
            try {
                AppState.showToast( this, this.getResources().getString( R.string.error_no_connection ), Toast.LENGTH_SHORT );
            } 
            catch( Exception e ) {
                AppLog.logException( TAG, Log.ERROR, "GBiap.hasConnectionType -- problem: ", e );
            }
    }
    
    
    @Override
    protected void onResume() {
        super.onResume();
        registerConnectionCallback();
    }

    @Override
    protected void onStop() {
        PWConnectionHelper.clearConnectionCallbacks();
        super.onStop();
    }

    @Override
    public boolean isProductOwned( String sku ) {
        if( GoogleIAPBillingActivity.this.getCatalogue().isOwned( sku ) )
            return true;
        
        return false;
    }
    
    @Override
    public boolean isRestoreAllowed() {
        return viewController.isSubscriptionEnabled();
    }
    
    @Override
    public boolean isProductPurchasable( String sku ) {
        if( GoogleIAPBillingActivity.this.getCatalogue().isPurchasable( sku ) )
            return true;
        
        return false;
    }


    void showAlert( final int alertId, final Object arg ) {
        if( Looper.getMainLooper().getThread() != Thread.currentThread() ) {
            String ERR = "Dialog could be shown only from the main thread";
            throw new RuntimeException( ERR );
        }

        AlertDialog.Builder builder = new AlertDialog.Builder( this );
        builder.setNeutralButton( "OK", null );
        if( arg == null ) {
          AppLog.log( TAG, Log.WARN, "alert -- " + "Displaying Alert string with resId: " + alertId );
            builder.setMessage( alertId );
        }
        else {
            String m = null;
            try {
                m = this.getResources().getString( alertId, arg.toString() );
            } catch( Exception e ) {
                AppLog.logException( TAG, Log.ERROR, "alert -- " + "problem getting message to display: ", e );
            }
            
          AppLog.log( TAG, Log.WARN, "alert -- " + "Displaying Alert string with message: " + m );
            builder.setMessage( m );
        }
        AlertDialog alert = builder.create();
        alert.show();
    }


}
