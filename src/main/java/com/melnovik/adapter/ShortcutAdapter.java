/*
 * Lists AppEntry shortcuts, each shown as an icon and a label from one row layout. A tap is
 * reported to a ShortcutListener as the list position of the tapped row. onCreateViewHolder and
 * onBindViewHolder hand off to typed helpers that inflate the row and copy the entry's label and
 * icon into it.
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
import com.melnovik.model.AppEntry;

import java.util.List;

public class ShortcutAdapter extends RecyclerView.Adapter {
    private final Context context;
    private final ShortcutListener listener;
    /**
     * Kept by reference and read by index on every bind, so it must not shrink unless the adapter
     * is notified.
     */
    private final List<AppEntry> shortcuts;

    public class ShortcutViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        /**
         * Written on each bind, so after recycling it holds the position of the entry now shown.
         * The listener resolves it against its own list.
         */
        public int position;
        public ShortcutListener listener;
        ImageView iconView;
        TextView labelView;

        public ShortcutViewHolder(View itemView, ShortcutListener listener) {
            super(itemView);
            this.listener = listener;
            iconView = (ImageView) itemView.findViewById(R.id.iv_shortcut_icon);
            labelView = (TextView) itemView.findViewById(R.id.tv_shortcut_name);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            listener.onShortcutClick(position);
        }
    }

    public ShortcutAdapter(Context context, List<AppEntry> shortcuts, ShortcutListener listener) {
        this.context = context;
        this.shortcuts = shortcuts;
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return onCreateShortcutViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever builds ShortcutViewHolder instances.
        bindShortcut((ShortcutViewHolder) holder, position);
    }

    public ShortcutViewHolder onCreateShortcutViewHolder(ViewGroup viewGroup, int viewType) {
        // Inflates with the adapter's own context rather than the parent's.
        final View view = LayoutInflater.from(context).inflate(R.layout.recycleritem_shortcut_type, viewGroup, false);
        return new ShortcutViewHolder(view, listener);
    }

    public void bindShortcut(ShortcutViewHolder holder, int position) {
        final AppEntry shortcut = shortcuts.get(position);
        holder.position = position;
        holder.labelView.setText(shortcut.label);
        holder.iconView.setImageDrawable(shortcut.icon);
    }

    @Override
    public int getItemCount() {
        return shortcuts.size();
    }

    public interface ShortcutListener {
        void onShortcutClick(int position);
    }
}
