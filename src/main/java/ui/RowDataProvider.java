/*
 * Contract for looking up a list row's ProductRowData by its position.
 */
package ui;

import com.evledor.mobile.android.billingmodule.skulist.row.ProductRowData;

/**
 * Gives the row data at a list position.
 */
public interface RowDataProvider {
    ProductRowData getProductData(int position);
}
