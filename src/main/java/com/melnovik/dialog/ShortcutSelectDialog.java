/*
 * Lists the activities that answer Intent.ACTION_CREATE_SHORTCUT, sorted by label, and returns the
 * package and class of the tapped one to the host activity through ShortcutSelectCallbacks. The
 * list is built once in onCreate and wrapped by the adapter in onCreateDialog, and onShortcutClick
 * indexes that same sorted list. A banner linking to a configured URL is shown unless one of the
 * resolved activities belongs to the configured package.
 */
package com.melnovik.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;

import com.afollestad.materialdialogs.MaterialDialog;
import com.melnovik.R;
import com.melnovik.adapter.ShortcutAdapter;
import com.melnovik.model.AppEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ShortcutSelectDialog extends DialogFragment implements OnClickListener,ShortcutAdapter.ShortcutListener {
	private RecyclerView recyclerView;
	private List<AppEntry> shortcuts;
	private ShortcutAdapter adapter;
	private ShortcutSelectCallbacks callbacks;
	/**
	 * Starts true and is cleared in onCreate when any resolved activity's application package
	 * equals the package named in the config string resource.
	 */
	private boolean showAdBanner = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent shortcutResolveIntent = new Intent(Intent.ACTION_CREATE_SHORTCUT);
		List<ResolveInfo> resolves = getActivity().getPackageManager().queryIntentActivities(shortcutResolveIntent,0);
		shortcuts = new ArrayList<AppEntry>();
		String adPackage = getResources().getString(R.string.config_aycon_packagename);
		for(ResolveInfo resolve : resolves) {
			AppEntry shortcut = new AppEntry();
			shortcut.label = resolve.loadLabel(getActivity().getPackageManager()).toString();
			shortcut.icon = resolve.loadIcon(getActivity().getPackageManager());
			// The host receives the owning application's package together with the activity class
			// name.
			shortcut.packageName = resolve.activityInfo.applicationInfo.packageName;
			shortcut.className = resolve.activityInfo.name;
			shortcuts.add(shortcut);
			if(shortcut.packageName.equals(adPackage)) {
				showAdBanner = false;
			}
		}
		
		// Do sorting
				Collections.sort(shortcuts, new Comparator<AppEntry>() {
					@Override
					public int compare(AppEntry lhs, AppEntry rhs) {
						// Labels are lower-cased before comparing so case does not affect order,
						// e.g. "alarm" sorts before "Browser"; positions passed to onShortcutClick
						// refer to this sorted order.
						return lhs.label.toLowerCase().compareTo(rhs.label.toLowerCase());
					}
				});
	}
	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		try {
            callbacks = (ShortcutSelectCallbacks) context;
        } catch (ClassCastException castException) {
            throw new ClassCastException(context.toString()
                    + " must implement ShortcutSelectDialog.ShortcutSelectCallbacks");
        }
	}
	
	@SuppressLint("InflateParams")
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		LayoutInflater inflater = LayoutInflater.from(new android.support.v7.view.ContextThemeWrapper(getContext(),R.style.AppTheme));
		View v = inflater.inflate(R.layout.dialog_select_shortcut_type,null);
		recyclerView = (RecyclerView) v.findViewById(R.id.rv_list);
		LinearLayout llAd = (LinearLayout) v.findViewById(R.id.ll_aycon_ad);
		recyclerView.setHasFixedSize(true);
		recyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		recyclerView.setVerticalScrollBarEnabled(true);
		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
		recyclerView.setLayoutManager(linearLayoutManager);
		adapter = new ShortcutAdapter(getContext(),shortcuts,this);
		recyclerView.setAdapter(adapter);
		
		// The banner is made visible and clickable only here; when showAdBanner is false its
		// visibility is left as the layout sets it.
		if(showAdBanner) {
			llAd.setVisibility(View.VISIBLE);
			llAd.setOnClickListener(this);
		}
		
		return new MaterialDialog.Builder(new android.support.v7.view.ContextThemeWrapper(getContext(),R.style.AppTheme))
			.title(R.string.dialog_select_shortcut_type_title)
			.customView(v,false)
			.build();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Only the banner has this dialog as its click listener, so any other id falls through
		// with no action.
		case R.id.ll_aycon_ad:
			openAdUrl();
			break;

		default:
			break;
		}
	}

	private void openAdUrl() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(getString(R.string.config_aycon_url)));
		startActivity(intent);
	}
	
	public interface ShortcutSelectCallbacks {
		public void onShortcutSelected(String packageName, String className);
	}

	@Override
	public void onShortcutClick(int position) {
		// position indexes the list sorted in onCreate, which is the same list the adapter shows.
		AppEntry selectedShortcut = shortcuts.get(position);
		callbacks.onShortcutSelected(selectedShortcut.packageName,selectedShortcut.className);
		dismiss();
	}
}
