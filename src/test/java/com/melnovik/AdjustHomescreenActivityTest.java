/*
 * Robolectric tests for the home-screen padding dialog and the layout overlay service, both
 * reading the same PreferencesStore singleton on the EngineFixture app. A pref is written before
 * the service is set up, because the overlay takes its padding from the prefs when it is built.
 * The dialog's seek bars update its labels and its own preview frame. Saving writes every padding
 * pref and finishes the activity. The main looper is then idled so the running overlay picks up
 * the new values before they are checked.
 */
package com.melnovik;

import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.melnovik.backgroundservice.LayoutOverlayService;
import com.melnovik.prefs.PreferencesStore;
import com.melnovik.trigger.EngineFixture;
import com.melnovik.util.AndroidUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The home-screen padding dialog (opened by its shortcut) and the layout overlay it tells. */
@RunWith(RobolectricTestRunner.class)
public class AdjustHomescreenActivityTest {

    private final EngineFixture fx = new EngineFixture();
    private final PreferencesStore prefs = PreferencesStore.getInstance(fx.app);

    /**
     * Converts through AndroidUtils with the app's own resources, so expected pixels match what
     * the code computes at the test display density.
     */
    private int px(int dp) {
        return AndroidUtils.dpToPx(fx.app.getResources(), dp);
    }

    private String label(AdjustHomescreenActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The overlay the service shows on the home screen (the only window that is a plain frame). */
    private View overlay(LayoutOverlayService service) {
        WindowManager windowManager = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);
        ShadowWindowManagerImpl shadow = Shadow.extract(windowManager);
        View overlay = null;
        // Scans every view the shadow window manager holds and keeps the one whose class is
        // exactly FrameLayout. A second match fails the test instead of silently picking one, and
        // no match returns null.
        for (View view : shadow.getViews()) {
            if (view.getClass() == FrameLayout.class) {
                assertNull(overlay);
                overlay = view;
            }
        }
        return overlay;
    }

    @Test
    public void paddingsAreShownChangedAndSavedAndTheOverlayRedrawsWithThem() {
        prefs.setIntPref("folderwidget_homescreen_padding_left", 12);
        LayoutOverlayService service = Robolectric.setupService(LayoutOverlayService.class);
        // The overlay adds 3dp to the stored side padding: 12 stored gives px(3) + px(12).
        assertEquals(px(3) + px(12), overlay(service).getPaddingLeft());

        AdjustHomescreenActivity activity = Robolectric.buildActivity(AdjustHomescreenActivity.class).setup().get();
        assertEquals("12", label(activity, R.id.tv_homescreen_padding_side));
        // Bottom was never set, so the dialog shows 80, the same value the save below writes.
        assertEquals("80", label(activity, R.id.tv_homescreen_padding_bottom));
        assertEquals(View.GONE, activity.findViewById(R.id.ll_landscape_config).getVisibility());

        ((SeekBar) activity.findViewById(R.id.sb_homescreen_padding_side)).setProgress(20);
        assertEquals("20", label(activity, R.id.tv_homescreen_padding_side));
        // The dialog's preview frame has one pixel more than the overlay's padding for the same
        // value, which is compared after saving.
        assertEquals(px(3) + px(20) + 1, activity.findViewById(R.id.fl_outer_layout).getPaddingLeft());

        activity.findViewById(R.id.bt_save).performClick();
        // Runs the work the save click posted, including telling the overlay, before any state is
        // read.
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
        assertEquals(20, prefs.getIntPref("folderwidget_homescreen_padding_left", 0));
        // The one side bar writes the same value to both the left and the right pref.
        assertEquals(20, prefs.getIntPref("folderwidget_homescreen_padding_right", 0));
        assertEquals(80, prefs.getIntPref("folderwidget_homescreen_padding_bottom", 0));
        // Landscape prefs that were never touched are saved too, as 80 and 4.
        assertEquals(80, prefs.getIntPref("folderwidget_homescreen_padding_right_landscape", 0));
        assertEquals(4, prefs.getIntPref("folderwidget_homescreen_padding_bottom_landscape", 0));
        assertEquals(px(3) + px(20), overlay(service).getPaddingLeft());
    }

    @Test
    public void unsetTopPaddingIsShownAndSavedWithTheDefaultTheOverlayUses() {
        AdjustHomescreenActivity activity = Robolectric.buildActivity(AdjustHomescreenActivity.class).setup().get();
        // Top was never set, yet it shows 10.
        assertEquals("10", label(activity, R.id.tv_homescreen_padding_top));

        activity.findViewById(R.id.bt_save).performClick();
        // Saving writes that 10, so later reads no longer fall back to the caller's default of 0.
        assertEquals(10, prefs.getIntPref("folderwidget_homescreen_padding_top", 0));
    }
}
