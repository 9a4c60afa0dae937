/*
 * Hosts a configuration view chosen by trigger type inside a Material dialog, and returns the
 * edited configuration and name for one trigger id when OK is pressed. TriggerConfigViews creates
 * the view in onCreateDialog from the type, the current config, any saved view state and the
 * installed-app list. The view reports selection changes back through onSelectionChanged, which
 * drives the OK button. The config and the view state are saved across recreation, and callbacks
 * come from setCallbacks or, failing that, from the host activity.
 */
package com.melnovik.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.LinearLayout;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.melnovik.R;
import com.melnovik.model.LabeledItem;
import com.melnovik.util.AndroidUtils;
import com.melnovik.util.IconPack;
import com.melnovik.util.TriggerConfigViews;
import com.melnovik.views.config.TriggerConfigView;

import java.util.ArrayList;

public class TriggerConfigDialog extends DialogFragment implements MaterialDialog.SingleButtonCallback,TriggerConfigView.SelectionListener {
	private long triggerId;
	private int triggerType;
	private String[] triggerConfig;
	private Bundle savedState;
	private ArrayList<LabeledItem> installedApps;
	private TriggerConfigView triggerView;
	private TriggerConfigCallbacks callbacks;
	private MaterialDialog dialog;
	/**
	 * Remembers OK's enabled state so a selection change reported before the dialog exists is
	 * applied when onCreateDialog builds it; starts false.
	 */
	private boolean okEnabled;

	public static TriggerConfigDialog newInstance(long triggerId,int triggerType,String[] triggerConfig,ArrayList<LabeledItem> installedApps) {
		TriggerConfigDialog dialog = new TriggerConfigDialog();
		Bundle args = new Bundle();
		args.putLong("triggerId", triggerId);
		args.putInt("triggertype", triggerType);
		args.putStringArray("triggerconfig", triggerConfig);
		args.putParcelableArrayList("installedapps", installedApps);
		dialog.setArguments(args);
		return dialog;
	}
	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if(callbacks == null && context instanceof TriggerConfigCallbacks) {
			callbacks = (TriggerConfigCallbacks)context;
		}
	}
	
	public void setCallbacks(TriggerConfigCallbacks callback) {
		this.callbacks = callback;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The view is refreshed each time the fragment resumes; this relies on onCreateDialog
		// having created triggerView first.
		triggerView.refresh();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		triggerId = getArguments().getLong("triggerId");
		triggerType = getArguments().getInt("triggertype");
		installedApps = getArguments().getParcelableArrayList("installedapps");
		// On recreation, the config saved from the view replaces the original argument, and the
		// view's own state is restored as well.
		if(savedInstanceState != null) {
			triggerConfig = savedInstanceState.getStringArray("triggerconfig");
			savedState = savedInstanceState.getParcelable("triggerconfigstate");
		} else {
			triggerConfig = getArguments().getStringArray("triggerconfig");
		}
	}
	@SuppressLint("InflateParams")
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// callbacks must already be set at this point, since the icon pack is taken from it.
		triggerView = TriggerConfigViews.createView(getActivity(),triggerType,triggerConfig,this,savedState,installedApps,false,callbacks.getIconPackManager());
		triggerView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		dialog = new MaterialDialog.Builder(getActivity())
			.title(getHeadingResId())
			.customView(triggerView,false)
			.negativeText(R.string.dialog_cancel)
			.positiveText(R.string.dialog_ok)
			.onPositive(this)
			.build();
		dialog.getActionButton(DialogAction.POSITIVE).setEnabled(okEnabled);
		return dialog;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The view's current config is saved here, and onCreate prefers it over the argument the
		// next time.
		outState.putStringArray("triggerconfig", triggerView.getTriggerConfig());
		if(triggerView != null) {
			outState.putParcelable("triggerconfigstate", triggerView.getInstanceState());
		}
		super.onSaveInstanceState(outState);
	}

	protected int getHeadingResId() {
		// Looks up a string resource named after the type, e.g. type 3 looks for
		// "triggerconfig_heading_3"; a result of 0 is treated as not found and the default heading
		// is used.
		int resId = AndroidUtils.getStringResId(getActivity(), "triggerconfig_heading_" + triggerType);
		if(resId == 0) {
			resId = R.string.triggerconfig_heading_default;
		}
		return resId;
	}

	@Override
	public void onSelectionChanged(boolean hasSelection) {
		if(hasSelection) {
			enablePositive();
		} else {
			disablePositive();
		}
	}

	private void disablePositive() {
		okEnabled = false;
		// The null check covers calls made before onCreateDialog has assigned dialog; okEnabled
		// then carries the state into the dialog when it is built.
		if(dialog != null) {
			dialog.getActionButton(DialogAction.POSITIVE).setEnabled(false);
		}
	}

	private void enablePositive() {
		okEnabled = true;
		if(dialog != null) {
			dialog.getActionButton(DialogAction.POSITIVE).setEnabled(true);
		}
	}

	@Override
	public void onClick(MaterialDialog dialog, DialogAction which) {
		callbacks.onTriggerConfigured(triggerId,triggerType, triggerView.getTriggerConfig(),triggerView.getTriggerName());
	}
	
	/**
	 * Forwards an index chosen elsewhere to the config view; this is only valid after
	 * onCreateDialog has created triggerView.
	 */
	public void setSelectedOption(int index) {
		triggerView.onIndexSelected(index);
	}
	
	public interface TriggerConfigCallbacks  {
		public void onTriggerConfigured(long triggerId, int triggerType, String[] triggerConfig,String triggerName);
		public IconPack getIconPackManager();
	}
}
