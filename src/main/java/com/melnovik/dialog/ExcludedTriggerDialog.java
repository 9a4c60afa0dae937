/*
 * Offers the available trigger types, minus those passed in as excluded, as a list, and reports
 * the tapped one for the given trigger id before closing. Callbacks come from setCallbacks or, if
 * none were set, from a host activity that implements ExcludedTriggerCallbacks. The dialog has no
 * buttons, so a choice is made by tapping a row.
 */
package com.melnovik.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;
import com.melnovik.R;
import com.melnovik.adapter.TriggerTypeAdapter;
import com.melnovik.model.TriggerUtils;
import com.melnovik.prefs.PreferencesStore;

import java.util.ArrayList;

public class ExcludedTriggerDialog extends DialogFragment implements TriggerTypeAdapter.TypeListener {
	private RecyclerView recyclerView;
	private long triggerId;
	private TriggerTypeAdapter adapter;
	private ExcludedTriggerCallbacks callbacks;

	public static ExcludedTriggerDialog newInstance(long triggerId, ArrayList<Integer> excludedTriggers) {
		ExcludedTriggerDialog dialog = new ExcludedTriggerDialog();
		Bundle args = new Bundle();
		args.putLong("triggerId", triggerId);
		args.putIntegerArrayList("excluded_trigger", excludedTriggers);
		dialog.setArguments(args);
		return dialog;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}
	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// A callback set through setCallbacks is kept; the activity is only a fallback, and only
		// when it implements the interface.
		if(callbacks == null && context instanceof ExcludedTriggerCallbacks) {
			callbacks = (ExcludedTriggerCallbacks)context;
		}
	}
	
	/**
	 * Stored only in a field, not in the arguments, so a recreated instance gets callbacks only
	 * through the onAttach fallback.
	 */
	public void setCallbacks(ExcludedTriggerCallbacks callback) {
		this.callbacks = callback;
	}

	@SuppressLint("InflateParams")
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// triggerId is read here rather than in onCreate, and onTypeClick depends on this having
		// run.
		this.triggerId = getArguments().getLong("triggerId");
		ArrayList<Integer> excludedTriggers = getArguments().getIntegerArrayList("excluded_trigger");
		
		View v = LayoutInflater.from(new android.support.v7.view.ContextThemeWrapper(getContext(),R.style.AppTheme)).inflate(R.layout.dialog_select_shortcut_type, null);
		recyclerView = (RecyclerView) v.findViewById(R.id.rv_list);
		recyclerView.setHasFixedSize(true);
		recyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		recyclerView.setVerticalScrollBarEnabled(true);
		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
		recyclerView.setLayoutManager(linearLayoutManager);
		ArrayList<Integer> selectableTriggers = new ArrayList<Integer>();
		for(int trigger : TriggerUtils.getAvailableTriggers(getActivity().getPackageManager())) {
			// excludedTriggers must be non-null; e.g. available types [1, 2, 3] with [2] excluded
			// leave [1, 3] to choose from.
			if(!excludedTriggers.contains(trigger)) {
				selectableTriggers.add(trigger);
			}
		}
		
		// The last adapter flag comes from the "combined_trigger_unlocked" preference, which
		// counts as false when it is unset.
		this.adapter = new TriggerTypeAdapter(getContext(),selectableTriggers,this,false,PreferencesStore.getInstance(getContext()).getBooleanPref("combined_trigger_unlocked", false));
		recyclerView.setAdapter(adapter);
		
		return new MaterialDialog.Builder(new android.support.v7.view.ContextThemeWrapper(getContext(),R.style.AppTheme))
			.title(R.string.dialog_change_trigger_title)
			.customView(v,false)
			.build();
	}
	
	public interface ExcludedTriggerCallbacks {
		public void onTriggerSelected(long triggerId, int triggerType);
	}

	@Override
	public void onTypeClick(int triggerType, int position) {
		// A callback must have been set by one of the two routes before any row is tapped.
		callbacks.onTriggerSelected(triggerId,triggerType);
		dismiss();
	}
}
