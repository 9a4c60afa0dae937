/*
 * Lists trigger type ids, each with an icon, a name and a description looked up through
 * TriggerUtils. A tap is reported to a TypeListener as the type id and position. createMode picks
 * one of two row layouts for every holder, and purchased decides whether combined type 13 shows a
 * buy badge. Both flags are final, so changing either one needs a new adapter.
 */
package com.melnovik.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melnovik.R;
import com.melnovik.model.TriggerUtils;

import java.util.ArrayList;

public class TriggerTypeAdapter extends RecyclerView.Adapter {
    private final Context context;
    private final TypeListener listener;
    /**
     * Read only in onCreateTypeViewHolder, and viewType is ignored there, so all rows share one
     * layout.
     */
    private final boolean createMode;
    private final boolean purchased;
    private ArrayList<Integer> types;

    public class TypeViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public int typeId;
        /**
         * Set on each bind, so a recycled holder reports the row it now shows.
         */
        public int position;
        public TypeListener listener;
        public LinearLayout rootView;
        public ImageView iconView;
        public TextView nameView;
        public TextView descriptionView;
        public ImageView buyNowIcon;

        public TypeViewHolder(View view, TypeListener listener) {
            super(view);
            this.listener = listener;
            rootView = (LinearLayout) view.findViewById(R.id.ll_item_root);
            iconView = (ImageView) view.findViewById(R.id.iv_trigger_type);
            nameView = (TextView) view.findViewById(R.id.tv_triggertype_name);
            descriptionView = (TextView) view.findViewById(R.id.tv_triggertype_description);
            buyNowIcon = (ImageView) view.findViewById(R.id.iv_buy_now);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
                listener.onTypeClick(typeId, position);
        }
    }

    public TriggerTypeAdapter(Context context, ArrayList<Integer> types,
            TypeListener listener, boolean createMode, boolean purchased) {
        this.context = context;
        this.types = types;
        this.listener = listener;
        this.createMode = createMode;
        this.purchased = purchased;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return onCreateTypeViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because every holder comes from onCreateTypeViewHolder.
        bindType((TypeViewHolder)holder, position);
    }

    public TypeViewHolder onCreateTypeViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(context).inflate(
                createMode ? R.layout.recycleview_item_triggertype_create_trigger :
                        R.layout.recycleview_item_triggertype, parent, false);
        return new TypeViewHolder(view, listener);
    }

    public void bindType(TypeViewHolder holder, int position) {
        final int triggerType = types.get(position);
        holder.typeId = triggerType;
        holder.position = position;
        // Icon, name and description are all looked up from the type id alone, so two rows with
        // the same id look the same.
        holder.iconView.setImageResource(TriggerUtils.getIconRes36(triggerType, context));
        holder.nameView.setText(TriggerUtils.getTriggerName(context, triggerType));
        holder.descriptionView.setText(TriggerUtils.getTriggerDescription(context, triggerType));
        // Combined triggers (type 13) show a purchase badge when not yet unlocked
        if (triggerType == 13 && !purchased) {
            holder.buyNowIcon.setVisibility(View.VISIBLE);
        } else {
            // Hidden here as well, so a holder recycled from an unpurchased type 13 row does not
            // keep showing the badge.
            holder.buyNowIcon.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return types.size();
    }

    public interface TypeListener {
        void onTypeClick(int triggerType, int position);
    }
}
