/*
 * Finds a product row's views once per holder. When a button is present, clicks are reported to
 * the adapter's listener by row position.
 */
package com.evledor.mobile.android.billingmodule.skulist.row;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evledor.mobile.android.R;

/**
 * The views of one product list row. A header row has only the title, so its other views are
 * null.
 */
public class RowViewHolder extends RecyclerView.ViewHolder {

    public interface ButtonClickListener {
        void onButtonClicked(int position);
    }

    public final TextView titleView;
    public final TextView descriptionView;
    public final TextView priceView;
    public final Button button;

    public RowViewHolder(View itemView, final ButtonClickListener clickListener) {
        super(itemView);
        titleView = (TextView) itemView.findViewById(R.id.sku_title);
        descriptionView = (TextView) itemView.findViewById(R.id.sku_description);
        priceView = (TextView) itemView.findViewById(R.id.sku_price);
        button = (Button) itemView.findViewById(R.id.sku_button);

        // A header row has no button, so nothing is attached and it never reports clicks.
        if (button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at click time so it matches the row after moves. It can
                    // be RecyclerView.NO_POSITION (-1) while the item is being removed, so the
                    // listener must allow for -1.
                    clickListener.onButtonClicked(getAdapterPosition());
                }
            });
        }
    }
}
