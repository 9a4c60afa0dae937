/*
 * Shows a folder of trigger rules as swipeable pages, each a grid of app and shortcut icons,
 * centred on the bounds of the view that started it. LoadFolderTask reads the folder's rules off
 * the main thread, filters and sorts them into folderTriggers, then builds a FolderPagerAdapter
 * whose pages each hold a FolderGridAdapter. Icons are filled by IconLoadTask into a shared
 * iconCache. Only the first page loads at once; other pages queue their icons until
 * resumeIconLoading runs, which also starts listening for trigger status changes. Tapping an icon
 * launches it and finishes the activity, and long-pressing opens a reorder dialog that saves the
 * rule.
 */
package com.melnovik.widget.folder;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.util.Pair;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.melnovik.R;
import com.melnovik.adapter2.ActionSortAdapter;
import com.melnovik.config.WidgetConfig;
import com.melnovik.model.TriggerRule;
import com.melnovik.model.TriggerUtils;
import com.melnovik.trigger.TriggerManager;
import com.melnovik.util.TypeComparator;
import com.melnovik.views.AppSortListView;
import com.melnovik.views.ScrollableViewPager;
import com.melnovik.widget.WidgetBroadcaster;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Subclasses supply the grid span and the close, refresh and data hooks, and must assign viewPager
 * and titleView before the load result arrives, because onPostExecute uses both. Nothing is loaded
 * until loadFolder is called.
 */
abstract public class BaseFolderActivity extends Activity implements ViewPager.OnPageChangeListener, View.OnClickListener, View.OnTouchListener {

    /**
     * Has one page per entry of folderTriggers, and its current item index picks the rule for
     * rename, reorder and launch.
     */
    protected ScrollableViewPager viewPager;
    protected TextView titleView;
    private FolderPagerAdapter pagerAdapter;
    /**
     * Read from the intent in onCreate, with -1 when the extra is absent, and used by the load
     * task as the profile key for the rule map.
     */
    protected long folderId;
    private com.melnovik.util.PackageResources iconLoader;

    protected Point screenSize;
    protected com.melnovik.prefs.PreferencesStore settings;

    protected Resources resources;
    protected int itemWidth;
    protected int itemHeight;
    /**
     * The first value is the column count of every page grid, and first times second is the number
     * of items prefetched per page.
     */
    protected Pair<Integer, Integer> gridSpan;
    /**
     * Taken from the intent with a default of -1 and used only as the argument to getGridSpan.
     */
    protected int actionCount;

    public static String profileIdExtra = "profileId";
    public static String actionCountExtra = "actioncount";

    protected int gridWidth;
    protected int gridHeight;
    /**
     * Used as the square bounds of the tinted rule-type icon drawn beside the title.
     */
    protected int iconSize;

    private PackageManager packageManager;
    private int appIconSize;
    /**
     * Set only when the icon pack names an icon-back resource, and drawn behind icons whose
     * IconHolder is not enabled.
     */
    private Drawable overlayBackground;
    /**
     * Vertical padding applied to such icons so they sit inside the background, derived from
     * itemHeight and the pack's scale factor.
     */
    private int overlayPadding;
    /**
     * Mode 0 is small, 2 is large and anything else counts as the default size for item
     * dimensions. The same mode also picks the grid item layout.
     */
    private int iconSizeMode;

    protected int expandBackgroundColor;
    protected int expandTextColor;

    /**
     * Ids of the currently active triggers, which decide which rules are listed and which pages
     * are dimmed. The load task replaces the set, and the status receiver refills the same
     * instance in place.
     */
    private LinkedHashSet<Long> enabledIds;
    /**
     * Written from background icon tasks and read on the main thread, hence the concurrent map.
     * Apps are keyed by package name, and shortcuts by their key plus the rule id.
     */
    private ConcurrentHashMap<String, CachedAppIcon> iconCache = new ConcurrentHashMap<>();
    /**
     * Page order of the pager, so index i here always matches pager position i.
     */
    private ArrayList<TriggerRule> folderTriggers = new ArrayList<>();

    protected int centerX;
    protected int centerY;

    /**
     * Stays true until resumeIconLoading runs. While it is true, icons for pages other than the
     * first are queued instead of loaded.
     */
    private boolean deferIcons = true;
    /**
     * Icon loads deferred by bindItem, each remembering its holder, entry key and page index. They
     * are replayed and cleared by resumeIconLoading.
     */
    ArrayList<PendingIcon> pendingIcons = new ArrayList<>();
    protected boolean closing = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        folderId = getIntent().getLongExtra(profileIdExtra, -1l);
        actionCount = getIntent().getIntExtra(actionCountExtra, -1);

        settings = com.melnovik.prefs.PreferencesStore.getInstance(this);
        expandBackgroundColor = settings.getIntPref("folder_expand_background_color", -1);
        expandTextColor = settings.getIntPref("folder_expand_text_color", WidgetConfig.defaultExpandTextColor);
        iconSizeMode = settings.getIntPref("folder_expand_icon_size", 1);

        resources = getResources();
        appIconSize = (int) resources.getDimension(R.dimen.app_icon_size);

        updateItemSizes();

        screenSize = new Point();
        getWindowManager().getDefaultDisplay().getSize(screenSize);

        // Called after the item sizes and screen size are set, so both are available to the
        // subclass when it computes the span.
        gridSpan = getGridSpan(actionCount);

        // The folder centres on the source bounds, raised by the offset dimension. For example,
        // bounds (100,400)-(300,600) with an offset of 40 give a centre of (200,460). Without
        // bounds the screen centre is used.
        Rect sourceRect = getIntent().getSourceBounds();
        if (sourceRect != null) {
            int offset = (int) resources.getDimension(R.dimen.folder_vertical_center_offset);
            centerX = sourceRect.centerX();
            centerY = sourceRect.centerY() - offset;
        } else {
            centerX = screenSize.x / 2;
            centerY = screenSize.y / 2;
        }
    }

    private void updateItemSizes() {
        // Sets itemWidth and itemHeight together from the size mode. onCreate calls it before
        // getGridSpan, so the span sees the final sizes.
        if (iconSizeMode == 0) {
            itemWidth = (int) resources.getDimension(R.dimen.caw_folder_overlay_item_width_small);
            itemHeight = (int) resources.getDimension(R.dimen.caw_folder_overlay_item_height_small);
        } else if (iconSizeMode == 2) {
            itemWidth = (int) resources.getDimension(R.dimen.caw_folder_overlay_item_width_large);
            itemHeight = (int) resources.getDimension(R.dimen.caw_folder_overlay_item_height_large);
        } else {
            itemWidth = (int) resources.getDimension(R.dimen.caw_folder_overlay_item_width);
            itemHeight = (int) resources.getDimension(R.dimen.caw_folder_overlay_item_height);
        }
    }

    protected abstract Pair<Integer, Integer> getGridSpan(int actions);

    @Override
    public void onPause() {
        super.onPause();
        // Passing zero for both animations suppresses the system transition when the folder goes
        // away.
        overridePendingTransition(0, 0);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The receiver is registered only in resumeIconLoading, and this is its sole
        // unregistration.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(statusReceiver);
    }

    @Override
    public void onBackPressed() {
        closeFolder();
    }

    abstract protected void closeFolder();

    protected void loadFolder() {
        // Runs on the thread pool so the load does not wait behind other AsyncTasks on the serial
        // executor. The task reads folderId from the field.
        new LoadFolderTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, folderId);
    }

    /**
     * Builds folderTriggers, the icon pack loader and the overlay in the background, then creates
     * the pager on the main thread or finishes the activity when nothing qualifies.
     */
    class LoadFolderTask extends AsyncTask<Long, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Long... profileIds) {
            // The rule map holds every rule of this folder keyed by id. Walking the active ids in
            // set order keeps only the rules that are both in this folder and enabled.
            TriggerManager tm = TriggerManager.getInstance(getApplication());
            HashMap<Long, TriggerRule> triggers = tm.triggerStore.getTriggerMapForProfile(folderId);
            enabledIds = tm.getActiveTriggerIds();
            for (Long id : enabledIds) {
                TriggerRule rule = triggers.get(id);
                if (rule != null && enabledIds.contains(rule.id)) {
                    folderTriggers.add(rule);
                }
            }
            // Rules of type 11 are always listed, enabled or not
            for (TriggerRule rule : triggers.values()) {
                // This pass runs over every rule in the map, enabled or not, and adds each rule of
                // type 11.
                if (rule.type == 11) {
                    folderTriggers.add(rule);
                }
            }

            // With custom_priority set, rules are ordered by OrderComparator, otherwise by
            // TypeComparator. The reverse then puts the pages in descending comparator order.
            if (settings.getBooleanPref("custom_priority", false)) {
                Collections.sort(folderTriggers, new com.melnovik.util.OrderComparator());
            } else {
                Collections.sort(folderTriggers, new TypeComparator());
            }
            Collections.reverse(folderTriggers);

            // Load the icon pack and, if it has one, its icon background.
            iconLoader = new com.melnovik.util.PackageResources(getApplicationContext(), settings.getIconPack());
            // The overlay fields are set only when the icon pack names an icon background, so
            // overlayBackground stays null otherwise.
            String overlayPath = settings.getIconPackIconBack();
            if (overlayPath != null) {
                overlayBackground = iconLoader.getDrawable(getApplicationContext(), overlayPath);
                float scale = settings.getIconPackScaleFactor();
                // A quarter of the height the scaled icon gives up. For example, itemHeight 100
                // with scale 0.8 gives (100 - 80) / 4 = 5 pixels of padding above and below.
                overlayPadding = Math.round((itemHeight - (scale * itemHeight)) / 4f);
            }
            // Kept in a field for IconLoadTask, which resolves launch intents and activity labels
            // with it.
            packageManager = getPackageManager();

            return null;
        }

        @Override
        protected void onPostExecute(Boolean profileResult) {
            // With no rule to show, the user gets an error toast and the activity ends without
            // creating the adapter.
            if (folderTriggers.size() == 0) {
                Toast.makeText(BaseFolderActivity.this, R.string.toast_error_unknown, Toast.LENGTH_SHORT).show();
                finish();
            } else {
                // The adapter is created only here, after folderTriggers is complete, and the
                // title is initialised for page 0 because onPageSelected does not fire for the
                // initial page.
                pagerAdapter = new FolderPagerAdapter(getApplication());
                viewPager.setAdapter(pagerAdapter);

                titleView.setText(pagerAdapter.getPageTitle(0));
                // Rules of type 11 get no title icon. Others get an 18-size icon for their type,
                // mutated so that tinting it with expandTextColor does not change other users of
                // the same drawable.
                if (folderTriggers.get(0).type != 11) {
                    Drawable icon = DrawableCompat.wrap(getDrawable(TriggerUtils.getIconRes18(folderTriggers.get(0).type, getApplicationContext())));
                    icon = icon.mutate();
                    icon.setBounds(0, 0, iconSize, iconSize);
                    DrawableCompat.setTint(icon, expandTextColor);
                    titleView.setCompoundDrawables(icon, null, null, null);
                } else {
                    titleView.setCompoundDrawables(null, null, null, null);
                }

                // The listener is attached only after the adapter is set, so onPageSelected never
                // indexes folderTriggers before it is filled.
                viewPager.addOnPageChangeListener(BaseFolderActivity.this);
            }
        }
    }

    protected void resumeIconLoading() {
        // Clearing the flag first means any bind from now on loads directly. The queued entries
        // are then started and the queue emptied.
        deferIcons = false;
        for (PendingIcon pending : pendingIcons) {
            (new IconLoadTask(pending.holder, pending.packageKey, pending.position)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        pendingIcons.clear();
        // Status broadcasts are handled only from this point on. The landscape check also runs
        // here, once the folder is ready.
        LocalBroadcastManager.getInstance(this).registerReceiver(statusReceiver, new IntentFilter("trigger_status_changed"));
        applyLandscapeDefault();
    }

    /**
     * On each status change it refreshes the active ids and rebuilds every page, so the dimming
     * reflects the new state.
     */
    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Clearing and refilling keeps the same set instance that the pager pages and the load
            // task share.
            enabledIds.clear();
            enabledIds.addAll(TriggerManager.getInstance(BaseFolderActivity.this).getActiveTriggerIds());
            // Because getItemPosition returns POSITION_NONE, this call destroys and
            // re-instantiates every page, which re-evaluates the alpha of each page.
            pagerAdapter.notifyDataSetChanged();
        }
    };

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Any ACTION_DOWN on the root closes the folder. Returning true for the root consumes the
        // whole gesture, while other views fall through to false.
        switch (v.getId()) {
            case R.id.fl_root:
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    closeFolder();
                }
                return true;
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Tapping the title renames the rule on the current page.
            case R.id.tv_trigger_name:
                showRenameDialog();
                break;
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Repeats the title logic of onPostExecute for the newly selected page, including no icon
        // for type 11.
        titleView.setText(pagerAdapter.getPageTitle(position));
        if (folderTriggers.get(position).type != 11) {
            Drawable icon = DrawableCompat.wrap(getDrawable(TriggerUtils.getIconRes18(folderTriggers.get(position).type, this)));
            icon = icon.mutate();
            icon.setBounds(0, 0, iconSize, iconSize);
            DrawableCompat.setTint(icon, expandTextColor);
            titleView.setCompoundDrawables(icon, null, null, null);
        } else {
            titleView.setCompoundDrawables(null, null, null, null);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    abstract protected void onDataPrepared();

    protected void applyLandscapeDefault() {
        // Acts only when the device is in landscape and neither rotation preference is set. It
        // then enables homescreen rotation and asks every folder widget to update. Once the
        // preference is true, later calls do nothing.
        int currentOrientation = getResources().getConfiguration().orientation;
        boolean rotationOn = settings.getBooleanPref("homescreen_rotation_enabled", false);
        boolean rotationSet = settings.getBooleanPref("homescreen_rotation_changed", false);
        if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE && !rotationOn && !rotationSet) {
            Toast.makeText(BaseFolderActivity.this, "Landscape mode detected. C.A.F. settings have been updated", Toast.LENGTH_SHORT).show();
            settings.setBooleanPref("homescreen_rotation_enabled", true);
            WidgetBroadcaster.notifyAllFolderWidgets(BaseFolderActivity.this);
        }
    }

    abstract protected void refreshFolder();

    private void showRenameDialog() {
        // Renames the rule of the page visible when the dialog opens. The dialog is a plain text
        // input prefilled with the current name, and it accepts an empty name.
        final TriggerRule rule = folderTriggers.get(viewPager.getCurrentItem());
        (new MaterialDialog.Builder(this))
                .title(R.string.dialog_rename_scenario_title)
                .positiveText(R.string.dialog_rename_positive)
                .negativeText(R.string.dialog_cancel)
                .inputType(1)
                .input(getString(R.string.dialog_rename_hint), rule.name, true, new MaterialDialog.InputCallback() {
                @Override
                public void onInput(MaterialDialog dialog, CharSequence input) {

                    // Changes the shared rule object in place, so getPageTitle picks up the new
                    // name on later page changes. It also saves the rule and updates the visible
                    // title at once.
                    rule.name = input.toString();
                    TriggerManager.getInstance(BaseFolderActivity.this).saveTrigger(getApplicationContext(), rule);
                    titleView.setText(input.toString());
                }
            }).show();
    }

    private void requestCallPermission() {
        // Does nothing when CALL_PHONE is already granted. Below Android M nothing is requested at
        // all, and on M and above the user sees a toast and a runtime request with code 100.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Toast.makeText(getApplicationContext(), R.string.toast_phone_permission_missing, Toast.LENGTH_SHORT).show();
                requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, 100);
            }
        }
    }

    /**
     * Launches an entry of the current page and then always finishes the activity, whether or not
     * anything was started.
     */
    private void launchEntry(String key) {
        TriggerRule rule = folderTriggers.get(viewPager.getCurrentItem());
        // Shortcut entries are keyed as "sc:<shortcut id>", apps by package name
        if (key.startsWith("sc:")) {
            // The key "sc:42" yields shortcut id 42, looked up in the current rule.
            com.melnovik.model.ShortcutInfo shortcut = rule.findShortcut(Long.valueOf(key.substring(3)));
            // The shortcut starts only if its intent resolves to an activity. A SecurityException
            // whose message mentions CALL_PHONE triggers the permission request, and every other
            // failure shows a launch error toast.
            if (shortcut != null && shortcut.intent != null && shortcut.intent.resolveActivity(getPackageManager()) != null) {
                try {
                    BaseFolderActivity.this.startActivity(shortcut.intent);
                } catch (SecurityException e) {
                    if (e.getMessage() != null && e.getMessage().contains("CALL_PHONE")) {
                        requestCallPermission();
                    } else {
                        Toast.makeText(getApplicationContext(), R.string.toast_error_shortcut_launch, Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), R.string.toast_error_shortcut_launch, Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }
        } else {
            // App entries use the package's launcher intent and are skipped silently when the
            // package has none or it does not resolve.
            Intent launchIntent = getPackageManager().getLaunchIntentForPackage(key);
            if (launchIntent != null && launchIntent.resolveActivity(getPackageManager()) != null) {
                // FLAG_ACTIVITY_NEW_TASK starts the app in its own task instead of inside the
                // folder's task.
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                BaseFolderActivity.this.startActivity(launchIntent);
            }
        }
        finish();
    }

    public void showReorderDialog() {
        // Edits a working copy of the current rule's entries. Cancelling discards the copy, and
        // only the positive button writes it back.
        final TriggerRule rule = folderTriggers.get(viewPager.getCurrentItem());
        HashMap<String, com.melnovik.model.LabeledItem> launchables = com.melnovik.util.AndroidUtils.getLaunchableApps(getPackageManager());
        final ArrayList<String> exclusions = new ArrayList<>(Arrays.asList(rule.apps));
        ActionSortAdapter adapter = new ActionSortAdapter(LayoutInflater.from(getApplicationContext()), exclusions, launchables, rule.shortcuts);
        View listView = (new MaterialDialog.Builder(BaseFolderActivity.this))
                .title(R.string.dialog_reorder_actions_title)
                .customView(R.layout.dialog_sort_actions, false)
                .positiveText(R.string.dialog_ok)
                .negativeText(R.string.dialog_cancel)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            // Stores the new order, saves the rule and rebuilds all pages so the
                            // grid shows the order.
                            rule.apps = exclusions.toArray(new String[exclusions.size()]);
                            TriggerManager.getInstance(getApplication()).saveTrigger(getApplicationContext(), rule);
                            pagerAdapter.notifyDataSetChanged();
                        }
                    })
                .show().getCustomView();

        // The sort list view reorders the same exclusions list that the positive callback writes
        // back, so no change callback is needed.
        AppSortListView sortListView = (AppSortListView) listView.findViewById(R.id.aslv_applist);
        sortListView.setListItems(exclusions);
        sortListView.setCallback(new AppSortListView.SortCallback() {
            @Override
            public void onOrderChanged() {
            }
        });
        sortListView.setAdapter(adapter);
    }

    /**
     * Builds each page as a fresh RecyclerView grid for one rule.
     */
    public class FolderPagerAdapter extends PagerAdapter implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

        LayoutInflater inflater;

        public FolderPagerAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return folderTriggers.size();
        }

        @Override
        public int getItemPosition(Object object) {
            // Returning POSITION_NONE makes notifyDataSetChanged recreate every page instead of
            // keeping stale views.
            return POSITION_NONE;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            TriggerRule rule = folderTriggers.get(position);

            RecyclerView recyclerView = new RecyclerView(getApplication());
            recyclerView.setHasFixedSize(true);
            recyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
            recyclerView.setVerticalScrollBarEnabled(true);

            // For example, a span of (4, 3) gives four columns and a prefetch of 12 items.
            GridLayoutManager layoutManager = new GridLayoutManager(getApplicationContext(), gridSpan.first);
            layoutManager.setInitialPrefetchItemCount(gridSpan.second * gridSpan.first);
            recyclerView.setLayoutManager(layoutManager);


            // Each grid adapter is bound to its page index, which later selects both the rule and
            // whether its icons are deferred.
            recyclerView.setAdapter(new FolderGridAdapter(getApplicationContext(), position));

            // Pages of disabled rules are drawn at 60% opacity, except type 11 rules, which always
            // stay fully opaque.
            if (!enabledIds.contains(rule.id) && rule.type != 11) {
                recyclerView.setAlpha(0.6f);
            } else {
                recyclerView.setAlpha(1.0f);
            }

            // Returning the same view as the page key is what isViewFromObject compares against.
            container.addView(recyclerView, 0);
            return recyclerView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }

        /**
         * Resolves the tapped entry by its position in the current rule's apps and launches it
         * like launchEntry, finishing the activity afterwards.
         */
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            TriggerRule rule = folderTriggers.get(viewPager.getCurrentItem());
            String key = rule.apps[position];
            if (key.startsWith("sc:")) {
                com.melnovik.model.ShortcutInfo shortcut = rule.findShortcut(Long.valueOf(key.substring(3)));
                if (shortcut.intent != null && shortcut.intent.resolveActivity(getPackageManager()) != null) {
                    try {
                        BaseFolderActivity.this.startActivity(shortcut.intent);
                    } catch (SecurityException e) {
                        if (e.getMessage() != null && e.getMessage().contains("CALL_PHONE")) {
                            requestCallPermission();
                        } else {
                            Toast.makeText(getApplicationContext(), R.string.toast_error_shortcut_launch, Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        Toast.makeText(getApplicationContext(), R.string.toast_error_shortcut_launch, Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }
                }
            } else {
                Intent launchIntent = getPackageManager().getLaunchIntentForPackage(key);
                if (launchIntent != null && launchIntent.resolveActivity(getPackageManager()) != null) {
                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    BaseFolderActivity.this.startActivity(launchIntent);
                }
            }
            finish();
        }

        @Override
        public boolean onItemLongClick(final AdapterView<?> parent, final View view, final int position, final long id) {
            final TriggerRule rule = folderTriggers.get(viewPager.getCurrentItem());

            HashMap<String, com.melnovik.model.LabeledItem> launchables = com.melnovik.util.AndroidUtils.getLaunchableApps(getPackageManager());
            final ArrayList<String> exclusions = new ArrayList<>(Arrays.asList(rule.apps));
            ActionSortAdapter adapter = new ActionSortAdapter(LayoutInflater.from(getApplicationContext()), exclusions, launchables, rule.shortcuts);
            View listView = (new MaterialDialog.Builder(BaseFolderActivity.this))
                    .title(R.string.dialog_reorder_actions_title)
                    .customView(R.layout.dialog_sort_actions, false)
                    .positiveText(R.string.dialog_ok)
                    .negativeText(R.string.dialog_cancel)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                rule.apps = exclusions.toArray(new String[exclusions.size()]);
                                TriggerManager.getInstance(getApplication()).saveTrigger(getApplicationContext(), rule);
                                pagerAdapter.notifyDataSetChanged();
                            }
                        })
                    .show().getCustomView();

            AppSortListView sortListView = (AppSortListView) listView.findViewById(R.id.aslv_applist);
            sortListView.setListItems(exclusions);
            sortListView.setCallback(new AppSortListView.SortCallback() {
                @Override
                public void onOrderChanged() {
                }
            });
            sortListView.setAdapter(adapter);
            return true;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The pager title is the rule's name, which the rename dialog changes in place.
            return folderTriggers.get(position).name;
        }
    }

    /**
     * Grid adapter for one page. Its folderIndex is fixed at creation, and its item count is the
     * length of that rule's apps array.
     */
    public class FolderGridAdapter extends RecyclerView.Adapter<FolderGridAdapter.AppItemHolder> {

        private final Context context;
        private final int folderIndex;

        public FolderGridAdapter(Context context, int folderIndex) {
            this.context = context;
            this.folderIndex = folderIndex;
        }

        @Override
        public AppItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(AppItemHolder holder, int position) {
            bindItem(holder, position);
        }

        public AppItemHolder createHolder(ViewGroup parent, int type) {
            LayoutInflater inflater = LayoutInflater.from(context);
            // The item layout follows the same size mode as itemWidth and itemHeight, so the grid
            // cells and the icon scaling agree.
            View itemView = inflater.inflate(layoutForMode(iconSizeMode), parent, false);
            return new AppItemHolder(itemView);
        }

        private int layoutForMode(int iconSizeMode) {
            int layout = -1;
            switch (iconSizeMode) {
                case 0:
                    layout = R.layout.widget_activity_grid_item_small;
                    break;
                case 1:
                    layout = R.layout.widget_activity_grid_item;
                    break;
                case 2:
                    layout = R.layout.widget_activity_grid_item_large;
                    break;
            }
            return layout;
        }

        /**
         * Binds one entry, drawing it from the cache when it is present and otherwise loading it
         * now or queueing it for later.
         */
        public void bindItem(AppItemHolder holder, int position) {
            TriggerRule rule = folderTriggers.get(folderIndex);
            String pkg = rule.apps[position];
            // A holder already showing this key is left untouched, which avoids flicker and
            // duplicate loads on rebind.
            if (holder.boundKey != null && holder.boundKey.equals(pkg)) {
                // Already showing this entry.
                return;
            }
            // Resets the padding and the overlay left by a previous entry, because holders are
            // reused across positions.
            holder.iconView.setPadding(0, 0, 0, 0);
            holder.overlayView.setImageDrawable(null);
            holder.boundKey = pkg;

            // Shortcut icons are cached per rule
            String cacheKey = pkg;
            if (pkg.startsWith("sc:")) {
                // Shortcut ids are only unique within a rule, so the rule id is added to the key:
                // "sc:42" in rule 7 caches as "sc:42_7". Apps share one entry across pages.
                cacheKey = pkg + "_" + rule.id;
            }
            if (iconCache.containsKey(cacheKey)) {
                CachedAppIcon cached = iconCache.get(cacheKey);
                // A cached entry with no icon still sets the label. Disabled icons get the overlay
                // padding and background.
                if (cached.icon != null) {
                    holder.iconView.setImageDrawable(cached.icon.icon);
                    if (!cached.icon.enabled) {
                        holder.iconView.setPadding(0, overlayPadding, 0, overlayPadding);
                        holder.overlayView.setImageDrawable(overlayBackground);
                    }
                }
                holder.labelView.setText(cached.label);
            } else {
                // Icons of pages other than the first wait until resumeIconLoading()
                if (folderIndex != 0 && deferIcons) {
                    pendingIcons.add(new PendingIcon(holder, pkg, folderIndex));
                } else {
                    (new IconLoadTask(holder, pkg, folderIndex)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        }

        @Override
        public int getItemCount() {
            return folderTriggers.get(folderIndex).apps.length;
        }

        /**
         * boundKey records which entry the holder shows. Icon tasks compare against it before
         * drawing, and taps launch it.
         */
        public class AppItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
            ImageView iconView;
            ImageView overlayView;
            TextView labelView;
            String boundKey;

            public AppItemHolder(View itemView) {
                super(itemView);
                iconView = (ImageView) itemView.findViewById(R.id.iv_app_icon);
                overlayView = (ImageView) itemView.findViewById(R.id.iv_app_icon_background);
                labelView = (TextView) itemView.findViewById(R.id.tv_app_name);
                // Labels take the configured expand text color at creation, once per holder.
                labelView.setTextColor(expandTextColor);
                itemView.setOnClickListener(this);
                itemView.setOnLongClickListener(this);
            }

            @Override
            public void onClick(View view) {
                launchEntry(boundKey);
            }

            @Override
            public boolean onLongClick(View view) {
                showReorderDialog();
                return true;
            }
        }
    }

    /**
     * Its position field is the page index into folderTriggers, not the item position in the grid.
     */
    public class IconLoadTask extends AsyncTask<Integer, Void, CachedAppIcon> {
        private final FolderGridAdapter.AppItemHolder holder;
        private final String entryKey;
        private final int position;

        public IconLoadTask(FolderGridAdapter.AppItemHolder holder, String entryKey, int position) {
            this.holder = holder;
            this.entryKey = entryKey;
            this.position = position;
        }

        @Override
        protected CachedAppIcon doInBackground(Integer... integers) {
            TriggerRule rule = folderTriggers.get(position);

            String cacheKey = entryKey;
            if (entryKey.startsWith("sc:")) {
                cacheKey = entryKey + "_" + rule.id;
            }
            // The cache is checked again in the background, because another task may have filled
            // this key since the bind was made.
            CachedAppIcon cached = iconCache.get(cacheKey);
            if (cached == null) {
                if (entryKey.startsWith("sc:")) {
                    com.melnovik.model.ShortcutInfo shortcut = rule.findShortcut(Long.valueOf(entryKey.substring(3)));
                    if (shortcut != null) {
                        cached = new CachedAppIcon();
                        cached.label = shortcut.name;
                        // Shortcut icons are loaded at app_icon_size and marked enabled, so they
                        // never receive the overlay background.
                        Drawable icon = com.melnovik.util.BitmapLoader.loadDrawable(shortcut, getApplicationContext(), appIconSize);
                        if (icon != null) {
                            cached.icon = new com.melnovik.model.IconHolder(icon, true);
                        }
                    }
                } else {
                    try {
                        Intent launchIntent = packageManager.getLaunchIntentForPackage(entryKey);
                        if (launchIntent != null) {
                            // The label comes from the activity the launcher intent points to. A
                            // missing package throws NameNotFoundException before cached is set,
                            // so nothing is cached and the next bind tries again.
                            ActivityInfo info = packageManager.getActivityInfo(launchIntent.getComponent(), PackageManager.GET_META_DATA);
                            cached = new CachedAppIcon();
                            cached.label = info.loadLabel(packageManager).toString();
                            cached.icon = iconLoader.getItemIcon(getApplicationContext(), rule, entryKey);
                            // Scale down bitmaps wider than a grid item
                            if (cached.icon != null && cached.icon.icon != null && cached.icon.icon instanceof BitmapDrawable) {
                                Bitmap bm = ((BitmapDrawable) cached.icon.icon).getBitmap();
                                // Only BitmapDrawables wider than a grid item are scaled, and they
                                // become square. For example, a 192-pixel bitmap with itemWidth
                                // 144 becomes 144 by 144.
                                if (bm.getWidth() > itemWidth) {
                                    cached.icon.icon = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bm, itemWidth, itemWidth, false));
                                }
                            }
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                // Failed lookups are not cached, so a null result is never stored.
                if (cached != null) {
                    iconCache.put(cacheKey, cached);
                }
            }
            return cached;
        }

        @Override
        protected void onPostExecute(CachedAppIcon args) {
            showIcon(args);
        }

        protected void showIcon(CachedAppIcon cached) {
            // Skip if the holder has since been bound to another entry
            if (cached != null && holder.boundKey.equals(entryKey)) {
                holder.iconView.setPadding(0, 0, 0, 0);
                holder.overlayView.setImageDrawable(null);
                if (cached.icon != null && cached.icon.icon != null) {
                    holder.iconView.setImageDrawable(cached.icon.icon);
                    // The overlay is applied only when the pack provides one and the icon is not
                    // enabled, with the padding computed in the load task.
                    if (overlayBackground != null && !cached.icon.enabled) {
                        holder.iconView.setPadding(0, overlayPadding, 0, overlayPadding);
                        holder.overlayView.setImageDrawable(overlayBackground);
                    }
                }
                holder.labelView.setText(cached.label);
            }
        }
    }

    /**
     * A cache entry holding the label and an optional icon. The icon stays null when a shortcut
     * drawable could not be loaded.
     */
    static class CachedAppIcon {
        String label;
        com.melnovik.model.IconHolder icon;
    }

    /**
     * Captures the arguments of a deferred IconLoadTask until resumeIconLoading starts it.
     */
    static class PendingIcon {
        private FolderGridAdapter.AppItemHolder holder;
        private String packageKey;
        private int position;

        public PendingIcon(FolderGridAdapter.AppItemHolder holder, String packageKey, int position) {
            this.holder = holder;
            this.packageKey = packageKey;
            this.position = position;
        }
    }
}
