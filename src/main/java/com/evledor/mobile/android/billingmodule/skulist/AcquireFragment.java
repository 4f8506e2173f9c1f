/*
 * Shows a dialog listing in-app products. Once the view exists and a BillingProvider is set,
 * whichever happens second starts a product-details query on the main thread. The query builds a
 * fresh ProductsAdapter and UiManager and asks the BillingManager for product details. The answer
 * comes back through ProductDetailsListener and ProductDetailsTask to handleProductDetailsResponse
 * on the main thread. That method sorts the products, works out which ids may be bought and adds a
 * header row plus one row per product, then swaps the wait view for the list or shows an error
 * text.
 */
package com.evledor.mobile.android.billingmodule.skulist;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.evledor.mobile.android.EvleDorApp;
import com.evledor.mobile.android.R;
import com.evledor.mobile.android.bill.ProductCatalogue;
import com.evledor.mobile.android.billingmodule.billing.BillingManager;
import com.evledor.mobile.android.billingmodule.skulist.row.ProductRowData;
import com.evledor.mobile.android.billingmodule.skulist.row.UiManager;
import com.evledor.mobile.android.util.AppUtils;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.FragmentStateException;
import com.evledor.mobile.android.util.ThreadPreconditions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import decoration.ItemSpacingDecoration;
import filter.ProductFilter;
import provider.BillingProvider;

/** Lists the in-app products that are available for purchase. */

public class AcquireFragment extends androidx.fragment.app.DialogFragment {

    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -

    @Keep
    static private final String TAG = "AF";

    // for debugging
    static private final boolean PURCHASES_UNAVAILABLE_FOR_DEBUG = false;

    // View related (containers, types, etc.)

    private final int rowTypeHeader = ProductsAdapter.TYPE_HEADER; // must be same as in ProductsAdapter
    /**
     * Type given to every product row built in handleProductDetailsResponse; the adapter's
     * getItemViewType hands it back to UiManager to pick the row layout.
     */
    private final int rowTypeNormal = ProductsAdapter.TYPE_NORMAL; // must be same as in ProductsAdapter
    private final int rowTypeNone = -1;

    /**
     * These three views are bound in onCreateView; a non-null recyclerView is how
     * setBillingProvider knows the view already exists.
     */
    private RecyclerView recyclerView;
    private View waitView;
    private TextView errorTextView;

    // adapter is an instance so it can be updated using notifyDataSetChanged()
    private ProductsAdapter productsAdapter;

    // provides access to the BillingManager
    private BillingProvider billingProvider;

    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -

    public AcquireFragment() {
    }

    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -

    protected UiManager createUiManager(ProductsAdapter adapter, BillingProvider uiDataProvider) {
        // Hook for a different UiManager; queryProductDetails calls it once per query with the
        // newly built adapter.
        return new UiManager(adapter, uiDataProvider);
    }

    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -

    public void setBillingProvider(BillingProvider provider) {
        // The provider is stored even before the view exists, so onCreateView can start the query
        // later.
        billingProvider = provider;

        // Calling this again after the view exists starts another full query, with a new adapter
        // and a new row list.
        if(recyclerView != null) {
            // the view already exists, so the query can start now
            handleManagerAndUiReady();
        }
    }

    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -

    private void handleManagerAndUiReady() {

        // runs the query on the UI thread, directly or via the main looper

        Runnable queryRequest = new Runnable() {
            private static final String TASK_TAG = "R-queryDetails";

            @Override
            public void run() {
                try {
                     // Needs recyclerView and waitView, which onCreateView has already bound on
                     // both paths that reach here.
                     setLoadingVisible(true); // mark loading for every query attempt or refresh

                    queryProductDetails();
                } catch (Exception e) {
                    CLogger.logWithPriority(TASK_TAG, 6, "problem in run(): ", e);
                }
            }
        };

        // On the main thread the query runs at once. From any other thread it is posted to the
        // main looper, because setLoadingVisible checks for the main thread and touches views.
        if(AppUtils.isOnMainThread()) {
            queryRequest.run();
        } else {
            Handler handler = getHandler();
            // Without a handler nothing is queried and the screen is left unchanged.
            if(handler == null) {
                CLogger.log(TAG, 6, "AF.handleManagerAndUiReady -- handler was null! Exiting...");
                return;
            }
            handler.post(queryRequest);
        }
    }
    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -

    private void queryProductDetails() {

        try {
            Activity activity = this.getActivity();

            // A detached or finishing fragment returns without querying, so the wait view keeps
            // showing.
            if(activity == null || activity.isFinishing() || !isAdded()) {
                return;
            }

            if(billingProvider == null) {
                // This exception is caught and logged at the end of this method, so the caller
                // sees nothing.
                throw new FragmentStateException("AF.queryProductDetails -- mBillingProvider is null!");
            }

            // create/recreate the adapter and UI manager instance

            productsAdapter = new ProductsAdapter();
            // Each query builds a new adapter and UiManager; productsAdapter is the instance that
            // handleProductDetailsResponse later fills and attaches.
            UiManager uiManager = createUiManager(productsAdapter, billingProvider);

            productsAdapter.setUiManager(uiManager);

            // Ids for the "inapp" billing type from the UiManager's delegates factory;
            // addProductRows rejects a null list.
            List productQueries = uiManager.getDelegatesFactory().listIdsForBillingType("inapp");

            // Starts empty; the listener chain adds the header and product rows to this same list
            // on the main thread.
            List productList = new ArrayList();
            String itemType = "inapp";
            // No completion task is passed, so nothing extra runs after the rows are shown.
            addProductRows(productList, productQueries, itemType, null);
        } catch (Exception e) {
            CLogger.logWithPriority(TAG, 6, "AF.queryProductDetails -- problem: ", e);
        }
    }
    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -

    private void setLoadingVisible(boolean bVisible) {
        // Throws when called off the main thread. The list and wait view are shown alternately:
        // true hides the list, false hides the wait view.
        ThreadPreconditions.checkOnMainThread();
        recyclerView.setVisibility(bVisible ? View.GONE : View.VISIBLE);
        waitView.setVisibility(bVisible ? View.VISIBLE : View.GONE);
    }

    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -

    private ArrayList filterProducts(List prodList) {
        // Returns the ids, not the details, of products that may be bought;
        // handleProductDetailsResponse still shows the other products as rows.
        if(prodList == null) {
            return null;
        }

        com.evledor.mobile.android.bill.ProductCatalogue skuCatalogue = ProductCatalogue.getInstance();
        // The catalogue is loaded on every call before isOffered and upgradesAvailable are
        // consulted.
        skuCatalogue.load();

        boolean bUpgradesAvailable = skuCatalogue.upgradesAvailable();

        ArrayList safeResult = new ArrayList<>();

        String prodId;
        // Each element is cast to ProductDetails, so a foreign element throws, and the caller's
        // outer catch logs it.
        for(Object item : prodList) {
            ProductDetails prodDetail = (ProductDetails)item;
            if(prodDetail == null) {
                continue;
            }

            prodId = prodDetail.getProductId();

            if(prodId == null) {
                continue;
            }

            // exclude all test SKUs
            if(prodId.startsWith("android.test.")) {
                continue;
            }

            // Products the catalogue does not offer get no id here and so are never marked
            // purchasable.
            if(!skuCatalogue.isOffered(prodId)) {
                continue;
            }

            // when upgrades are available, skip the basic products

            if(bUpgradesAvailable && prodId.contains("basic")) {
                continue;
            }

            // Example: with upgrades available and all offered, basic_6 is dropped and standard is
            // kept.
            safeResult.add(prodId);
        }
        return safeResult;
    }
    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -

    private List sortProducts(List prodList) {
        // Sorts the given list in place and returns that same list, so callers and prodDetails
        // share the new order.
        if(prodList == null) {
            return null;
        }

        // sort the collection using an anonymous comparator...

        // this is the desired result:
        // basic_1 -> basic_6 -> basic_12 -> standard -> pro

        Collections.sort(prodList, new Comparator() {
            @Override
            public int compare(Object item1, Object item2) {

                ProductDetails prod1 = (ProductDetails)item1;
                ProductDetails prod2 = (ProductDetails)item2;

                String prodId1 = prod1.getProductId();
                String prodId2 = prod2.getProductId();

                // Tiers are decided by ProductRowData's checks on the id; the order below goes
                // basic, then standard, then pro.
                boolean bProd1IsBasic = ProductRowData.isBasic(prodId1);
                boolean bProd1IsStandard = ProductRowData.isStandard(prodId1);
                boolean bProd1IsPro = ProductRowData.isProfessional(prodId1);
                boolean bProd2IsBasic = ProductRowData.isBasic(prodId2);
                boolean bProd2IsStandard = ProductRowData.isStandard(prodId2);
                boolean bProd2IsPro = ProductRowData.isProfessional(prodId2);

                // is item1 above or below item2?

                if(bProd2IsPro) {
                    return -1;
                }

                if(bProd1IsBasic && bProd2IsBasic) {
                    //
                    // the values are numeric SKUs like:
                    // basic_1, basic_6, basic_12
                    // parse the numeric values and sort them from low to high
                    // constant format is <string>_<integer>
                    //

                    String[] prod1Parts = prodId1.split("_");
                    String[] prod2Parts = prodId2.split("_");

                    int nVal1 = 0;
                    int nVal2 = 0;

                    try {
                        // An id without exactly one underscore, or with a part that fails to
                        // parse, keeps that value at 0.
                        if(2 == prod1Parts.length) {
                            nVal1 = Integer.parseInt(prod1Parts[1]);
                        }

                        if(2 == prod2Parts.length) {
                            nVal2 = Integer.parseInt(prod2Parts[1]);
                        }
                    } catch (Exception e) {
                        // unparsable values are treated as 0
                    }

                    // Example: basic_6 against basic_12 gives 6 < 12, so -1 and basic_6 comes
                    // first.
                    return (nVal1 < nVal2) ? -1 : 1;
                }

                // Example: standard against basic_1 gives 1, so the basic item moves ahead.
                if(bProd2IsBasic) {
                    return 1;
                }

                if(bProd1IsBasic && (bProd2IsStandard || bProd2IsPro)) {
                    return -1;
                }

                if(bProd1IsStandard && bProd2IsPro) {
                    return -1;
                }

                // The remaining cases, such as pro against standard, place item1 after item2.
                return 1;
            }
        });
        return prodList;
    }

    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -

    final void handleProductDetailsResponse(List rowDataList, String itemType, BillingResult billingResult, List prodDetails, Runnable onCompleteTask) {
        // NOTE: method executes on MAIN thread

        try {
            // This is reached through ProductDetailsTask. A call off the main thread throws here,
            // the outer catch logs it, and onCompleteTask does not run.
            ThreadPreconditions.checkOnMainThread();

            int responseCode = billingResult.getResponseCode();
            String debugMessage = billingResult.getDebugMessage();
            // A null product list counts as zero items, so it takes the empty branch rather than
            // failing on size().
            int numItem = (prodDetails == null) ? 0 : prodDetails.size();

            // A failed query only logs: no rows are added, the wait view stays, and onCompleteTask
            // still runs.
            if (responseCode != BillingResponseCode.OK) {
                CLogger.log(TAG, 2, "AF.handleProductDetailsResponse -- " +
                        "Unsuccessful query for type: " + itemType + ". responseCode: " + responseCode + " ; debugMessage: " + debugMessage);
            } else if (numItem <= 0) {
                // an empty list is not an error; nothing is added
            } else { // valid state - data list is non-null and not empty

                // reorganize the SKU detail data
                boolean bInapp = "inapp".equals(itemType);

                String headerStr;

                // sortProducts reorders prodDetails in place. filterProducts then returns the ids
                // cleared for purchase, in that sorted order.
                List<ProductDetails> sortedList = sortProducts(prodDetails);
                ArrayList<String> safeList = filterProducts(sortedList);
                int numValidProds = 0;

                // A null id list is replaced by an empty one, so no row is marked purchasable and
                // numValidProds stays 0.
                if(null == safeList) {
                    safeList = new ArrayList<String>();
                } else {
                    numValidProds = safeList.size();
                }

                if(bInapp) {
                    // Example: three cleared ids give the count text filled with "3" and one gives
                    // the singular text; zero is overridden below with the "none" text.
                    headerStr = getPwStringWithCount(R.string.header_inapp, String.valueOf(numValidProds));

                    if(1 == numValidProds) { // singular (custom) banner text
                        headerStr = getPwString(R.string.header_inapp_one);
                    }
                } else {
                    headerStr = getPwStringWithCount(R.string.header_subscriptions, String.valueOf(numValidProds));

                    if(1 == numValidProds) { // singular (custom) banner text
                        headerStr = getPwString(R.string.header_subscriptions_one);
                    }
                }

                if(0 == numValidProds) { // none custom banner text
                    headerStr = getPwString((bInapp)
                            ? R.string.header_inapp_none
                            : R.string.header_subscriptions_none);
                }

                // add the section header as a pseudo-data item to the end of the list.
                ProductRowData headerData = new ProductRowData(headerStr);
                // The header is added before any product row, so it heads the section in the
                // adapter.
                rowDataList.add(headerData);

                // Each sorted product becomes a row unless ProductFilter excludes its id. Rows
                // start as not purchasable and become purchasable only if filterProducts kept
                // their id, so a filtered-out product can still be listed without being offered.
                for (Object prodDetail : sortedList) {
                    try {
                        ProductDetails details = (ProductDetails) prodDetail;
                        CLogger.debugTagged(TAG, "AF.handleProductDetailsResponse -- Adding product: " + details);
                        ProductRowData prodData = new ProductRowData(details, rowTypeNormal, itemType);
                        prodData.setAvailableForPurchase(false);
                        String id = prodData.getId();

                        // Rows with an empty id are skipped without being added.
                        if (!TextUtils.isEmpty(id)) {
                            boolean bSafeToExclude = ProductFilter.isExcluded(id);

                            if (safeList.contains(id)) {
                                prodData.setAvailableForPurchase(true);
                            }

                            if(!bSafeToExclude) {
                                rowDataList.add(prodData);
                            }
                        }
                    } catch (Exception e) {
                        // A failing product is logged and skipped, so the rest of the list still
                        // loads.
                        CLogger.logWithPriority(TAG, 6, "AF.handleProductDetailsResponse -- problem adding product row: ", e);
                    }
                }

                // With no rows, the error text is shown in place of the list.
                if(0 == rowDataList.size()) {
                    displayErrorIfNeeded();
                } else {
                    // The adapter, spacing decoration and layout manager are attached only while
                    // the RecyclerView has no adapter, so later responses add no second
                    // decoration. Without resources, the layout manager is not set either.
                    if(null == recyclerView.getAdapter()) {
                        recyclerView.setAdapter(productsAdapter);

                        // add some vertical space between rows
                        Resources resources = getPwResources();

                        if (null != resources) {
                            int gapBetweenGroups = (int) resources.getDimension(R.dimen.header_gap);
                            int gapBetweenNormal = (int) resources.getDimension(R.dimen.row_gap);

                            // The decoration uses the header gap between groups and the row gap
                            // between normal rows, both read from dimension resources.
                            RecyclerView.ItemDecoration itemDecorator = new ItemSpacingDecoration(productsAdapter, gapBetweenGroups, gapBetweenNormal);
                            recyclerView.addItemDecoration(itemDecorator);

                            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
                        }
                    }

                    // update existing items (as from orientation changes)

                    productsAdapter.setListData(rowDataList);

                    // Shows the list and hides the wait view only after the adapter holds the new
                    // rows.
                    setLoadingVisible(false);
                }
            }
            // Runs after an OK, empty or failed response, but is skipped if anything above threw.
            if(onCompleteTask != null) {
                onCompleteTask.run();
            }
        } catch (Exception e) {
            CLogger.logWithPriority(TAG, 6, "AF.handleProductDetailsResponse -- problem: ", e);
        }
    }

    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -

    // Creates a Handler that posts to the UI thread.
    final Handler getHandler() {
        // Builds a new Handler on the main looper on every call; returns null only when
        // construction throws, and callers then give up posting.
        Handler ret = null;
        try {
            ret = new Handler(Looper.getMainLooper());
        } catch (Exception e) {
            CLogger.logWithPriority(TAG, 6, "AF.getHandler -- problem: ", e);
        }
        return ret;
    }
    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -

    private void addProductRows(List destList, List queryList, String itemType, Runnable onCompleteTask) {

        // the product details arrive asynchronously and are handed to
        // handleProductDetailsResponse() on the main thread

        if(!isAdded()) {
            // A detached fragment returns before any query or check, and no exception is thrown.
            return;
        }

        // Every FragmentStateException thrown here reaches the caller. queryProductDetails catches and logs
        // them.
        if(destList == null) {
            throw new FragmentStateException("AF.addProductRows -- inList is null");
        }

        if(queryList == null) {
            throw new FragmentStateException("AF.addProductRows -- prodList is null");
        }

        if (TextUtils.isEmpty(itemType)) {
            throw new FragmentStateException("AF.addProductRows -- billingType is empty/null");
        }

        if(billingProvider == null) {
            throw new FragmentStateException("AF.addProductRows -- mBillingProvider is null");
        }

        BillingManager billingMgr = billingProvider.getBillingManager();

        if(billingMgr == null) {
            throw new FragmentStateException("AF.addProductRows -- billingMgr is null");
        }

        // The listener captures this fragment, the row list, the type and the task so the response
        // can be routed back here.
        ProductDetailsResponseListener receiver = new ProductDetailsListener(this, destList, itemType, onCompleteTask);

        // The details arrive later through the listener's callback, possibly on another thread.
        billingMgr.queryProductDetails(receiver);
    }

    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.acquire_fragment, container, false);

        errorTextView = (TextView) rootView.findViewById(R.id.error_textview);

        // Binding recyclerView here is what setBillingProvider checks to know the view exists.
        recyclerView = (RecyclerView) rootView.findViewById(R.id.list);
        waitView = rootView.findViewById(R.id.screen_wait);

        // NOTE: if the billing provider is already set, then the query can start now.
        if(billingProvider != null) {
            handleManagerAndUiReady();
        }

        Toolbar myToolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        myToolbar.setNavigationIcon(R.drawable.ic_ab_back_holo_light);
        // The toolbar's back icon closes the dialog.
        myToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        myToolbar.setTitle(R.string.button_purchase);

        return rootView;
    }

    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -

    private String getPwString(int stringID) {
        // Returns an empty string rather than throwing when resources or the string are missing,
        // so header building carries on.
        Resources resources = getPwResources();
        String retStr = "";

        if (null == resources) {
            CLogger.log(TAG, 5, "pwGetString #1 -- failed to get resources; returning empty string!");
            return retStr;
        }

        try {
            retStr = resources.getString(stringID);
        } catch (Exception e) {
            CLogger.log(TAG, 5, "pwGetString #1 -- failed to get string; returning empty string!");
        }
        return retStr;
    }
    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -

    private String getPwStringWithCount(int stringID, String counterStr) {
        Resources resources = getPwResources();
        String retStr = "";

        if (null == resources) {
            CLogger.log(TAG, 5, "pwGetString #2 -- failed to get resources; returning empty string!");
            return retStr;
        }

        try {
            // counterStr fills the string resource's format argument, for example "3" in the
            // product count header.
            retStr = resources.getString(stringID, counterStr);
        } catch (Exception e) {
            CLogger.log(TAG, 5, "pwGetString #2 -- failed to get string with 'count'(" + counterStr + ") ; returning empty string!");
        }
        return retStr;
    }
    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -

    private Resources getPwResources() {
        // Reads resources from the application context kept by EvleDorApp rather than from the
        // fragment's activity.
        Context context = EvleDorApp.getAppContext();

        if (null == context) {
            CLogger.log(TAG, 3, "getPWResources -- context was null; returning null!");
            return null;
        }

        Resources resources = null;
        try {
            resources = context.getResources();
        } catch (Exception e) {
            // just in case context object is bad/invalid
            CLogger.logWithPriority(TAG, 6, "getPWResources -- getResources threw: ", e);
        }

        if (null == resources) {
            CLogger.log(TAG, 3, "getPWResources -- 'resources' was null; returning null!");
        }

        return resources;
    }
    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -

    private void displayErrorIfNeeded() {
        // Nothing is shown when the activity is gone or finishing.
        if(getActivity() == null || getActivity().isFinishing()) {
            CLogger.debugTagged(TAG, "displayAnErrorIfNeeded -- " + "No need to show an error - activity is finishing already");
            return;
        }

        waitView.setVisibility(View.GONE);

        errorTextView.setVisibility(View.VISIBLE);

        int resultCode;
        if(billingProvider != null) {
            // The billing client's own response code picks the message. OK here means the query
            // worked but produced no rows.
            resultCode = billingProvider.getBillingManager().getBillingClientResponseCode();
        } else {
            // Without a provider, the generic billing error text is used.
            resultCode = BillingResponseCode.ERROR;
        }

        switch (resultCode) {
            case BillingResponseCode.BILLING_UNAVAILABLE:
                errorTextView.setText(getText(R.string.error_billing_unavailable));
                break;
            case BillingResponseCode.OK:
                // here: empty sku list
                errorTextView.setText(getText(R.string.error_no_skus));
                break;

            default:
                errorTextView.setText(getText(R.string.error_billing_default));
                break;
        }
    }

    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -

    public void rebuildGUI() {
        // Off the UI thread the check logs the problem; the redraw still runs.
        try {
            // When this check throws, the method logs and returns without redrawing.
            ThreadPreconditions.checkOnMainThread();
        } catch (Exception e) {
            CLogger.log(TAG, 6, "rebuildGUI -- not called on GUI thread!");
            return;
        }

        // Redraws from the rows already in the adapter; nothing is queried again.
        if ((recyclerView != null) && (productsAdapter != null)) {
            // redraw the screen from the existing adapter data
            try {
                productsAdapter.notifyDataSetChanged();
            } catch (Exception e) {
                CLogger.logWithPriority(TAG, 6, "problem: ", e);
            }
        } else {
            CLogger.log(TAG, 4, "rebuildGUI -- " + "mRecyclerView is null. Exiting...");
        }
    }

    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
}
