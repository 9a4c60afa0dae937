/*
 * Drives the folder style editor only through its own views and dialogs, then checks what Save
 * leaves in PreferencesStore and on placed widgets. The before-each hook resets the singletons so
 * that every test starts from empty stores. open() must run before any other helper, because every
 * view lookup goes through the activity field it sets. The input helpers (click, page, tapRow,
 * pickColor, pickSwatch, chooseListItem) each idle the paused main looper afterwards, so posted
 * work, dialog fragments and redraws are done before the next assertion. Seek bar progress reaches
 * the preferences scaled, and the tests pin those factors with worked values.
 */
package com.melnovik;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.melnovik.prefs.PreferencesStore;
import com.melnovik.database.LauncherDatabase;
import com.melnovik.database.WidgetConfigDatabase;
import com.melnovik.model.IdGroup;
import com.melnovik.model.TriggerParams;
import com.melnovik.model.TriggerRule;
import com.melnovik.trigger.TriggerManager;
import com.melnovik.widget.folder.FolderWidgetProvider;
import com.melnovik.util.AndroidUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The folder style editor as the main screen's menu opens it: every edit goes through the screen's
 * own controls and dialogs, and reaches the preferences only on Save.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FolderStyleActivityTest {

    /**
     * The application Robolectric creates for this test; the stores and the prerender folder are
     * built on it.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private PreferencesStore prefs;
    private FolderStyleActivity activity;

    @Before
    public void freshStores() {
        // Each of these classes keeps a static field named instance. Setting it to null makes the
        // next getInstance build a new object on this test's application, so state left by an
        // earlier test cannot leak in. Renaming that field makes setStaticField throw.
        for (Class<?> c : new Class<?>[]{TriggerManager.class, PreferencesStore.class, LauncherDatabase.class, WidgetConfigDatabase.class}) {
            ReflectionHelpers.setStaticField(c, "instance", null);
        }
        // Taken after the reset, so the assertions read the store that belongs to this test's
        // application.
        prefs = PreferencesStore.getInstance(app);
    }

    private void open() {
        // AsyncTasks run their background work inline on the calling thread, so the loading the
        // screen starts in onCreate is finished once setup returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // setup() moves the activity through create, start, resume and visible.
        activity = Robolectric.buildActivity(FolderStyleActivity.class).setup().get();
        // One second of looper time runs the posted results and any short delayed work, such as
        // the first preview render.
        idle(1000);
    }

    private void idle(long ms) {
        // Advances the paused main looper's clock by ms and runs every task due by then; with 0 it
        // runs only tasks that are already due.
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    private void click(int id) {
        // performClick only calls the listener, so the idle that follows is what shows the dialog
        // fragments and redraws that the listener posts.
        activity.findViewById(id).performClick();
        idle(0);
    }

    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    private void page(int index) {
        ((ViewPager) view(R.id.viewpager)).setCurrentItem(index, false);
        // Two seconds of looper time lets the work posted by the page change settle before views
        // on the new page are looked up.
        idle(2000);
    }

    private void save() {
        click(R.id.iv_ab_save);
        // Every save also asserts the confirmation toast, so a save that fails stops the test at
        // this point.
        assertEquals(activity.getString(R.string.toast_folder_style_changed), ShadowToast.getTextOfLatestToast());
    }

    private MaterialDialog fragmentDialog(String tag) {
        idle(0);
        // The idle commits a pending fragment transaction first. If no fragment has this tag, the
        // cast of null leads to a NullPointerException on getDialog.
        return (MaterialDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /** Taps a row of the list in a TypeSelectDialog or ColorMappingDialog. */
    private void tapRow(String tag, int row) {
        // The list inside the dialog's custom view is used only for its adapter and as the parent
        // for a new holder.
        RecyclerView list = fragmentDialog(tag).getCustomView().findViewById(R.id.rv_list);
        RecyclerView.Adapter adapter = list.getAdapter();
        // Creating and binding a holder through the adapter gives a working row whether or not the
        // list has laid out that child; the holder is never attached to the list.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(row));
        adapter.bindViewHolder(holder, row);
        holder.itemView.performClick();
        idle(0);
    }

    /** Enters an ARGB value on the picker's custom page and confirms it. */
    private void pickColor(int color) {
        MaterialDialog dialog = fragmentDialog("[MD_COLOR_CHOOSER]");
        // In this colour chooser the neutral button switches to the custom page, so it is pressed
        // only while that page is hidden. Pressing it again would switch back to the presets.
        if (dialog.findViewById(R.id.md_colorChooserCustomFrame).getVisibility() != View.VISIBLE) {
            dialog.getActionButton(DialogAction.NEUTRAL).performClick();
        }
        ((EditText) dialog.findViewById(R.id.md_hexInput)).setText(String.format("%08X", color));
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        idle(0);
    }

    /** Taps one swatch of the swatch dialog and confirms it. */
    private void pickSwatch(int index) {
        MaterialDialog dialog = fragmentDialog("[MD_COLOR_CHOOSER]");
        GridView grid = (GridView) dialog.findViewById(R.id.md_grid);
        // The swatch view comes from the grid's adapter, as in tapRow, and clicking it selects
        // that swatch index before the positive button confirms.
        grid.getAdapter().getView(index, null, grid).performClick();
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        idle(0);
    }

    private void chooseListItem(int index) {
        // List choices use a plain dialog rather than a fragment, so the dialog is found as the
        // most recent one shown.
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        dialog.setSelectedIndex(index);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        idle(0);
    }

    private void chooseLayout(int type) {
        click(R.id.ll_change_app_layout);
        // The layout type is the row index in the type dialog, which uses the tag
        // select_icon_text.
        tapRow("select_icon_text", type);
    }

    private Bitmap preview() {
        // The cast assumes the preview is drawn into a BitmapDrawable; any other drawable throws
        // ClassCastException.
        return ((BitmapDrawable) ((ImageView) view(R.id.iv_widget_folder)).getDrawable()).getBitmap();
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /**
     * Varargs helper that builds the expected arrays for assertArrayEquals.
     */
    private static int[] ints(int... values) {
        return values;
    }

    @Test
    public void previewShowsTheFolderOnTheWallpaperAndRedrawsOnEachEdit() {
        open();
        // The preview bitmap is a square 128 dp wide, converted to pixels for the current density.
        int size = AndroidUtils.dpToPx(activity.getResources(), 128);
        assertEquals(size, preview().getWidth());
        assertEquals(size, preview().getHeight());
        assertEquals(activity.getString(R.string.folderstyle_preview_label), text(R.id.tv_label));
        // assertEquals compares by reference here, since ColorDrawable does not override equals,
        // so the screen shows exactly the drawable HostWallpaper hands out.
        assertEquals(HostWallpaper.DRAWABLE, ((ImageView) view(R.id.iv_wallpaper)).getDrawable());
        assertEquals(0f, view(R.id.ll_editor_container).getTranslationY(), 0f);

        click(R.id.ll_background_color);
        pickColor(0xFF3366CC);
        // The centre pixel of the redrawn preview is exactly the picked colour, which shows the
        // preview is re-rendered after the edit.
        assertEquals(0xFF3366CC, preview().getPixel(size / 2, size / 2));

        // The toggle slides the editor panel down and off the preview; the one-second idle lets
        // that animation end before translationY is read.
        click(R.id.iv_toggle_preview);
        idle(1000);
        assertTrue(view(R.id.ll_editor_container).getTranslationY() > 0);
    }

    @Test
    public void eachOfTheEightLayoutsShowsItsOptionsAndTheirValuesAreSaved() {
        open();
        // Indexed by layout type: each entry is a view that appears only among that type's
        // options. Types 2, 3 and 4 share the app padding bar.
        int[] optionOf = {R.id.sb_padding_outside, R.id.ll_now2016_border_circle_color, R.id.sb_app_padding, R.id.sb_app_padding,
                R.id.sb_app_padding, R.id.sb_trigger_folder_v_align, R.id.sb_trigger_icon_size, R.id.bt_change_trigger_color_mapping};
        for (int type = 7; type >= 0; type--) {
            chooseLayout(type);
            // The shown label comes from a string resource whose name ends in the type number,
            // such as folderstyle_applayout_type_5.
            assertEquals(activity.getString(AndroidUtils.getStringResId(activity, "folderstyle_applayout_type_" + type)), text(R.id.tv_app_layout_type));
            assertNotNull("options of layout " + type, view(optionOf[type]));
            assertNotNull(preview());
        }

        // With layout 3 both bars are stored in config_2, not config_3, so the key number does not
        // always match the type. Each bar step is worth 5: progress 3 is saved as 15 and progress
        // 2 as 10.
        chooseLayout(3);
        ((SeekBar) view(R.id.sb_padding_outside)).setProgress(3);
        ((SeekBar) view(R.id.sb_app_padding)).setProgress(2);
        save();
        assertEquals(3, prefs.getIntPref("folderwidget_app_layout_type", -1));
        assertArrayEquals(ints(15, 10), prefs.getIntArrayPref("folderwidget_app_layout_config_2", null));

        chooseLayout(1);
        click(R.id.ll_now2016_background_color);
        // A colour with alpha 0x0A; the row must keep it, and shows it as #0AFF0000.
        pickColor(0x0AFF0000);
        click(R.id.ll_now2016_border_circle_color);
        pickColor(0xFF00FF00);
        assertEquals("#0AFF0000", text(R.id.tv_background_color));
        save();
        // Layout 1 stores its pair as background colour, then border circle colour.
        assertArrayEquals(ints(0x0AFF0000, 0xFF00FF00), prefs.getIntArrayPref("folderwidget_app_layout_config_1", null));

        chooseLayout(5);
        click(R.id.ll_trigger_folder_color);
        // For this row the swatch index is stored, not the colour: swatch 7 is saved at position 2
        // of config_3 and named by trigger_folder_color_7.
        pickSwatch(7);
        assertEquals(activity.getString(R.string.trigger_folder_color_7), text(R.id.tv_trigger_folder_color));
        ((SeekBar) view(R.id.sb_trigger_folder_size)).setProgress(16);
        save();
        // The size bar also steps by 5: progress 16 is saved as 80 at position 0.
        assertEquals(80, prefs.getIntArrayPref("folderwidget_app_layout_config_3", null)[0]);
        assertEquals(7, prefs.getIntArrayPref("folderwidget_app_layout_config_3", null)[2]);

        chooseLayout(6);
        click(R.id.ll_trigger_icon_color);
        pickColor(0xFF123456);
        ((SeekBar) view(R.id.sb_trigger_icon_size)).setProgress(10);
        save();
        // Layout 6 stores colour, then size, where size is progress 10 times 5, which is 50.
        assertArrayEquals(ints(0xFF123456, 50), prefs.getIntArrayPref("folderwidget_app_layout_config_4", null));

        chooseLayout(7);
        click(R.id.ll_colored_icon_variant);
        // The variant rows reuse the select_icon_text dialog tag, and the row index tapped is the
        // variant stored.
        tapRow("select_icon_text", 2);
        click(R.id.ll_colored_dot_variant);
        tapRow("select_icon_text", 1);
        assertEquals(activity.getString(R.string.colored_folder_shape_2), text(R.id.tv_colored_icon_variant));
        ((SeekBar) view(R.id.sb_colored_icon_size)).setProgress(12);
        save();
        // Layout 7 stores icon variant 2, dot variant 1, and size 60, which is progress 12 times
        // 5.
        assertArrayEquals(ints(2, 1, 60), prefs.getIntArrayPref("folderwidget_app_layout_config_5", null));
    }

    @Test
    public void backgroundTypeShowsItsOptionsAndIsSavedWithAnIconLayout() {
        open();
        // Indexed by background type; 0 marks types 2 and 3, which show no background colour row
        // at all.
        int[] optionOf = {R.id.sb_border_width, R.id.sb_radius, 0, 0, R.id.ll_background_color};
        // Counting down means the loop ends with type 0 chosen, and the edits below are made to
        // type 0's options.
        for (int type = 4; type >= 0; type--) {
            click(R.id.ll_change_background_type);
            tapRow("select_icon_text", type);
            assertEquals(activity.getString(AndroidUtils.getStringResId(activity, "folderstyle_abackground_type_" + type)), text(R.id.tv_background_type));
            if (optionOf[type] == 0) {
                assertNull(view(R.id.ll_background_color));
            } else {
                assertNotNull(view(optionOf[type]));
            }
        }
        click(R.id.ll_background_color);
        pickColor(0xFF112233);
        click(R.id.ll_border_color);
        pickColor(0xFF445566);
        ((SeekBar) view(R.id.sb_radius)).setProgress(4);
        ((SeekBar) view(R.id.sb_border_width)).setProgress(1);
        save();
        assertEquals(0, prefs.getIntPref("folderwidget_background_type", -1));
        // config_0 holds background colour, radius, border width and border colour. Radius
        // progress 4 becomes 20 and width progress 1 becomes 5, again steps of 5.
        assertArrayEquals(ints(0xFF112233, 20, 5, 0xFF445566), prefs.getIntArrayPref("folderwidget_background_config_0", null));

        // Background type 4 is picked and then layout 5. The stored type stays 0, so with layout 5
        // the background type choice is not written.
        click(R.id.ll_change_background_type);
        tapRow("select_icon_text", 4);
        chooseLayout(5);
        save();
        assertEquals(0, prefs.getIntPref("folderwidget_background_type", -1));
    }

    @Test
    public void labelColourLinesAndShadow() {
        open();
        click(R.id.ll_folder_label_text_color);
        pickColor(0xFFFFEB3B);
        TextView label = view(R.id.tv_label);
        assertEquals(0xFFFFEB3B, label.getCurrentTextColor());
        // The label shadow is on before any edit, so the advanced dialog's unchecking below is
        // what removes it.
        assertTrue(label.getShadowRadius() > 0);

        click(R.id.bt_advanced_label_options);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((CheckBox) dialog.getCustomView().findViewById(R.id.cb_label_advanced_single_line)).setChecked(false);
        ((CheckBox) dialog.getCustomView().findViewById(R.id.cb_label_advanced_text_shadow)).setChecked(false);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        // Unchecking single line lets the preview label use two lines and shows the multi-line
        // sample text.
        assertEquals(2, label.getMaxLines());
        assertEquals(activity.getString(R.string.folderstyle_preview_label_multi_line), label.getText().toString());
        assertEquals(0f, label.getShadowRadius(), 0f);

        save();
        assertEquals(0xFFFFEB3B, prefs.getIntPref("folder_label_text_color", 0));
        // The stored flag is the inverse of the single-line checkbox, saved as two_line_label
        // true.
        assertTrue(prefs.getBooleanPref("two_line_label", false));
        assertFalse(prefs.getBooleanPref("folder_label_text_shadow", true));
    }

    @Test
    public void portraitSizesAndWithRotationTheLandscapeOnes() {
        open();
        // Without homescreen rotation the pager has three pages.
        assertEquals(3, ((ViewPager) view(R.id.viewpager)).getAdapter().getCount());
        page(1);
        ((SeekBar) view(R.id.sb_text_size)).setProgress(33);
        ((SeekBar) view(R.id.sb_widget_padding_top)).setProgress(8);
        // Text size is half a unit per step, so progress 33 gives 16.5. The label's size in pixels
        // divided by density brings it back to that value.
        assertEquals(16.5f, ((TextView) view(R.id.tv_label)).getTextSize() / activity.getResources().getDisplayMetrics().density, 0.01f);
        // Padding is also half a unit per step: progress 8 gives 4 dp of top padding on the root.
        assertEquals(AndroidUtils.dpToPx(activity.getResources(), 4), view(R.id.ll_root).getPaddingTop());
        save();
        assertEquals(16.5f, prefs.getFloatPref("folderwidget_label_text_size", 0f), 0f);
        assertEquals(4f, prefs.getFloatPref("folderwidget_padding_top", 0f), 0f);
        // Without rotation the landscape size is never written, so the default -1 comes back.
        assertEquals(-1f, prefs.getFloatPref("folderwidget_label_text_size_landscape", -1f), 0f);

        // The new setting takes effect only for a new activity, so a second one is opened; the
        // first is left as it is.
        prefs.setBooleanPref("homescreen_rotation_enabled", true);
        open();
        // With rotation on, a fourth page holds the landscape sizes.
        assertEquals(4, ((ViewPager) view(R.id.viewpager)).getAdapter().getCount());
        // Measured while the first, portrait page is shown, as the baseline for the landscape
        // checks below.
        int portraitWidth = view(R.id.fl_folder_container).getWidth();
        // a move on to the expanded page while the preview turns keeps the landscape shape
        ((ViewPager) view(R.id.viewpager)).setCurrentItem(2, false);
        page(3);
        assertTrue(view(R.id.fl_folder_container).getWidth() > portraitWidth);
        page(2);
        // Back on the expanded-folder page, the preview keeps the wider landscape container.
        assertTrue(view(R.id.fl_folder_container).getWidth() > portraitWidth);
        ((SeekBar) view(R.id.sb_text_size_landscape)).setProgress(20);
        ((SeekBar) view(R.id.sb_widget_padding_bottom_landscape)).setProgress(6);
        save();
        // Landscape bars use the same half-unit steps: 20 gives 10 and 6 gives 3. The portrait
        // size saved before is untouched.
        assertEquals(10f, prefs.getFloatPref("folderwidget_label_text_size_landscape", 0f), 0f);
        assertEquals(3f, prefs.getFloatPref("folderwidget_padding_bottom_landscape", 0f), 0f);
        assertEquals(16.5f, prefs.getFloatPref("folderwidget_label_text_size", 0f), 0f);
    }

    @Test
    public void openedFolderStyleAnimationSpeedIconSizeAndColours() {
        open();
        // Page 2 is the opened-folder page, whose preview is the expanded folder container.
        page(2);
        assertEquals(View.VISIBLE, view(R.id.fl_expanded_folder_container).getVisibility());

        click(R.id.ll_expanded_folder_variant);
        tapRow("select_icon_text", 1);
        // Choosing variant 1 hides the style 0 frame and shows the style 1 layout in the preview.
        assertEquals(View.GONE, view(R.id.fl_folder_style_0).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.ll_folder_style_1).getVisibility());
        click(R.id.ll_expand_animation);
        chooseListItem(1);
        click(R.id.ll_expanded_animation_speed);
        chooseListItem(2);
        click(R.id.ll_expanded_icon_size);
        chooseListItem(0);
        assertEquals(activity.getResources().getDimensionPixelSize(R.dimen.caw_folder_overlay_item_width_small),
                view(R.id.ll_app_container_1).getLayoutParams().width);
        click(R.id.ll_expanded_background_color);
        pickColor(0xFF202020);
        click(R.id.ll_expanded_text_color);
        pickColor(0xFFEEEEEE);
        assertEquals(0xFFEEEEEE, ((TextView) view(R.id.tv_app_name_1)).getCurrentTextColor());

        save();
        assertEquals(1, prefs.getIntPref("folderwidget_style", -1));
        assertEquals(1, prefs.getIntPref("folder_expand_animation", -1));
        assertEquals(2, prefs.getIntPref("folder_expand_animation_speed_factor", -1));
        assertEquals(0, prefs.getIntPref("folder_expand_icon_size", -1));
        assertEquals(0xFF202020, prefs.getIntPref("folder_expand_background_color", 0));
        assertEquals(0xFFEEEEEE, prefs.getIntPref("folder_expand_text_color", 0));
    }

    @Test
    public void borderSpacingDialogShowsStoredValuesAndSavesTheEdits() {
        // Stored before the screen opens, so the dialog must load it as its starting value.
        prefs.setIntPref("folderwidget_homescreen_padding_top", 24);
        open();
        page(2);
        click(R.id.bt_set_border_spacing);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        View content = dialog.getCustomView();
        assertEquals(24, ((SeekBar) content.findViewById(R.id.sb_homescreen_padding_top)).getProgress());
        assertEquals("24", ((TextView) content.findViewById(R.id.tv_homescreen_padding_top)).getText().toString());
        // The landscape group is hidden because rotation is off. Its bar below is still set, and
        // its value is saved all the same.
        assertEquals(View.GONE, content.findViewById(R.id.ll_landscape_config).getVisibility());
        ((SeekBar) content.findViewById(R.id.sb_homescreen_padding_side)).setProgress(12);
        ((SeekBar) content.findViewById(R.id.sb_homescreen_padding_bottom_landscape)).setProgress(30);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        // Confirming the dialog writes nothing by itself; the values reach the preferences only
        // with Save.
        assertEquals(-1, prefs.getIntPref("folderwidget_homescreen_padding_left", -1));

        save();
        // The single side bar is saved to both the left and the right key.
        assertEquals(12, prefs.getIntPref("folderwidget_homescreen_padding_left", -1));
        assertEquals(12, prefs.getIntPref("folderwidget_homescreen_padding_right", -1));
        assertEquals(24, prefs.getIntPref("folderwidget_homescreen_padding_top", -1));
        assertEquals(30, prefs.getIntPref("folderwidget_homescreen_padding_bottom_landscape", -1));
    }

    @Test
    public void triggerTypeColourIsPickedFromTheMappingAndStoredOnOk() {
        open();
        chooseLayout(7);
        click(R.id.bt_change_trigger_color_mapping);
        // Row 0 of the mapping list opens the colour chooser for its trigger type, which is stored
        // under trigger_color_11.
        tapRow("trigger_color_mapping", 0);
        pickColor(0xFF8E24AA);
        MaterialDialog mapping = fragmentDialog("trigger_color_mapping");
        // The picked colour is held by the mapping dialog until its own OK; no Save is needed
        // after that.
        assertEquals(-1, prefs.getIntPref("trigger_color_11", -1));
        mapping.getActionButton(DialogAction.POSITIVE).performClick();
        idle(0);
        assertEquals(0xFF8E24AA, prefs.getIntPref("trigger_color_11", -1));
    }

    @Test
    public void saveRerendersTheFolderIconsAndUpdatesPlacedWidgets() throws Exception {
        LauncherDatabase db = LauncherDatabase.getInstance(app);
        long home = db.insertProfile(new IdGroup(0, "Home"));
        // A default trigger of type 11 in the Home profile, holding one app package.
        long defaultTrigger = db.insertTrigger(new TriggerRule("Home", true, 11, new String[0], new String[]{"com.example.mail"}, true, home));
        // The shadow AppWidgetManager places a folder widget, so Save has a widget to update.
        int widgetId = shadowOf(AppWidgetManager.getInstance(app)).createWidget(FolderWidgetProvider.class, R.layout.widget_folder);
        // Links the widget to the profile; label_type 0 is the value the widget's label setting is
        // read from.
        TriggerParams config = new TriggerParams(widgetId, 1, home);
        config.extras.put("label_type", "0");
        WidgetConfigDatabase.getInstance(app).insertWidgetConfig(config);
        // The folder in which folder icons are pre-rendered as PNG files.
        File prerender = app.getDir("caf_prerender", 0);
        File stale = new File(prerender, "trigger_folder_stale.png");
        open();
        click(R.id.ll_folder_label_text_color);
        pickColor(0xFF00BCD4);
        page(1);
        ((SeekBar) view(R.id.sb_text_size)).setProgress(36);
        chooseLayout(5);
        // Created just before Save, so its removal can only come from the save.
        new FileOutputStream(stale).close();

        save();
        idle(0);
        // getViewFor gives the view built from the widget's latest RemoteViews, so these checks
        // see what Save pushed to the widget.
        TextView label = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widgetId).findViewById(R.id.tv_label);
        assertEquals(0xFF00BCD4, label.getCurrentTextColor());
        // Progress 36 is 18 at half a unit per step, compared in pixels with half a pixel of
        // tolerance.
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18f, activity.getResources().getDisplayMetrics()), label.getTextSize(), 0.5f);
        // Save clears old files from the prerender folder.
        assertFalse(stale.exists());

        chooseLayout(3);
        save();
        // After a save with layout 3, the default trigger's folder icon is rendered to folder_
        // plus its id plus .png.
        assertTrue(new File(prerender, "folder_" + defaultTrigger + ".png").exists());
    }

    @Test
    public void leavingWithoutSavingChangesNothing() {
        open();
        chooseLayout(2);
        click(R.id.ll_folder_label_text_color);
        pickColor(0xFF000000);
        // The up button closes the screen without the save path, so neither edit is stored.
        click(R.id.ll_ab_up);
        assertTrue(activity.isFinishing());
        assertEquals(-1, prefs.getIntPref("folderwidget_app_layout_type", -1));
        assertEquals(-1, prefs.getIntPref("folder_label_text_color", -1));
    }
}
