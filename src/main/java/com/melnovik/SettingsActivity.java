/*
 * Shows the launcher's settings screen and keeps its switches, icon-pack choice and backup import
 * in step with stored preferences and the trigger database. onCreate binds the views, fills them
 * from PreferencesStore and LauncherDatabase, and only then registers listeners, so later user
 * changes are written straight back. Picking an icon pack runs IconPackChangeTask, which reloads
 * the shared IconPack, rewrites per-trigger icon mappings and then redraws the preview on the UI
 * thread. Importing reads a chosen ".novabackup" zip into a key/value map and NovaImportTask
 * translates those values into this app's folder-widget preferences. finish reports through the
 * result intent whether the icon pack changed.
 */
package com.melnovik;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.melnovik.adapter.IconPackAdapter;
import com.melnovik.base.BaseActivity;
import com.melnovik.config.WidgetConfig;
import com.melnovik.database.LauncherDatabase;
import com.melnovik.model.IconHolder;
import com.melnovik.model.IconInfo;
import com.melnovik.model.TriggerRule;
import com.melnovik.prefs.PreferencesStore;
import com.melnovik.util.AndroidUtils;
import com.melnovik.util.IconPack;
import com.melnovik.util.MiscUtils;
import com.melnovik.widget.WidgetBroadcaster;
import com.melnovik.widget.folder.OnSiteFolderActivity;
import com.melnovik.widget.folder.layout.FolderLayouts;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SettingsActivity extends BaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Key of the boolean extra that finish puts in the result intent; it is true once any icon
     * pack change has succeeded in this session.
     */
    public static String ICONPACK_CHANGED_EXTRA = "iconpack_changed";

    private ImageView iconPreview;
    private TextView iconPackLabel;
    private Switch homescreenRotationSwitch;
    private Switch multiProfileSwitch;
    private Switch customPrioritySwitch;
    private Switch taskerTriggerSwitch;
    /**
     * Shared icon pack loader, also used by IconPackChangeTask. Every load call replaces what it
     * holds, so the preview and the background task both act on its most recent load.
     */
    private IconPack iconPack;
    private PreferencesStore preferences;
    private LauncherDatabase profileDatabase;
    /**
     * Package names whose icons are looked up in the selected pack for the preview row; only those
     * the pack resolves are shown, in this order.
     */
    String[] samplePackages = {
            "com.google.android.gm",
            "com.google.android.music",
            "com.google.android.apps.maps",
            "com.android.vending",
            "com.android.settings",
            "com.android.email",
            "com.android.music",
    };
    /**
     * Four preview slots, filled in order from the resolved sample icons; each FrameLayout holds a
     * background ImageView at child 0 and an icon ImageView at child 1.
     */
    Integer[] previewLayoutIds = {
            R.id.fl_icon_preview_1,
            R.id.fl_icon_preview_2,
            R.id.fl_icon_preview_3,
            R.id.fl_icon_preview_4
    };
    /**
     * Package of the pack currently applied, or null for the built-in icons; it changes only after
     * IconPackChangeTask succeeds.
     */
    private String selectedIconPack;
    /**
     * Returned to the caller by finish so it can tell whether icons need reloading.
     */
    private boolean iconPackChanged = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        this.iconPreview = (ImageView) findViewById(R.id.iv_icon_pack);
        this.iconPackLabel = (TextView) findViewById(R.id.tv_selected_icon_pack);
        this.homescreenRotationSwitch = (Switch) findViewById(R.id.sc_homescreen_rotation);
        this.multiProfileSwitch = (Switch) findViewById(R.id.sc_multiprofile_mode);
        this.customPrioritySwitch = (Switch) findViewById(R.id.sc_custom_priority);
        this.taskerTriggerSwitch = (Switch) findViewById(R.id.sc_tasker_trigger);
        this.iconPack = this.getIconPackManager();
        this.selectedIconPack = this.iconPack.getPackageName();
        this.profileDatabase = LauncherDatabase.getInstance(this);
        this.preferences = PreferencesStore.getInstance(this);
        this.refreshIconPackPreview();
        // Switch states are set before the listeners are registered below, so these setChecked
        // calls do not reach onCheckedChanged and do not rewrite preferences or send broadcasts.
        this.loadSwitchStates();
        this.updateNovaImportVisibility();
        this.findViewById(R.id.ll_change_icon_pack).setOnClickListener(this);
        this.findViewById(R.id.v_nova_import).setOnClickListener(this);
        this.homescreenRotationSwitch.setOnCheckedChangeListener(this);
        this.multiProfileSwitch.setOnCheckedChangeListener(this);
        this.customPrioritySwitch.setOnCheckedChangeListener(this);
        this.taskerTriggerSwitch.setOnCheckedChangeListener(this);
    }

    /**
     * Copies the stored flags into the four switches. The tasker flag is read through its own
     * accessor instead of a key.
     */
    private void loadSwitchStates() {
        boolean multiProfileEnabled = this.preferences.getBooleanPref("multi_profile_mode", false);
        this.multiProfileSwitch.setChecked(multiProfileEnabled);
        // When multi-profile mode is on and more than one profile exists, the switch is locked so
        // the mode cannot be turned off while several profiles exist.
        if (multiProfileEnabled && this.profileDatabase.getProfileCount() > 1) {
            this.multiProfileSwitch.setEnabled(false);
        }

        this.homescreenRotationSwitch.setChecked(this.preferences.getBooleanPref("homescreen_rotation_enabled", false));
        this.customPrioritySwitch.setChecked(this.preferences.getBooleanPref("custom_priority", false));
        this.taskerTriggerSwitch.setChecked(this.preferences.isTaskerTriggerEnabled());
    }

    @Override
    public void finish() {
        // The result intent always carries the flag, so callers can read it even when nothing
        // changed (false).
        Intent result = new Intent();
        result.putExtra(ICONPACK_CHANGED_EXTRA, iconPackChanged);
        setResult(RESULT_OK, result);
        super.finish();
        overridePendingTransition(R.anim.activity_finish_transition_enter, R.anim.activity_finish_transition_exit);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The import entry and its divider are only ever made visible, and only when the stored
     * launcher package equals one of the two package names checked here; otherwise they keep the
     * visibility set in the layout.
     */
    private void updateNovaImportVisibility() {
        String defaultLauncher = this.preferences.getStringPref("launcher_packagename", null);
        if ("com.teslacoilsw.launcher.prime".equals(defaultLauncher) || "com.teslacoilsw.launcher".equals(defaultLauncher)) {
            this.findViewById(R.id.v_nova_import).setVisibility(View.VISIBLE);
            this.findViewById(R.id.v_nova_import_divider).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reloads iconPack from selectedIconPack and redraws the label, pack icon and sample icons.
     * Because it reloads, calling it after a failed change puts the previously applied pack back
     * into the shared loader.
     */
    private void refreshIconPackPreview() {
        this.iconPack.load(this.selectedIconPack);
        Drawable background = this.iconPack.getIconBack();
        int sizePx = AndroidUtils.dpToPx(this.getResources(), 36.0F);
        // half of the space left free around an icon scaled down by the pack
        int paddingSizePx = Math.round((sizePx - sizePx * this.iconPack.getScale()) / 2.0F);
        String iconPackName = "";
        Drawable iconPackIcon;
        if (this.selectedIconPack != null) {
            try {
                // A pack whose package cannot be found leaves the label empty; its icon is still
                // requested below.
                iconPackName = this.getPackageManager()
                        .getApplicationInfo(this.selectedIconPack, 0)
                        .loadLabel(this.getPackageManager()).toString();
            } catch (PackageManager.NameNotFoundException e) {
            }
            iconPackIcon = this.iconPack.loadIcon(this.selectedIconPack);
        } else {
            iconPackName = this.getString(R.string.icontheme_default_name);
            iconPackIcon = ContextCompat.getDrawable(this, R.drawable.ico_iconpack_default);
        }

        this.iconPackLabel.setText(iconPackName);
        this.iconPreview.setImageDrawable(iconPackIcon);
        ArrayList<IconHolder> previewIcons = new ArrayList<>();

        // Samples the pack cannot resolve are skipped, so the slots hold the first resolved icons;
        // for example, if only two samples resolve, slots three and four are hidden.
        for (String samplePackage : this.samplePackages) {
            IconHolder iconHolder = this.iconPack.loadIconResult(samplePackage);
            if (iconHolder != null) {
                previewIcons.add(iconHolder);
            }
        }

        for (int i = 0; i < this.previewLayoutIds.length; ++i) {
            FrameLayout previewLayout = (FrameLayout) findViewById(previewLayoutIds[i]);
            IconHolder previewIcon = null;
            if (i < previewIcons.size()) {
                previewIcon = previewIcons.get(i);
            }

            ImageView backgroundView;
            ImageView overlayView;
            if (previewIcon != null) {
                backgroundView = (ImageView) previewLayout.getChildAt(0);
                overlayView = (ImageView) previewLayout.getChildAt(1);
                previewLayout.setVisibility(View.VISIBLE);
                overlayView.setImageDrawable(previewIcon.icon);
                // The pack background is drawn behind a padded icon only when the pack has a
                // background and the holder's enabled flag is false; otherwise the icon fills the
                // slot with no background.
                if (background != null && !previewIcon.enabled) {
                    overlayView.setPadding(0, paddingSizePx, 0, paddingSizePx);
                    backgroundView.setImageDrawable(background);
                } else {
                    overlayView.setPadding(0, 0, 0, 0);
                    backgroundView.setImageDrawable(null);
                }
            } else {
                previewLayout.setVisibility(View.GONE);
            }
        }

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ll_change_icon_pack:
                showIconPackDialog();
                break;
            case R.id.v_nova_import:
                // No break follows, but this is the last case, so control just leaves the switch.
                importNovaBackup();
        }

    }

    /**
     * The dialog is shown first and its custom view is filled afterwards with one row per
     * installed pack returned by queryThemes.
     */
    private void showIconPackDialog() {
        final MaterialDialog dialog = new MaterialDialog.Builder(this).title(R.string.dialog_select_icon_pack_title).customView(R.layout.dialog_select_icon_pack, false).show();
        List<ResolveInfo> iconPackList = AndroidUtils.queryThemes(this.getPackageManager());
        final ArrayList<IconInfo> iconInfos = new ArrayList<>();

        for (ResolveInfo resolveInfo : iconPackList) {
            IconInfo iconInfo = new IconInfo();
            iconInfo.label = resolveInfo.loadLabel(this.getPackageManager()).toString();
            iconInfo.icon = resolveInfo.loadIcon(this.getPackageManager());
            iconInfo.packageName = resolveInfo.activityInfo.applicationInfo.packageName;
            iconInfos.add(iconInfo);
        }

        // Packs are sorted by lower-cased label so the order ignores case.
        Collections.sort(iconInfos, new Comparator<IconInfo>() {
            @Override
            public int compare(IconInfo o1, IconInfo o2) {
                return o1.label.toLowerCase().compareTo(o2.label.toLowerCase());
            }
        });

        IconInfo defaultIconInfo = new IconInfo();
        defaultIconInfo.label = this.getString(R.string.icontheme_default_name);
        defaultIconInfo.icon = ContextCompat.getDrawable(this, R.drawable.ico_iconpack_default);
        defaultIconInfo.packageName = null;
        // The built-in entry is inserted after sorting so it is always first; a click at position
        // 0 therefore means the default icons, with a null package name.
        iconInfos.add(0, defaultIconInfo);
        View customView = dialog.getCustomView();
        RecyclerView recyclerView = (RecyclerView) customView.findViewById(R.id.rv_list);
        // A size of one means only the built-in entry exists, so the list is replaced by an empty
        // view that opens the configured store link and closes the dialog.
        if (iconInfos.size() == 1) {
            View emptyLayout = customView.findViewById(R.id.ll_empty);
            emptyLayout.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            emptyLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SettingsActivity.this.openUrl(R.string.config_play_store_icon_url);
                    dialog.dismiss();
                }
            });
        } else {
            recyclerView.setHasFixedSize(true);
            recyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
            recyclerView.setVerticalScrollBarEnabled(true);
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            recyclerView.setAdapter(new IconPackAdapter(this, iconInfos, new IconPackAdapter.ItemClickListener() {
                @Override
                public void onItemClick(int position) {
                    IconInfo info = iconInfos.get(position);
                    dialog.dismiss();
                    if (position == 0) {
                        // The user property records whether a custom pack (1) or the built-in
                        // icons (0) were chosen, set even when the choice equals the current one.
                        SettingsActivity.this.analytics.setUserProperty("custom_icon_pack", "0");
                    } else {
                        SettingsActivity.this.analytics.setUserProperty("custom_icon_pack", "1");
                    }

                    // Objects.equals also compares null, so choosing the built-in icons while they
                    // are already active starts no task.
                    if (!Objects.equals(info.packageName, SettingsActivity.this.selectedIconPack)) {
                        new IconPackChangeTask().execute(new String[]{info.packageName});
                    }

                }
            }));
        }

    }

    /**
     * Each switch writes its own preference. The rotation and custom-priority switches also notify
     * every folder widget so they redraw with the new value.
     */
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
        if (compoundButton == this.homescreenRotationSwitch) {
            this.preferences.setBooleanPref("homescreen_rotation_enabled", checked);
            WidgetBroadcaster.notifyAllFolderWidgets(this);
            // The changed flag is set whenever rotation is toggled, whichever way.
            this.preferences.setBooleanPref("homescreen_rotation_changed", true);
            if (checked) {
                // A local "trigger_changed" broadcast is sent only when rotation is switched on.
                Intent intent = new Intent("trigger_changed");
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                this.analytics.setUserProperty("rotation_enabled", "1");
            } else {
                this.analytics.setUserProperty("rotation_enabled", "0");
            }
        } else if (compoundButton == this.multiProfileSwitch) {
            this.preferences.setBooleanPref("multi_profile_mode", checked);
        } else if (compoundButton == this.customPrioritySwitch) {
            this.preferences.setBooleanPref("custom_priority", checked);
            WidgetBroadcaster.notifyAllFolderWidgets(this);
            this.analytics.setUserProperty("custom_priority", checked ? "1" : "0");
        } else if (compoundButton == this.taskerTriggerSwitch) {
            this.preferences.setTaskerTriggerEnabled(checked);
        }

    }

    /**
     * Needs read access to external storage. Without it, permission is requested with request code
     * 102 and onRequestPermissionsResult calls this method again once it is granted.
     */
    private void importNovaBackup() {
        if (ContextCompat.checkSelfPermission(this, "android.permission.READ_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.READ_EXTERNAL_STORAGE"}, 102);
        } else {
            final ArrayList<String> items = listNovaBackups();
            if (items.size() == 0) {
                Toast.makeText(this, R.string.toast_no_backups_found, Toast.LENGTH_SHORT).show();
            } else {
                // The dialog lists names without the extension, so the extension is appended again
                // to rebuild the file name passed to NovaImportTask.
                new MaterialDialog.Builder(this).title(R.string.dialog_select_nova_backup_files_title)
                        .items(items)
                        .itemsColor(ContextCompat.getColor(this, R.color.caw_text_primary))
                        .itemsCallback(new MaterialDialog.ListCallback() {
                            @Override
                            public void onSelection(MaterialDialog dialog, View itemView, int which,
                                                    CharSequence text) {
                                (new NovaImportTask())
                                        .execute(new String[]{
                                                items.get(which) + ".novabackup"
                                        });
                            }
                        }).show();
            }
        }
    }

    /**
     * Collects the names of ".novabackup" files in the backup folder on external storage, with the
     * extension stripped. A missing folder or a failed listing gives an empty list.
     */
    private ArrayList<String> listNovaBackups() {
        ArrayList<String> listBackups = new ArrayList<String>();
        File backupFolder = new File(Environment.getExternalStorageDirectory() + "/data/com.teslacoilsw.launcher/backup");
        if (backupFolder.exists() && backupFolder.list() != null) {
            for (String fileName : backupFolder.list()) {
                if (fileName.endsWith(".novabackup")) {
                    listBackups.add(fileName.substring(0, fileName.length() - ".novabackup".length()));
                }
            }
        }

        // Reverses the order in which the directory listing returned the names.
        Collections.reverse(listBackups);
        return listBackups;
    }

    /**
     * Works in two steps: it copies the preferences XML entry out of the backup zip into the cache
     * directory, then parses that copy into a map of preference name to value. Failures are
     * printed and leave the map empty or partly filled, which NovaImportTask treats as a failed
     * import when empty.
     */
    private HashMap<String, String> readBackupPreferences(String filepath) {
        try {
            FileInputStream backupFileStream = new FileInputStream(Environment.getExternalStorageDirectory() + "/data/com.teslacoilsw.launcher/backup/" + filepath);
            ZipInputStream backupInputStream = new ZipInputStream(new BufferedInputStream(backupFileStream));
            byte[] buffer = new byte[1024];

            ZipEntry zipEntry;
            while ((zipEntry = backupInputStream.getNextEntry()) != null) {
                // Only this entry is extracted; others are skipped. If it is absent, no cache file
                // is written and opening it below fails, so the map stays empty.
                if (zipEntry.getName().equals("com.teslacoilsw.launcher_preferences.xml")) {
                    FileOutputStream fout = new FileOutputStream(this.getCacheDir() + "/com.teslacoilsw.launcher_preferences.xml");

                    int bytesRead;
                    while ((bytesRead = backupInputStream.read(buffer)) != -1) {
                        fout.write(buffer, 0, bytesRead);
                    }

                    fout.close();
                }

                backupInputStream.closeEntry();
            }

            backupInputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        HashMap<String, String> backupPreferences = new HashMap<String, String>();
        File prefsFile = null;
        FileInputStream fileIS = null;

        try {
            prefsFile = new File(this.getCacheDir() + "/com.teslacoilsw.launcher_preferences.xml");
            fileIS = new FileInputStream(prefsFile);
            DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = builderFactory.newDocumentBuilder();
            Document xmlDocument = builder.parse(fileIS);
            xmlDocument.getDocumentElement().normalize();
            // Preferences are read from the children of the document's first child node; only
            // element children become entries.
            Node rootNode = xmlDocument.getFirstChild();
            NodeList nl = rootNode.getChildNodes();

            for (int i = 0; i < nl.getLength(); ++i) {
                Node prefNode = nl.item(i);
                if (prefNode.getNodeType() == Node.ELEMENT_NODE) {
                    Element prefElement = (Element) prefNode;
                    String key = prefElement.getAttribute("name");
                    // Values of string elements are their text content; other element types keep
                    // the value in a "value" attribute. Each key is the "name" attribute, and a
                    // repeated name keeps the last value.
                    String value = prefElement.getTagName().equals("string") ? prefElement.getTextContent() : prefElement.getAttribute("value");
                    backupPreferences.put(key, value);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (fileIS != null) fileIS.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The extracted copy is removed in every case, so each import extracts afresh.
            if (prefsFile != null && prefsFile.exists()) {
                prefsFile.delete();
            }

        }

        return backupPreferences;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // an interrupted request delivers empty results
        int grantResult = grantResults.length > 0 ? grantResults[0] : PackageManager.PERMISSION_DENIED;
        // 102 is the code used by importNovaBackup, so a grant restarts the import.
        if (requestCode == 102) {
            if (grantResult == PackageManager.PERMISSION_GRANTED) {
                importNovaBackup();
            } else {
                Toast.makeText(this, R.string.toast_read_storage_permission_required, Toast.LENGTH_SHORT).show();
            }
        }

    }

    /**
     * Changes the icon pack off the UI thread, behind a progress dialog that cannot be cancelled.
     * A null package name switches back to the built-in icons.
     */
    public class IconPackChangeTask extends AsyncTask<String, Void, Boolean> {
        private ProgressDialog progressDialog;
        private String packageName;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            this.progressDialog = ProgressDialog.show(SettingsActivity.this, null, SettingsActivity.this.getString(R.string.progress_general), true, false);
        }

        @Override
        protected Boolean doInBackground(String... packageNames) {
            // The package is kept in a field so onPostExecute can store it as the new selection.
            this.packageName = packageNames[0];
            boolean hasIcons;
            if (this.packageName != null) {
                hasIcons = iconPack.load(this.packageName);
            } else {
                // Clearing the loader means the built-in icons; the trigger mappings below are
                // emptied for it.
                iconPack.clear();
                hasIcons = false;
            }
            // a pack that fails to load leaves the triggers' icon mappings as they are
            if (this.packageName != null && !hasIcons) {
                return false;
            }

            // Every trigger's extras are rebuilt: cleared, then filled with app entry to pack icon
            // name for entries without the "sc:" prefix that the pack maps. Each trigger is saved
            // back whether or not it changed.
            for (TriggerRule triggerRule : SettingsActivity.this.profileDatabase.getAllTriggers()) {
                triggerRule.extras.clear();
                if (this.packageName != null && hasIcons) {
                    for (String exclude : triggerRule.apps) {
                        if (!exclude.startsWith("sc:")) {
                            String overrideIcon = iconPack.getIconName(exclude);
                            if (overrideIcon != null) {
                                triggerRule.extras.put(exclude, overrideIcon);
                            }
                        }
                    }
                }

                SettingsActivity.this.profileDatabase.updateTrigger(triggerRule);
            }

            Boolean result;
            if (this.packageName != null && !hasIcons) {
                result = false;
            } else {
                // Only a successful load or the built-in choice reaches this; the trigger manager
                // gets the package, the pack's background name and its scale.
                SettingsActivity.this.triggerManager.setIconPack(SettingsActivity.this.getApplicationContext(), this.packageName, iconPack.getIconBackName(), iconPack.getScale());
                result = true;
            }

            return result;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // On failure the selection stays unchanged and the refresh below reloads it, which
            // puts the previous pack back into the shared loader after the failed load.
            if (success) {
                SettingsActivity.this.selectedIconPack = this.packageName;
                iconPackChanged = true;
                Toast.makeText(SettingsActivity.this, R.string.toast_icon_pack_changed, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(SettingsActivity.this, R.string.error_loading_icon_pack, Toast.LENGTH_SHORT).show();
            }

            refreshIconPackPreview();
            this.progressDialog.dismiss();
        }
    }

    /**
     * Imports folder and label settings from a backup file name, resolved inside the backup
     * folder, off the UI thread and behind a progress dialog. An empty preference map fails the
     * import; otherwise each value that is present is mapped onto this app's preference keys and
     * folders are told to reset.
     */
    public class NovaImportTask extends AsyncTask<String, Void, Boolean> {
        private ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = ProgressDialog.show(SettingsActivity.this, null, SettingsActivity.this.getString(R.string.progress_general), true, false);
        }

        @Override
        protected Boolean doInBackground(String... backupFileName) {
            HashMap<String, String> backupPreferences = SettingsActivity.this.readBackupPreferences(backupFileName[0]);
            if (backupPreferences == null || backupPreferences.size() == 0) {
                return false;
            }
            String folderAnimation = backupPreferences.get("folder_animation");
            String folderPreview = backupPreferences.get("folder_preview");
            String folderBackground = backupPreferences.get("folder_background");
            // The same key is read twice: the folder background falls back to -1 and is used in
            // every case, while the expand colour falls back to the sentinel so it is only written
            // when present.
            int folderBackgroundColor = MiscUtils.parseIntOrDefault(backupPreferences.get("folder_window_color"), -1);
            int expandBackgroundColor = MiscUtils.parseIntOrDefault(backupPreferences.get("folder_window_color"), WidgetConfig.noValueSentinel);
            int folderLabelColor = MiscUtils.parseIntOrDefault(backupPreferences.get("folder_label_color"), WidgetConfig.noValueSentinel);
            int desktopLabelColor = MiscUtils.parseIntOrDefault(backupPreferences.get("desktop_label_color"), WidgetConfig.noValueSentinel);
            float desktopLabelTextSize = MiscUtils.parseFloatOrDefault(backupPreferences.get("desktop_label_size_sp"), -1.0F);
            // Boolean.valueOf returns false for null, so a missing "desktop_show_labels" counts as
            // hidden labels and forces the text size to 0 below.
            boolean desktopShowLabels = Boolean.valueOf(backupPreferences.get("desktop_show_labels"));
            boolean desktopLabelOneLine = Boolean.valueOf(backupPreferences.get("desktop_label_single_line"));
            boolean desktopLabelShadow = Boolean.valueOf(backupPreferences.get("desktop_label_shadow"));
            if (!desktopShowLabels) {
                desktopLabelTextSize = 0.0F;
            }

            // -1 means no usable size and labels shown, so both stored sizes are left alone.
            // Example: "false" for show labels stores 0 in portrait and landscape.
            if (desktopLabelTextSize != -1.0F) {
                preferences.setFloatPref("folderwidget_label_text_size", Float.valueOf(desktopLabelTextSize));
                preferences.setFloatPref("folderwidget_label_text_size_landscape", Float.valueOf(desktopLabelTextSize));
            }

            if (desktopLabelColor != WidgetConfig.noValueSentinel) {
                preferences.setIntPref("folder_label_text_color", desktopLabelColor);
            }

            // Stored inverted; a missing single-line value gives two-line labels.
            preferences.setBooleanPref("two_line_label", !desktopLabelOneLine);
            preferences.setBooleanPref("folder_label_text_shadow", desktopLabelShadow);
            // Grid preview with a peephole background selects layout type 1 with a two-value
            // config: the background colour at alpha 120, then the colour itself.
            if ("GRID".equalsIgnoreCase(folderPreview) && "PEEPHOLE".equalsIgnoreCase(folderBackground)) {
                int[] gridLayoutValues = {android.support.v4.graphics.ColorUtils.setAlphaComponent(folderBackgroundColor, 120), folderBackgroundColor};
                preferences.setIntPref("folderwidget_app_layout_type", 1);
                // The config is written under the key for FolderLayouts.sizeCodes[1] in both
                // branches.
                preferences.setIntArrayPref("folderwidget_app_layout_config_" + FolderLayouts.sizeCodes[1], gridLayoutValues);
            } else {
                // Otherwise a grid preview maps to type 2 and anything else to type 0, each with a
                // four-value config. A peephole background reuses the imported colour; other
                // backgrounds use the app's default colour with 0 in the third slot.
                int layoutType = "GRID".equalsIgnoreCase(folderPreview) ? 2 : 0;
                preferences.setIntPref("folderwidget_app_layout_type", layoutType);
                int[] layoutValues;
                if ("PEEPHOLE".equalsIgnoreCase(folderBackground)) {
                    layoutValues = new int[]{android.support.v4.graphics.ColorUtils.setAlphaComponent(folderBackgroundColor, 120), 100, 10, folderBackgroundColor};
                } else {
                    layoutValues = new int[4];
                    layoutValues[0] = ContextCompat.getColor(SettingsActivity.this.getApplicationContext(), R.color.caf_default_folder_background_nova);
                    layoutValues[1] = 100;
                    layoutValues[2] = 0;
                    layoutValues[3] = layoutValues[0];
                }

                preferences.setIntArrayPref("folderwidget_app_layout_config_" + FolderLayouts.sizeCodes[1], layoutValues);
            }

            // Circular expansion is the default; only "ZOOM", in any case, picks the scale
            // animation.
            int animationType = OnSiteFolderActivity.ANIMATION_CIRCULAR;
            if ("ZOOM".equalsIgnoreCase(folderAnimation)) {
                animationType = OnSiteFolderActivity.ANIMATION_SCALE;
            }

            preferences.setIntPref("folder_expand_animation", animationType);
            if (expandBackgroundColor != WidgetConfig.noValueSentinel) {
                preferences.setIntPref("folder_expand_background_color", expandBackgroundColor);
            }

            if (folderLabelColor != WidgetConfig.noValueSentinel) {
                preferences.setIntPref("folder_expand_text_color", folderLabelColor);
            }

            // The speed factor is always set to 2, whatever the backup contains.
            preferences.setIntPref("folder_expand_animation_speed_factor", 2);
            // Sent after all preferences are written so folders reset with the imported values.
            WidgetBroadcaster.notifyFolderReset(SettingsActivity.this);
            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (!success) {
                Toast.makeText(SettingsActivity.this, R.string.toast_error_unknown, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(SettingsActivity.this, R.string.toast_nova_config_import_successful, Toast.LENGTH_SHORT).show();
            }

            this.progressDialog.dismiss();
        }
    }
}
