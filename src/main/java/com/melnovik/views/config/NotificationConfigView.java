package com.melnovik.views.config;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;

import com.melnovik.R;
import com.melnovik.model.LabeledItem;
import com.melnovik.adapter.NotificationAppAdapter;
import com.melnovik.util.IconPack;

import java.util.ArrayList;

/**
 * Allows to select an app for detecting notifications
 */

public class NotificationConfigView extends TriggerConfigView implements View.OnClickListener,
NotificationAppAdapter.AdapterListener {

    /**
     * Full app list. onItemClick and selectAppByPackage both index into this list.
     */
    private ArrayList<LabeledItem> apps = new ArrayList<>();

    private final RecyclerView appList;

    private final ArrayList<LabeledItem> visibleApps;

    private final NotificationAppAdapter adapter;

    private final LinearLayout accessPrompt;

    private LabeledItem selectedApp;

    protected boolean createMode = false;

    /**
     * Creates a new notification view
     *
     * @param context The context to inflate views from
     * @param savedConfig The config to restore, or null for default values
     * @param savedExtras Additional information like an instance state
     * @param allApps App list which should be shown
     * @param createMode True in the create wizard, where no row is highlighted
     * @param selectedIconPack The icon pack passed to the adapter
     */
    public NotificationConfigView(Context context, String[] savedConfig, SelectionListener parent, Bundle savedExtras,
            ArrayList<LabeledItem> allApps, boolean createMode, IconPack selectedIconPack) {
        // Inflate settings for this trigger
        super(context, savedConfig, parent);
        apps = allApps;
        this.createMode = createMode;
        inflater.inflate(R.layout.triggerconfig_notification, this);

        // Fetch views and set filter values
        appList = (RecyclerView) findViewById(R.id.rv_app_list);
        accessPrompt = (LinearLayout) findViewById(R.id.ll_enable_notification_access);

        visibleApps = new ArrayList<>();
        // Access is detected by finding this package's name in the secure setting. Without it the
        // list stays empty and the prompt shows.
        String listeners = Settings.Secure.getString(context.getContentResolver(), "enabled_notification_listeners");
        if (listeners != null && listeners.contains(context.getPackageName())) {
            visibleApps.addAll(allApps);
        } else {
            accessPrompt.setVisibility(VISIBLE);
        }

        appList.setHasFixedSize(true); // Performance improvement
        appList.setOverScrollMode(RecyclerView.OVER_SCROLL_NEVER);
        appList.setVerticalScrollBarEnabled(true);
        appList.setLayoutManager(new LinearLayoutManager(context));
        // visibleApps is the list handed to the adapter, so refresh refills this same list rather
        // than assigning a new one.
        adapter = new NotificationAppAdapter(context, visibleApps, this, createMode, selectedIconPack);
        appList.setAdapter(adapter);

        if (savedConfig != null) {
            selectAppByPackage(savedConfig[0]);
        }

        // Add listener for sub view
        findViewById(R.id.bt_configure_notification_listener).setOnClickListener(this);
    }

    @Override
    public void refresh() {
        String listeners = Settings.Secure.getString(getContext().getContentResolver(), "enabled_notification_listeners");
        if (listeners != null && listeners.contains(getContext().getPackageName())) {
            accessPrompt.setVisibility(GONE);
            // Refilled from apps in the same order, so adapter positions equal indices into apps.
            visibleApps.clear();
            visibleApps.addAll(apps);
            adapter.notifyDataSetChanged();
        } else {
            accessPrompt.setVisibility(VISIBLE);
        }
    }

    @Override
    public boolean hasSelection() {
        // In create mode, this reports no selection even after an app was chosen.
        if (createMode) {
            return false;
        } else {
            return selected;
        }
    }

    private void selectAppByPackage(String pkg) {
        int selectedIndex = -1;
        int currentIndex = 0;

        // linear search for the app with the given package
        for (LabeledItem app : apps) {
            if (app.value.equals(pkg)) {
                selectedIndex = currentIndex;
                selectedApp = app;
                break;
            }
            currentIndex++;
        }

        // A package that is not in apps leaves selectedApp null and reports no selection.
        if (selectedIndex != -1) {
            if (!createMode) {
                adapter.setSelectedPosition(selectedIndex);
                adapter.notifyDataSetChanged();
            }
            updateSelection(true);
        }
    }

    @Override
    public String[] getTriggerConfig() {
        return (selectedApp != null ? (new String[] { selectedApp.value, selectedApp.name }) : null);
    }

    @Override
    public String getTriggerName() {
        // Needs selectedApp to be set, otherwise this throws.
        return (selectedApp.name + " " + getContext().getString(R.string.trigger_notification_name_appendix));
    }

    @Override
    public int getHelpText() {
        return R.string.help_select_notification_app;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.bt_configure_notification_listener:
            getContext().startActivity(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"));
            break;
        default:
            break;
        }
    }

    @Override
    public void onItemClick(int pos) {
        // pos can be used as an index into apps because visibleApps is either empty or all of apps
        // in order.
        selectedApp = apps.get(pos);
        updateSelection(true);
        if (!createMode) {
            adapter.setSelectedPosition(pos);
            adapter.notifyDataSetChanged();
        }
    }

}
