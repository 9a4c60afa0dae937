/*
 * Lists the paired Bluetooth devices, marks those currently connected, and lets the user pick one,
 * whose address and name become the trigger config. On creation it either restores a saved list
 * while Bluetooth is off, or asks five profile proxies for connected devices, merges those with
 * stored addresses and then loads and sorts the bonded devices. Two receivers keep the view
 * current: AdapterStateReceiver rebuilds the list when Bluetooth turns on and clears the marks
 * when it turns off, and AclReceiver adds or drops addresses as links come and go.
 * connectedAddresses is the set that all of these paths write and hand to the adapter.
 */
package com.melnovik.views.config;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melnovik.R;
import com.melnovik.adapter.DeviceListAdapter;
import com.melnovik.model.DeviceInfo;
import com.melnovik.trigger.TriggerManager;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

public class BluetoothTriggerView extends TriggerConfigView implements View.OnClickListener, DeviceListAdapter.DeviceSelectionListener {
    /**
     * Addresses shown as connected. Profile callbacks fill it, a merge adds the stored hidden
     * addresses, AclReceiver keeps it in step, and it is cleared when Bluetooth turns off.
     */
    private final HashSet<String> connectedAddresses = new HashSet<>();
    private final BluetoothAdapter bluetoothAdapter;
    private final TriggerManager deviceRegistry;
    /**
     * Filled in place rather than reassigned, and deviceAdapter is notified after each refill.
     */
    private final ArrayList<DeviceInfo> devices;
    private final RecyclerView deviceList;
    private final DeviceListAdapter deviceAdapter;
    private final LinearLayout errorView, btDisabledView;
    private final TextView errorText;
    private DeviceInfo selectedDevice = null;
    private AdapterStateReceiver stateReceiver;
    private AclReceiver aclReceiver;
    /**
     * Counts profile-proxy callbacks from getActiveDevices. The fifth one triggers the merge
     * unless the timeout has already run it.
     */
    private int profileCallbackCount = 0;
    /**
     * Set by the 500 ms timeout so that callbacks arriving later do not merge a second time.
     */
    private boolean timedOut = false;
    private boolean disablingBluetooth = false;
    protected boolean createMode = false;

    public BluetoothTriggerView(final Context context, final String[] config, final SelectionListener listener, final Bundle instanceState, final boolean createMode) {
        super(context, config, listener);

        // In create mode no row is highlighted and hasSelection stays false.
        this.createMode = createMode;

        inflater.inflate(R.layout.triggerconfig_bluetooth, this);
        deviceRegistry = TriggerManager.getInstance(context);

        deviceList = (RecyclerView) findViewById(R.id.rv_device_list);
        errorView = (LinearLayout) findViewById(R.id.ll_error);
        errorText = (TextView) findViewById(R.id.tv_error_msg);
        btDisabledView = (LinearLayout) findViewById(R.id.ll_enable_bt);

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // A saved list is reused only while Bluetooth is off, so the last known devices still
        // show; with Bluetooth on, the list is rebuilt from live data.
        if (instanceState != null && bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
            devices = instanceState.getParcelableArrayList("btdevices");
        } else {
            devices = new ArrayList<>();
        }

        deviceList.setHasFixedSize(true);
        deviceList.setOverScrollMode(RecyclerView.OVER_SCROLL_NEVER);
        deviceList.setVerticalScrollBarEnabled(true);

        deviceList.setLayoutManager(new LinearLayoutManager(context));
        deviceAdapter = new DeviceListAdapter(context, devices, this, createMode);
        deviceList.setAdapter(deviceAdapter);

        if (bluetoothAdapter == null) {
            errorText.setText(R.string.error_no_bt_adapter_found);
            errorView.setVisibility(VISIBLE);
        } else {
            // The list is shown when the adapter is on or a restored list exists. An empty list on
            // an enabled adapter starts the connected-device query, while a restored list only
            // needs its selection restored.
            if (bluetoothAdapter.isEnabled() || devices.size() != 0) {
                if (devices.size() == 0) {
                    getActiveDevices();
                } else {
                    selectInitialDevice();
                }

                // One receiver object is registered for both ACL actions, and onDetachedFromWindow
                // removes both registrations with a single unregisterReceiver call.
                aclReceiver = new AclReceiver();
                getContext().registerReceiver(aclReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED));
                getContext().registerReceiver(aclReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED));
            } else {
                btDisabledView.setVisibility(VISIBLE);
            }

            // Registered even while Bluetooth is off, so the list can be built once the user turns
            // it on.
            stateReceiver = new AdapterStateReceiver();
            getContext().registerReceiver(stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));

            findViewById(R.id.enable_bt).setOnClickListener(this);
        }
    }

    /**
     * Saves the current list under "btdevices", which the constructor reads back only when
     * Bluetooth is off.
     */
    @Override
    public Bundle getInstanceState() {
        Bundle btState = new Bundle();
        btState.putParcelableArrayList("btdevices", devices);
        return btState;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (stateReceiver != null) {
            getContext().unregisterReceiver(stateReceiver);
        }

        if (aclReceiver != null) {
            getContext().unregisterReceiver(aclReceiver);
        }
    }

    /**
     * In create mode this reports no selection, even after updateSelection(true).
     */
    @Override
    public boolean hasSelection() {
        return !createMode && selected;
    }

    private void getActiveDevices() {
        // We look at the result of five profile proxies. Since they are returned asynchronously
        // we count the result callbacks to know when all results have arrived.
        // If the timeout hits first, completion runs with the results that have arrived so far.
        profileCallbackCount = 0;
        timedOut = false;

        final BluetoothProfile.ServiceListener profileListener = new BluetoothProfile.ServiceListener() {
            @Override
            public void onServiceConnected(int profile, BluetoothProfile proxy) {
                profileCallbackCount++;

                // Only devices in STATE_CONNECTED are added; an address reported by several
                // profiles is kept once because this is a set.
                for (BluetoothDevice device : proxy.getDevicesMatchingConnectionStates(new int[]{BluetoothProfile.STATE_CONNECTED})) {
                    connectedAddresses.add(device.getAddress());
                }

                if (!timedOut && profileCallbackCount >= 5) {
                    mergeConnectedAddresses(connectedAddresses);
                }

                // Each proxy is closed once it has been read, whether or not this callback ran the
                // merge.
                bluetoothAdapter.closeProfileProxy(profile, proxy);
            }

            @Override
            public void onServiceDisconnected(int profile) {
            }
        };

        bluetoothAdapter.getProfileProxy(getContext(), profileListener, BluetoothProfile.HEALTH);
        bluetoothAdapter.getProfileProxy(getContext(), profileListener, BluetoothProfile.HEADSET);
        bluetoothAdapter.getProfileProxy(getContext(), profileListener, BluetoothProfile.A2DP);
        // The last two profiles are requested by raw numeric id; the listener treats all five the
        // same.
        bluetoothAdapter.getProfileProxy(getContext(), profileListener, 4);
        bluetoothAdapter.getProfileProxy(getContext(), profileListener, 5);

        // Give it half a second, otherwise give up and display devices anyway
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs once after 500 ms. If all five callbacks already merged it does nothing;
                // otherwise it merges whatever has arrived and stops later callbacks from merging.
                if (profileCallbackCount < 5) {
                    timedOut = true;
                    mergeConnectedAddresses(connectedAddresses);
                }
            }
        }, 500);
    }

    /**
     * The argument passed is the connectedAddresses field itself, so adding the hidden addresses
     * grows the shared set too. Newly connected addresses are saved into the stored discoverable
     * set before the bonded list is rebuilt.
     */
    private void mergeConnectedAddresses(final HashSet<String> connectedAddresses) {
        final HashSet<String> discoverableAddresses = deviceRegistry.getPrefs().getDiscoverableBtDevices();
        discoverableAddresses.addAll(connectedAddresses);
        deviceRegistry.getPrefs().setDiscoverableBtDevices(discoverableAddresses);
        connectedAddresses.addAll(deviceRegistry.getPrefs().getActiveHiddenBtDevices());
        // Example: connected {A} and stored hidden {B} give the adapter {A, B} to mark.
        deviceAdapter.setSelectedAddresses(connectedAddresses);
        populateBondedDevices(bluetoothAdapter.getBondedDevices());
    }

    private void populateBondedDevices(final Set<BluetoothDevice> pairedDevices) {
        // Cleared first so that a repeat call, such as after Bluetooth turns on, does not add
        // duplicate rows. Devices with an empty address are skipped.
        devices.clear();

        if (pairedDevices.size() > 0) {
            for (final BluetoothDevice device : pairedDevices) {
                final String hwAddress = device.getAddress();

                if (!TextUtils.isEmpty(hwAddress)) {
                    devices.add(new DeviceInfo(resolveDeviceName(device), hwAddress));
                }
            }
        }

        if (devices.size() > 0) {
            // Sorted by lower-cased name, so "beta" and "Alpha" end up in the order Alpha, beta.
            // The raw Comparator casts each element to DeviceInfo.
            Collections.sort(devices, new Comparator() {
                @Override
                public int compare(final Object deviceInfo1, final Object deviceInfo2) {
                    return compareNames((DeviceInfo) deviceInfo1, (DeviceInfo) deviceInfo2);
                }

                public int compareNames(final DeviceInfo deviceInfo1, final DeviceInfo deviceInfo2) {
                    return deviceInfo1.name.toLowerCase().compareTo(deviceInfo2.name.toLowerCase());
                }
            });
            deviceAdapter.notifyDataSetChanged();
            // The selection is restored only after sorting, because it is stored as a row
            // position.
            selectInitialDevice();

        } else {
            // With no usable paired device, the error panel is shown.
            errorText.setText(R.string.error_no_bt_devices_found);
            errorView.setVisibility(VISIBLE);
        }
    }

    private String resolveDeviceName(final BluetoothDevice device) {
        /*
         * Prefer the device's alias name over its plain name where available.
         */
        String name = device.getName();

        try {
            // getAliasName is looked up by reflection. Where it is missing or fails, the exception
            // is printed and the plain name is kept.
            final Method method = device.getClass().getMethod("getAliasName");

            if (method != null) {
                name = (String) method.invoke(device);
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }

        // A null or empty name from either source falls back to the unknown-device string.
        if (TextUtils.isEmpty(name)) {
            name = getContext().getString(R.string.trigger_bt_unknown_device);
        }
        return name;
    }

    private void selectInitialDevice() {
        int index = 0;
        int selection = -1;

        // The loop does not stop at the first match, so with duplicate addresses the last matching
        // row wins. configValues[0] is read as the stored address.
        for (DeviceInfo device : devices) {
            if (configValues != null && device.address.equals(configValues[0])) {
                selectedDevice = device;
                selection = index;
            }
            index++;
        }

        // No match leaves the selection and its validity unchanged. In create mode the row is not
        // highlighted, but the listener is still told the choice is valid.
        if (selection != -1) {
            if (!createMode) {
                deviceAdapter.setSelectedPosition(selection);
            }
            updateSelection(true);
        }
    }

    private void enableBluetooth() {
        disablingBluetooth = true;

        // A receiver dropped by an earlier failed try is registered again, so this try is heard.
        if (stateReceiver == null) {
            stateReceiver = new AdapterStateReceiver();
            getContext().registerReceiver(stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        }

        // If enable() refuses, the state receiver is unregistered and nulled, so the next tap
        // registers a fresh one.
        if (!bluetoothAdapter.enable()) {
            Toast.makeText(getContext(), R.string.error_activate_bt, Toast.LENGTH_SHORT).show();
            getContext().unregisterReceiver(stateReceiver);
            stateReceiver = null;
        }
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.enable_bt:
                enableBluetooth();
                break;
            default:
                break;
        }
    }

    @Override
    public String[] getTriggerConfig() {
        // Config is [address, name], or null while nothing has been picked.
        return selectedDevice != null ? new String[]{selectedDevice.address, selectedDevice.name} : null;
    }

    @Override
    public String getTriggerName() {
        return selectedDevice.name;
    }

    @Override
    public int getHelpText() {
        return R.string.help_select_bt_device;
    }

    @Override
    public void onItemClick(int position) {
        // position indexes devices as currently listed and sorted.
        selectedDevice = devices.get(position);
        updateSelection(true);

        if (!createMode) {
            deviceAdapter.setSelectedPosition(position);
            deviceAdapter.notifyDataSetChanged();
        }
    }

    public class AdapterStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Only STATE_ON and STATE_OFF are acted on; intermediate states fall through with no
            // change.
            if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                final int state = intent.getExtras().getInt(BluetoothAdapter.EXTRA_STATE);

                if (state == BluetoothAdapter.STATE_ON) {
                    // Turning on rebuilds the list from the bonded devices, and
                    // populateBondedDevices restores the selection.
                    populateBondedDevices(bluetoothAdapter.getBondedDevices());
                    btDisabledView.setVisibility(GONE);

                    if (disablingBluetooth) {
                        bluetoothAdapter.disable();
                        disablingBluetooth = false;
                    } else {
                        // Registered only when absent, so repeated STATE_ON broadcasts do not
                        // register it twice.
                        if (aclReceiver == null) {
                            aclReceiver = new AclReceiver();
                            getContext().registerReceiver(aclReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED));
                            getContext().registerReceiver(aclReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED));
                        }
                    }
                } else if (state == BluetoothAdapter.STATE_OFF) {
                    // With Bluetooth off, the connected marks and the adapter's selection are
                    // cleared. Nulling aclReceiver lets the next STATE_ON register it again.
                    connectedAddresses.clear();
                    deviceAdapter.clearSelection();

                    if (aclReceiver != null) {
                        getContext().unregisterReceiver(aclReceiver);
                        aclReceiver = null;
                    }
                }
            }
        }
    }

    public class AclReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final BluetoothDevice device = intent.getExtras().getParcelable(BluetoothDevice.EXTRA_DEVICE);
            boolean changed = false;

            if (intent.getAction().equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {
                // add and remove report whether membership changed, so a repeated connect or a
                // disconnect of an unlisted address causes no redraw.
                changed = connectedAddresses.add(device.getAddress());
            } else if (intent.getAction().equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
                changed = connectedAddresses.remove(device.getAddress());
            }

            if (changed) {
                deviceAdapter.setSelectedAddresses(connectedAddresses);
                deviceAdapter.notifyDataSetChanged();
            }
        }
    }
}
