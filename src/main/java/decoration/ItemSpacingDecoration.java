/*
 * Adds a top gap to each product-list row according to its view type, which it reads from the
 * adapter.
 */
package decoration;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.evledor.mobile.android.billingmodule.skulist.ProductsAdapter;

/**
 * Vertical space above the rows of the product list: the header gap above a header row (a new
 * group), the row gap above a product row. The first row gets none.
 */
public class ItemSpacingDecoration extends RecyclerView.ItemDecoration {
    private final ProductsAdapter adapter;
    private final int headerGap;
    private final int rowGap;

    public ItemSpacingDecoration(ProductsAdapter adapter, int headerGap, int rowGap) {
        this.adapter = adapter;
        this.headerGap = headerGap;
        this.rowGap = rowGap;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // Covers the first row (0) and RecyclerView.NO_POSITION (-1), which a view being removed
        // can report; outRect is then left as given.
        if (position <= 0) {
            return;
        }
        // Example: with headerGap 24 and rowGap 8, a header at position 3 gets top 24 and a
        // product row at position 4 gets top 8.
        outRect.top = (ProductsAdapter.TYPE_HEADER == adapter.getItemViewType(position)) ? headerGap : rowGap;
    }
}
