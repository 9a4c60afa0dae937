/*
 * Shows NamedCode items in a RecyclerView as an icon beside a label and forwards taps to a
 * listener by row position. Each item's code is passed as a drawable resource id for its icon, and
 * its name goes to the text view.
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
import com.melnovik.model.NamedCode;

import java.util.List;

public class TypeListAdapter extends RecyclerView.Adapter<TypeListAdapter.IconTextHolder> {

    private final Context context;
    /**
     * Held by reference; the row count follows this list, so the adapter must be notified when it
     * changes.
     */
    private List<NamedCode> items;
    private final TypeAdapterListener listener;

    public TypeListAdapter(Context context, List<NamedCode> items, TypeAdapterListener listener) {

        this.context = context;
        this.items = items;
        this.listener = listener;
    }

    @Override
    public IconTextHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        final View itemView = LayoutInflater.from(context).inflate(R.layout.recycleritem_icon_text, parent, false);

        return new IconTextHolder(itemView, listener);
    }

    @Override
    public void onBindViewHolder(IconTextHolder holder, int position) {

        NamedCode item = items.get(position);

        // The stored position is what onClick reports; it is refreshed on every bind of a recycled
        // holder.
        holder.position = position;

        // setImageResource takes code as a drawable resource id, so the value must name a
        // drawable.
        holder.icon.setImageResource(item.code);
        holder.text.setText(item.name);
    }

    @Override
    public int getItemCount() {

        return items.size();
    }

    public interface TypeAdapterListener {

        void onItemClick(int position);
    }

    public class IconTextHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        ImageView icon;

        TextView text;

        public int position;
        public TypeAdapterListener listener;

        public IconTextHolder(View itemView, TypeAdapterListener listener) {

            super(itemView);

            this.listener = listener;

            icon = (ImageView) itemView.findViewById(R.id.iv_icon);
            text = (TextView) itemView.findViewById(R.id.tv_text);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {

            // Hands over the position from the latest bind, which the listener can use to index
            // its own list.
            listener.onItemClick(position);
        }
    }
}
