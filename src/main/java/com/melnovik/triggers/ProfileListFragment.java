package com.melnovik.triggers;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.DefaultItemAnimator;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.afollestad.materialdialogs.MaterialDialog;
import com.melnovik.R;
import com.melnovik.TriggerListActivity;
import com.melnovik.WidgetHowToActivity;
import com.melnovik.adapter.ProfileListAdapter;
import com.melnovik.database.LauncherDatabase;
import com.melnovik.model.IdGroup;
import com.melnovik.widget.folder.FolderWidgetProvider;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;

/**
 * Besides real profiles, the list holds two marker rows. Id -1 sits at the top while no folder
 * widget is placed. Id -2 is the add row, placed right after -1 when it is there, otherwise at the
 * top.
 */
public class ProfileListFragment extends Fragment implements ProfileListAdapter.ProfileListener
        {
        private ArrayList<IdGroup> profiles = new ArrayList<>();
        private RecyclerView recyclerView;
        private ProfileListAdapter adapter;


public static ProfileListFragment newInstance()
        {
        Bundle args = new Bundle();

        ProfileListFragment fragment = new ProfileListFragment();
        fragment.setArguments(args);

        return fragment;
        }



@Override
public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
        View view = inflater.inflate(R.layout.fragment_profile_list, container, false);

        recyclerView = (RecyclerView) view.findViewById(R.id.rv_profile);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new ProfileListAdapter(getContext(), profiles, this);
        recyclerView.setAdapter(adapter);

        // custom item animation durations
        DefaultItemAnimator itemAnimator = new DefaultItemAnimator();
        itemAnimator.setAddDuration(300L);
        itemAnimator.setRemoveDuration(300L);
        recyclerView.setItemAnimator(itemAnimator);

        return view;
        }


@Override
public void onResume()
        {
        super.onResume();

        loadProfiles();
        }

/**
 * Linear scan that returns null when nothing matches. The callers below read .name at once, so they
 * need an id that is in the list.
 */
public IdGroup findProfile(long profileId)
        {
        for (IdGroup profile : profiles)
        if (profile.id == profileId)
        return profile;

        return null;
        }

@Override
public void onNameClick(final long profileId)
        {
        new MaterialDialog.Builder(getContext())
        .title(R.string.dialog_rename_profile_title)
        .positiveText(R.string.dialog_rename_positive)
        .negativeText(R.string.dialog_cancel)
        .inputType(InputType.TYPE_CLASS_TEXT)
        .input(getString(R.string.dialog_rename_hint), findProfile(profileId).name, false, new MaterialDialog.InputCallback() {
// The database is updated first, so a later reload shows the new name too.
@Override
public void onInput(MaterialDialog dialog, CharSequence input) {
        // Update Database
        LauncherDatabase.getInstance(getActivity()).updateProfileName(profileId, input.toString());

        // Update item
        findProfile(profileId).name = input.toString();

        // Notify adapter
        adapter.notifyDataSetChanged();
        }
        })
        .show();
        }

@Override
public void onItemClick(long id)
        {
        // Open Trigger list
        Intent intent = new Intent(getActivity(), TriggerListActivity.class);

        intent.putExtra("profile_id", id);
        intent.putExtra("profile_name", findProfile(id).name);

        android.support.v4.app.ActivityCompat.startActivity(getActivity(), intent, ActivityOptionsCompat.makeCustomAnimation(getActivity(), R.anim.activity_transition_enter, R.anim.activity_transition_exit)
        .toBundle());
        }

// Inserts add item (id -2) at the top, after the item with id -1 if present
public void insertAddItem()
        {
        if (!profiles.isEmpty() && profiles.get(0).id == -1L)
        {
        if (profiles.size() == 1 || profiles.get(1).id != -2L)
        {
        profiles.add(1, new IdGroup(-2L));
        adapter.notifyItemInserted(1);
        }
        }
        else if (profiles.isEmpty() || profiles.get(0).id != -2L)
        {
        profiles.add(0, new IdGroup(-2L));
        adapter.notifyItemInserted(0);
        }

        recyclerView.scrollToPosition(0);
        }

/**
 * Removes by position, not by id, so call it only while the add row is in the list.
 */
@Override
public void onDismiss()
        {
        // remove add item from list, keeping the item with id -1 at the top
        if (profiles.get(0).id == -1L)
        {
        profiles.remove(1);
        adapter.notifyItemRemoved(1);
        }
        else
        {
        profiles.remove(0);
        adapter.notifyItemRemoved(0);
        }
        }

@Override
public void onMoreDetails()
        {
        android.support.v4.app.ActivityCompat.startActivity(getContext(), new Intent(getContext(), WidgetHowToActivity.class), ActivityOptionsCompat.makeCustomAnimation(getContext(), R.anim.activity_transition_enter,
        R.anim.activity_transition_exit).toBundle());
        }

public void loadProfiles()
        {
        // The thread pool lets this load run without waiting behind other tasks on the serial
        // executor. Overlapping loads can finish in any order, and the last one to finish wins.
        new LoadProfilesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

public class LoadProfilesTask extends AsyncTask<Void, Void, ArrayList<IdGroup>>
{
    // Taken when the load starts, since the fragment may be detached before the background part runs.
    private final Context context = getActivity().getApplicationContext();

    @Override
    protected ArrayList<IdGroup> doInBackground(Void... params)
    {
        return loadProfilesInBackground(params);
    }

    @Override
    protected void onPostExecute(ArrayList<IdGroup> profiles)
    {
        applyProfiles(profiles);
    }

    /**
     * The profile_count property counts only database profiles, because the marker rows are added
     * later in applyProfiles.
     */
    protected ArrayList<IdGroup> loadProfilesInBackground(Void... params)
    {
        LauncherDatabase db = LauncherDatabase.getInstance(context);
        ArrayList<IdGroup> profiles = db.getProfilesWithTriggers();

        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        firebaseAnalytics.setUserProperty("profile_count", String.valueOf(profiles.size()));

        return profiles;
    }

    /**
     * Refills the existing list in place because the adapter was given this same list object. Any
     * -2 add row is dropped, since it does not come from the database.
     */
    protected void applyProfiles(ArrayList<IdGroup> profiles)
    {
        int oldCount = ProfileListFragment.this.profiles.size();

        ProfileListFragment.this.profiles.clear();
        ProfileListFragment.this.profiles.addAll(profiles);

        // No folder widget placed yet - add the item with id -1 at the top
        if (getActivity() != null && AppWidgetManager.getInstance(getActivity()).getAppWidgetIds(new ComponentName(getActivity(),
                FolderWidgetProvider.class)).length == 0)
            ProfileListFragment.this.profiles.add(0, new IdGroup(-1L));

        // oldCount includes any marker rows. Going from 0, or to a size no larger than before,
        // takes the first branch. Growing from 3 to 5 rows takes the second branch: rows 3 and 4 are
        // notified and row 4, the last, is scrolled to.
        if (oldCount == 0 || ProfileListFragment.this.profiles.size() <= oldCount) // no or partial update
            ProfileListFragment.this.adapter.notifyDataSetChanged();
        else // We have had less stuff earlier, we can notify about the new items
        {
            adapter.notifyItemRangeInserted(oldCount, ProfileListFragment.this.profiles.size() - oldCount);

            recyclerView.scrollToPosition(ProfileListFragment.this.profiles.size() - 1);
        }
    }
}
}
