/*
 * Shows a grid of installed apps and stored shortcuts in a Material dialog, lets the user pick
 * several of them, and passes the result to the host activity through AppSelectCallbacks.
 * newInstance puts the values into the arguments, onCreate reads them back, and onCreateDialog
 * builds the adapter. After that, the adapter's selected keys are the one source of the selection
 * for saving state, enabling OK and building the final result. Shortcut keys take the form
 * "sc:<id>". The host adds new shortcuts through addShortcut after it receives
 * onAddShortcutRequested.
 */
package com.melnovik.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.melnovik.R;
import com.melnovik.adapter2.AppGridAdapter;
import com.melnovik.config.WidgetConfig;
import com.melnovik.model.LabeledItem;
import com.melnovik.model.ShortcutInfo;
import com.melnovik.util.IconPack;

import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

import java.util.ArrayList;
import java.util.List;

public class AppSelectDialog extends DialogFragment implements MaterialDialog.SingleButtonCallback {
	/**
	 * Not used here beyond being passed back unchanged in onAppsSelected, so the host knows which
	 * trigger the selection belongs to.
	 */
	private long triggerId;
	private ArrayList<LabeledItem> installedApps;
	private String[] selectedApps;
	/**
	 * Sets only the starting enabled state of OK; after that, taps and addShortcut change the
	 * button directly.
	 */
	private boolean hasSelection;
	private StickyGridHeadersGridView gridView;
	private AppSelectCallbacks callbacks;
	private AppGridAdapter adapter;
	private MaterialDialog dialog;
	private ArrayList<ShortcutInfo> shortcuts;

	/**
	 * All four values go into the arguments bundle so they survive the fragment being recreated;
	 * only the selection is also written in onSaveInstanceState.
	 */
	public static AppSelectDialog newInstance(long triggerId, String[] selectedApps,ArrayList<LabeledItem> installedApps,ArrayList<ShortcutInfo> shortcuts){
		AppSelectDialog dialog = new AppSelectDialog();
		Bundle args = new Bundle();
		args.putLong("triggerId", triggerId);
		args.putStringArray("selectedapps", selectedApps);
		args.putParcelableArrayList("installedapps",installedApps);
		args.putParcelableArrayList("mShortcuts", shortcuts);
		dialog.setArguments(args);
		return dialog;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A saved selection wins over the arguments, so picks made before a configuration change
		// are kept.
		if(savedInstanceState != null) {
			this.selectedApps = savedInstanceState.getStringArray("selectedapps");
		} else {
			this.selectedApps = getArguments().getStringArray("selectedapps");
		}
		this.triggerId = getArguments().getLong("triggerId");
		this.installedApps = getArguments().getParcelableArrayList("installedapps");
		this.shortcuts = getArguments().getParcelableArrayList("mShortcuts");
		// A null array and an empty array both count as no selection, so OK starts disabled in
		// either case.
		this.hasSelection = selectedApps != null && selectedApps.length > 0;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Relies on the adapter created in onCreateDialog; the keys saved here are what onCreate
		// reads back on recreation.
		outState.putStringArray("selectedapps", adapter.getSelectedKeys());
	}
	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The host activity must implement AppSelectCallbacks; otherwise attaching fails with a
		// ClassCastException that names the context.
		try {
            callbacks = (AppSelectCallbacks) context;
        } catch (ClassCastException castException) {
            throw new ClassCastException(context.toString()
                    + " must implement AppSelectDialog.AppSelectCallbacks");
        }
	}
	
	@SuppressLint("InflateParams")
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View v = inflater.inflate(R.layout.v_app_grid, null);
		gridView = (StickyGridHeadersGridView) v.findViewById(R.id.gv_applist);
		
		adapter = new AppGridAdapter(getActivity(),inflater,installedApps,selectedApps,shortcuts,WidgetConfig.maxSelectedApps, callbacks.getIconPackManager(), false);
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				// The position right after the shortcuts requests a new shortcut
				if(position == shortcuts.size()){
					callbacks.onAddShortcutRequested();
				} else {
					// toggleSelection returns the selected count after the toggle, and OK stays
					// enabled only while at least one item is picked.
					int selectedCount = adapter.toggleSelection(view, position);
					if(selectedCount > 0) {
						enablePositive();
					} else {
						disablePositive();
					}
				}
				
			}
    
}); 
		
		this.dialog = new MaterialDialog.Builder(getActivity())
			.title(R.string.dialog_select_apps_title)
			.customView(v,false)
			.negativeText(R.string.dialog_cancel)
			.positiveText(R.string.dialog_ok)
			.onPositive(this)
			.build();
		this.dialog.getActionButton(DialogAction.POSITIVE).setEnabled(hasSelection);
		return this.dialog;
	}

	private void disablePositive() {
		dialog.getActionButton(DialogAction.POSITIVE).setEnabled(false);
	}

	private void enablePositive() {
		dialog.getActionButton(DialogAction.POSITIVE).setEnabled(true);
	}
	
	public void addShortcut(ShortcutInfo shortcut) {
		// The new id is one more than the largest existing id, e.g. ids 2 and 5 give 6, and an
		// empty list gives 1; the shortcut is then stored and marked selected under its "sc:" key.
		long maxId = 0;
		for(ShortcutInfo aShortcut : shortcuts) {
			maxId = aShortcut.id > maxId ? aShortcut.id : maxId;
		}
		shortcut.id = ++maxId;
		shortcuts.add(shortcut);
		adapter.addSelected("sc:" + shortcut.id);
		adapter.notifyDataSetChanged();
		if(adapter.getSelectedKeys().length > 0) {
			enablePositive();
		}
	}

	@Override
	public void onClick(MaterialDialog dialog, DialogAction which) {
		// Only keys that still match a known shortcut id or an installed package are kept; e.g.
		// "sc:7" is dropped when no shortcut has id 7, so the host never gets a dangling key.
		String[] selectedApps = this.adapter.getSelectedKeys();
		ArrayList<ShortcutInfo> selectedShortcuts = new ArrayList<ShortcutInfo>();
		List<String> selectedList = new ArrayList<String>();
		for(String packageName : selectedApps) {
			// Shortcut entries are keyed as "sc:<id>"
			if(packageName.startsWith("sc:")) {
				// The text after the three-character "sc:" prefix is parsed as the shortcut id.
				long id = Long.valueOf(packageName.substring(3));
				for(ShortcutInfo shortcut : shortcuts) {
					if(shortcut.id == id) {
						selectedShortcuts.add(shortcut);
						selectedList.add(packageName);
						break;
					}
				}
			} else {
				for(LabeledItem item : installedApps) {
					if(item.value.equals(packageName)) {
						selectedList.add(packageName);
						break;
					}
				}
			}
		}
		selectedApps = new String[selectedList.size()];
		selectedList.toArray(selectedApps);
		this.callbacks.onAppsSelected(triggerId,selectedApps,selectedShortcuts);
	}
	
	public interface AppSelectCallbacks {
		public void onAppsSelected(long id, String[] packageNames,ArrayList<ShortcutInfo> shortcuts);
		public IconPack getIconPackManager();
		public void onAddShortcutRequested();
	}
}
