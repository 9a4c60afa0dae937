/*
 * Shows TriggerRule items as cards: regular triggers, combined triggers with two sub-trigger
 * areas, and fallback triggers under a headline, plus info and import cards marked by ids -1 and
 * -3. getItemViewType maps each item to a layout and onCreateViewHolder builds the matching
 * holder. onBindViewHolder fills each trigger card with the type icon, the name, a parameter
 * preview for non-periodic types and up to eight action icons. Action icons load in background
 * AsyncTasks that tag their target ImageView, so only the newest task for a slot may set its
 * drawable. Taps and popup menu choices go to one TriggerListener, which gets the trigger id saved
 * at bind time.
 */
package com.melnovik.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melnovik.R;
import com.melnovik.model.ShortcutInfo;
import com.melnovik.model.TriggerRule;
import com.melnovik.model.TriggerUtils;
import com.melnovik.prefs.PreferencesStore;
import com.melnovik.util.BitmapLoader;
import com.melnovik.util.PackageResources;
import com.melnovik.util.TriggerConfigViews;
import com.melnovik.views.preview.TriggerPreview;

import java.util.ArrayList;

public class TriggerListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	private final Context context;
	private final TriggerListener listener;
	/**
	 * ActionIconTask calls this from worker threads to get action icons.
	 */
	private PackageResources iconLoader;
	/**
	 * Pixel size read from a dimension resource and passed to BitmapLoader when shortcut icons are
	 * built.
	 */
	private final int iconSize;
	/**
	 * Only changes the headline text of fallback cards, and it is fixed for the adapter's life.
	 */
	private final boolean groupMultiProfile;

	public interface TriggerListener {
		void onTriggerNameClick(long triggerId);
		void onTriggerTypeClick(long triggerId, int target);
		void onPreviewClick(long triggerId);
		void onActionListClick(long triggerId);
		void onCombinedOperatorClick(long triggerId);
		void onPriorityChange(long triggerId);
		void onDeleteAction(long triggerId);
		void onSortAction(long triggerId);
		void onMoreDetails();
		void onDismiss();
	}

	private ArrayList<TriggerRule> items;

	public TriggerListAdapter(Context context, ArrayList<TriggerRule> items,
							  PackageResources iconLoader, boolean groupMultiProfile, TriggerListener listener) {
		this.context = context;
		this.items = items;
		this.iconLoader = iconLoader;
		this.listener = listener;
		iconSize = (int)context.getResources().getDimension(R.dimen.trigger_card_action_size);
		this.groupMultiProfile = groupMultiProfile;
	}

	@Override
	public int getItemViewType(int position) {
		// Type is tested before id, so type 13 always gives 4 and type 11 always gives 5, whatever
		// the id. Only items of other types reach the id checks, so an item with id -3 and type 0
		// gives 6.
		final TriggerRule trigger = items.get(position);
		// 1 = type 5, 4 = combined trigger (13), 5 = fallback trigger with headline (11),
		// 2 = info card, 6 = import card, 0 = regular trigger
		return trigger.type == 5 ? 1 : trigger.type == 13 ? 4 : trigger.type == 11 ? 5 :
				trigger.id == -1 ? 2 : trigger.id == -3 ? 6 : 0;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// View type 1 has no branch of its own and falls through to the plain trigger layout.
		if (viewType == 2) {
			final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recyclerview_info_widget, parent, false);
			return new InfoViewHolder(view, listener);
		} else if (viewType == 6) {
			final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recyclerview_info_nova_import, parent, false);
			return new ImportViewHolder(view, listener);
        } else if (viewType == 4) {
			final View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycleview_item_trigger, parent, false);
			final LinearLayout previewContainer = (LinearLayout) itemView.findViewById(R.id.ll_trigger_preview);
			// A combined card gets its preview once, here, with null params. Later binds only pass
			// it new params through setParams, because the holder's triggerType is already 13.
			final View previewView = TriggerConfigViews.createPreview(context, 13, null);
			previewContainer.addView(previewView);
			return new SubTriggerViewHolder(itemView, listener);
		} else if (viewType == 5) {
			final View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycleview_item_trigger_with_headline, parent, false);
			if (groupMultiProfile) {
				final TextView headlineView = (TextView) itemView.findViewById(R.id.tv_trigger_grouping_headline);
				// Without the flag, the headline keeps the text set in the layout.
				headlineView.setText(R.string.trigger_list_grouping_headline_multiprofile);
			}
			return new TriggerViewHolder(itemView, listener);
        } else {
            final View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycleview_item_trigger, parent, false);
            return new TriggerViewHolder(itemView, listener);
        }
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		final TriggerRule trigger = items.get(position);
		// Card rows are skipped because their layouts carry fixed content.
		if (trigger.id != -1 && trigger.id != -2 && trigger.id != -3) {
			final TriggerViewHolder itemHolder = (TriggerViewHolder) holder;
			itemHolder.triggerId = trigger.id;
			final int resId = TriggerUtils.getIconRes36(trigger.type, context);
			itemHolder.iconView.setImageResource(resId);
			itemHolder.nameView.setText(trigger.name);
			// A new TriggerViewHolder starts with triggerType 0, so its first bind for any other
			// type builds the preview. Later binds of the same type reuse the existing preview and
			// only give it new params.
			if (trigger.type != itemHolder.triggerType) {
				itemHolder.previewContainer.removeAllViews();
				if (TriggerUtils.isNonPeriodic(trigger.type)) {
					final View previewView = TriggerConfigViews.createPreview(context, trigger.type, trigger.params);
					itemHolder.previewContainer.addView(previewView);
					itemHolder.divider.setVisibility(View.VISIBLE);
				} else {
					// INVISIBLE keeps the divider's space in the layout for types that have no
					// preview.
					itemHolder.divider.setVisibility(View.INVISIBLE);
				}
			} else if (TriggerUtils.isNonPeriodic(trigger.type)
					&& itemHolder.previewContainer.getChildCount() == 1) {
				((TriggerPreview)itemHolder.previewContainer.getChildAt(0)).setParams(trigger.params);
			}
			final LinearLayout actionList = itemHolder.actionList;
			// The first seven slots always show an action icon; the eighth shows either an icon or a "+n" counter
			for (int i = 0; i < 7; i++) {
				// The action list must have at least eight children, all ImageViews, for these
				// casts and for getChildAt(7) below.
				final View iconView = actionList.getChildAt(i);
				if (i < trigger.apps.length) {
					final String actionDefinition = trigger.apps[i];
					// Actions starting with "sc:" are shortcuts whose icons come from shortcut
					// data stored on the trigger. All other actions go to the package icon loader.
					if (actionDefinition.startsWith("sc:")) {
						final ShortcutIconTask iconTask = new ShortcutIconTask((ImageView) iconView, trigger, actionDefinition);
						// The thread-pool executor lets the loads for different slots run at the
						// same time rather than one after another.
						iconTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					} else {
						final ActionIconTask iconTask = new ActionIconTask((ImageView) iconView, trigger, actionDefinition);
						iconTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
					iconView.setVisibility(View.VISIBLE);
				} else {
					// INVISIBLE keeps the empty slot's space, so the visible icons do not move.
					iconView.setVisibility(View.INVISIBLE);
				}
			}
			final ImageView iconView = (ImageView) actionList.getChildAt(7);
			// Worked cases: 3 actions hide this slot and the counter. Exactly 8 actions show an
			// eighth icon. 10 actions hide this slot and show "+3", since 7 icons plus 3 more make
			// 10.
			if (trigger.apps.length < 8) {
				iconView.setVisibility(View.INVISIBLE);
				itemHolder.moreActionsContainer.setVisibility(View.GONE);
			} else if (trigger.apps.length == 8) {
				final String actionDefinition = trigger.apps[7];
				if (actionDefinition.startsWith("sc:")) {
					final ShortcutIconTask iconTask = new ShortcutIconTask(iconView, trigger, actionDefinition);
					iconTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					final ActionIconTask iconTask = new ActionIconTask(iconView, trigger, actionDefinition);
					iconTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
				iconView.setVisibility(View.VISIBLE);
				itemHolder.moreActionsContainer.setVisibility(View.GONE);
			} else {
				// GONE takes this slot out of the layout while the counter container is shown in
				// its place.
				iconView.setVisibility(View.GONE);
				itemHolder.moreActionsCount.setText("+" + (trigger.apps.length - 7));
				itemHolder.moreActionsContainer.setVisibility(View.VISIBLE);
			}
			itemHolder.triggerId = trigger.id;
			// Saved so the next bind can tell whether the preview must be rebuilt, and so the menu
			// button can spot a fallback card (type 11).
			itemHolder.triggerType = trigger.type;
		}
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	public class TriggerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		public TriggerListener listener;
		public long triggerId;
		public ImageView iconView;
		public FrameLayout typeContainer;
		public TextView nameView;
		public LinearLayout actionList;
		protected LinearLayout previewContainer;
		private FrameLayout moreActionsContainer;
        private TextView moreActionsCount;
        private View divider;
        /**
         * The type the current preview was built for, compared against the item's type in
         * onBindViewHolder.
         */
        protected int triggerType;

		public TriggerViewHolder(View itemView, TriggerListener listener) {
			super(itemView);
			this.listener = listener;
			iconView = (ImageView) itemView.findViewById(R.id.iv_trigger_type);
			typeContainer = (FrameLayout) itemView.findViewById(R.id.fl_trigger_type);
			nameView = (TextView) itemView.findViewById(R.id.tv_trigger_name);
			actionList = (LinearLayout) itemView.findViewById(R.id.ll_action_list);
			previewContainer = (LinearLayout) itemView.findViewById(R.id.ll_trigger_preview);
			moreActionsContainer = (FrameLayout) itemView.findViewById(R.id.fl_action_moar);
			moreActionsCount = (TextView) itemView.findViewById(R.id.tv_action_moar_count);
			divider = itemView.findViewById(R.id.v_preview_divider);
			nameView.setOnClickListener(this);
			typeContainer.setOnClickListener(this);
			previewContainer.setOnClickListener(this);
			actionList.setOnClickListener(this);
			// The holder listens to five views and dispatches on their ids in onClick; the row
			// itself is not clickable.
			itemView.findViewById(R.id.v_menu).setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.tv_trigger_name:
					listener.onTriggerNameClick(triggerId); break;
				case R.id.fl_trigger_type:
					// Target -1 means the trigger's own type. Combined rows pass 1 or 2 for their
					// sub-triggers.
					listener.onTriggerTypeClick(triggerId, -1); break;
				case R.id.v_menu:
					// Cards of type 11 open the fallback menu instead of the normal one.
					showTriggerMenu(v, triggerId, triggerType == 11);
					break;
				case R.id.ll_trigger_preview:
					listener.onPreviewClick(triggerId); break;
				case R.id.ll_action_list:
					listener.onActionListClick(triggerId); break;
			}
		}
	}

	/**
	 * The base constructor registers this object on the shared views, so taps on them also reach
	 * the overriding onClick below.
	 */
	public class SubTriggerViewHolder extends TriggerViewHolder implements View.OnClickListener {
		public SubTriggerViewHolder(View itemView, TriggerListener listener) {
			super(itemView, listener);
			// Preset so that onBindViewHolder sees matching types and keeps the preview built in
			// onCreateViewHolder instead of replacing it.
			triggerType = 13;
			itemView.findViewById(R.id.ll_subtrigger_1).setOnClickListener(this);
			itemView.findViewById(R.id.ll_subtrigger_2).setOnClickListener(this);
			itemView.findViewById(R.id.fl_combined_trigger_operator).setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.ll_subtrigger_1:
					listener.onTriggerTypeClick(triggerId, 1); break;
				case R.id.ll_subtrigger_2:
					listener.onTriggerTypeClick(triggerId, 2); break;
				case R.id.fl_combined_trigger_operator:
					listener.onCombinedOperatorClick(triggerId); break;
				default:
					// Any other view, such as the name or the menu button, is handled the same way
					// as on a regular card.
					super.onClick(v);
			}
		}
	}

	public class ImportViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		public TriggerListener listener;

		public ImportViewHolder(View view, TriggerListener listener) {
			super(view);
			this.listener = listener;
			// Only the dismiss view is wired, so the switch below has just one case.
			view.findViewById(R.id.v_dismiss).setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.v_dismiss: listener.onDismiss(); break;
			}
		}
	}

    public class InfoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TriggerListener listener;

        public InfoViewHolder(View view, TriggerListener listener) {
            super(view);
            this.listener = listener;
            // Only the more-details view is clickable on this card.
            view.findViewById(R.id.v_more_details).setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            listener.onMoreDetails();
        }
    }

	/**
	 * Loads an action icon off the UI thread and applies it on the UI thread. A null result clears
	 * the slot. The slot's tag names its latest task, so a task left from an earlier binding of a
	 * recycled row drops its result.
	 */
	public class ActionIconTask extends AsyncTask<Integer,Void,Drawable> {
		private final ImageView icon;
		private final TriggerRule trigger;
		private final String actionKey;

		public ActionIconTask(ImageView icon, TriggerRule trigger, String actionKey) {
			this.icon = icon;
			this.trigger = trigger;
			this.actionKey = actionKey;
			icon.setTag(this);
		}

		@Override
		protected Drawable doInBackground(Integer... params) {
			// The Integer params are never used, and executeOnExecutor is called without any.
			return loadIcon(params);
		}

		protected Drawable loadIcon(Integer... params) {
			// Runs on a worker thread, so getItemDrawable is called off the UI thread.
			return iconLoader.getItemDrawable(context, trigger, actionKey);
		}

		@Override
		protected void onPostExecute(Drawable result) {
			showIcon(result);
		}

		protected void showIcon(Drawable result) {
			// Identity check: if a newer task for this ImageView has replaced the tag, this stale
			// result is dropped.
			if (icon.getTag() == this) {
				icon.setImageDrawable(result);
			}
		}
	}

	/**
	 * Same tag-guarded pattern as ActionIconTask, for "sc:" actions whose icon is drawn from a
	 * ShortcutInfo stored on the trigger.
	 */
	public class ShortcutIconTask extends AsyncTask<Integer,Void,Drawable> {
		private final ImageView icon;
		private final TriggerRule trigger;
		private final String actionKey;

		public ShortcutIconTask(ImageView icon, TriggerRule trigger, String actionKey) {
			this.icon = icon;
			this.trigger = trigger;
			this.actionKey = actionKey;
			icon.setTag(this);
		}

		@Override
		protected Drawable doInBackground(Integer... params) {
			return loadIcon(params);
		}

		protected Drawable loadIcon(Integer... params) {
			// Strip the "sc:" prefix to get the shortcut id
			final long shortcutId = Long.valueOf(actionKey.substring(3));
			// For "sc:42" the id is 42. A non-numeric rest makes Long.valueOf throw
			// NumberFormatException on the worker thread. If the trigger has no shortcut with that
			// id, the result is null and the slot is cleared.
			final ShortcutInfo shortcut = trigger.findShortcut(shortcutId);
			return shortcut != null ?
					BitmapLoader.loadDrawable(shortcut, context, iconSize) : null;
		}

		@Override
		protected void onPostExecute(Drawable result) {
			showIcon(result);
		}

		protected void showIcon(Drawable result) {
			// A null result clears the slot, as for an app icon.
			if (icon.getTag() == this) {
				icon.setImageDrawable(result);
			}
		}
	}

	private void showTriggerMenu(View menuButton, final long triggerId, boolean fallbackMode) {
		// Fallback cards always get the fallback menu. Other cards get the custom-priority menu
		// only when the "custom_priority" preference is true, and it defaults to false.
		final int menuId = fallbackMode ? R.menu.trigger_options_fallback :
				(PreferencesStore.getInstance(context).getBooleanPref("custom_priority", false)
						? R.menu.trigger_options_custom_priority : R.menu.trigger_options);
		final PopupMenu actionMenu = new PopupMenu(context, menuButton);
		actionMenu.getMenuInflater().inflate(menuId, actionMenu.getMenu());
		actionMenu.show();
		actionMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener () {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// Items are matched by id in whichever menu was inflated. Any other item does
				// nothing but is still reported as handled, because true is returned.
				if (item.getItemId() == R.id.action_delete) {
					listener.onDeleteAction(triggerId);
				} else if (item.getItemId() == R.id.action_sort) {
					listener.onSortAction(triggerId);
				} else if (item.getItemId() == R.id.change_priority) {
					listener.onPriorityChange(triggerId);
				}
				return true;
			}
		});
	}
}
