/*
 * Lists Dimension items in a RecyclerView as rows of two text lines, with no click handling.
 */
package com.melnovik.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melnovik.R;
import com.melnovik.model.Dimension;

import java.util.List;

public class HelpAdapter extends RecyclerView.Adapter<HelpAdapter.HelpHolder> {

    private final Context context;
    private List<Dimension> items;

    /**
     * The list is held by reference, so the caller must notify the adapter after changing it.
     */
    public HelpAdapter(Context context, List<Dimension> items) {

        this.context = context;
        this.items = items;
    }

    @Override
    public HelpHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        final View itemView = LayoutInflater.from(context).inflate(R.layout.recycleritem_help, parent, false);

        return new HelpHolder(itemView);
    }

    @Override
    public void onBindViewHolder(HelpHolder holder, int position) {

        Dimension item = items.get(position);

        // The title line shows the item's width field and the body line its height field.
        holder.title.setText(item.width);
        holder.text.setText(item.height);
    }

    @Override
    public int getItemCount() {

        return items.size();
    }

    public class HelpHolder extends RecyclerView.ViewHolder {

        TextView title;
        TextView text;

        public HelpHolder(View itemView) {

            super(itemView);

            title = (TextView) itemView.findViewById(R.id.tv_title);
            text = (TextView) itemView.findViewById(R.id.tv_text);
        }
    }
}
