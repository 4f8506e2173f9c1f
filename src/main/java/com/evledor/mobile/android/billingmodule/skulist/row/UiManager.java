package com.evledor.mobile.android.billingmodule.skulist.row;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Keep;

import com.evledor.mobile.android.R;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.FragmentStateException;

import app.util.precondition.Preconditions;
import provider.BillingProvider;
import ui.RowDataProvider;

/**
 *  Manages the UI items in the SKU list screen.
 */
public class UiManager implements RowViewHolder.ButtonClickListener {

    // constants
    @Keep private static final String TAG = "UM";

    // members
    private final UiDelegatesFactory delegatesFactory;
    private final RowDataProvider rowDataProvider;

    /**
     * The factory is built here, so all of its delegates share this BillingProvider.
     */
    public UiManager(RowDataProvider dataProvider, BillingProvider provider) {
        Preconditions.requireNonNullWithMessage(dataProvider, "UiManager<ctor> -- rowDataProvider is null");
        Preconditions.requireNonNullWithMessage(provider, "UiManager<ctor> -- billingProvider is null");

        this.rowDataProvider = dataProvider;
        this.delegatesFactory = new UiDelegatesFactory(provider);
    }

    /**
     * A purchase starts only for rows whose own flag is set and that ProductCatalogue lists as
     * available. Header rows always fail this check because their flag stays false. Any exception,
     * including a failed precondition, is logged and the click is dropped.
     */
    @Override
    public void onButtonClicked(int index) {
        try {
            // validate members
            Preconditions.requireNonNullWithMessage(rowDataProvider, "UM.onButtonClicked -- mRowDataProvider is null");
            Preconditions.requireNonNullWithMessage(delegatesFactory, "UM.onButtonClicked -- mDelegatesFactory is null");

            // get ProductRowData for 'position'
            ProductRowData data = rowDataProvider.getProductData(index);

            // accept purchases ONLY if the UI is showing 'available' (i.e. NOT a 'header row', NOR whose UI is showing 'greyed out')
            if ( (data != null) && (data.isAvailableForPurchase()) ) {
                delegatesFactory.handleButtonClick(data);
            }
        } catch (Exception ex) {
            CLogger.logWithPriority("UM", 6, "UM.onButtonClicked -- problem: ", ex);
        }
    }

    public UiDelegatesFactory getDelegatesFactory() { return delegatesFactory; }

    /**
     *      This method sets all UI items in 'holder' to their respective values, based upon the
     *      data in the 'rowItem'.
     *
     * @param data -- data to bind to the UI
     * @param holder -- the holder to bind it to, expected to NOT be null.
     */
    public void bindViewHolder(ProductRowData data, RowViewHolder holder) {
        // A null holder fails the state check and is only logged. An exception thrown partway
        // leaves the row partly bound.
        try {
            Preconditions.requireNonNullWithMessage(holder, "UM.onBindViewHolder -- holder is null");

            // a 'header row item' (type zero) only shows its title
            if (data != null) {
                String title = data.getTitle();
                holder.titleView.setText(title);

                if (data.getType() != 0) {
                    UiDelegatesFactory delegatesFactory = getDelegatesFactory();

                    if (delegatesFactory != null) {
                        delegatesFactory.bindViewHolder(data, holder);
                    }
                }
            }
        } catch (Exception ex) {
            CLogger.logWithPriority("UM", 6, "UM.onBindViewHolder -- problem: ", ex);
        }
    }

    /**
     * Supports 'header row item' vs. 'product row item'
     * @param parent
     * @param viewType
     * @return
     */
    public final RowViewHolder createViewHolder(ViewGroup parent, int viewType) {
        // The holder stays null if inflation or construction fails. The exception is only logged,
        // so the caller gets null back.
        RowViewHolder holder = null;

        try {
            Context context = parent.getContext();
            View itemView;

            // View type 0 is the header row, and every other value gets the product row layout.
            // Both kinds of holder report clicks back to this manager.
            if (viewType == 0) {
                LayoutInflater inflater = LayoutInflater.from(context);
                itemView = inflater.inflate(R.layout.sku_details_row_header, parent, false);
                if (itemView == null) {
                    throw new FragmentStateException("UM.onCreateViewHolder -- failed to inflate row header");
                }

                holder = new RowViewHolder(itemView, this);
            }
            else {
                LayoutInflater inflater = LayoutInflater.from(context);
                itemView = inflater.inflate(R.layout.sku_details_row, parent, false);
                if (itemView == null) {
                    throw new FragmentStateException("UM.onCreateViewHolder -- failed to inflate row");
                }

                holder = new RowViewHolder(itemView, this);
            }
        }
        catch (Exception ex) {
            CLogger.logWithPriority("UM", 6, "UM.onCreateViewHolder -- problem: ", ex);
        }

        return holder;
    }
}
