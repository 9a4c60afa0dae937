/*
 * Feeds a RecyclerView with one row per DeviceInfo, showing its name, tinting its icon bright or
 * dim by whether its address is in a selected set, and highlighting at most one row by position.
 * The caller sets the highlighted position and the address set and then asks for a redraw; of the
 * selection methods, only clearSelection notifies the view itself. Each row forwards taps to one
 * shared listener with the position it was last bound to. A flag fixed at construction picks which
 * of two row layouts every row uses.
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
import com.melnovik.model.DeviceInfo;

import java.util.ArrayList;
import java.util.HashSet;

public class DeviceListAdapter extends RecyclerView.Adapter<DeviceListAdapter.DeviceHolder> {

    /**
     * -1 matches no row, so no row starts highlighted.
     */
    private int selectedPosition = -1;

    private final Context context;
    private final ArrayList<DeviceInfo> devices;
    private final DeviceSelectionListener listener;

    /**
     * Addresses whose rows get the text color on their icon; any other address gets the disabled
     * color.
     */
    final HashSet<String> selectedAddresses = new HashSet<>();

    /**
     * Read in onCreateViewHolder, so every holder of this adapter is inflated from the same
     * layout.
     */
    protected boolean showCreateTrigger = false;

    private final int textColor;
    private final int disabledColor;
    private final int selectedColor;

    public DeviceListAdapter(Context context, ArrayList<DeviceInfo> devices, DeviceSelectionListener listener, boolean showCreateTrigger) {

        this.context = context;
        this.devices = devices;
        this.listener = listener;
        this.showCreateTrigger = showCreateTrigger;

        // Colors are resolved once here, so binding does no resource lookups.
        textColor = ContextCompat.getColor(context, R.color.caw_text_primary);
        disabledColor = ContextCompat.getColor(context, R.color.caw_text_disabled);
        selectedColor = ContextCompat.getColor(context, R.color.caw_listitem_selected);
    }

    /**
     * Only stores the index; the caller must notify the adapter for rows to repaint.
     */
    public void setSelectedPosition(int position) {

        selectedPosition = position;
    }

    @Override
    public DeviceHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        final View itemView = LayoutInflater.from(context).inflate(showCreateTrigger ? R.layout.recycleritem_bluetooth_devices_create_trigger : R.layout.recycleritem_bluetooth_devices, parent, false);

        return new DeviceHolder(itemView, listener);
    }

    @Override
    public void onBindViewHolder(DeviceHolder holder, int position) {

        DeviceInfo d = devices.get(position);

        // Stored so the holder's click handler can report which row was tapped; a recycled holder
        // gets the new value on each bind.
        holder.position = position;

        holder.name.setText(d.name);

        if (selectedAddresses.contains(d.address)) {

            // MULTIPLY tints the icon with the color, so a device in the selected set shows in
            // text color and any other in the disabled color.
            holder.icon.setColorFilter(textColor, PorterDuff.Mode.MULTIPLY);
        } else {

            holder.icon.setColorFilter(disabledColor, PorterDuff.Mode.MULTIPLY);
        }

        if (selectedPosition == position) {

            // Both branches set a color, so a recycled row never keeps a highlight from its
            // previous position.
            holder.root.setBackgroundColor(selectedColor);
        } else {

            // Transparent clears the highlight on recycled rows.
            holder.root.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    /**
     * Copies the given addresses into the held set, so later changes to the argument do not affect
     * it; unlike clearSelection, no redraw is requested here.
     */
    public void setSelectedAddresses(HashSet<String> addresses) {

        selectedAddresses.clear();
        selectedAddresses.addAll(addresses);
    }

    public void clearSelection() {

        selectedAddresses.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {

        return devices.size();
    }

    public interface DeviceSelectionListener {

        void onItemClick(int position);
    }

    public class DeviceHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        LinearLayout root;

        ImageView icon;

        TextView name;

        public int position;
        public DeviceSelectionListener listener;

        public DeviceHolder(View itemView, DeviceSelectionListener listener) {

            super(itemView);

            this.listener = listener;

            root = (LinearLayout) itemView.findViewById(R.id.ll_item_root);
            icon = (ImageView) itemView.findViewById(R.id.iv_bt_device_icon);
            name = (TextView) itemView.findViewById(R.id.tv_bt_device_name);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {

            // Reports the position from the latest bind of this holder.
            listener.onItemClick(position);
        }
    }
}
