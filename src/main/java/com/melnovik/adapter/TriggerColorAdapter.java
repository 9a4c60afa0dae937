/*
 * Lists trigger types, each with its name and a color swatch, and reports a tap to a ColorListener
 * as the trigger type and position. The swatch color comes from three places, in order: the shared
 * colorMap of pending edits, the stored preference for that type, and the trigger's default color.
 * Because colorMap is read again on every bind, the caller can put a new color in it and rebind
 * the row to show that color.
 */
package com.melnovik.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnovik.R;
import com.melnovik.config.WidgetConfig;
import com.melnovik.model.TriggerUtils;
import com.melnovik.prefs.PreferencesStore;
import com.melnovik.util.AndroidUtils;
import com.melnovik.util.CountryUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class TriggerColorAdapter extends RecyclerView.Adapter {
    private final Context context;
    private final ColorListener listener;
    /**
     * Pending colors keyed by trigger type. A value equal to WidgetConfig.noValueSentinel counts as
     * unset.
     */
    private final HashMap<Integer,Integer> colorMap;
    /**
     * Row order comes from this list, and position i shows triggerTypes.get(i).
     */
    private ArrayList<Integer> triggerTypes;

    public class ColorViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public int triggerType;
        public int position;
        public ColorListener listener;
        public ImageView colorIcon;
        public TextView nameView;

        public ColorViewHolder(View view, ColorListener listener) {
            super(view);
            this.listener = listener;
            colorIcon = (ImageView) view.findViewById(R.id.iv_trigger_color);
            nameView = (TextView) view.findViewById(R.id.tv_triggertype_name);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            listener.onColorClick(triggerType, position);
        }
    }

    public TriggerColorAdapter(Context context, ArrayList<Integer> triggerTypes, HashMap<Integer,Integer> colorMap,
            ColorListener listener) {
        this.context = context;
        this.triggerTypes = triggerTypes;
        this.listener = listener;
        // The caller's map object is kept rather than copied, so entries the caller adds later are
        // seen on the next bind.
        this.colorMap = colorMap;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return onCreateColorViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only builds ColorViewHolder instances.
        bindColor((ColorViewHolder) holder, position);
    }

    public ColorViewHolder onCreateColorViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(context).inflate(R.layout.recycleview_item_trigger_color, parent, false);
        return new ColorViewHolder(view, listener);
    }

    public void bindColor(ColorViewHolder holder, int position) {
        final int triggerType = triggerTypes.get(position);
        holder.triggerType = triggerType;
        // Type and position are stored on each bind so the click callback reports the row currently
        // shown.
        holder.position = position;
        holder.nameView.setText(TriggerUtils.getTriggerName(context, triggerType));
        // Color lookup order: pending changes, stored preference, trigger default
        int color = WidgetConfig.noValueSentinel;
        if (colorMap.containsKey(triggerType)) {
            // A mapped sentinel value counts the same as a missing key and falls through to the
            // preference lookup.
            color = colorMap.get(triggerType);
        }
        if (color == WidgetConfig.noValueSentinel) {
            // The key joins a fixed prefix and the type number, so type 4 reads "trigger_color_4".
            color = PreferencesStore.getInstance(context).getIntPref(
                    "trigger_color_" + triggerType, WidgetConfig.noValueSentinel);
        }
        if (color == WidgetConfig.noValueSentinel) {
            color = TriggerUtils.getTriggerColor(context, triggerType);
        }
        // The filter gets the color after AndroidUtils.stripAlpha, and the alpha byte is applied
        // to the image on its own. For 0x80FF0000, Color.alpha gives 128.
        holder.colorIcon.setColorFilter(AndroidUtils.stripAlpha(color));
        CountryUtils.setImageAlpha(holder.colorIcon, Color.alpha(color));
    }

    @Override
    public int getItemCount() {
        return triggerTypes.size();
    }

    public interface ColorListener {
        void onColorClick(int triggerType, int position);
    }
}
