/*
 * Renders the folder widget's icon for each layout value from 0 to 7. For each value it checks
 * that a PNG was written into the app's caf_prerender directory and that the placed widget's image
 * view shows a bitmap with the same width and centre pixel. Each pass sets the layout pref,
 * empties the directory, sends the folder-reset broadcast and idles the main looper, in that
 * order, before it reads anything.
 */
package com.melnovik.foldericon;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.melnovik.R;
import com.melnovik.model.TriggerRule;
import com.melnovik.trigger.EngineFixture;
import com.melnovik.widget.WidgetBroadcaster;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileInputStream;
import java.util.Collections;
import java.util.LinkedHashSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Folder icons of every layout the folder-style screen offers, rendered and written where the
 * folder widget reads them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FolderIconRendererTest {

    /**
     * JUnit builds a new instance for each test, so every test starts from the fixture's freshly
     * reset singletons.
     */
    private final EngineFixture fx = new EngineFixture();

    @Test
    public void iconsOfAppAndTriggerLayoutsAreWrittenWhereTheWidgetReadsThem() throws Exception {
        long home = fx.profile("Home");
        int widgetId = fx.placeWidget(home);
        TriggerRule office = fx.trigger(home, "Office", 4, "7");
        // Office is made the only active trigger, so the expected file names below are built from
        // its id and its type 4.
        fx.manager.setActiveTriggerIds(new LinkedHashSet<>(Collections.singletonList(office.id)));
        File dir = fx.app.getDir("caf_prerender", Context.MODE_PRIVATE);

        for (int layout = 0; layout <= 7; layout++) {
            fx.manager.getPrefs().setIntPref("folderwidget_app_layout_type", layout);
            // As the folder-style screen does on a change of style.
            for (File f : dir.listFiles()) {
                // Emptying the directory first means the file read below must have been written in
                // this pass, not left over from an earlier layout.
                f.delete();
            }
            WidgetBroadcaster.notifyFolderReset(fx.app);
            // Runs the work that the broadcast queued on the main looper, so the file and the
            // widget view exist before they are read.
            ShadowLooper.idleMainLooper();

            // For layout 2 and an Office id of 5 this is folder_5.png; for layouts 5 to 7 the name
            // is always trigger_folder_4.png, built from the type Office was created with.
            String name = layout < 5 ? "folder_" + office.id + ".png" : "trigger_folder_4.png";
            Bitmap written;
            try (FileInputStream in = new FileInputStream(new File(dir, name))) {
                // decodeStream yields null for a missing or undecodable image, which the
                // assertNotNull below reports with the layout number.
                written = BitmapFactory.decodeStream(in);
            }
            assertNotNull("layout " + layout, written);
            ImageView shown = (ImageView) shadowOf(AppWidgetManager.getInstance(fx.app)).getViewFor(widgetId).findViewById(R.id.iv_widget_folder);
            Bitmap bitmap = ((BitmapDrawable) shown.getDrawable()).getBitmap();
            assertEquals("layout " + layout, written.getWidth(), bitmap.getWidth());
            // Only the width and the centre pixel are compared, not every pixel of the two
            // bitmaps.
            assertEquals("layout " + layout, written.getPixel(written.getWidth() / 2, written.getHeight() / 2), bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2));
        }
    }
}
