/*
 * Lets the user pick one saved Wi-Fi network as a trigger setting and reports it as a network id
 * and name. The list is filled from the system's configured networks once Wi-Fi reports enabled,
 * or restored from saved instance state while Wi-Fi is off. WifiStateReceiver drives the loading
 * and, while Wi-Fi stays on, registers NetworkStateReceiver, which keeps the adapter's connected
 * network id current. Both receivers are dropped when the view leaves the window. The enable
 * button turns Wi-Fi on only until the list can be read, after which the state receiver switches
 * it off again.
 */
package com.melnovik.views.config;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.melnovik.R;
import com.melnovik.adapter.WifiApnAdapter;
import com.melnovik.model.ApnItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class WifiConfigView extends TriggerConfigView implements View.OnClickListener, WifiApnAdapter.OnItemClickListener {
    private final RecyclerView networkList;
    private final LinearLayout emptyView;
    private final LinearLayout enableWifiLayout;
    private final ArrayList<ApnItem> networks;
    private final WifiManager wifiManager;
    private final WifiApnAdapter adapter;
    private NetworkStateReceiver networkStateReceiver;
    private WifiStateReceiver wifiStateReceiver;
    /**
     * Set by a row click or by matching the stored config; getTriggerConfig returns null while it
     * is unset.
     */
    private ApnItem selectedNetwork;
    /**
     * Set by the enable button, so the next enabled state switches Wi-Fi off again instead of
     * starting connection tracking.
     */
    private boolean enableRequested = false;
    /**
     * In create mode rows are never highlighted and hasSelection always reports false.
     */
    protected boolean createMode = false;

    public WifiConfigView(Context context, String[] configValues, SelectionListener selectionListener, Bundle instanceState, boolean createMode) {
        super(context, configValues, selectionListener);
        this.createMode = createMode;

        inflater.inflate(R.layout.triggerconfig_wifi, this);
        networkList = (RecyclerView) findViewById(R.id.rv_apn_list);
        emptyView = (LinearLayout) findViewById(R.id.ll_empty);
        enableWifiLayout = (LinearLayout) findViewById(R.id.ll_enable_wifi);
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // The saved list is used only while Wi-Fi is off. When Wi-Fi is on, the list starts empty
        // and WifiStateReceiver fills it, because the state broadcast is sticky and arrives right
        // after registering.
        if (instanceState != null && !wifiManager.isWifiEnabled()) {
            networks = instanceState.getParcelableArrayList("apnlist");
        } else {
            networks = new ArrayList<ApnItem>();
        }

        networkList.setHasFixedSize(true);
        networkList.setOverScrollMode(RecyclerView.OVER_SCROLL_NEVER);
        networkList.setVerticalScrollBarEnabled(true);
        networkList.setLayoutManager(new LinearLayoutManager(context));
        adapter = new WifiApnAdapter(context, networks, this, createMode);
        networkList.setAdapter(adapter);

        // wifi is off: offer to enable it or use the restored list
        if (!wifiManager.isWifiEnabled()) {
            // With nothing restored, the enable prompt is shown, since this view reads configured
            // networks only after Wi-Fi reports enabled.
            if (networks.size() == 0) {
                enableWifiLayout.setVisibility(View.VISIBLE);
            } else {
                // select active from saved networks
                selectActiveNetwork();
            }
        }
        // check for wifi changes
        wifiStateReceiver = new WifiStateReceiver();
        // Unregistered in onDetachedFromWindow, or earlier in enableWifi when enabling fails; the
        // next enableWifi then registers a new one.
        getContext().registerReceiver(wifiStateReceiver, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));

        findViewById(R.id.enable_wifi).setOnClickListener(this);
    }

    @Override
    public Bundle getInstanceState() {
        Bundle bundle = new Bundle();
        // Saved under the key the constructor reads back, so a view rebuilt with Wi-Fi off shows
        // the same list.
        bundle.putParcelableArrayList("apnlist", networks);
        return bundle;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (wifiStateReceiver != null) {
            getContext().unregisterReceiver(wifiStateReceiver);
            wifiStateReceiver = null;
        }
        if (networkStateReceiver != null) {
            getContext().unregisterReceiver(networkStateReceiver);
            networkStateReceiver = null;
        }
    }

    @Override
    public boolean hasSelection() {
        // Create mode always reports no selection; otherwise the inherited selected flag decides.
        return createMode ? false : selected;
    }

    private void loadNetworks(List<WifiConfiguration> availableNetworks) {
        WifiInfo currentNetwork = wifiManager.getConnectionInfo();
        // The connected network's id reaches the adapter before the list is rebuilt, so the first
        // redraw already knows which row is current.
        adapter.setCurrentId(currentNetwork.getNetworkId());

        // populate list
        networks.clear();
        // A null or empty result skips sorting and selection and leaves the list empty.
        if (availableNetworks != null && availableNetworks.size() > 0) {
            for (WifiConfiguration config : availableNetworks) {
                String SSID = config.SSID;
                // Only a quote pair at both ends is stripped: "Home" in quotes becomes Home, while
                // a name with a single leading quote is kept as is.
                if (SSID.startsWith("\"") && SSID.endsWith("\"")) SSID = SSID.substring(1, SSID.length() - 1);
                networks.add(new ApnItem(config.networkId, SSID));
            }
            // Sort by name
            Collections.sort(networks, new Comparator() {
                @Override
                public int compare(Object item1, Object item2) {
                    return compareByName((ApnItem) item1, (ApnItem) item2);
                }

                public int compareByName(ApnItem item1, ApnItem item2) {
                    // Names are compared in lower case, so alpha sorts before Zeta; a plain
                    // compare would put Zeta first because upper-case letters sort before
                    // lower-case ones.
                    return item1.name.toLowerCase().compareTo(item2.name.toLowerCase());
                }
            });
            // selectActiveNetwork runs after the sort, so the index it finds matches the row order
            // the adapter shows.
            adapter.notifyDataSetChanged();
            selectActiveNetwork();
        } else {
            // show empty view
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Matches configValues[0], parsed as an int, against each networkId. If several match, the
     * last one wins, and a null configValues selects nothing. In create mode the row isn't
     * highlighted, but the selection is still reported.
     */
    private void selectActiveNetwork() {
        int selectedIndex = -1, index = 0;
        for (ApnItem item : networks) {
            if (configValues != null && item.networkId == Integer.valueOf(configValues[0])) {
                selectedNetwork = item;
                selectedIndex = index;
            }
            index++;
        }

        if (selectedIndex != -1) {
            if (!createMode) adapter.setSelectedIndex(selectedIndex);
            updateSelection(true);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.enable_wifi:
                enableWifi();
                break;
        }
    }

    private void enableWifi() {
        enableRequested = true;
        // A receiver dropped by an earlier failed try is registered again, so this try is heard.
        if (wifiStateReceiver == null) {
            wifiStateReceiver = new WifiStateReceiver();
            getContext().registerReceiver(wifiStateReceiver, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));
        }
        // A false result shows a toast and unregisters the receiver; the next press registers a
        // new one through the check above.
        if (!wifiManager.setWifiEnabled(true)) {
            Toast.makeText(getContext(), R.string.error_activate_wifi, Toast.LENGTH_SHORT).show();
            getContext().unregisterReceiver(wifiStateReceiver);
            wifiStateReceiver = null;
        }
    }

    @Override
    public String[] getTriggerConfig() {
        // Yields {networkId, name}, e.g. {"7", "Home"}. The name sits at index 1, which is where
        // WifiPreview reads it.
        return selectedNetwork != null ? new String[]{String.valueOf(selectedNetwork.networkId), selectedNetwork.name} : null;
    }

    @Override
    public String getTriggerName() {
        return selectedNetwork.name;
    }

    @Override
    public int getHelpText() {
        return R.string.help_select_wifi_apn;
    }

    @Override
    public void onItemClick(int position) {
        // The selection is recorded even in create mode; only the highlight is skipped.
        selectedNetwork = networks.get(position);
        updateSelection(true);
        if (!createMode) {
            adapter.setSelectedIndex(position);
            // The whole list is rebound, so the row that was highlighted before is redrawn as
            // well.
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Reacts only to the enabled and disabled states; intermediate states such as enabling are
     * ignored.
     */
    public class WifiStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
                int wifiState = intent.getExtras().getInt(WifiManager.EXTRA_WIFI_STATE);
                if (wifiState == WifiManager.WIFI_STATE_ENABLED) {
                    // The list is loaded only once. A later enable leaves a filled list untouched,
                    // including a restored one.
                    if (networks.size() == 0) {
                        loadNetworks(wifiManager.getConfiguredNetworks());
                        enableWifiLayout.setVisibility(View.GONE);
                    }
                    // After the enable button, Wi-Fi is switched off again once it reports
                    // enabled, and the flag is cleared. Otherwise NetworkStateReceiver is
                    // registered to follow connection changes.
                    if (enableRequested) {
                        wifiManager.setWifiEnabled(false);
                        enableRequested = false;
                    } else {
                        if (networkStateReceiver == null) {
                            networkStateReceiver = new NetworkStateReceiver();
                        }
                        getContext().registerReceiver(networkStateReceiver, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
                    }
                } else if (wifiState == WifiManager.WIFI_STATE_DISABLED) {
                    // With Wi-Fi off no network is connected, so the -1 id clears the
                    // current-network mark.
                    adapter.setCurrentId(-1);
                    adapter.notifyDataSetChanged();

                    if (networkStateReceiver != null) {
                        getContext().unregisterReceiver(networkStateReceiver);
                        networkStateReceiver = null;
                    }
                }
            }
        }
    }

    /**
     * Tracks which saved network is connected. States other than connected and disconnected leave
     * the mark as it is.
     */
    public class NetworkStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            NetworkInfo networkInfo = intent.getExtras().getParcelable(WifiManager.EXTRA_NETWORK_INFO);
            if (networkInfo.getState() == NetworkInfo.State.CONNECTED) {
                WifiInfo wifiInfo = intent.getExtras().getParcelable(WifiManager.EXTRA_WIFI_INFO);
                int connectedNetwork = wifiInfo.getNetworkId();
                adapter.setCurrentId(connectedNetwork);
                adapter.notifyDataSetChanged();
            } else if (networkInfo.getState() == NetworkInfo.State.DISCONNECTED) {
                adapter.setCurrentId(-1);
                adapter.notifyDataSetChanged();
            }
        }
    }
}
