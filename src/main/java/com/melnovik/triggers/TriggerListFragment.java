/*
 * Shows one profile's trigger rules in a RecyclerView and turns taps on a row into dialogs that
 * rename, retype, configure, reorder, reprioritize or delete a rule. Each resume starts two
 * background loads. The launchable apps fill appInfoMap, which the type, preview, action and sort
 * handlers need before they act. The profile's rules refill the triggers list that the adapter
 * draws. Dialog results come back through saveTriggerConfig, saveActions and onTriggerTypeChosen,
 * which save through TriggerManager and reload the list. editTarget and pendingTriggerId carry
 * state from a dialog's opening to its result, so a type choice or permission grant lands on the
 * right rule and slot.
 */
package com.melnovik.triggers;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.DefaultItemAnimator;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.melnovik.R;
import com.melnovik.WidgetHowToActivity;
import com.melnovik.adapter2.ActionSortAdapter;
import com.melnovik.adapter.TriggerListAdapter;
import com.melnovik.base.BaseActivity;
import com.melnovik.database.LauncherDatabase;
import com.melnovik.dialog.AppSelectDialog;
import com.melnovik.dialog.ExcludedTriggerDialog;
import com.melnovik.dialog.TriggerConfigDialog;
import com.melnovik.model.CombinedTriggerConstraints;
import com.melnovik.model.LabeledItem;
import com.melnovik.model.ShortcutInfo;
import com.melnovik.model.TriggerRule;
import com.melnovik.model.TriggerUtils;
import com.melnovik.trigger.TriggerManager;
import com.melnovik.util.AndroidUtils;
import com.melnovik.util.PackageResources;
import com.melnovik.views.AppSortListView;
import com.melnovik.widget.folder.FolderWidgetProvider;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;

public class TriggerListFragment extends Fragment
	implements TriggerListAdapter.TriggerListener {
	/**
	 * Argument key for the profile id: newInstance writes it and onCreateView reads it back.
	 */
	public static String profileIdKey = "profile_id";

	private TriggerManager triggerManager;
	private boolean multiProfileMode;
	private RecyclerView recyclerView;
	private TriggerListAdapter triggerAdapter;
	/**
	 * Rows drawn by triggerAdapter, mutated in place and never reassigned. Besides stored rules it
	 * can hold a widget-help row with id -1 (only at position 0) and a new-trigger placeholder row
	 * with id -3.
	 */
	private ArrayList<TriggerRule> triggers = new ArrayList<>();
	/**
	 * Null until LoadAppsTask finishes; handlers that build app lists return early while it is
	 * null.
	 */
	private HashMap<String, LabeledItem> appInfoMap;
	private long profileId;
	private PackageResources iconLoader;
	/**
	 * Id of the rule whose type choice is waiting on a runtime permission, or -1 when nothing is
	 * pending; onPermissionResult consumes and clears it.
	 */
	private long pendingTriggerId = -1;
	/**
	 * Set by onTriggerTypeClick, reset to -1 by onPreviewClick and read by saveTriggerConfig to
	 * decide where a dialog result is written.
	 */
	private int editTarget = -1; // -1 edits the trigger itself, 1 and 2 edit the condition stored at that index of params

	/** Create a new trigger list fragment for a given profile ID. */
	public static TriggerListFragment newInstance(long profileId) {
		Bundle args = new Bundle();
		args.putLong(profileIdKey, profileId);

		TriggerListFragment f = new TriggerListFragment();
		f.setArguments(args);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.triggerManager = TriggerManager.getInstance(getActivity());
		this.iconLoader = new PackageResources(getActivity(), triggerManager.getIconPack());
		// Read once per fragment creation; it is passed to the adapter and suppresses the
		// widget-help row in applyTriggers.
		this.multiProfileMode = triggerManager.getPrefs().getBooleanPref("multi_profile_mode", false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Get profileId and initialize variables..
		this.profileId = getArguments().getLong(TriggerListFragment.profileIdKey);

		// Inflate the view..
		View root = inflater.inflate(R.layout.fragment_trigger_list, container, false);

		recyclerView = (RecyclerView) root.findViewById(R.id.rv_trigger);
		recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

		// Specify an adapter..
		triggerAdapter = new TriggerListAdapter(getContext(), triggers, iconLoader, multiProfileMode, this);
		// The adapter wraps the triggers list, which stays empty until LoadTriggersTask delivers
		// its first result.
		recyclerView.setAdapter(this.triggerAdapter);

		DefaultItemAnimator itemAnimator = new DefaultItemAnimator();
		itemAnimator.setAddDuration(300L);
		itemAnimator.setRemoveDuration(300L);
		recyclerView.setItemAnimator(itemAnimator);

		return root;
	}

	@Override
	public void onResume() {
		super.onResume();

		// load installed apps
		LoadAppsTask loadAppsTask = new LoadAppsTask();
		// Both loads use the thread pool, so they run side by side instead of queuing on
		// AsyncTask's serial executor, and either may finish first.
		loadAppsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

		// load the triggers of the profile
		reloadTriggers();
	}

	public void reloadTriggers() {
		// The profile id is the task's only parameter; every handler that saves a rule calls this
		// to redraw from the database.
		new LoadTriggersTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, profileId);
	}

	@Override
	public void onTriggerTypeClick(final long triggerId, final int target) {
		if (appInfoMap == null) {
			return;
		}

		// Keep track of current context
		final TriggerRule rule = findTrigger(triggerId);
		// Unknown ids and type 11 rules are ignored, and editTarget is set only after this check,
		// so a rejected click leaves the previous target in place.
		if (rule == null || rule.type == 11) {
			return;
		}
		this.editTarget = target;

		// Show trigger type dialog..
		ExcludedTriggerDialog excludedTypesDialog;

		ArrayList<Integer> excludedTypes = new ArrayList<>();
		// A negative target means the trigger itself. It is not offered the single-shot types
		// already used by rules in this list. A condition slot (1 or 2) is not offered type 13.
		if (target < 0) {
			HashSet<Integer> usedTypes = collectTriggerTypes();
			for (Integer type : usedTypes) {
				if (TriggerUtils.isSingleShot(type)) {
					excludedTypes.add(type);
				}
			}
		} else {
			excludedTypes.add(13);
		}

		// Type 8 is withheld from every slot while the Tasker trigger preference is off.
		if (!triggerManager.getPrefs().isTaskerTriggerEnabled()) {
			excludedTypes.add(8);
		}
		excludedTypesDialog = ExcludedTriggerDialog.newInstance(triggerId, excludedTypes);
		excludedTypesDialog.show(getFragmentManager(), "select_trigger_type");
	}

	/**
	 * Linear scan that returns the first rule with the id, or null when none matches.
	 */
	public TriggerRule findTrigger(long triggerId) {
		TriggerRule rule = null;

		for (TriggerRule match : triggers) {
			if (match.id == triggerId) {
				rule = match;
				break;
			}
		}

		return rule;
	}

	@Override
	public void onTriggerNameClick(final long triggerId) {
		// The input is prefilled with the current name, and the false argument makes
		// MaterialDialogs reject empty input, so a rule cannot be renamed to nothing.
		new MaterialDialog.Builder(getContext())
			.title(R.string.dialog_rename_scenario_title)
			.positiveText(R.string.dialog_rename_positive)
			.negativeText(R.string.dialog_cancel)
			.inputType(InputType.TYPE_CLASS_TEXT)
			.input(getString(R.string.dialog_rename_hint),
				findTrigger(triggerId).name, false, new MaterialDialog.InputCallback() {
				@Override
				public void onInput(MaterialDialog materialDialog, CharSequence input) {
					// The rule is looked up again when the user confirms, so a reload that ran
					// while the dialog was open does not leave the edit on a stale object.
					TriggerRule rule = findTrigger(triggerId);
					rule.name = input.toString();
					triggerManager.saveTrigger(getContext(), rule);

					reloadTriggers();
				}
			}).show();
	}

	@Override
	public void onPreviewClick(final long triggerId) {
		if (appInfoMap == null) {
			return;
		}

		TriggerRule rule = findTrigger(triggerId);
		// Resetting to -1 makes saveTriggerConfig replace the whole trigger rather than a
		// condition slot.
		this.editTarget = -1;
		// values() is a view, not a list, so it is copied into a list that can be sorted and
		// handed to the dialog; a LabeledItem instance serves as the comparator.
		ArrayList<LabeledItem> appList = new ArrayList<>(appInfoMap.values());
		Collections.sort(appList, new LabeledItem());
		TriggerConfigDialog triggerConfigDialog =
			TriggerConfigDialog.newInstance(rule.id, rule.type, rule.params, appList);
		triggerConfigDialog.show(getFragmentManager(), "trigger_config");
	}

	@Override
	public void onActionListClick(final long triggerId) {
		if (appInfoMap == null) {
			return;
		}

		TriggerRule rule = findTrigger(triggerId);
		ArrayList<LabeledItem> appList = new ArrayList<>(appInfoMap.values());
		Collections.sort(appList, new LabeledItem());
		AppSelectDialog actionSelectDialog =
			AppSelectDialog.newInstance(rule.id, rule.apps, appList, rule.shortcuts);
		// The tag lets onActionSelected find this dialog again while it is open.
		actionSelectDialog.show(getFragmentManager(), "select_actions");
	}

	public int indexOfTrigger(long triggerId) {
		int i = 0;
		for (TriggerRule rule : triggers) {
			if (rule.id == triggerId) {
				return i;
			}
			i++;
		}

		return -1;
	}

	@Override
	public void onDeleteAction(final long triggerId) {
		new MaterialDialog.Builder(getContext())
			.content(R.string.dialog_delete_scenario_title)
			.negativeText(R.string.dialog_cancel)
			.positiveText(R.string.dialog_delete_scenario_positive)
			.onPositive(new MaterialDialog.SingleButtonCallback() {
				@Override
				public void onClick(MaterialDialog dialog, DialogAction which) {
					// The rule is deleted from storage before its row is removed.
					triggerManager.deleteTrigger(getContext(), triggerId, true);

					// Remove the item from the UI
					int removeIdx = indexOfTrigger(triggerId);
					// The index counts the help and placeholder rows too, so it matches the
					// adapter position; the type is read before removal for the analytics event.
					int removeType = triggers.get(removeIdx).type;
					triggers.remove(removeIdx);
					triggerAdapter.notifyItemRemoved(removeIdx);

					// FIREBASE: Log trigger delete event with trigger type.
					Bundle triggerDeleteEventBundle = new Bundle();
					triggerDeleteEventBundle
						.putString("trigger_type", TriggerUtils.getTypeName(removeType));
					// The event carries the deleted type's name; the user property after it counts
					// every trigger in the database, across all profiles.
					FirebaseAnalytics.getInstance(getContext())
						.logEvent("trigger_deleted", triggerDeleteEventBundle);

					// FIREBASE: store the trigger count in the database as a user property.
					FirebaseAnalytics
						.getInstance(getContext())
						.setUserProperty("trigger_count",
							String.valueOf(LauncherDatabase.getInstance(getActivity()).getAllTriggers().size()));
				}
			}).show();
	}

	@Override
	public void onSortAction(final long triggerId) {
		if (appInfoMap == null) {
			return;
		}

		final TriggerRule rule = findTrigger(triggerId);
		// Arrays.asList is fixed-size, so the list is copied into a resizable one the sort view
		// can reorder. rule.apps only changes when the positive button is pressed.
		final ArrayList<String> actionKeys = new ArrayList<>(Arrays.asList(rule.apps));
		// The adapter and the sort view both receive this same actionKeys list, and the positive
		// callback reads its order back into rule.apps.
		final ActionSortAdapter adapter =
			new ActionSortAdapter(LayoutInflater.from(getContext()), actionKeys, appInfoMap, rule.shortcuts);

		// show dialog
		final MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
			.title(R.string.dialog_reorder_actions_title)
			.customView(R.layout.dialog_sort_actions, false)
			.positiveText(R.string.dialog_ok)
			.negativeText(R.string.dialog_cancel)
			.onPositive(new MaterialDialog.SingleButtonCallback() {
				@Override
				public void onClick(MaterialDialog dialog, DialogAction which) {
					rule.apps = actionKeys.toArray(new String[actionKeys.size()]);
					triggerManager.saveTrigger(getContext(), rule);
					reloadTriggers();
				}
			}).show();

		// The custom view is reachable only on the built dialog, so the sort list is wired after
		// show() returns.
		AppSortListView actionSortList = (AppSortListView) dialog.getCustomView().findViewById(R.id.aslv_applist);
		actionSortList.setListItems(actionKeys);
		actionSortList.setCallback(new AppSortListView.SortCallback() {
			@Override
			public void onOrderChanged() {
			}
		});
		actionSortList.setAdapter(adapter);
	}

	@Override
	public void onMoreDetails() {
		// Opens the folder-widget help screen with the app's enter and exit transition animations.
		Intent helpIntent = new Intent(getContext(), WidgetHowToActivity.class);
		android.support.v4.app.ActivityCompat.startActivity(getContext(), helpIntent,
			android.support.v4.app.ActivityOptionsCompat.makeCustomAnimation(getContext(), R.anim.activity_transition_enter, R.anim.activity_transition_exit).toBundle());
	}

	@Override
	public void onCombinedOperatorClick(long triggerId) {
		final TriggerRule rule = findTrigger(triggerId);
		if (rule == null) {
			return;
		}

		ArrayList<CharSequence> optionTexts = new ArrayList<>();
		// One option per mode, labelled by the string resource named from it; mode m uses
		// combined_trigger_constraint_m.
		for (int mode : CombinedTriggerConstraints.MODES) {
			optionTexts.add(
				getString(AndroidUtils.getStringResId(getContext(), "combined_trigger_constraint_" + mode)));
		}

		// The option preselected is params[0] parsed as an integer, so params[0] must hold a
		// number.
		new MaterialDialog.Builder(getActivity())
			.title(R.string.dialog_combined_trigger_constraint)
			.items(optionTexts)
			.itemsColor(android.support.v4.content.ContextCompat.getColor(getContext(), R.color.caw_text_primary))
			.itemsCallbackSingleChoice(Integer.valueOf(rule.params[0]), new MaterialDialog.ListCallbackSingleChoice() {
				@Override
				public boolean onSelection(MaterialDialog dialog, View itemView, int which,
				                           CharSequence text) {
					// The list position is stored as a string, and the same value is parsed back
					// as the preselection the next time the dialog opens.
					rule.params[0] = String.valueOf(which);

					triggerManager.updateTrigger(getContext(), rule,
						new ArrayList<ShortcutInfo>(rule.shortcuts), false);
					reloadTriggers();

					return false;
				}
			}).positiveText(R.string.dialog_ok)
			.negativeText(R.string.dialog_cancel)
			.show();
	}

	@Override
	public void onPriorityChange(long triggerId) {
		final TriggerRule rule = findTrigger(triggerId);
		if (rule == null) {
			return;
		}

		ArrayList<CharSequence> priorityList = new ArrayList<>();
		// Three levels whose labels come from trigger_priority_1 to trigger_priority_3.
		for (int priorityLevel = 1; priorityLevel <= 3; priorityLevel++) {
			priorityList.add(getString(AndroidUtils.getStringResId(getContext(), "trigger_priority_" + priorityLevel)));
		}

		// The preselected position is computeRank() - 1, so ranks 1 to 3 map to positions 0 to 2.
		new MaterialDialog.Builder(getActivity())
			.title(R.string.dialog_change_priority_title)
			.items(priorityList)
			.itemsColor(android.support.v4.content.ContextCompat.getColor(getContext(), R.color.caw_text_primary))
			.itemsCallbackSingleChoice(rule.computeRank() - 1, new MaterialDialog.ListCallbackSingleChoice() {
				@Override
				public boolean onSelection(MaterialDialog dialog, View itemView, int which,
				                           CharSequence text) {
					// The chosen position, 0 to 2, is stored directly as the priority.
					rule.priority = which;

					triggerManager.updateTrigger(getContext(), rule,
						new ArrayList<ShortcutInfo>(rule.shortcuts), false);
					reloadTriggers();

					return false;
				}
			}).positiveText(R.string.dialog_ok)
			.negativeText(R.string.dialog_cancel)
			.show();
	}

	@Override
	public void onDismiss() {
		// Removes the row just below the widget-help row when that row leads the list, otherwise
		// the top row, which are the two places addPlaceholderRow inserts. It expects a non-empty
		// list.
		if (triggers.get(0).id == -1L) {
			triggers.remove(1);
			triggerAdapter.notifyItemRemoved(1);
		} else {
			triggers.remove(0);
			triggerAdapter.notifyItemRemoved(0);
		}
	}

	/**
	 * Gathers the distinct types of all rows; onTriggerTypeClick uses it to withhold single-shot
	 * types already in this list.
	 */
	public HashSet<Integer> collectTriggerTypes() {
		HashSet<Integer> typesList = new HashSet<>();
		for (TriggerRule rule : triggers) {
			typesList.add(rule.type);
		}

		return typesList;
	}

	/**
	 * Where the result goes depends on editTarget. An unknown id does nothing. A target other than
	 * -1, 1 or 2 changes no field, but the rule is still saved and reloaded.
	 */
	public void saveTriggerConfig(long triggerId, int selectedType, String[] triggerConfig, String triggerName) {
		TriggerRule rule = findTrigger(triggerId);
		if (rule != null) {
			if (editTarget == -1) {
				// editing the trigger itself..
				rule.name = triggerName;
				// For the trigger itself the whole params array is replaced, not merged.
				rule.params = triggerConfig;
				rule.type = selectedType;
			} else if (editTarget == 1) {
				// editing the condition at index 1..
				try {
					// The condition is stored as a JSON object string, e.g. type 5 with apps
					// ["a","b"] becomes {"t":5,"c":["a","b"]}. Writing this index needs params
					// to have at least two entries.
					rule.params[1] = "{\"t\":" + selectedType + ",\"c\":" +
						new JSONArray(triggerConfig).toString() + "}";
				} catch (JSONException e) {
					// If the array cannot be built, the slot keeps its old value and the rule is
					// still saved below.
					e.printStackTrace();
				}
			} else if (editTarget == 2) {
				// editing the condition at index 2..
				try {
					// Same encoding as slot 1; this write needs params to have at least three
					// entries.
					rule.params[2] = "{\"t\":" + selectedType + ",\"c\":" +
						new JSONArray(triggerConfig).toString() + "}";
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			// The shortcuts are passed as a fresh ArrayList copy built from rule.shortcuts.
			triggerManager.updateTrigger(getContext(), rule,
				new ArrayList<ShortcutInfo>(rule.shortcuts), false);
			reloadTriggers();
		}
	}

	/**
	 * Decides in order. Type 13 goes to the purchase flow until it is unlocked. Then a missing
	 * permission is requested. Then periodic types open the config dialog. Any other type is saved
	 * at once.
	 */
	public void onTriggerTypeChosen(long triggerId, final int selectedType) {
		if (selectedType == 13
			&& !triggerManager.getPrefs()
			.getBooleanPref("combined_trigger_unlocked", false)) {
			((BaseActivity) getActivity()).purchaseCombinedTrigger();
		} else {
			// A subtype of -1 means the type needs no permission check.
			int permissionCode = TriggerUtils.getSubtype(selectedType);
			if (permissionCode != -1 &&
				android.support.v4.content.ContextCompat.checkSelfPermission(getContext(),
					TriggerUtils.getPermission(permissionCode))
					!= PackageManager.PERMISSION_GRANTED) {
				// Remembered so that onPermissionResult can run this method again for the same
				// rule once the permission is granted.
				pendingTriggerId = triggerId;
				((BaseActivity) getActivity())
					.requestPermission(TriggerUtils.getPermission(permissionCode));
			} else if (TriggerUtils.isPeriodic(selectedType)) {
				// pull up the trigger config dialog..
				ArrayList<LabeledItem> appList = new ArrayList<>(appInfoMap.values());
				Collections.sort(appList, new LabeledItem());

				// show dialog
				TriggerConfigDialog triggerConfigDialog =
					TriggerConfigDialog.newInstance(triggerId, selectedType, null, appList);
				triggerConfigDialog.show(getFragmentManager(), "trigger_config");
			} else {
				// These types need no settings. In the trigger slot the params become an empty
				// array. In condition slot 1 or 2 the result is, for type 4, {"t":4,"c":[]}.
				saveTriggerConfig(triggerId, selectedType, new String[] {},
					TriggerUtils.getDefaultTriggerName(getContext(), selectedType));
			}
		}
	}

	/**
	 * Denial shows a toast naming the permission and drops the pending choice. A grant re-runs the
	 * choice after 50 ms on a Handler bound to the calling thread's looper.
	 */
	public void onPermissionResult(final int selectedType, boolean isPermissionGranted) {
		if (!isPermissionGranted) {
			Toast.makeText(getContext(),
				getString(
					R.string.toast_permission_required,
					TriggerUtils.getPermissionLabel(getContext(), TriggerUtils.getSubtype(selectedType))
				),
				Toast.LENGTH_SHORT).show();
			pendingTriggerId = -1;
		} else {
			// wait a little bit before proceeding
			new Handler()
				.postDelayed(new Runnable() {
					@Override
					public void run() {
						// A pending id means the request came from onTriggerTypeChosen, which now
						// passes its permission check. Otherwise an open config dialog gets the
						// type selected.
						if (pendingTriggerId != -1) {
							onTriggerTypeChosen(pendingTriggerId, selectedType);
						} else {
							TriggerConfigDialog triggerConfigDialog =
								(TriggerConfigDialog) getFragmentManager().findFragmentByTag("trigger_config");
							if (triggerConfigDialog != null) {
								triggerConfigDialog.setSelectedOption(selectedType);
							}
						}

						// Cleared on both paths so a later permission result cannot replay this
						// choice.
						pendingTriggerId = -1;
					}
				}, 50);
		}
	}

	/**
	 * Replaces both the action list and the shortcuts of the rule.
	 */
	public void saveActions(long triggerId, String[] actionKeys, ArrayList<ShortcutInfo> newShortcuts) {
		TriggerRule rule = findTrigger(triggerId);
		// The keys replace the action order, while the new shortcuts go to updateTrigger as a
		// separate argument.
		rule.apps = actionKeys;
		triggerManager.updateTrigger(getContext(), rule, newShortcuts, false);
		reloadTriggers();
	}

	public void onActionSelected(ShortcutInfo newShortcut) {
		// Finds the action dialog opened by onActionListClick; if it has already closed, the
		// shortcut is dropped.
		AppSelectDialog actionSelectDialog =(AppSelectDialog) getFragmentManager().findFragmentByTag("select_actions");
		if (actionSelectDialog != null) {
			actionSelectDialog.addShortcut(newShortcut);
		}
	}

	public void reloadIconPack() {
		// Points the existing loader at the current icon pack in place; the adapter keeps the same
		// loader object.
		iconLoader.setPackageName(triggerManager.getIconPack());
	}

	/**
	 * Puts one new-trigger row (id -3) under the widget-help row, or at the top when there is
	 * none, and never adds a second. For example [-1, 7, 9] becomes [-1, -3, 7, 9] and [7] becomes
	 * [-3, 7].
	 */
	public void addPlaceholderRow() {
		// Add the placeholder for the new trigger..
		if (!triggers.isEmpty() && triggers.get(0).id == -1L) {
			if (triggers.size() == 1 || triggers.get(1).id != -3L) {
				triggers.add(1, new TriggerRule(-3L));
				triggerAdapter.notifyItemInserted(1);
			}
		} else {
			if (triggers.isEmpty() || triggers.get(0).id != -3L) {
				triggers.add(0, new TriggerRule(-3L));
				triggerAdapter.notifyItemInserted(0);
			}
		}

		// Position 0 is the help row or the placeholder, so this scroll brings the placeholder
		// into view.
		recyclerView.scrollToPosition(0);
	}

	public class LoadTriggersTask extends AsyncTask<Long, Void, ArrayList<TriggerRule>> {
		// Taken when the load starts, since the fragment may be detached before the background
		// part runs.
		private final Context context = getActivity().getApplicationContext();

		@Override
		protected ArrayList<TriggerRule> doInBackground(Long... profileIds) {
			// Runs off the main thread, so only the database is read here and nothing touches the
			// views.
			return loadTriggers(profileIds);
		}

		@Override
		protected void onPostExecute(ArrayList<TriggerRule> result) {
			// Runs on the main thread, where the shared list and the adapter may be changed.
			applyTriggers(result);
		}

		protected ArrayList<TriggerRule> loadTriggers(Long... profileIds) {
			// profileIds[0] is the profile id passed by reloadTriggers.
			return LauncherDatabase.getInstance(context).getTriggersForProfile(profileIds[0]);
		}

		protected void applyTriggers(ArrayList<TriggerRule> result) {
			// The old size is taken before the list is cleared, so the right change notification
			// can be chosen.
			int triggerCount = triggers.size();

			// The list is rebuilt from the database, so any id -3 placeholder row disappears on
			// reload.
			triggers.clear();
			triggers.addAll(result);

			// If no folder widget has been placed yet, add the item
			// that explains how to add one
			if (getActivity() != null && !multiProfileMode &&
				AppWidgetManager.getInstance(getActivity())
					.getAppWidgetIds(new ComponentName(getActivity(), FolderWidgetProvider.class))
					.length == 0) {
				// Added only while the fragment is attached, in single-profile mode, and when no
				// folder widget is placed.
				triggers.add(0, new TriggerRule(-1L));
			}

			// Perform the change
			if (triggerCount == 0) {
				triggerAdapter.notifyDataSetChanged();
			} else {
				if (triggers.size() > triggerCount) {
					triggerAdapter.notifyItemRangeInserted(triggerCount, triggers.size() - triggerCount);
					recyclerView.scrollToPosition(triggers.size() - 1);
				} else {
					triggerAdapter.notifyDataSetChanged();
				}
			}
		}
	}

	public class LoadAppsTask extends AsyncTask<Long, Void, HashMap<String, LabeledItem>> {
		/**
		 * The application context is taken when the task is created, while the fragment is still
		 * attached.
		 */
		private final Context context = getActivity().getApplicationContext();

		@Override
		protected HashMap<String, LabeledItem> doInBackground(Long... arg0) {
			return loadApps(arg0);
		}

		@Override
		protected void onPostExecute(HashMap<String, LabeledItem> result) {
			setAppInfoMap(result);
		}

		protected HashMap<String, LabeledItem> loadApps(Long... arg0) {
			PackageManager pm = context.getPackageManager();
			// Builds the map of launchable apps from the package manager on the background thread.
			return AndroidUtils.getLaunchableApps(pm);
		}

		protected void setAppInfoMap(HashMap<String, LabeledItem> result) {
			// Assigned on the main thread; once it is set, the app-dependent handlers stop
			// returning early.
			appInfoMap = result;
		}
	}
}
