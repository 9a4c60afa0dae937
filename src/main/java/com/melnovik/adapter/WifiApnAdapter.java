/*
 * Feeds a RecyclerView with a list of ApnItem rows, each showing a name, a status icon tinted by
 * whether its networkId matches the current id, and a background that marks one selected position.
 * The caller owns the list and both markers. setCurrentId, generated by Lombok, and
 * setSelectedIndex only store values, so the caller must request a rebind before a change shows.
 * Taps go through each ViewHolder, which keeps the position it was last bound to and passes it to
 * the shared OnItemClickListener.
 */
package com.melnovik.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melnovik.R;
import com.melnovik.model.ApnItem;

import java.util.ArrayList;

import lombok.Setter;

public class WifiApnAdapter extends RecyclerView.Adapter<WifiApnAdapter.ViewHolder> {
    private final Context context;
    private final ArrayList<ApnItem> items;
    private final int disabledColor;
    private final int textColor;
    private final int selectedColor;
    /**
     * Set once in the constructor; it decides which row layout onCreateViewHolder inflates for
     * every row.
     */
    protected boolean showCreateMode = false;
    /**
     * -1 matches no adapter position, so no row is highlighted until setSelectedIndex is called.
     */
    private int selectedIndex = -1;
    private OnItemClickListener itemClickListener;

    public interface OnItemClickListener {
        void onItemClick(int index);
    }

    // Id of the item shown with the active status colour
    @Setter
    private int currentId;

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        LinearLayout layoutRoot;
        ImageView statusIcon;
        TextView nameView;

        /**
         * Written on every bind, so a click reports the index the row currently shows; it can be
         * stale if the list changes without a rebind.
         */
        public int position;

        public OnItemClickListener listener;

        public ViewHolder(View v, OnItemClickListener listener) {
            super(v);
            this.listener = listener;

            layoutRoot = (LinearLayout) v.findViewById(R.id.ll_item_root);
            statusIcon = (ImageView) v.findViewById(R.id.iv_wifi_apn_status);
            nameView = (TextView) v.findViewById(R.id.tv_wifi_ap_name);

            v.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            listener.onItemClick(position);
        }
    }

    public WifiApnAdapter(Context context, ArrayList<ApnItem> items,
                          OnItemClickListener itemClickListener, boolean showCreateMode) {
        this.context = context;
        this.items = items;
        this.itemClickListener = itemClickListener;
        this.showCreateMode = showCreateMode;

        textColor = ContextCompat.getColor(context, R.color.caw_text_primary);
        disabledColor = ContextCompat.getColor(context, R.color.caw_text_disabled);
        selectedColor = ContextCompat.getColor(context, R.color.caw_listitem_selected);
    }

    public void setSelectedIndex(int index) {
        selectedIndex = index;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is ignored, so all rows share one layout. Both layouts must contain the three
        // ids the holder looks up, or binding hits a null view.
        View v = LayoutInflater.from(context).inflate(showCreateMode
                ? R.layout.recycleritem_wifi_apn_create_trigger
                : R.layout.recycleritem_wifi_apn, parent, false);
        return new ViewHolder(v, itemClickListener);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        ApnItem item = items.get(position);

        holder.position = position;
        holder.nameView.setText(item.name);

        // Example: with currentId 7, an item with networkId 7 gets the primary text colour
        // multiplied over its icon and every other item gets the disabled colour. currentId is 0
        // until it is set.
        if (item.networkId == currentId) {
            holder.statusIcon.setColorFilter(textColor, PorterDuff.Mode.MULTIPLY);
        } else {
            holder.statusIcon.setColorFilter(disabledColor, PorterDuff.Mode.MULTIPLY);
        }

        // Both branches set a colour because holders are recycled; without the else branch, a
        // reused row would keep an old highlight.
        if (selectedIndex == position) {
            holder.layoutRoot.setBackgroundColor(selectedColor);
        } else {
            holder.layoutRoot.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

}
