package com.evledor.mobile.android.billingmodule.skulist.row;

import android.text.TextUtils;

import androidx.annotation.Keep;

import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.FragmentStateException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.util.precondition.Preconditions;
import filter.ProductFilter;
import provider.BillingProvider;
import ui.BasicUiDelegate;
import ui.ProfessionalUiDelegate;
import ui.StandardUiDelegate;
import ui.ThreeMonthUiDelegate;
import ui.TwelveMonthUiDelegate;

/**
 * Maps each product id to the UiManagingDelegate that binds and handles its row. Only the five ids
 * registered in the constructor have delegates.
 */
public class UiDelegatesFactory {

    // constants
    private static final boolean ADD_TEST_SKUS = false;
    @Keep private static final String TAG = "UDF";

    // members
    private final Map delegatesById;

    public UiDelegatesFactory(BillingProvider provider) {
        Preconditions.requireNonNullWithMessage(provider, "provider was null");

        delegatesById = new HashMap<String, UiManagingDelegate>();
        // Keys must equal the ids carried by ProductRowData, since every lookup uses data.getId().
        // The suffix is the month count that titleFor reads, e.g. "managed.basic_12" is shown as
        // "12 Months Basic".
        delegatesById.put("managed.basic_1", new BasicUiDelegate(provider) );
        delegatesById.put("managed.standard_1", new StandardUiDelegate(provider) );
        delegatesById.put("managed.professional_1", new ProfessionalUiDelegate(provider) );
        delegatesById.put("managed.basic_3", new ThreeMonthUiDelegate(provider) );
        delegatesById.put("managed.basic_12", new TwelveMonthUiDelegate(provider) );
    }

    /**
     *  Returns filtered list of product ids derived from delegatesById.keySet().
     *
     *  The filter passes those products that:
     *      1. have the billingType passed in, and
     *      2. are not excluded by ProductFilter.isExcluded().
     *
     * @param billingType
     * @return List
     */
    public final List listIdsForBillingType(String billingType) {
        // An empty or null billing type is rejected with FragmentStateException rather than answered with an
        // empty list.
        if (TextUtils.isEmpty(billingType)) {
            throw new FragmentStateException("UDF.getIdList -- billingType is null/empty.");
        }

        List result = new ArrayList<String>();
        if (delegatesById == null) {
            return result;
        }

        // HashMap key order is unspecified, so the returned ids come in no fixed order.
        for (Object object : delegatesById.keySet()) {
            String id = (String) object;
            CLogger.log("UDF", 6, "UDF.getIdList -- got 'id'(" + id + ")");

            if (TextUtils.isEmpty(id)) {
                CLogger.log("UDF", 6, "UDF.getIdList -- skipping null/empty 'id'");
                continue;
            }

            UiManagingDelegate row = (UiManagingDelegate) delegatesById.get(id);
            if ( (row != null) && (billingType.equals( row.getBillingType() ) ) ) {

                // filter out those SKU's excluded by ProductFilter
                if (!ProductFilter.isExcluded( id ) ) {
                    result.add(id);
                }
            }
        }

        CLogger.log("UDF", 6, "UDF.getIdList -- result list: " + result);
        return result;
    }

    // TODO- call this method from UIManager ONLY!!!
    public void bindViewHolder(ProductRowData data, RowViewHolder holder) {
        // Any exception from the delegate is logged here and not passed on to the RecyclerView.
        try {
            if (holder == null) {
                CLogger.log("UDF", 6, "UDF.onBindViewHolder -- holder was null");
                return;
            }
            if (data == null) {
                CLogger.log("UDF", 6, "UDF.onBindViewHolder -- data was null");
                return;
            }

            // use 'id' to get the right UiManagingDelegate
            String id = data.getId();
            if (TextUtils.isEmpty(id)) {
                CLogger.log("UDF", 6, "UDF.onBindViewHolder -- id was empty/null for: " + data + " ; Exiting...");
                return;
            }

            UiManagingDelegate delegate = (UiManagingDelegate) delegatesById.get(id);
            // An id with no registered delegate is skipped silently, and the row keeps only the
            // title that UiManager already set.
            if (delegate != null) {
                delegate.bindViewHolder(data, holder);
            }
        }
        catch (Exception ex) {
            CLogger.logWithPriority("UDF", 6, "UDF.onBindViewHolder -- problem: ", ex);
        }
    }

    public void handleButtonClick(ProductRowData data) {
        if (data == null) {
            CLogger.log("UDF", 6, "UDF.onButtonClicked -- data was null");
            return;
        }

        String prodId = data.getId();
        if (TextUtils.isEmpty(prodId)) {
            return;     // 'header row' -- ignore.
        }

        // get UiManagingDelegate for this producId
        UiManagingDelegate delegate = (UiManagingDelegate) delegatesById.get(prodId);

        // delegate will handle based upon the type of row
        delegate.onButtonClicked(data);
    }
}
