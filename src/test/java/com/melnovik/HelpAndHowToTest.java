/*
 * Opens the help screen and the widget how-to screen directly and checks their content and the up
 * action. The help list is checked by binding each row through the adapter and comparing its title
 * and text with the expected string resources, in order. Both screens must finish when the home
 * menu item is clicked.
 */
package com.melnovik;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.melnovik.trigger.EngineFixture;
import com.melnovik.triggers.ListScreens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The help topics and the widget how-to page. */
@RunWith(RobolectricTestRunner.class)
public class HelpAndHowToTest {

    /**
     * Supplies the application whose strings the expected texts come from.
     */
    private final EngineFixture fx = new EngineFixture();

    @Test
    public void helpListsItsNineTopicsInOrderAndUpCloses() {
        HelpActivity activity = Robolectric.buildActivity(HelpActivity.class).setup().get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.rv_help);
        RecyclerView.Adapter adapter = list.getAdapter();
        // Expected topics in display order; each pair holds a title resource and a text resource.
        int[][] topics = {
                {R.string.help_getstarted_title, R.string.help_getstarted},
                {R.string.help_edit_trigger_title, R.string.help_edit_trigger},
                {R.string.help_scenario_priority_title, R.string.help_scenario_priority},
                {R.string.help_multiprofile_title, R.string.help_multiprofile},
                {R.string.help_app_shortcut_title, R.string.help_app_shortcut},
                {R.string.help_widget_update_title, R.string.help_widget_update},
                {R.string.help_geo_reliability_title, R.string.help_geo_reliability},
                {R.string.help_style_match_title, R.string.help_style_match},
                {R.string.help_analytics_title, R.string.help_analytics}};
        assertEquals(topics.length, adapter.getItemCount());
        for (int i = 0; i < topics.length; i++) {
            // Every row is built with view type 0, so the list is taken to have a single row type.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, 0);
            adapter.bindViewHolder(holder, i);
            assertEquals(fx.app.getString(topics[i][0]), ((TextView) holder.itemView.findViewById(R.id.tv_title)).getText().toString());
            assertEquals(fx.app.getString(topics[i][1]), ((TextView) holder.itemView.findViewById(R.id.tv_text)).getText().toString());
        }

        // android.R.id.home is the up arrow in the action bar; handling it must finish the
        // activity.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void howToShowsThePageAndBackCloses() {
        WidgetHowToActivity activity = Robolectric.buildActivity(WidgetHowToActivity.class).setup().get();
        // Searches the whole window from the decor view, so it finds the text wherever the page
        // lays it out.
        assertNotNull(ListScreens.findByText(activity.getWindow().getDecorView(), fx.app.getString(R.string.widget_howto_text)));

        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }
}
