/*
 * Shows a fixed list of help topics in a RecyclerView through HelpAdapter. Each topic is a
 * Dimension holding a title string id and a body string id. Both the up arrow and the default back
 * path close through finish, which plays the custom exit transition.
 */
package com.melnovik;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.melnovik.adapter.HelpAdapter;
import com.melnovik.base.BaseActivity;
import com.melnovik.model.Dimension;

import java.util.ArrayList;

public class HelpActivity extends BaseActivity {

    private RecyclerView helpRecycler;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_help);

        helpRecycler = (RecyclerView) findViewById(R.id.rv_help);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Topics appear in the order they are added. Each Dimension takes the title id first, then
        // the text id.
        ArrayList<Dimension> topics = new ArrayList<>();
        topics.add(new Dimension(R.string.help_getstarted_title, R.string.help_getstarted));
        topics.add(new Dimension(R.string.help_edit_trigger_title, R.string.help_edit_trigger));
        topics.add(new Dimension(R.string.help_scenario_priority_title, R.string.help_scenario_priority));
        topics.add(new Dimension(R.string.help_multiprofile_title, R.string.help_multiprofile));
        topics.add(new Dimension(R.string.help_app_shortcut_title, R.string.help_app_shortcut));
        topics.add(new Dimension(R.string.help_widget_update_title, R.string.help_widget_update));
        topics.add(new Dimension(R.string.help_geo_reliability_title, R.string.help_geo_reliability));
        topics.add(new Dimension(R.string.help_style_match_title, R.string.help_style_match));
        topics.add(new Dimension(R.string.help_analytics_title, R.string.help_analytics));

        helpRecycler.setAdapter(new HelpAdapter(this, topics));
        helpRecycler.setLayoutManager(new LinearLayoutManager(this));
    }

    /**
     * Activity's default back handling calls finish, so back and up both play this transition.
     */
    @Override public void finish() {
        super.finish();
        overridePendingTransition(R.anim.activity_finish_transition_enter, R.anim.activity_finish_transition_exit);
    }

    /**
     * Up is handled by finishing the activity, and the item is still passed to super afterwards.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
