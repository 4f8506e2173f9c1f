/*
 * Connects BillingManager callbacks to the shared ProductCatalogue and to the hosting
 * GoogleIAPBillingActivity. Purchase updates reach the inner BillingUpdateListener. It resets
 * catalogue purchases, skips purchases with unknown product ids, and keeps PURCHASED items in
 * pendingPurchases by token until they are consumed. consumePurchase, a catalogue listener
 * override, starts an asynchronous consume. onConsumeFinished then drops the entry, notifies the
 * BillingManager and catalogue, dismisses the product dialog and shows a toast. Every getCatalogue
 * call registers this controller as the catalogue listener again, and GUI refreshes are posted to
 * a main-looper handler that calls the activity's showRefreshedUi.
 */
package com.evledor.mobile.android.billingmodule;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.Log;

import androidx.annotation.Keep;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.evledor.mobile.android.R;
import com.evledor.mobile.android.bill.ProductCatalogue;
import com.evledor.mobile.android.billingmodule.billing.BillingManager;
import com.evledor.mobile.android.billingmodule.skulist.row.ProductRowData;
import com.evledor.mobile.android.setn.BillingInfoStore;
import com.evledor.mobile.android.setn.PWSharedSettings;
import com.evledor.mobile.android.util.AppUtils;
import com.evledor.mobile.android.util.CLogger;

import java.util.List;

import purchase.PurchaseInfo;
import purchase.PurchaseState;

import trace.TraceSection;

public class MainViewController implements ProductCatalogue.CatalogueListener {
    
    @Keep private static final String TAG = "MVC";
    
    /**
     * Created once in the constructor. The activity hands this same instance to the BillingManager
     * it creates.
     */
    private final BillingUpdateListener updateListener;
    // purchases awaiting consumption, keyed by purchase token
    ArrayMap pendingPurchases = new ArrayMap();
    private GoogleIAPBillingActivity      activity;
    
    public MainViewController(GoogleIAPBillingActivity activity) {
       updateListener = new BillingUpdateListener();
       this.activity = activity;
    }
    
    
    private void handleBillingError(BillingResult billingResult,String tag) {
      
        if(activity == null) {
            CLogger.log( TAG, Log.ERROR, "handleBillingResultError -- " + "No activity; Failed to handle error!" );
        }
        // Error handling and logging are left to BillingManager.handleError, with the tag as the
        // log prefix.
        activity.getBillingManager().handleError(billingResult,tag);
    }
    
    // marks purchase as handled after the consume flow.
    private void markConsumed(String token) {
        if( token == null )  {
            CLogger.log( TAG, Log.ERROR, "itemWasConsumed -- " + "token was null (INVALID)" );
            return;                
        }
        
        try {
             // The entry is removed only after onItemConsumed returns. If that call throws, the
             // purchase stays in the map and the exception is only logged.
             Purchase updatedPurchase = (Purchase)pendingPurchases.get(token);
                if( updatedPurchase == null )
                    CLogger.log( TAG, Log.ERROR, "itemWasConsumed -- failed to retrieve purchase (using token) in consumption list! Token: " + token );
                else {
                       activity.getBillingManager().onItemConsumed(updatedPurchase);
                    pendingPurchases.remove( token );
                }
        } catch( Exception e ) {
            CLogger.logWithPriority( TAG, Log.ERROR, "itemWasConsumed -- " + "problem updating states", e );
        }
        
       
    }

    
    // append purchase to pending purchases, keyed by its token.
    private void rememberPurchase( Purchase purchase ) {
        // A null purchase, or one with no token, is never stored, so it can never be consumed
        // through this map.
        if( purchase==null )
            return;

        String token = purchase.getPurchaseToken();
        if( token == null ) {
            CLogger.log( TAG, Log.ERROR, "rememberForConsumption -- " + "purchase is missing its 'token'. Exiting..." );
            return;
        }
        // A repeated token replaces the earlier purchase, keeping one entry per token; the warning
        // records the replacement.
        if( pendingPurchases.containsKey( token ) )
            CLogger.log( TAG, Log.WARN, "rememberForConsumption -- Reusing 'token'! Updated purchase: " + purchase );
        pendingPurchases.put( token, purchase );
    }
    
    
    
    @Override
    public boolean consumePurchase(String token) {
        // An empty token, or an empty pending map, returns false with no call to the billing
        // client.
        if( TextUtils.isEmpty( token ) ) {
            CLogger.log( TAG, Log.ERROR, "consumePurchase -- " + "token is null/empty! Exiting." );
            return false;                
        }

        // Only emptiness is checked here. Whether this token is in the map is checked later in
        // onConsumeFinished.
        if( pendingPurchases == null || pendingPurchases.size() == 0) {
            CLogger.log( TAG, Log.ERROR, "consumePurchase -- " + "nothing in consumption list to consume!" );
            return false;                    
        }
        
        try {
            TraceSection.begin();
            TraceSection.mark(true, "consumePurchase -- " + " +");
            
            TraceSection.traceConsume();
            TraceSection.mark(false, "consumePurchase -- " + " -");
            
            // True means only that the consume was requested. The outcome arrives asynchronously
            // in onConsumeFinished.
            activity.getBillingManager().consumeAsync(token);
            
            return true;
        } catch( Exception e ) {
            CLogger.logWithPriority( TAG, Log.ERROR, "consumePurchase -- " + "problem: ", e );
            return false;
        }
    }  


    
    
    public Handler createHandler() {
        Handler handler = null;

        try {
            // A new main-looper handler is made on each call. It is null if construction fails,
            // and callers check for that.
            handler = new Handler( Looper.getMainLooper() );
        } catch( Exception e ) {
            CLogger.logWithPriority( TAG, Log.ERROR, "MVC.getHandler -- problem: ", e  );
        }
        
        return handler;
    }
    
    public BillingUpdateListener  getUpdateListener() {
        return updateListener;
    }


    public ProductCatalogue getCatalogue() {
        ProductCatalogue catalogue = ProductCatalogue.getInstance();
        // Calling this registers the controller as the catalogue listener, so every is* query
        // below does so too. This undoes the null listener set by the activity's loadCatalogue.
        catalogue.setListener( this );
        return catalogue;
    }
    
    public boolean isPurchaseEnabled() {
        ProductCatalogue catalogue = getCatalogue();
        // The null checks make every status query answer false instead of throwing.
        if( catalogue == null ) return false;

        return catalogue.isPurchaseEnabled();
    }

    public boolean isRestoreEnabled() {
        ProductCatalogue catalogue = getCatalogue();
        if( catalogue == null ) return false;

        return catalogue.isRestoreEnabled();
    }


    public boolean isPurchaseAllowed() {
        ProductCatalogue catalogue = getCatalogue();
        if( catalogue == null ) return false;

        return catalogue.isPurchaseAllowed();
    }


    public boolean isSubscriptionEnabled() {
        ProductCatalogue catalogue = getCatalogue();
        if( catalogue == null ) return false;

        return catalogue.isSubscriptionEnabled();
    }


    public boolean isCatalogueReady() {
        ProductCatalogue catalogue = getCatalogue();
        if( catalogue == null ) return false;

        return catalogue.isLoaded();
    }

    @Override
    public void requestRefreshGUI() {
        if( activity == null ) {
            CLogger.log( TAG, Log.ERROR, "requestRefreshGUI -- activity was null. Exiting!" );
            return;
        }
        
        Handler handler = createHandler();
        if( handler == null ) {
            CLogger.log( TAG, Log.ERROR, "requestRefreshGUI -- handler was null. Exiting!" );
            return;
        }
        
        // The post always goes to the main thread, even from a billing callback on another thread.
        // showRefreshedUi then posts again to the activity's handler, so the rebuild runs a little
        // later, after the current work finishes.
        handler.post(
          new Runnable() {
            @Override
            public void run() { 
                MainViewController.this.getCatalogue().logStatus( "requestRefreshGUI -- " );
                activity.showRefreshedUi();
                CLogger.log( TAG, Log.INFO, "requestRefreshGUI -- activity's showRefreshedUi() called..." );
            } 
          } 
        );
    }



    // Implementation of UpdateListener callback from BillingManager
    class BillingUpdateListener implements BillingManager.UpdateListener {

        /**
         * Private, so only the enclosing controller can create the listener.
         */
        private BillingUpdateListener() {}

        @Override
        public void onPurchasesUpdated( BillingResult billingResult, List purchases ) {
            int count = (purchases==null)? 0  : purchases.size();
            try {
                int responseCode = billingResult.getResponseCode();
                // On 0 with a non-null list, an empty list leaves existing state unchanged. A 0
                // with a null list goes to the else branch and is treated as an error, like any
                // code other than 1.
                if( responseCode == 0 && purchases != null ) {

                    if( count > 0 ) {
                        // Clearing first means only purchases from this update can be consumed.
                        // Given [pending A, purchased B, purchased C], A is marked pending, B is
                        // remembered, and the loop stops before C.
                        pendingPurchases.clear();
                        getCatalogue().resetPurchases();
                        for( Object purchase : purchases ) {
                           if( processPurchase( (Purchase)purchase) ) {
                               break; // stop after the first purchased item
                           }
                        }
                    }
                }
                else if( responseCode != 1 ) // user cancellation (1) is ignored
                    handleBillingError( billingResult, "MVC.onPurchasesUpdated -- " );
            }
            catch( Exception e ) {
                CLogger.logWithPriority(TAG, Log.ERROR, "MVC.onPurchasesUpdated -- problem: ", e );
            }
            finally {
                // The refresh runs after success, error or exception alike.
                requestRefreshGUI();
            }
        }
        
      // Processes a single purchase; returns true if it is in the PURCHASED state.
      private boolean processPurchase(Purchase purchase) {
          if(purchase == null) {
              CLogger.log( TAG, Log.ERROR, "processPurchase -- purchase was null");
              return false;
          } 
         
          // A null product list, or any unknown id in it, skips the whole purchase with false, and
          // the caller's loop goes on to the next one.
          List<String> skus = purchase.getProducts();
          if( skus == null ) {
              return false;
          } else {
              for(String sku: skus) {
                  if(! isKnownSku( sku ) ) {
                      return false;
                  }
              }
          }
          String sku = BillingManager.getSku( purchase );
          
          // Several products are only logged; processing continues with the single sku from
          // getSku.
          if( skus.size()>1 )
              CLogger.log( TAG, Log.ERROR, "processPurchase -- processPurchase -- more than one product! Huh?");
          PurchaseState purchaseState = PurchaseState.UNKNOWN;
          BillingInfoStore pwbs = BillingInfoStore.getInstance();
          try {
              String orderId = purchase.getOrderId();
              
              // The order id is stored before the state is known, so pending and unknown-state
              // purchases also overwrite it.
              pwbs.setOrderId( orderId );      // set the current order id from client
              
              String title = ProductRowData.titleFor( sku );
              String result = "("+ purchase.getQuantity() +") '"+title+"'";
              String token = purchase.getPurchaseToken();
              int purchaseStateAsInt = purchase.getPurchaseState(); // 1 = purchased, 2 = pending
           
              // With an empty token the state stays UNKNOWN. Such a purchase reaches the error log
              // below and returns false.
              if( !TextUtils.isEmpty( token ) ) {
                  // a token identifies a purchased good
                  if(1 == purchaseStateAsInt) {
                      purchaseState = PurchaseState.PURCHASED;
                  } else if(2 == purchaseStateAsInt) {
                      purchaseState = PurchaseState.PENDING;
                  }
              } 
              
              String signature = purchase.getSignature();
              
              boolean isSubscription = false;
              // The order id counts as valid only when longer than two characters: "ab" is invalid
              // and "abc" is valid.
              boolean isOrderIdValid = (orderId == null || orderId.length()<=2 ) ? false : true;
              // Only the second flag depends on the purchase: it is true exactly when the state is
              // PURCHASED. The subscription flag is always false here.
              PurchaseInfo info = new PurchaseInfo(
                 isOrderIdValid,
                 purchaseState==PurchaseState.PURCHASED,
                 false, 
                 true,
                 isSubscription,
                 sku
                 );
              
              TraceSection.begin();
              TraceSection.mark( true, "processPurchase -- " + " +");
              TraceSection.traceProcessPurchase();
              TraceSection.mark( false, "processPurchase -- " + " -");
              TraceSection.end();
              
              // Only PURCHASED items are stored for consumption. PENDING ones go to the catalogue
              // only and are not stored.
              if( PurchaseState.PURCHASED == purchaseState ) {
                  rememberPurchase( purchase );
                  
                  getCatalogue().onPurchaseCompleted( info );
                  
              } else if( PurchaseState.PENDING == purchaseState ) {
                  
                  getCatalogue().onPurchasePending( info );
              } else {
                  CLogger.log( TAG, Log.ERROR, "processPurchase -- purchaseState was not PURCHASED");
              }
              
          } catch( Exception e ) {
              CLogger.logWithPriority( TAG, Log.ERROR, "processPurchase -- problem updating PWJSONBillingInfo: ", e );
          }
          
          // True only for PURCHASED. If an exception is thrown after the state was set, the state
          // already reached still decides the result.
          return (PurchaseState.PURCHASED != purchaseState)? false:true;
      
      }
      
        private boolean isKnownSku( String sku ) {
            if( TextUtils.isEmpty( sku )) {
                return false;
            }
            
            // Only these fixed ids pass. A new product must be added to this list, or its
            // purchases are skipped.
            switch( sku ) {
                case "android.test.canceled":
                case "managed.standard_1":
                case "android.test.item_unavailable":
                case "android.test.purchased":
                case "managed.basic_12":
                case "managed.basic_1":
                case "managed.basic_3":
                case "managed.professional_1":
                    return true;
                default:
                    CLogger.log( TAG, Log.ERROR, "Unknown 'skuId': "+sku+" Exiting!" );
                    return false;
            }
        }
        
        
        @Override
        public void onAcquireRequested() {
           // Forwards the request so the activity can give its product dialog this activity as
           // billing provider.
           activity.notifyAcquireFragment();
        }
        
        @Override
        public void onConsumeFinished( String token,  BillingResult billingResult )  {
            // A null token or result returns before any GUI refresh.
            if( token == null ) {
                CLogger.log( TAG, Log.ERROR, "UpdateListener.onConsumeFinished " + "bad token. Exiting." );
                return;
            }

            if( billingResult == null ) {
                CLogger.log( TAG, Log.ERROR, "UpdateListener.onConsumeFinished " + "bad result. Exiting." );
                return;
            }

            int resultCode = billingResult.getResponseCode();
            String debugMessage = billingResult.getDebugMessage();

            CLogger.debugTagged( TAG, "UpdateListener.onConsumeFinished Consumption finished. Purchase -- token: " + token + " , resultCode: " + billingResult + " , debugMessage: " + debugMessage );

            String logPrefix;
            if( resultCode == 0 ) {
                logPrefix = "UpdateListener.onConsumeFinished " + "[success] -- ";
                // The success steps run only for a token still in pendingPurchases. An unknown
                // token on success just leads to the refresh below.
                if( pendingPurchases != null && pendingPurchases.size() > 0 && pendingPurchases.containsKey( token )) {
                   
                    // We expect to find the token at [0]
                    int index = pendingPurchases.indexOfKey( token );
                    // A token at any other index is only warned about; processing goes on.
                    if( index != 0 )
                        CLogger.log( TAG, Log.WARN, logPrefix + "token found, at index:" + index + " !? (Expecting index: 0)" ); 

                    // Runs before the catalogue update, so the entry is removed and the
                    // BillingManager notified first.
                    markConsumed(token);
                    
                    
                    TraceSection.begin();
                    TraceSection.mark( true, logPrefix + " +");
                    TraceSection.traceConsumeFinished();
                    TraceSection.mark( false, logPrefix + " -");
                    String message = TraceSection.getMessage();
                    
                    // TraceSection's message is used when it is non-empty; otherwise the default
                    // success text is shown.
                    String s = (!TextUtils.isEmpty( message )) ? message : "Your purchase was successful.";
                    
                    // The return value is unused. The call only registers the controller as
                    // catalogue listener before the static update.
                    getCatalogue();
                    ProductCatalogue.updateAfterConsume();
                    activity.dismissAcquireFragment();
                    
                    AppUtils.showToast( s );
                    PWSharedSettings.loadPrefs();
                } // token is good, list size is > 0
                
               // Every success refreshes the GUI, whether or not the token was found.
               requestRefreshGUI();

            } // success     
            else {
                logPrefix = "UpdateListener.onConsumeFinished " + "[failure] -- ";
                // The failure path shows an alert with the result formatted into its message, then
                // hands the error on. The entry stays in pendingPurchases and no refresh is
                // requested.
                activity.showAlert( R.string.alert_error_consuming, billingResult );
                handleBillingError( billingResult, logPrefix );
            }
                
            CLogger.debugTagged( TAG, logPrefix + "End consumption flow." );
        } // onConsumeFinished
        
        
    }
}
