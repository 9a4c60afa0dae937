/*
 * Configuration screen shown when a folder widget is placed. It picks a profile and an optional
 * fixed label, stores them as the widget's config, and reports the widget id back to the host.
 * With multi-profile mode off, it saves at once with the first profile and needs no input.
 * Otherwise the spinner and label switch set the choice until the confirm button calls
 * saveWidgetConfig. The last chosen profile and label are kept in preferences and prefill the next
 * configuration.
 */
package com.melnovik.widget.folder;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.melnovik.CustomizeTutorialDialogActivity;
import com.melnovik.R;
import com.melnovik.backgroundservice.BackgroundServiceControl;
import com.melnovik.config.WidgetConfig;
import com.melnovik.database.LauncherDatabase;
import com.melnovik.database.WidgetConfigDatabase;
import com.melnovik.model.IdGroup;
import com.melnovik.model.TriggerParams;
import com.melnovik.prefs.PreferencesStore;
import com.melnovik.trigger.TriggerManager;
import com.melnovik.widget.WidgetBroadcaster;

import java.util.ArrayList;

public class FolderWidgetConfigActivity extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener, CompoundButton.OnCheckedChangeListener
{
    private PreferencesStore prefs;
    private LauncherDatabase profileRepo;

    private int appWidgetId;
    private ArrayList<IdGroup> profiles;
    private IdGroup selectedProfile;

    private long lastProfileId;
    private String savedLabel;

    private LinearLayout profileLayout;
    private Spinner profileSpinner;
    private SwitchCompat fixedLabelSwitch;
    private EditText labelInput;

    private boolean multiProfileMode;
    private com.google.firebase.analytics.FirebaseAnalytics analytics;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The result is set to cancelled first, so any exit before saveWidgetConfig, including the
        // early returns below, tells the widget host that setup was cancelled.
        setResult(Activity.RESULT_CANCELED);
        Bundle extras = getIntent().getExtras();

        // retrieve app widget id
        // quit if invalid
        appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        if(appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID)
        {
            finish();
            return;
        }

        setContentView(R.layout.activity_folderwidget_config);

        profileLayout = (LinearLayout) findViewById(R.id.ll_select_profile);
        profileSpinner = (Spinner) findViewById(R.id.sp_profile);
        fixedLabelSwitch = (SwitchCompat) findViewById(R.id.sc_fixed_label);
        labelInput = (EditText) findViewById(R.id.et_label);

        prefs = PreferencesStore.getInstance(this);
        profileRepo = LauncherDatabase.getInstance(this);

        analytics = com.google.firebase.analytics.FirebaseAnalytics.getInstance(this);

        profiles = profileRepo.getAllProfiles();

        // With no profile there is nothing to bind the widget to, so the activity closes with the
        // cancelled result.
        if(profiles.size() == 0)
        {
            // no profiles available

            Toast.makeText(this, R.string.toast_setup_required, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // Falls back to WidgetConfig.defaultProfileId when no profile has been stored yet.
        lastProfileId = prefs.getLongPref("lastfolderwidgetconfig_profileid", WidgetConfig.defaultProfileId);
        multiProfileMode = prefs.getBooleanPref("multi_profile_mode", false);

        if(multiProfileMode)
        {
            // The saved label is restored only in multi-profile mode. Otherwise savedLabel stays
            // null, so the label field starts disabled and the switch unchecked.
            savedLabel = prefs.getStringPref("lastfolderwidgetconfig_label", null);
        }

        updateLabelField();

        setupProfileSpinner();

        profileSpinner.setOnItemSelectedListener(this);
        findViewById(R.id.tv_bt_cancel).setOnClickListener(this);
        findViewById(R.id.bt_confirm).setOnClickListener(this);
        fixedLabelSwitch.setOnCheckedChangeListener(this);

        // we are done without needing user input

        if(!multiProfileMode)
        {
            // setupProfileSpinner must have run first, because saveWidgetConfig reads
            // selectedProfile, which that method set to the first profile.
            saveWidgetConfig();
        }
    }

    private void updateLabelField()
    {
        // label field updating

        if(savedLabel != null)
        {
            labelInput.setText(savedLabel);
            labelInput.setEnabled(true);
            fixedLabelSwitch.setChecked(true);
        }else{
            labelInput.setEnabled(false);
            fixedLabelSwitch.setChecked(false);
        }
    }

    private void setupProfileSpinner()
    {
        int selectedIndex = 0;

        // we are not in multi-profile mode
        // remove the profile spinner

        if(!multiProfileMode)
        {
            selectedProfile = profiles.get(0);
            profileLayout.setVisibility(View.GONE);
        }

        else
        {
            // Builds the spinner labels in profile order and preselects the profile whose id
            // matches lastProfileId. If none matches, index 0 stays selected; if several match,
            // the last one wins. Example: ids [4, 7, 9] with lastProfileId 7 select index 1.
            ArrayList<String> labels = new ArrayList<>();
            int i = 0;

            for(IdGroup profile : profiles)
            {
                labels.add(profile.name);

                if(profile.id == lastProfileId)
                {
                    selectedIndex = i;
                }

                i++;
            }

            selectedProfile = profiles.get(selectedIndex);
            ArrayAdapter<String> labelAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, labels);
            labelAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            profileSpinner.setAdapter(labelAdapter);
            profileSpinner.setSelection(selectedIndex);
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
    {
        if(parent.getId() == R.id.sp_profile)
        {
            // The position indexes profiles directly, since the adapter labels were built in the
            // same order.
            selectedProfile = profiles.get(position);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent)
    {
        // do nothing
    }

    @Override
    public void onClick(View v)
    {
        // user interaction callback events

        switch (v.getId())
        {
            case R.id.tv_bt_cancel:
                finish();
                break;

            case R.id.bt_confirm:
                saveWidgetConfig();
                break;
        }
    }

    private void saveWidgetConfig()
    {
        if(appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID)
        {
            finish();
        }

        // This is computed before the insert below, since afterwards the new widget would already
        // be counted for the profile.
        boolean firstFolderWidgetInstance = WidgetConfigDatabase.getInstance(this).getWidgetIdsForProfile(selectedProfile.id, 1).size() == 0;

        TriggerParams triggerParams = new TriggerParams(appWidgetId, 1, selectedProfile.id);
        // The trimmed label text is stored whatever the switch state; the switch state goes
        // separately into label_type.
        triggerParams.extras.put("label", labelInput.getText().toString().trim());
        triggerParams.extras.put("label_type", fixedLabelSwitch.isChecked() ? "1" : "0");

        WidgetConfigDatabase.getInstance(this).insertWidgetConfig(triggerParams);

        prefs.setLongPref("lastfolderwidgetconfig_profileid", selectedProfile.id);
        // The label preference is cleared to null when the switch is off, so the next
        // configuration starts with the label field disabled.
        prefs.setStringPref("lastfolderwidgetconfig_label", fixedLabelSwitch.isChecked() ? labelInput.getText().toString().trim() : null);

        if(firstFolderWidgetInstance)
        {
            // Only the first folder widget on a profile notifies TriggerManager; later widgets on
            // the same profile skip it.
            TriggerManager.getInstance(this).notifyTriggersChanged(this, true);
        }

        BackgroundServiceControl.startBackgroundService(this);
        WidgetBroadcaster.notifyWidgetUpdated(this, appWidgetId);

        Bundle bundle = new Bundle();
        bundle.putString("fixed_label", fixedLabelSwitch.isChecked() ? "1" : "0");

        // Firebase Analytics records each completed setup as widget_added, with the fixed_label
        // flag.
        analytics.logEvent("widget_added", bundle);

        // return if everything ok
        Intent resultValue = new Intent();
        // The widget host expects the widget id back with RESULT_OK in order to keep the widget.
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        setResult(Activity.RESULT_OK, resultValue);

        finish();

        // execute the tutorial if needed
        if(!prefs.getBooleanPref("customize_tutorial_shown", false))
        {
            // finish() does not end this method, so the tutorial still starts. It starts at most
            // once, because the flag is saved right after it launches.
            startActivity(new Intent(this, CustomizeTutorialDialogActivity.class));
            prefs.setBooleanPref("customize_tutorial_shown", true);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
        // The label field is editable only while the fixed-label switch is on.
        labelInput.setEnabled(isChecked);
    }
}
