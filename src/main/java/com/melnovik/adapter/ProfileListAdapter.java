/*
 * Shows a list of IdGroup profiles in a RecyclerView. Entries with id -1 and -2 are an info card
 * and an import card, and entries with id 0 or more are real profiles. getItemViewType picks one
 * of four layouts, onCreateViewHolder builds the matching holder, and onBindViewHolder fills only
 * the profile rows. Each profile row holds one icon per trigger type returned by
 * TriggerUtils.getAvailableTriggers, tinted by whether the profile uses that trigger. All holders
 * send taps to the one ProfileListener given to the constructor, and profile rows report the id
 * saved at bind time.
 */
package com.melnovik.adapter;

import android.content.Context;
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
import com.melnovik.model.IdGroup;
import com.melnovik.model.TriggerUtils;

import java.util.ArrayList;

public class ProfileListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final Context context;
    private final ProfileListener listener;
    /**
     * The caller's list object is kept rather than copied, so changes the caller makes to it show
     * up only after the adapter is notified.
     */
    private ArrayList<IdGroup> profiles;
    /**
     * Read once in the constructor. Icon setup at creation and tinting at bind both index into it
     * by slot, so slot i always stands for triggerTypes[i].
     */
    private final int[] triggerTypes;

    public ProfileListAdapter(Context context, ArrayList<IdGroup> profiles, ProfileListener listener) {
        this.context = context;
        this.profiles = profiles;
        this.listener = listener;
        triggerTypes = TriggerUtils.getAvailableTriggers(context.getPackageManager());
    }

    public class InfoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public ProfileListener listener;

        public InfoViewHolder(View itemView, ProfileListener listener) {
            super(itemView);
            this.listener = listener;
            // Only the more-details view is clickable, so taps elsewhere on the card do nothing.
            itemView.findViewById(R.id.v_more_details).setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            listener.onMoreDetails();
        }
    }

    public class ImportViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public ProfileListener listener;

        public ImportViewHolder(View itemView, ProfileListener listener) {
            super(itemView);
            this.listener = listener;
            itemView.findViewById(R.id.v_dismiss).setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.v_dismiss: listener.onDismiss(); break;
            }
        }
    }

    public class ProfileViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public ProfileListener listener;
        /**
         * Written in onBindViewHolder, so a recycled holder reports the profile it now shows and
         * not the one it showed when created.
         */
        public long profileId;
        public TextView nameView;
        public LinearLayout iconContainer;

        public ProfileViewHolder(View itemView, ProfileListener listener) {
            super(itemView);
            this.listener = listener;
            nameView = (TextView) itemView.findViewById(R.id.tv_profile_name);
            iconContainer = (LinearLayout) itemView.findViewById(R.id.ll_trigger_list);
            nameView.setOnClickListener(this);
            // The name view and the whole row share this listener, and onClick tells them apart by
            // view id.
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tv_profile_name:
                    listener.onNameClick(profileId);
                    break;
                default:
                    listener.onItemClick(profileId);
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Worked trace for ids [-1, -2, 5, 7]: positions 0 and 1 give 2 and 3, position 2 gives 1
        // because profiles.get(1).id is negative, and position 3 gives 0. For [-1, 5], position 1
        // gets the headline. The headline rule looks back only at positions 0 and 1, so it marks
        // the first profile only when the cards sit at the front.
        final IdGroup profile = profiles.get(position);
        // 2 = info card, 3 = import card, 1 = first real profile (with headline), 0 = other profiles
        return profile.id == -1 ? 2 : (profile.id == -2 ? 3 :
                (position == 0 || (position == 1 && profiles.get(0).id < 0) ||
                        (position == 2 && profiles.get(1).id < 0)) ? 1 : 0);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 2) {
            final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recyclerview_info_widget, parent, false);
            return new InfoViewHolder(view, listener);
        } else if (viewType == 3) {
            final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recyclerview_info_nova_import, parent, false);
            return new ImportViewHolder(view, listener);
        } else {
            // Both profile layouts must hold ll_trigger_list with only ImageView children, because
            // the loop below casts every child.
            final View view = LayoutInflater.from(parent.getContext()).inflate(
                    viewType == 1 ? R.layout.recycleview_item_profile_with_headline : R.layout.recycleview_item_profile, parent, false);
            // Icons are set at creation because triggerTypes never changes. Slots beyond the
            // available triggers are hidden, so 5 slots with 3 triggers leaves 2 GONE.
            final LinearLayout iconContainer = (LinearLayout) view.findViewById(R.id.ll_trigger_list);
            for (int i = 0; i < iconContainer.getChildCount(); i++) {
                final ImageView iconView = (ImageView) iconContainer.getChildAt(i);
                if (i < triggerTypes.length) {
                    iconView.setImageResource(TriggerUtils.getIconRes18(triggerTypes[i], context));
                } else {
                    iconView.setVisibility(View.GONE);
                }
            }
            return new ProfileViewHolder(view, listener);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final IdGroup profile = profiles.get(position);
        // Info and import cards are skipped, since all their content comes from their layouts.
        if (profile.id >= 0) {
            final ProfileViewHolder profileHolder = (ProfileViewHolder) holder;
            profileHolder.nameView.setText(profile.name);
            final LinearLayout iconContainer = profileHolder.iconContainer;
            for (int i = 0; i < iconContainer.getChildCount(); i++) {
                final ImageView iconView = (ImageView) iconContainer.getChildAt(i);
                // Slots past triggerTypes.length were made GONE at creation and are left alone
                // here.
                if (i < triggerTypes.length) {
                    if (profile.triggerTypes.contains(triggerTypes[i])) {
                        // MULTIPLY multiplies the icon's pixels by the color. The accent color
                        // marks a trigger the profile uses, and the inactive color marks one it
                        // does not use.
                        iconView.setColorFilter(ContextCompat.getColor(context, R.color.caw_colorAccent), PorterDuff.Mode.MULTIPLY);
                    } else {
                        iconView.setColorFilter(ContextCompat.getColor(context, R.color.caw_icon_inactive), PorterDuff.Mode.MULTIPLY);
                    }
                }
            }
            profileHolder.profileId = profile.id;
        }
    }

    @Override
    public int getItemCount() {
        return profiles.size();
    }

    public interface ProfileListener {
        void onItemClick(long profileId);
        void onNameClick(long profileId);
        void onMoreDetails();
        void onDismiss();
    }
}
