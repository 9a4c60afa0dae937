/*
 * Runs a wizard that builds one trigger rule. Page 0 lists trigger types, revealed one at a time.
 * Picking a type sets pageCount to 3 for periodic types (types, config, apps) or 2 for the rest
 * (types, apps) and moves forward. The floating button moves to the next page, or on page
 * pageCount - 1 packs the type, config and selected app keys into a TriggerRule that a background
 * task saves before the activity finishes with RESULT_OK. Forward and back moves go through
 * goToNextPage and goToPreviousPage, which keep the breadcrumb in step with the pager.
 * isReturningBack tells onPageSelected whether to build page content or only restore the button.
 */
package com.melnovik;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.melnovik.adapter2.AppGridAdapter;
import com.melnovik.adapter.TriggerTypeAdapter;
import com.melnovik.base.BaseActivity;
import com.melnovik.config.WidgetConfig;
import com.melnovik.database.LauncherDatabase;
import com.melnovik.model.LabeledItem;
import com.melnovik.model.ShortcutInfo;
import com.melnovik.model.TriggerRule;
import com.melnovik.model.TriggerUtils;
import com.melnovik.util.AndroidUtils;
import com.melnovik.util.TriggerConfigViews;
import com.melnovik.views.BreadCrumbNavigationView;
import com.melnovik.views.config.TriggerConfigView;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

import java.util.ArrayList;

public class CreateTriggerActivity extends BaseActivity implements ViewPager.OnPageChangeListener, View.OnClickListener, TriggerTypeAdapter.TypeListener, BreadCrumbNavigationView.NavigationListener, TriggerConfigView.SelectionListener {

    /**
     * Add-animation length in ms for each revealed type row. stepDelay derives from it: 300 / 3 =
     * 100 ms between reveals.
     */
    private static int itemAnimDuration = 300;
    private static int stepDelay = itemAnimDuration / 3;
    private static int initialDelay = 0;

    /**
     * Fade-in length in ms for the config view and the app grid when their page is entered.
     */
    private static int animDuration = 500;

    /**
     * Filled by LoadAppsTask and shared with appGridAdapter. It is also handed to each config
     * view, so the views see apps loaded later.
     */
    private ArrayList<LabeledItem> apps = new ArrayList<>();
    /**
     * Shared with appGridAdapter. onShortcutReady appends to it, and SaveTriggerTask passes it to
     * triggerManager.
     */
    private ArrayList<ShortcutInfo> shortcuts = new ArrayList<>();

    private ViewPager viewPager;
    private TriggerPagerAdapter pagerAdapter;
    private FloatingActionButton fab;

    private AppGridAdapter appGridAdapter;
    private TriggerTypeAdapter adapter;
    private StickyGridHeadersGridView appGrid;

    private BreadCrumbNavigationView breadCrumbNav;

    /**
     * Set by goToPreviousPage before it changes page. onPageSelected clears it, so a backward move
     * does not rebuild page content.
     */
    private boolean isReturningBack = false;

    /**
     * Filled from the "excluded_trigger" extra; these types are left out of triggerTypes.
     */
    ArrayList<Integer> excludedTriggers = new ArrayList<>();

    /**
     * The full filtered list in getAvailableTriggers order. shownTriggerTypes is the prefix
     * revealed so far and is the list the page-0 adapter displays.
     */
    private ArrayList<Integer> triggerTypes = new ArrayList<>();
    private ArrayList<Integer> shownTriggerTypes = new ArrayList<>();

    private RecyclerView triggerRecycler;
    private LinearLayout gridContainer;
    private LinearLayout configContainer;

    private TriggerConfigView configView;
    /**
     * Set by onTypeClick. pageCount is 3 or 2, and onClick saves when the current page equals
     * pageCount - 1.
     */
    private int triggerType;
    private int pageCount;

    /**
     * Stays -1 unless the intent carries "profileId". It is copied onto the saved rule.
     */
    private long profileId = -1L;

    /**
     * Stays -1 until goToNextPage first requests a permission.
     */
    private long lastPermissionRequestTime = -1; // Time of the last permission request

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getIntent().hasExtra("profileId")) {
            profileId = getIntent().getLongExtra("profileId", -1);
        }

        // getIntegerArrayListExtra returns null for an absent extra, and addAll(null) would throw,
        // so the hasExtra guard is needed.
        if (getIntent().hasExtra("excluded_trigger")) {
            excludedTriggers.addAll(getIntent().getIntegerArrayListExtra("excluded_trigger"));
        }

        setContentView(R.layout.activity_create_trigger);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_close_white_24dp);

        breadCrumbNav = (BreadCrumbNavigationView) findViewById(R.id.breadcrump_nav);
        breadCrumbNav.setListener(this);

        fab = (FloatingActionButton) findViewById(R.id.fab);
        viewPager = (ViewPager) findViewById(R.id.vp_pager);

        int[] types = TriggerUtils.getAvailableTriggers(getPackageManager());

        for (int type : types) {
            // Excluded types are dropped here, so page 0 never offers them.
            if (!excludedTriggers.contains(type)) {
                triggerTypes.add(type);
            }
        }

        // Hidden until something is selected. The grid click handler, onShortcutReady,
        // onSelectionChanged and updateFabState show or hide it.
        fab.hide();

        // With getCount at 3, a limit of 3 keeps every page alive. No page is destroyed and
        // rebuilt as a fresh empty container, which would replace configContainer or gridContainer
        // and drop their children.
        viewPager.setOffscreenPageLimit(3);
        pagerAdapter = new TriggerPagerAdapter();
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(this);

        // Inflated once and moved between pages. onPageSelected adds it to configContainer in the
        // 2-page flow or to gridContainer in the 3-page flow.
        appGrid = (StickyGridHeadersGridView) getLayoutInflater().inflate(R.layout.v_app_grid_create_trigger, null, false);
        appGrid.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        // The adapter holds the same apps and shortcuts lists. Later additions appear once
        // notifyDataSetChanged is called.
        appGridAdapter = new AppGridAdapter(this, getLayoutInflater(), apps, new String[0], shortcuts, WidgetConfig.maxSelectedApps, getIconPackManager(), true);
        appGrid.setAdapter(appGridAdapter);

        appGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A click at position shortcuts.size() requests a new shortcut instead of
                // toggling. With 2 shortcuts, a click on position 2 calls onAddShortcutRequested.
                if (position == shortcuts.size()) {
                    onAddShortcutRequested();
                } else {
                    // The count returned after the toggle decides the button: it shows while the
                    // count is above 0 and hides at 0.
                    int selectionCount = appGridAdapter.toggleSelection(view, position);
                    if (selectionCount > 0) {
                        fab.show();
                    } else {
                        fab.hide();
                    }
                }
            }
        });

        fab.setOnClickListener(this);

        viewPager.post(new Runnable() {
            @Override public void run() {
                viewPager.setCurrentItem(0);
            }
        });

        // Reads launchable apps off the main thread. onAppsLoaded appends them and refreshes the
        // grid.
        LoadAppsTask loadTask = new LoadAppsTask();
        loadTask.execute();

        // Add animation
        final Handler handler = new Handler();
        // Each run reveals the next type and posts itself again after stepDelay until all of
        // triggerTypes is shown. For example, 10 types finish about 900 ms after the first.
        handler.postDelayed(new Runnable() {
            public void run() {
                if (adapter != null) {
                    // The next type to reveal is at index shownTriggerTypes.size(). After 3
                    // reveals, triggerTypes.get(3) is added.
                    shownTriggerTypes.add(triggerTypes.get(shownTriggerTypes.size()));
                    // Reporting only the new last index lets the DefaultItemAnimator animate that
                    // one row.
                    adapter.notifyItemInserted(shownTriggerTypes.size() - 1);

                    if (shownTriggerTypes.size() < triggerTypes.size()) {
                        handler.postDelayed(this, stepDelay);
                    }
                } else {
                    // The pager builds page 0 and its adapter only on its first layout
                    handler.postDelayed(this, stepDelay);
                }
            }
        }, initialDelay);
    }

    /**
     * Refreshes the config view on every return to the foreground, but only once page 1 of a
     * 3-page flow has built one.
     */
    @Override public void onResume() {
        super.onResume();
        if (configView != null) {
            configView.refresh();
        }
    }

    /**
     * Back moves one page earlier. Only on page 0 does it leave the activity.
     */
    @Override public void onBackPressed() {
        if (viewPager.getCurrentItem() > 0) {
            goToPreviousPage();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The breadcrumb's back does nothing on page 0, unlike the system back key.
     */
    @Override public void onNavigateBack() {
        if (viewPager.getCurrentItem() > 0) {
            goToPreviousPage();
        }
    }

    @Override public void finish() {
        super.finish();
        overridePendingTransition(R.anim.activity_finish_transition_enter, R.anim.activity_finish_transition_exit);
    }

    /**
     * The new id is one more than the largest id in shortcuts, so ids stay unique within the list.
     * Ids 3 and 7 give 8; an empty list gives 1. The shortcut is then selected under the key "sc:"
     * + id.
     */
    @Override protected void onShortcutReady(ShortcutInfo info) {
        long maxId = 0L;
        for (ShortcutInfo sc : shortcuts) {
            maxId = sc.id > maxId ? sc.id : maxId;
        }
        info.id = maxId + 1;

        shortcuts.add(info);

        appGridAdapter.addSelected("sc:" + info.id);
        appGridAdapter.notifyDataSetChanged();

        if (appGridAdapter.getSelectedKeys().length > 0) {
            fab.show();
        }
    }

    /**
     * On success, page 0 resumes the step that asked for the permission. On later pages,
     * trigger is passed to the config view as the selected index.
     */
    @Override public void onPermissionResult(int trigger, boolean success) {
        if (!success) {
            Toast.makeText(this, getString(R.string.toast_permission_required, TriggerUtils.getPermissionLabel(this, TriggerUtils.getSubtype(trigger))), Toast.LENGTH_SHORT).show();
            // Denied right after the request: open the app settings
            if (lastPermissionRequestTime != -1 && System.currentTimeMillis() - lastPermissionRequestTime < 200) {
                openAppSettings();
            }
        } else {
            // On page 0 the request came from goToNextPage. Calling it again re-checks the now
            // granted permission and advances.
            if (viewPager.getCurrentItem() == 0) {
                goToNextPage();
            } else if (configView != null) {
                configView.onIndexSelected(trigger);
            }
        }
    }

    /**
     * Type 13 is gated by the "combined_trigger_unlocked" pref. unlockCombinedTrigger calls back
     * here with 13, so the choice goes on after unlocking. The position argument is not used.
     */
    @Override public void onTypeClick(int type, int position) {
        if (type == 13 && !settingsStore.getBooleanPref("combined_trigger_unlocked", false)) {
            purchaseCombinedTrigger();
        } else {
            triggerType = type;

            final boolean isPeriodicTrigger = TriggerUtils.isPeriodic(triggerType);

            pageCount = isPeriodicTrigger ? 3 : 2;

            updateHeading(isPeriodicTrigger);
            goToNextPage();
        }
    }

    /**
     * On page 0, a type whose subtype is not -1 needs its permission first. If it is not granted,
     * the request is made and the page stays, and onPermissionResult resumes later. Otherwise the
     * breadcrumb and the pager both move one page forward, with no smooth scroll.
     */
    private void goToNextPage() {
        int page = viewPager.getCurrentItem();
        final int subtype = TriggerUtils.getSubtype(triggerType);

        if (page == 0 && subtype != -1 && ContextCompat.checkSelfPermission(this, TriggerUtils.getPermission(subtype)) != PackageManager.PERMISSION_GRANTED) {
            requestPermission(TriggerUtils.getPermission(subtype));
            // Stamped after the request so onPermissionResult can measure how fast the denial
            // came.
            lastPermissionRequestTime = System.currentTimeMillis();
        } else {
            page++;
            breadCrumbNav.goForward();
            viewPager.setCurrentItem(page, false);
        }
    }

    /**
     * Going from page 1 to page 0 clears the selection and empties both containers, so a newly
     * picked type starts fresh. Emptying them also detaches appGrid, which onPageSelected adds
     * again; a view can have only one parent.
     */
    private void goToPreviousPage() {
        int page = viewPager.getCurrentItem();

        if (page == 1) {
            appGridAdapter.clearSelection();
            configContainer.removeAllViews();
            gridContainer.removeAllViews();
            fab.hide();
        }

        // Must be set before setCurrentItem, because onPageSelected reads it during that call.
        isReturningBack = true;
        breadCrumbNav.goBack();
        viewPager.setCurrentItem(page - 1, false);
    }

    /**
     * For types that are not location based, a selection advances on its own after 200 ms.
     * Location-based types only show or hide the button and wait for a click.
     */
    @Override public void onSelectionChanged(boolean hasSelection) {
        if (!TriggerUtils.isLocationBased(triggerType)) {
            if (hasSelection) {
                new Handler().postDelayed(new Runnable() {
                    @Override public void run() {
                        goToNextPage();
                    }
                }, 200);
            }
        } else if (hasSelection) {
            fab.show();
        } else {
            fab.hide();
        }
    }

    /**
     * Three fixed pages. Page 0 builds the type list and its adapter; pages 1 and 2 start as empty
     * LinearLayouts that onPageSelected fills. Each instantiation overwrites the activity field
     * for its page.
     */
    private class TriggerPagerAdapter extends PagerAdapter {

        @Override public Object instantiateItem(ViewGroup container, int position) {
            View view;

            if (position == 0) {
                triggerRecycler = new RecyclerView(getApplicationContext());
                triggerRecycler.setHasFixedSize(true);
                triggerRecycler.setOverScrollMode(View.OVER_SCROLL_NEVER);
                triggerRecycler.setVerticalScrollBarEnabled(true);

                LinearLayoutManager manager = new LinearLayoutManager(getApplicationContext());
                triggerRecycler.setLayoutManager(manager);

                // The adapter shares shownTriggerTypes with the reveal runnable in onCreate, which
                // appends to it and reports each addition.
                adapter = new TriggerTypeAdapter(CreateTriggerActivity.this, shownTriggerTypes, CreateTriggerActivity.this, true,
                        settingsStore.getBooleanPref("combined_trigger_unlocked", false));

                DefaultItemAnimator animator = new DefaultItemAnimator();
                // Uses the same duration that sets stepDelay, so each row's add animation spans
                // three reveal steps.
                animator.setAddDuration(itemAnimDuration);
                triggerRecycler.setItemAnimator(animator);

                triggerRecycler.setAdapter(adapter);
                view = triggerRecycler;
            } else if (position == 1) {
                configContainer = new LinearLayout(CreateTriggerActivity.this);
                view = configContainer;
            } else {
                gridContainer = new LinearLayout(CreateTriggerActivity.this);
                view = gridContainer;
            }

            container.addView(view);

            return view;
        }

        @Override public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override public int getCount() {
            return 3;
        }

        @Override public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    /**
     * Loads launchable apps on a background thread and hands them to the grid on the main thread.
     */
    public class LoadAppsTask extends AsyncTask<Void, Void, ArrayList<LabeledItem>> {

        @Override protected ArrayList<LabeledItem> doInBackground(Void... params) {
            return loadInstalledApps(params);
        }

        @Override protected void onPostExecute(ArrayList<LabeledItem> result) {
            onAppsLoaded(result);
        }

        protected ArrayList<LabeledItem> loadInstalledApps(Void... params) {
            return AndroidUtils.getLaunchableAppList(getPackageManager());
        }

        /**
         * Runs on the main thread, so apps only changes there and the grid is notified at once.
         */
        protected void onAppsLoaded(ArrayList<LabeledItem> result) {
            apps.addAll(result);
            appGridAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Sets the title of crumb 1. Periodic types look up "triggerconfig_heading_" + type, so type 5
     * gives "triggerconfig_heading_5". A result of 0 falls back to the default heading. Other
     * types use the select-apps title.
     */
    private void updateHeading(boolean periodic) {
        if (periodic) {
            final int resId = AndroidUtils.getStringResId(CreateTriggerActivity.this, "triggerconfig_heading_" + triggerType);
            final int headingResId = resId == 0 ? R.string.triggerconfig_heading_default : resId;
            breadCrumbNav.setCrumbTitle(1, getString(headingResId));
        } else {
            breadCrumbNav.setCrumbTitle(1, getString(R.string.dialog_select_apps_title));
        }
    }

    /**
     * A forward arrival builds or attaches the page content and fades it in. A backward arrival
     * only restores the button, and only on the config page.
     */
    @Override public void onPageSelected(int page) {
        if (isReturningBack) {
            isReturningBack = false;
            if (page == 1 && pageCount == 3) {
                updateFabState(page);
            }
        } else {
            if (page == 1 && pageCount == 3) {
                // A new config view is built each time page 1 of a 3-page flow is entered. If
                // createView returns null, nothing is added and updateFabState keeps the button
                // hidden.
                configView = TriggerConfigViews.createView(this, triggerType, null, this, null, apps, true, getIconPackManager());
                if (configView != null) {
                    configView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                    configContainer.addView(configView);
                    configView.setAlpha(0f);
                    configView.animate().alpha(1f).setDuration(animDuration).start();
                }
            } else if (page == 1 && pageCount == 2) {
                configContainer.addView(appGrid);
                appGrid.setAlpha(0f);
                appGrid.animate().alpha(1f).setDuration(animDuration).start();
            } else if (page == 2) {
                // After going back from page 2 to page 1 and forward again, appGrid is still in
                // gridContainer. Adding it again would fail because it already has a parent.
                if (gridContainer != null && gridContainer.getChildCount() == 0) {
                    gridContainer.addView(appGrid);
                }
                appGrid.setAlpha(0f);
                appGrid.animate().alpha(1f).setDuration(animDuration).start();
            }

            updateFabState(page);
        }
    }

    /**
     * Shows the button only when the current page has a selection. The config page asks
     * configView, and the app-grid page asks the grid's selected keys.
     */
    private void updateFabState(int page) {
        if (page == 0) {
            fab.hide();
        } else if (page == 1 && pageCount == 3) {
            if (configView != null && configView.hasSelection()) {
                fab.show();
            } else {
                fab.hide();
            }
        } else if ((page == 1 && pageCount == 2) || page == 2) {
            if (appGridAdapter.getSelectedKeys().length == 0) {
                fab.hide();
            } else {
                fab.show();
            }
        }
    }

    @Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Not of interest
    }

    @Override public void onPageScrollStateChanged(int state) {
        // Not of interest
    }

    /**
     * Up on a later page asks for confirmation first, because closing drops the choices made so
     * far. On page 0 it closes at once.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                if (viewPager.getCurrentItem() > 0) {
                    showCancelDialog();
                } else {
                    finish();
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void showCancelDialog() {
        new MaterialDialog.Builder(this).content(R.string.dialog_create_scenario_cancel_confirm)
                .negativeText(R.string.dialog_cancel)
                .positiveText(R.string.dialog_create_scenario_cancel_confirm_positive)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override public void onClick(MaterialDialog dialog, DialogAction which) {
                        finish();
                    }
                })
                .show();
    }

    /**
     * The floating button saves on the last page of the current flow and advances on earlier
     * pages.
     */
    @Override public void onClick(View v) {
        if (viewPager.getCurrentItem() == pageCount - 1) {
            saveTrigger();
        } else {
            goToNextPage();
        }
    }

    /**
     * Periodic types take the name and config from configView. Other types get the default name
     * and an empty config. The grid's selected keys become the rule's apps, and the rule gets
     * profileId and priority -1.
     */
    private void saveTrigger() {
        String name;
        String[] config;

        if (TriggerUtils.isPeriodic(triggerType)) {
            name = configView.getTriggerName();
            config = configView.getTriggerConfig();
        } else {
            name = TriggerUtils.getDefaultTriggerName(this, triggerType);
            config = new String[0];
        }

        final TriggerRule triggerRule = new TriggerRule(
                name,
                true,
                triggerType,
                config,
                appGridAdapter.getSelectedKeys(),
                true
        );

        triggerRule.profileId = profileId;
        triggerRule.priority = -1;

        new SaveTriggerTask().execute(triggerRule);
    }

    /**
     * After the base class handles the unlock, re-enters onTypeClick with type 13 so the wizard
     * moves on.
     */
    @Override protected void unlockCombinedTrigger(long endTime) {
        super.unlockCombinedTrigger(endTime);
        onTypeClick(13, -1);
    }

    /**
     * Saves the rule off the main thread, then finishes the activity with RESULT_OK on the main
     * thread.
     */
    public class SaveTriggerTask extends AsyncTask<TriggerRule, Void, Void> {

        @Override protected Void doInBackground(TriggerRule... params) {
            return saveTriggerInBackground(params);
        }

        @Override protected void onPostExecute(Void result) {
            onSaveComplete(result);
        }

        /**
         * Runs on the background thread. It saves through triggerManager with the shortcuts list,
         * then logs the creation. trigger_count is read from the database after the save, so it
         * includes the new rule.
         */
        protected Void saveTriggerInBackground(TriggerRule... params) {
            triggerManager.updateTrigger(getApplicationContext(), params[0], shortcuts, false);

            Bundle bundle = new Bundle();
            bundle.putString("trigger_type", TriggerUtils.getTypeName(params[0].type));
            // "value" records the length of the saved rule's apps array.
            bundle.putString("value", String.valueOf(params[0].apps.length));
            analytics.logEvent("trigger_created", bundle);
            analytics.setUserProperty("trigger_count", String.valueOf(LauncherDatabase.getInstance(getApplicationContext()).getAllTriggers().size()));

            return null;
        }

        protected void onSaveComplete(Void result) {
            setResult(Activity.RESULT_OK);
            fab.hide();
            finish();
        }
    }
}
