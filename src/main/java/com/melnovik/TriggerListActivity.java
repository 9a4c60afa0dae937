/*
 * Lists the triggers of one profile in a TriggerListFragment and lets the user add triggers or
 * delete the profile. The profile id and name come from the launching intent; without them the
 * inherited profileId is used. The delete action appears only for profiles other than 1, and
 * deleting goes through the trigger manager, updates the trigger-count user property and closes
 * the screen.
 */
package com.melnovik;

import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.melnovik.base.TriggerListHostActivity;
import com.melnovik.database.LauncherDatabase;
import com.melnovik.dialog.AppSelectDialog;
import com.melnovik.dialog.TriggerConfigDialog;
import com.melnovik.triggers.TriggerListFragment;
import com.google.firebase.analytics.FirebaseAnalytics;

public class TriggerListActivity extends TriggerListHostActivity implements View.OnClickListener,
        TriggerConfigDialog.TriggerConfigCallbacks, AppSelectDialog.AppSelectCallbacks {

    private String profileName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_trigger_list);
        Toolbar toolbar = (Toolbar) this.findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);
        this.addTriggerButton = (FloatingActionButton) this.findViewById(R.id.fab);
        this.addTriggerButton.setOnClickListener(this);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.getSupportActionBar().setDisplayShowHomeEnabled(true);
        if (this.getIntent().hasExtra("profile_id")) {
            // The id read here is passed to the fragment and decides whether the delete menu
            // exists; 1 is the fallback when the extra has no long value.
            this.profileId = getIntent().getLongExtra("profile_id", 1L);
            this.profileName = this.getIntent().getStringExtra("profile_name");
            this.getSupportActionBar().setTitle(this.profileName);
        }

        // On recreation the fragment manager restores the fragment under triggerListTag, so it is
        // added only on a fresh start to avoid a second copy.
        if (savedInstanceState == null) {
            TriggerListFragment fragment = TriggerListFragment.newInstance(this.profileId);
            this.getSupportFragmentManager().beginTransaction().add(R.id.fl_fragment_container, fragment, this.triggerListTag).commit();
        }

    }

    @Override
    public void finish() {
        super.finish();
        this.overridePendingTransition(R.anim.activity_finish_transition_enter, R.anim.activity_finish_transition_exit);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Profile 1 gets no menu, so it cannot be deleted from here.
        if (this.profileId != 1L) {
            this.getMenuInflater().inflate(R.menu.menu_trigger_list, menu);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.action_delete_profile:
                showDeleteProfileDialog();
        }

        return super.onOptionsItemSelected(item);
    }

    private void showDeleteProfileDialog() {
        (new MaterialDialog.Builder(this)).content(R.string.dialog_delete_profile_title).negativeText(R.string.dialog_cancel).positiveText(R.string.dialog_delete_profile_positive).onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                // deleteProfile reports whether widgets were affected, which picks the toast that
                // says the profile was deleted and remapped.
                boolean affectedWidgets = TriggerListActivity.this.triggerManager.deleteProfile(TriggerListActivity.this.getApplicationContext(), TriggerListActivity.this.profileId);
                if (affectedWidgets) {
                    Toast.makeText(TriggerListActivity.this, R.string.toast_profile_deleted_remapped, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(TriggerListActivity.this, R.string.toast_profile_deleted, Toast.LENGTH_SHORT).show();
                }

                // The trigger count is recomputed from all triggers in the database after
                // deletion, so the property covers every profile.
                FirebaseAnalytics.getInstance(TriggerListActivity.this.getApplication()).setUserProperty("trigger_count",
                        String.valueOf(LauncherDatabase.getInstance(TriggerListActivity.this.getApplicationContext()).getAllTriggers().size()));
                TriggerListActivity.this.finish();
            }
        }).show();
    }

    @Override
    public void onClick(View v) {
        // The button is the only view with this listener, so any click opens trigger creation.
        this.openCreateTrigger();
    }
}
