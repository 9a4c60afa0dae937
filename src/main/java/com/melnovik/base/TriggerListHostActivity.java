/*
 * Base for screens that host a trigger list fragment found by the tag trigger_list. It forwards
 * dialog callbacks, permission results, finished shortcuts and trigger type choices to that
 * fragment, and drops them when the fragment is not attached. It keeps profileId across recreation
 * through the saved instance state. openCreateTrigger starts the create screen with the profile id
 * and a list of trigger types not to offer.
 */
package com.melnovik.base;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;

import com.melnovik.CreateTriggerActivity;
import com.melnovik.R;
import com.melnovik.dialog.AppSelectDialog;
import com.melnovik.dialog.ExcludedTriggerDialog;
import com.melnovik.dialog.TriggerConfigDialog;
import com.melnovik.model.ShortcutInfo;
import com.melnovik.model.TriggerUtils;
import com.melnovik.triggers.TriggerListFragment;

import java.util.ArrayList;

public abstract class TriggerListHostActivity extends BaseActivity implements
        TriggerConfigDialog.TriggerConfigCallbacks,
        AppSelectDialog.AppSelectCallbacks,
        ExcludedTriggerDialog.ExcludedTriggerCallbacks {
    /**
     * Subclasses must add the list fragment under this tag; the second value is the bundle key for
     * profileId.
     */
    protected static String triggerListTag = "trigger_list";
    protected static String profileIdKey = "profile_id";

    /**
     * Stays 0 on a fresh start unless a subclass sets it, and is restored from the bundle on
     * recreation.
     */
    protected long profileId;

    protected FloatingActionButton addTriggerButton;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read after super.onCreate, so BaseActivity's setup has already run.
        if (savedInstanceState != null) {
            profileId = savedInstanceState.getLong(profileIdKey);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putLong(profileIdKey, profileId);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Results with request codes 200 and 300 stop here and never reach the base class; all
        // others go to BaseActivity for billing and shortcut handling.
        if (requestCode == 200) {
            TriggerListFragment tf = (TriggerListFragment)
                    getSupportFragmentManager().findFragmentByTag(triggerListTag);

            if (tf != null) {
            }
        } else if (requestCode == 300) {
            // Ignored
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onPermissionResult(int trigger, boolean permitted) {
        // Null when the subclass has not attached the fragment under triggerListTag, and then the
        // result is dropped; the forwarding methods below follow the same pattern.
        TriggerListFragment tf = (TriggerListFragment)
                getSupportFragmentManager().findFragmentByTag(triggerListTag);

        if (tf != null) tf.onPermissionResult(trigger, permitted);
    }


    // AppSelectDialog.AppSelectCallbacks
    @Override
    public void onAppsSelected(long triggerId, String[] actionParts,
                               ArrayList<ShortcutInfo> shortcuts) {
        TriggerListFragment tf = (TriggerListFragment)
                getSupportFragmentManager().findFragmentByTag(triggerListTag);

        if (tf != null) {
            // Hands the picked apps and shortcuts to the fragment, keyed by the trigger id the
            // dialog was opened for.
            tf.saveActions(triggerId, actionParts, shortcuts);
        }
    }

    // TriggerConfigDialog.TriggerConfigCallbacks
    @Override
    public void onTriggerConfigured(long triggerId, int triggerType, String[] addChoices,
                                    String titleMod) {
        TriggerListFragment tf = (TriggerListFragment)
                getSupportFragmentManager().findFragmentByTag(triggerListTag);

        if (tf != null) {
            tf.saveTriggerConfig(triggerId, triggerType, addChoices, titleMod);
        }
    }


    @Override
    protected void onShortcutReady(ShortcutInfo shortcut) {
        TriggerListFragment tf = (TriggerListFragment)
                getSupportFragmentManager().findFragmentByTag(triggerListTag);

        if (tf != null) {
            tf.onActionSelected(shortcut);
        }
    }


    @Override
    public void onTriggerSelected(long requestCode, int trigger) {
        TriggerListFragment tf = (TriggerListFragment)
                getSupportFragmentManager().findFragmentByTag(triggerListTag);

        if (tf != null) {
            // The id passed in is the request id the picker was opened with, so the fragment can
            // match the choice to its pending request.
            tf.onTriggerTypeChosen(requestCode, trigger);
        }
    }

    @Override
    protected void unlockCombinedTrigger(long requestCode) {
        // super stores the flag as true and shows the toast. The request is then forwarded as
        // trigger 13.
        super.unlockCombinedTrigger(requestCode);

        // Continues the original request as if trigger 13 had been chosen in the picker, using the
        // id saved when the purchase began.
        onTriggerSelected(requestCode, 13);
    }


    protected void openCreateTrigger() {
        // The excluded types are each single-shot type already in the list, plus type 8 when the
        // matching preference is off.
        ArrayList<Integer> exclusions = new ArrayList<>();

        TriggerListFragment tf = (TriggerListFragment)
                getSupportFragmentManager().findFragmentByTag(triggerListTag);

        if (tf != null) {
            // A set, so each type is checked once even if several list entries share it; with no
            // fragment, only the preference rule applies.
            java.util.HashSet<Integer> triggerTypes = tf.collectTriggerTypes();
            for (Integer triggerType : triggerTypes) {
                if (TriggerUtils.isSingleShot(triggerType)) {
                    exclusions.add(triggerType);
                }
            }
        }

        if (!triggerManager.getPrefs().isTaskerTriggerEnabled()) {
            exclusions.add(8);
        }

        Intent createIntent = new Intent(this, CreateTriggerActivity.class);
        createIntent.putExtra("profileId", profileId);
        // Sent as a serializable ArrayList; for example, with one single-shot type t in the list
        // and the preference off, the extra is [t, 8].
        createIntent.putExtra("excluded_trigger", exclusions);

        // Starts the create screen with custom enter and exit animations passed through the
        // options bundle.
        ActivityCompat.startActivity(this, createIntent,
                ActivityOptionsCompat.makeCustomAnimation(TriggerListHostActivity.this,
                        R.anim.activity_transition_enter,
                        R.anim.activity_transition_exit).toBundle());
    }

}
