/*
 * Robolectric tests of the About screen. Each test clicks a row and checks the resulting dialog,
 * analytics log line or started intent against the app's string resources. start builds the
 * activity through its setup lifecycle, open clicks a view and takes the next started intent, and
 * logged scans the captured log for an event line.
 */
package com.melnovik;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.melnovik.trigger.EngineFixture;
import com.melnovik.triggers.ListScreens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** About: the version, the changelog and licence dialogs, the links, and the way to the debug screen. */
@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    /**
     * fx.app supplies the application context used for every resource lookup.
     */
    private final EngineFixture fx = new EngineFixture();

    private AboutActivity start() {
        return Robolectric.buildActivity(AboutActivity.class).setup().get();
    }

    /** Clicks the row and returns the activity it started. */
    private static Intent open(AboutActivity activity, int id) {
        activity.findViewById(id).performClick();
        // getNextStartedActivity removes the intent it returns and gives null when the click
        // started nothing.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static boolean logged(String event) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
            // An event matches only as the exact message "event <name>" under this tag.
            if (item.msg.equals("event " + event)) return true;
        }
        return false;
    }

    @Test
    public void versionChangelogAndLicencesAndALongPressOpensDebugInfo() {
        AboutActivity activity = start();
        // The version is expected as "1.0.1", formatted into about_info.
        assertEquals(fx.app.getString(R.string.about_info, "1.0.1"), ((TextView) activity.findViewById(R.id.tv_about_text)).getText().toString());

        activity.findViewById(R.id.tv_changelog).performClick();
        assertEquals(fx.app.getString(R.string.dialog_changelog_title), ListScreens.dialog().getTitleView().getText().toString());
        assertTrue(logged("changelog_click"));

        activity.findViewById(R.id.tv_oss_licenses).performClick();
        MaterialDialog licences = ListScreens.dialog();
        assertEquals(fx.app.getString(R.string.dialog_oss_copyright_oss_heading), licences.getTitleView().getText().toString());
        String text = ((TextView) licences.getCustomView().findViewById(R.id.tv_oss_copyright_text)).getText().toString();
        assertTrue(text.startsWith("Android Support Library"));
        // No raw "<b>" in the shown text means the licence markup was rendered rather than
        // printed.
        assertFalse(text.contains("<b>"));
        assertTrue(logged("licenses_click"));

        // true means the long press was handled. The dialogs above start no activity, so the next
        // started intent is the debug screen's.
        assertTrue(activity.findViewById(R.id.tv_oss_licenses).performLongClick());
        assertEquals(DebugInfoActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void linksOpenTheStoreSharingMailCommunityAndOtherApps() throws Exception {
        AboutActivity activity = start();

        Intent rate = open(activity, R.id.tv_rate);
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals(fx.app.getString(R.string.config_play_store_app_url), rate.getDataString());

        // sharing and mail are offered only when an app can take them
        assertNull(open(activity, R.id.tv_share));
        assertNull(open(activity, R.id.ll_about_email));
        // A single fake activity whose ACTION_SEND filter covers both text/plain and plain/text
        // then serves share and mail alike.
        ComponentName sharer = new ComponentName("com.example.share", "com.example.share.Share");
        shadowOf(fx.app.getPackageManager()).addActivityIfNotPresent(sharer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("text/plain");
        filter.addDataType("plain/text");
        shadowOf(fx.app.getPackageManager()).addIntentFilterForActivity(sharer, filter);
        Intent share = open(activity, R.id.tv_share);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text embeds the store URL through about_share_text.
        assertEquals(fx.app.getString(R.string.about_share_text, fx.app.getString(R.string.config_play_store_app_url)),
                share.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(logged("share_click"));

        Intent mail = open(activity, R.id.ll_about_email);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // Mail goes to the configured address as a one-element EXTRA_EMAIL array.
        assertArrayEquals(new String[]{fx.app.getString(R.string.config_mail_address)}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(fx.app.getString(R.string.about_contact_email_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));

        // The community and other-apps rows are checked only by their data URLs.
        assertEquals(fx.app.getString(R.string.config_url_gplus_comunity), open(activity, R.id.ll_about_plus).getDataString());
        assertEquals(fx.app.getString(R.string.config_play_store_dev_url), open(activity, R.id.ll_about_other_apps).getDataString());
    }
}
