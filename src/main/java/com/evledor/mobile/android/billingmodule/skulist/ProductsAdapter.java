/*
 * Backs the product RecyclerView. It holds the row list set by AcquireFragment and leaves creating
 * and binding view holders to a UiManager, which must be set before any holder is created or
 * bound. Row types come from each ProductRowData, with TYPE_HEADER and TYPE_NORMAL matching the
 * values AcquireFragment uses. getProductData also serves lookups by position for the
 * RowDataProvider interface.
 */
package com.evledor.mobile.android.billingmodule.skulist;

import android.view.ViewGroup;

import androidx.annotation.Keep;
import androidx.recyclerview.widget.RecyclerView;

import com.evledor.mobile.android.billingmodule.skulist.row.ProductRowData;
import com.evledor.mobile.android.billingmodule.skulist.row.RowViewHolder;
import com.evledor.mobile.android.billingmodule.skulist.row.UiManager;
import com.evledor.mobile.android.util.CLogger;
import java.util.List;

import app.util.precondition.Preconditions;
import ui.RowDataProvider;

public class ProductsAdapter extends RecyclerView.Adapter implements RowDataProvider {
    @Keep
    static private final String TAG = "PA";

    // creates the view holders and binds the row data to them
    private UiManager uiManager;

    // this is where data is accessed from (or stored to)
    private List listData;

    // 0 for HeaderRow type, 1 for NormalRow type
    public static final int TYPE_HEADER = 0;
    public static final int TYPE_NORMAL = 1;

    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -

    @Override
    public ProductRowData getProductData(int adapterPosition) { // implements RowDataProvider
        ProductRowData ret = null;

        try {
            // Returns null rather than throwing for a missing list or an out-of-range position,
            // and logs either case.
            Preconditions.requireNonNullWithMessage(listData, "mListData is null");

            ret = (ProductRowData) listData.get(adapterPosition);
        } catch (Exception e) {
            CLogger.logWithPriority(TAG, 6, "PA.getProdData -- problem accessing list items: ", e);
        } finally {
            if(ret == null) {
                CLogger.log(TAG, 6, "PA.getProdData -- returning null for position: " + adapterPosition);
            }
        }

        return ret;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int adapterPosition) {
        // The cast relies on holders coming from onCreateViewHolder, which asks UiManager for
        // RowViewHolder instances.
        bindRowHolder((RowViewHolder)viewHolder, adapterPosition);
    }


    @Override
    public RowViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Throws when setUiManager has not been called, since holder creation is left entirely to
        // UiManager.
        Preconditions.requireNonNullWithMessage(uiManager, "mUiManager is null");

        RowViewHolder holder = uiManager.createViewHolder(parent, viewType);
        return holder;
    }

    public void bindRowHolder(RowViewHolder holder, int adapterPosition) {
        // NOTE: this code executes on the main thread

        try {
            Preconditions.requireNonNullWithMessage(uiManager, "mUiManager is null");
            Preconditions.requireNonNullWithMessage(holder, "holder is null");

            ProductRowData rowData = getProductData(adapterPosition);

            // A null row is logged but still passed to the UiManager; any exception while binding
            // is logged and the holder is left as it was.
            if(rowData == null) {
                CLogger.log(TAG, 6, "PA.onBindViewHolder -- 'rowData' was null for index: " + adapterPosition);
            }

            uiManager.bindViewHolder(rowData, holder);
        } catch (Exception e) {
            CLogger.logWithPriority(TAG, 6, "PA.onBindViewHolder -- problem: ", e);
        }
    }

    void setUiManager(UiManager uiManager) {
        this.uiManager = uiManager;
    }

    @Override
    public int getItemCount() {
        List data = this.listData;
        // A null list counts as zero rows, so RecyclerView has nothing to bind.
        return data == null ? 0 : data.size();
    }

    @Override
    public int getItemViewType(int position) {
        List data = this.listData;
        // The type is read from the row's data; a null list gives 0, the value of TYPE_HEADER.
        return data == null ? 0 : ((ProductRowData) data.get(position)).getType();
    }

    void setListData(List listData) {
        // Stores the caller's list itself, not a copy, then redraws all rows.
        this.listData = listData;
        notifyDataSetChanged();
    }
}
