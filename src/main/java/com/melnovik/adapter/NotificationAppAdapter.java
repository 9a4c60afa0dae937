/*
 * Lists LabeledItem apps in a RecyclerView, showing each name, highlighting one row by position
 * and loading each row's icon off the UI thread using the item's value as the key. Every bind
 * starts a new IconLoadTask, which shows a placeholder, asks the IconPack for the icon on a pool
 * thread, and sets the result only if the holder still shows that key. Taps reach a listener with
 * the position last bound to the holder. A construction-time flag picks which row layout every row
 * uses.
 */
package com.melnovik.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melnovik.R;
import com.melnovik.model.LabeledItem;
import com.melnovik.util.IconPack;

import java.util.ArrayList;
import java.util.List;

public class NotificationAppAdapter extends RecyclerView.Adapter<NotificationAppAdapter.AppHolder> {

    /**
     * -1 highlights nothing; setSelectedPosition only stores the index, so the caller must notify
     * the adapter.
     */
    private int selectedPosition = -1;

    private final Context context;
    private final List<LabeledItem> apps;
    private final AdapterListener listener;
    private final IconPack iconLoader;

    protected boolean showCreateTrigger = false;

    private final int selectedColor;

    public NotificationAppAdapter(Context context, ArrayList<LabeledItem> apps, AdapterListener listener, boolean showCreateTrigger, IconPack iconLoader) {

        this.context = context;
        this.apps = apps;
        this.listener = listener;
        this.showCreateTrigger = showCreateTrigger;
        this.iconLoader = iconLoader;

        selectedColor = ContextCompat.getColor(context, R.color.caw_listitem_selected);
    }

    public void setSelectedPosition(int position) {

        selectedPosition = position;
    }

    @Override
    public AppHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        final View itemView = LayoutInflater.from(context).inflate(showCreateTrigger ? R.layout.recycleritem_app_create_trigger : R.layout.recycleritem_app, parent, false);

        return new AppHolder(itemView, listener);
    }

    @Override
    public void onBindViewHolder(AppHolder holder, int position) {

        LabeledItem app = apps.get(position);

        holder.position = position;
        // Recorded before the icon task starts; the task compares its key with it to drop results
        // for a row that has been rebound.
        holder.packageName = app.value;

        holder.label.setText(app.name);

        if (selectedPosition == position) {

            holder.root.setBackgroundColor(selectedColor);

        } else {

            // Transparent clears a highlight left on a recycled row.
            holder.root.setBackgroundColor(Color.TRANSPARENT);
        }

        // THREAD_POOL_EXECUTOR lets loads for several rows run in parallel; nothing is cached
        // here, so every rebind loads the icon again.
        new IconLoadTask(holder).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, app.value);
    }

    @Override
    public int getItemCount() {

        return apps.size();
    }

    public interface AdapterListener {

        void onItemClick(int position);
    }

    public class IconLoadTask extends AsyncTask<String, Void, Drawable> {

        private final AppHolder holder;
        /**
         * Set on the pool thread in doInBackground and read in onPostExecute to match the result
         * with the holder.
         */
        private String key;

        public IconLoadTask(AppHolder holder) {

            this.holder = holder;
        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();

            // Runs on the UI thread before the load, so a recycled row does not keep the previous
            // app's icon while waiting.
            holder.icon.setImageResource(R.drawable.ico_placeholder);
        }

        @Override
        protected Drawable doInBackground(String... tag) {

            key = tag[0];

            // Runs on a pool thread; a null result leaves the placeholder in place.
            return iconLoader.loadIcon(key);
        }

        @Override
        protected void onPostExecute(Drawable icon) {

            showIcon(icon);
        }

        protected void showIcon(Drawable icon) {

            // The holder may have been rebound to another app meanwhile
            if (holder.packageName.equals(key)) {

                if (icon != null) {

                    holder.icon.setImageDrawable(icon);
                }
            }
        }
    }

    public class AppHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        LinearLayout root;

        ImageView icon;

        TextView label;

        public String packageName;
        public int position;
        public AdapterListener listener;

        public AppHolder(View itemView, AdapterListener listener) {

            super(itemView);

            this.listener = listener;

            root = (LinearLayout) itemView.findViewById(R.id.ll_item_root);
            icon = (ImageView) itemView.findViewById(R.id.iv_app_icon);
            label = (TextView) itemView.findViewById(R.id.tv_app_name);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {

            listener.onItemClick(position);
        }
    }
}
