/*
 * Shows a list of profiles handed over as JSON in the launching intent, under a heading that
 * counts them, with one row per profile showing its image, name and its state for a timeline item.
 * onCreate parses the extras, fills the heading and toolbar, and attaches an adapter whose row
 * binder calls setStateText. setStateText reads the timelineItem field, so that field has to be
 * parsed before the adapter is attached. Tapping a row opens ProfileActivity for that profile's
 * id, and the close text finishes the screen.
 */
package com.alrafen.alrafen.layout.plan_details;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.alrafen.alrafen.R;
import com.alrafen.alrafen.layout.profile.ProfileActivity;
import com.alrafen.alrafen.model.Profile;
import com.alrafen.alrafen.model.timeline.NewTimelineItem;
import com.alrafen.alrafen.model.timeline.States;
import com.alrafen.alrafen.view.BaseActivity;

import java.util.List;

import unnamed.BindingArrayAdapter;
import unnamed.ImageUtils;

public class GoingListActivity extends BaseActivity {

    /**
     * Parsed from the intent in onCreate and read by setStateText each time a row is bound.
     */
    private NewTimelineItem timelineItem;
    private ListView goingList;
    /**
     * Chooses which heading template the profile count goes into.
     */
    private Boolean isAppreciated = false;

    @Override
    public String getActivityTitle() {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_going_list);

        // The intent must carry these extras: getExtras() returns null when it has none, and the
        // reads below would then throw.
        Bundle extras = getIntent().getExtras();

        // The TypeToken keeps the generic element type for Gson, so the list holds Profile objects
        // rather than generic maps.
        List<Profile> goingProfiles = new Gson().
            fromJson(extras.getString("PLAN_ITEM_PROFILES"), new TypeToken<List<Profile>>() {}.getType());

        timelineItem = new Gson().fromJson(extras.getString("PLAN_ITEM_DETAILS"), NewTimelineItem.class);

        // A missing key falls back to false, which selects the friends-going heading.
        isAppreciated = extras.getBoolean("PLAM_ITEM_IS_APPRECIATED", false);

        TextView title = (TextView)findViewById(R.id.people_going_txt);

        if (isAppreciated) {
            // The count fills the format string, so three profiles put 3 into whichever template
            // is chosen.
            title.setText(String.format(getString(R.string.nb_people_appreciated), goingProfiles.size()));
        } else {
            title.setText(String.format(getString(R.string.friends_going), goingProfiles.size()));
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_list_going);
        setSupportActionBar(toolbar);

        //Setting back button
        Drawable myIcon = getResources().getDrawable( R.drawable.ic_arrow_back_white );
        // SRC_ATOP keeps the arrow's shape and paints it greyish brown instead of white.
        myIcon.setColorFilter(getResources().getColor(R.color.greyish_brown), PorterDuff.Mode.SRC_ATOP);
        toolbar.setNavigationIcon (myIcon);

        TextView close = (TextView)findViewById(R.id.close_going_list);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        goingList = (ListView)findViewById(R.id.going_list);

        // The binder is handed one view and one Profile per row; the profile is final so the click
        // listener below can capture it.
        BindingArrayAdapter<Profile> adapter =
        new BindingArrayAdapter<Profile>(this, R.layout.row_plan_detail_people, new BindingArrayAdapter.ViewBinder<Profile>() {
            @Override
            public void bind(View view, final Profile profile) {
                ImageView profileImage = (ImageView)view.findViewById(R.id.plan_detail_people_img);
                TextView name = (TextView)view.findViewById(R.id.plan_detail_people_name);
                TextView state = (TextView)view.findViewById(R.id.plan_detail_people_status);

                //Add profile image
                ImageUtils.loadImage(GoingListActivity.this, profileImage, profile.getProfileInfo().getProfileImage());
                name.setText(profile.getProfileInfo().getFirstLast());

                // Set state
                setStateText(state, profile);

                // The listener is set again on every bind, so a row view reused for another
                // profile opens the profile it currently shows.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent i = new Intent(GoingListActivity.this, ProfileActivity.class);
                        i.putExtra("PROFILE_ID", profile.getProfileInfo().getProfileId());
                        startActivity(i);
                    }
                });
            }
        });

        goingList.setAdapter(adapter);
        // The rows are added after the adapter is attached, and the item count and list height are
        // then set from the same list size.
        adapter.addAll(goingProfiles);
        adapter.setItemCountOverride(goingProfiles.size());
        adapter.fitHeightToItems(goingList);
        adapter.notifyDataSetChanged();
    }

    /**
     * The text is cleared first so a reused row never keeps another profile's state. Every state
     * whose member equals the profile id is checked, and a listed code sets the text; a code
     * outside the switch, such as -1, leaves it as it was. If several states match, the last
     * matching listed code wins, and with no match the text stays empty.
     */
    private void setStateText(TextView stateView, Profile profile) {
        stateView.setText("");
        for (States state : this.timelineItem.getStates()) {
            if (state.getMember().equals(profile.getProfileInfo().getProfileId())) {
                switch (state.getState()) {
                    case -4: stateView.setText(R.string.departed);break;
                    case -2: stateView.setText(R.string.not_going);break;
                    case 0: stateView.setText(R.string.no_relation);break;
                    case 1: stateView.setText(R.string.interested);break;
                    case 2: stateView.setText(R.string.going);break;
                    case 3: stateView.setText(R.string.on_my_way);break;
                    case 4: stateView.setText(R.string.here);break;
                }
            }
        }
    }
}
