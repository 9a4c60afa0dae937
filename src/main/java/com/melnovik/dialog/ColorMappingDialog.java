/*
 * Lists trigger types with their assigned colours in a Material dialog, built from a
 * trigger-type-to-colour map passed in as a serializable argument. Tapping a row reports that
 * type's mapping as removed through ColorMappingCallbacks and closes the dialog. OK only reports
 * onConfirmed. The host activity must implement the callbacks.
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

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.melnovik.R;
import com.melnovik.adapter.TriggerColorAdapter;
import com.melnovik.model.TriggerUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class ColorMappingDialog extends DialogFragment implements TriggerColorAdapter.ColorListener {
	private RecyclerView recyclerView;
	private TriggerColorAdapter adapter;
	private ColorMappingCallbacks callbacks;

	public static ColorMappingDialog newInstance(HashMap<Integer,Integer> triggerColorMappings) {
		ColorMappingDialog dialog = new ColorMappingDialog();
		Bundle args = new Bundle();
		// The map is stored as a Serializable, which is why onCreateDialog reads it back with an
		// unchecked cast to HashMap.
		args.putSerializable("color_mapping", triggerColorMappings);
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
		try {
            // The host activity must implement ColorMappingCallbacks; otherwise attaching fails
            // with a ClassCastException naming the context.
            callbacks = (ColorMappingCallbacks) context;
        } catch (ClassCastException castException) {
            throw new ClassCastException(context.toString()
                    + " must implement ColorMappingDialog.ColorMappingCallbacks");
        }
	}
	@SuppressLint("InflateParams")
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		@SuppressWarnings("unchecked")
		HashMap<Integer,Integer> triggerColorMappings = (HashMap<Integer, Integer>) getArguments().getSerializable("color_mapping");
		
		// Inflating through a wrapper with R.style.AppTheme gives the list the app theme whatever
		// theme the activity uses.
		View v = LayoutInflater.from(new android.support.v7.view.ContextThemeWrapper(getActivity(),R.style.AppTheme)).inflate(R.layout.dialog_select_shortcut_type, null);
		this.recyclerView = (RecyclerView) v.findViewById(R.id.rv_list);
		this.recyclerView.setHasFixedSize(true);
		this.recyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		this.recyclerView.setVerticalScrollBarEnabled(true);
		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
		this.recyclerView.setLayoutManager(linearLayoutManager);
		ArrayList<Integer> supportedTriggers = new ArrayList<Integer>();
		// Type 11 is always the first row, ahead of the types TriggerUtils reports as available
		// from this device's package manager.
		supportedTriggers.add(11);
		int[] available = TriggerUtils.getAvailableTriggers(getContext().getPackageManager());
		for(int type : available) {
			supportedTriggers.add(type);
		}
		this.adapter = new TriggerColorAdapter(getActivity(),supportedTriggers,triggerColorMappings,this);
		recyclerView.setAdapter(adapter);
		
		return new MaterialDialog.Builder(new android.support.v7.view.ContextThemeWrapper(getActivity(),R.style.AppTheme))
			.title(R.string.dialog_trigger_color_mapping)
			.customView(v,false)
			.onPositive(new MaterialDialog.SingleButtonCallback() {

				@Override
				public void onClick(MaterialDialog dialog, DialogAction which) {
					// OK only notifies the host; a removal has already been reported by
					// onColorClick if a row was tapped.
					callbacks.onConfirmed();
				}
			})
			.positiveText(R.string.dialog_ok)
			.negativeText(R.string.dialog_cancel)
			.build();
	}
	
	@Override
	public void onColorClick(int triggerType, int position) {
		// The mapping is removed at once on tap; the position is not used.
		callbacks.onMappingRemoved(triggerType);
		// Dismissing right away means at most one mapping is removed each time the dialog is
		// opened.
		dismiss();
		
	}

	public interface ColorMappingCallbacks {
		public void onMappingRemoved(int triggerType);
		public void onConfirmed();
	}
}
