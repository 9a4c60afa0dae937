/*
 * Shows IconInfo entries in a RecyclerView as an icon drawable beside a label and reports taps by
 * row position. Each holder stores its position at bind time, and its click handler passes that
 * value to the listener given at construction.
 */
package com.melnovik.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnovik.R;
import com.melnovik.model.IconInfo;

import java.util.List;

public class IconPackAdapter extends RecyclerView.Adapter<IconPackAdapter.IconPackHolder> {

    private final Context context;
    private List<IconInfo> packs;
    private final ItemClickListener listener;

    public IconPackAdapter(Context context, List<IconInfo> packs, ItemClickListener listener) {

        this.context = context;
        // Held by reference; the row count follows this list, so the adapter must be notified when
        // it changes.
        this.packs = packs;
        this.listener = listener;
    }

    @Override
    public IconPackHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        final View itemView = LayoutInflater.from(context).inflate(R.layout.recycleritem_icon_pack, parent, false);

        return new IconPackHolder(itemView, listener);
    }

    @Override
    public void onBindViewHolder(IconPackHolder holder, int position) {

        IconInfo item = packs.get(position);

        // Saved so onClick can tell the listener which row was tapped; a recycled holder gets the
        // new value on each bind.
        holder.position = position;

        // The item's drawable is set as it is, with no loading step or placeholder.
        holder.icon.setImageDrawable(item.icon);
        holder.text.setText(item.label);
    }

    @Override
    public int getItemCount() {

        return packs.size();
    }

    public interface ItemClickListener {

        void onItemClick(int position);
    }

    public class IconPackHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        ImageView icon;

        TextView text;

        public int position;
        public ItemClickListener listener;

        public IconPackHolder(View itemView, ItemClickListener listener) {

            super(itemView);

            this.listener = listener;

            icon = (ImageView) itemView.findViewById(R.id.iv_icon);
            text = (TextView) itemView.findViewById(R.id.tv_text);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {

            // Reports the position from the latest bind, which the listener uses to index the same
            // list.
            listener.onItemClick(position);
        }
    }
}
