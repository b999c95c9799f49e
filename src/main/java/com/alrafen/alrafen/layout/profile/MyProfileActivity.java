/*
 * Shows the signed-in user's own profile: a header bound from the default profile, a feed of the
 * user's posts from the home timeline, and a flow for picking a new profile photo. onCreate
 * records a screen view, binds the header and enqueues getHome. The reply goes to showPosts, which
 * shows a progress bar, an empty-state prompt to post, or the posts built by buildTimeline.
 * buildTimeline inflates one row per post and repoints the location fields, so setLocation and
 * hideLocation act on the row being built. showPictureDialog launches the camera or the gallery
 * with request codes 2 and 1, and onActivityResult passes the chosen image to EditPhotoFragment.
 */
package com.alrafen.alrafen.layout.profile;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.alrafen.alrafen.R;
import com.alrafen.alrafen.layout.AlrafenApplication;
import com.alrafen.alrafen.layout.post.PostActivity;
import com.alrafen.alrafen.layout.upload_photo.EditPhotoFragment;
import com.alrafen.alrafen.model.Profile;
import com.alrafen.alrafen.model.User;
import com.alrafen.alrafen.model.UserService;
import com.alrafen.alrafen.model.timeline.TimelineItem;
import com.alrafen.alrafen.model.timeline.TimelineResponse;
import com.alrafen.alrafen.view.BaseActivity;
import com.alrafen.alrafen.view.StretchyImageView;

import java.io.IOException;
import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Response;

import android.support.v7.app.AlertDialog;
import unnamed.AuthenticatedApiClient;
import android.support.v4.content.ContextCompat;
import unnamed.ImageUtils;
import unnamed.RetrofitCallback;
import unnamed.TimeAgoFormatter;

public class MyProfileActivity extends BaseActivity {

    View feedView;
    TextView dividerTitle;
    /**
     * Output location for the camera photo. It is saved in onSaveInstanceState and restored in
     * onCreate, so it is still known when the camera result arrives after the activity was
     * recreated.
     */
    public Uri photoUri;
    LayoutInflater inflater;
    LinearLayout sceneDivider;
    /**
     * These location and photo fields point at the views of the row buildTimeline is currently
     * building. setLocation and hideLocation use them, so they must be assigned before those
     * calls.
     */
    TextView locationLine1;
    TextView locationLine2;
    TextView locationDivider;
    ImageView locationIcon;
    StretchyImageView planPhoto;

    Tracker tracker;

    LinearLayout postsLayout;
    LinearLayout recentList;
    LinearLayout feedContainer;
    LinearLayout emptyContainer;
    ProgressBar progressBar;
    /**
     * Starts true and is cleared in the request's onFinished; while it is set, showPosts shows
     * only the progress bar.
     */
    boolean loading = true;

    ProfileView profileView;
    String profileId;
    Profile profile;

    ImageView coverImage;

    private User user = UserService.get();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_my_profile);
        setupToolbar(R.drawable.ic_arrow_back_white);

        // Posts and avatars come from the user's default profile, and its id is the key sent to
        // getHome.
        this.profile = UserService.get().getDefaultProfile();
        this.profileId = profile.getId();
        // Restores the camera output location after recreation, using the same key that
        // onSaveInstanceState writes.
        if (savedInstanceState != null) {
            photoUri = savedInstanceState.getParcelable("photoUri");
        }

        tracker = ((AlrafenApplication) AlrafenApplication.getAppContext()).getGoogleTracker();
        tracker.setScreenName("Personal Profile");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());

        inflater = (LayoutInflater) getApplicationContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);

        postsLayout = (LinearLayout) findViewById(R.id.posts_layout);
        // Inflated without attaching, because attachToRoot is false. Its progress, empty and list
        // views are looked up from it.
        feedView = inflater.inflate(R.layout.fragment_feed, postsLayout, false);

        progressBar = (ProgressBar) feedView.findViewById(R.id.progress_bar);
        emptyContainer = (LinearLayout) feedView.findViewById(R.id.feed_container_empty);
        feedContainer = (LinearLayout) feedView.findViewById(R.id.feed_container);
        recentList = (LinearLayout) feedView.findViewById(R.id.recent_list);
        profileView = (ProfileView) findViewById(R.id.profile_view);
        coverImage = (ImageView) profileView.findViewById(R.id.gradient_cover);

        ImageUtils.loadAvatarOrGreyPlaceholder(this, (ImageView) findViewById(R.id.profile_image), user.getDefaultProfile().getProfileInfo().getProfileImage(), user.getDefaultProfile().getProfileInfo().getGender());
        // The header is first bound from the user's name and default images with no post.
        // buildTimeline binds it again with the newest post once posts arrive.
        profileView.bindProfile(user.getFullName(), user.getDefaultCircleImage(),
                user.getDefaultCoverImage(), null);

        Call<TimelineResponse> call = AuthenticatedApiClient.getApi().getHome(profileId);
        call.enqueue(new RetrofitCallback<TimelineResponse>() {
            @Override
            public void handleResponse(Response<TimelineResponse> response) {
                super.handleResponse(response);

                // Starts empty, so a failed reply still reaches showPosts as an empty list.
                ArrayList<TimelineItem.Status> posts = new ArrayList<TimelineItem.Status>();

                if (response.isSuccessful()) {
                    for (TimelineItem.Status post : response.body().getMyPosts()) {
                        posts.add(post);
                    }
                }
                showPosts(posts);
            }

            @Override
            public void onFinished() {
                super.onFinished();
                // Clears the flag that showPosts checks.
                loading = false;
            }
        });

    }
    /**
     * Has three states. While loading is set, only the progress bar shows. Once it is clear, an
     * empty list adds the "you haven't posted" view to the profile_post frame, and tapping it
     * opens PostActivity. Otherwise the feed container shows and buildTimeline fills it.
     */
    public void showPosts(ArrayList<TimelineItem.Status> posts) {
        // Show progress bar if loading else show recent posts
        if (loading) {
            progressBar.setVisibility(View.VISIBLE);
            emptyContainer.setVisibility(View.GONE);
            feedContainer.setVisibility(View.GONE);
        } else {
            progressBar.setVisibility(View.GONE);

            if (posts.size()<=0) {
                emptyContainer.setVisibility(View.VISIBLE);

                FrameLayout postView = (FrameLayout) findViewById(R.id.profile_post);
                View emptyProfile = getLayoutInflater().inflate(R.layout.view_user_post_empty,
                        postView, false);
                TextView emptyPost = (TextView) emptyProfile.findViewById(R.id.empty_status);
                emptyPost.setText("You haven't posted today." + System.getProperty("line.separator") +
                        "Let your friends know what you're up to!");
                emptyPost.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(MyProfileActivity.this, PostActivity.class);
                        startActivity(intent);
                    }
                });
                postView.addView(emptyProfile);

                feedContainer.setVisibility(View.GONE);
            } else {
                emptyContainer.setVisibility(View.GONE);
                feedContainer.setVisibility(View.VISIBLE);

                buildTimeline(posts);
            }
        }
    }

    /**
     * Tints the header cover with the post's gradient at 80% opacity; buildTimeline calls it for
     * the newest post.
     */
    public void showGradient(TimelineItem.Status status) {
        coverImage.setImageDrawable(status.getGradientImage());
        coverImage.setAlpha(0.8f);
    }

    /**
     * Builds one row per post in list order.
     */
    public void buildTimeline(ArrayList<TimelineItem.Status> posts) {
        // Both containers are cleared first so a rebuild does not stack rows. Rows are added to
        // postsLayout, while recentList serves only as the inflate parent for layout params.
        this.postsLayout.removeAllViews();
        recentList.removeAllViews();

        for (int i = 0; i < posts.size(); i++) {
            final TimelineItem.Status status = posts.get(i);
            View listGroup = inflater.inflate(R.layout.row_timeline_item_my_profile, recentList, false);
            sceneDivider = (LinearLayout) listGroup.findViewById(R.id.scene_div);
            dividerTitle = (TextView) listGroup.findViewById(R.id.divider_title);
            // Only the first two rows show a divider. Row 0 gets "Most Recent" and also drives the
            // cover gradient and the header; row 1 gets "Earlier Posts"; later rows hide it. For
            // example, three posts give dividers on rows 0 and 1 only.
            if (i == 0) {
                sceneDivider.setVisibility(View.VISIBLE);
                dividerTitle.setText("Most Recent");
                showGradient(status);
                profileView.bindProfile(user.getDefaultProfile().getProfileInfo().getFirstLast(),user.getDefaultProfile().getProfileInfo().getProfileImage(),user.getDefaultProfile().getProfileInfo().getCoverImage(), status);
            } else if (i == 1) {
                sceneDivider.setVisibility(View.VISIBLE);
                dividerTitle.setText("Earlier Posts");
            } else {
                sceneDivider.setVisibility(View.GONE);
            }


            this.postsLayout.setBackgroundColor(ContextCompat.getColor(this,R.color.scene_background));

            //Interested rel layout and text view members
            TextView tvInterested = (TextView) listGroup.findViewById(R.id.tvInterested);
            // For example, a count of 3 gives "3 Joined".
            String joinedText = String.valueOf(status.getNumberInterested()) + " Joined";
            tvInterested.setText(joinedText);

            ImageView iv = (ImageView) listGroup.findViewById(R.id.ivRightArrow);
            // The arrow shows only for a count above zero. Both the arrow and the joincell open
            // InterestedActivity with this post's id; the cell also sends an analytics event.
            if (status.getNumberInterested() > 0) {
                iv.setVisibility(View.VISIBLE);
            } else {
                iv.setVisibility(View.GONE);
            }
            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(MyProfileActivity.this, InterestedActivity.class);
                    intent.putExtra("STATUS_ID", status.getId());
                    startActivity(intent);
                }
            });

            RelativeLayout ivLayout = (RelativeLayout) listGroup.findViewById(R.id.joincell);
            ivLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tracker.send(new HitBuilders.EventBuilder()
                            .setCategory("Scene")
                            .setAction("Button Press")
                            .setLabel("Joined Friends")
                            .build());
                    Intent intent = new Intent(MyProfileActivity.this, InterestedActivity.class);
                    intent.putExtra("STATUS_ID", status.getId());
                    startActivity(intent);
                }
            });

            //location and plan photo members
            locationLine1 = (TextView) listGroup.findViewById(R.id.tvLocationLine1);
            locationLine2 = (TextView) listGroup.findViewById(R.id.tvLocationLine2);
            locationDivider = (TextView) listGroup.findViewById(R.id.timeline_location_divider);
            locationIcon = (ImageView) listGroup.findViewById(R.id.locationIcon);
            planPhoto = (StretchyImageView) listGroup.findViewById(R.id.ivPlanPhoto);

            TextView timelineName = (TextView) listGroup.findViewById(R.id.timeline_name);

            timelineName.setText(user.getDefaultProfile().getProfileInfo().getFirstLast());

            TextView tvTimeAgo = (TextView) listGroup.findViewById(R.id.timeline_time_ago);
            // The plan photo loads only when the post has a non-empty image; otherwise it keeps
            // the visibility set in the layout.
            if (status.getImage() != null && !TextUtils.isEmpty(status.getImage())) {
                planPhoto.setVisibility(View.VISIBLE);
                ImageUtils.loadImage(this, planPhoto, status.getImage());
            }
            // A relative time supplied by the server is used if present. Otherwise the time is
            // formatted from the profile's own status dateSent, parsed as a long, not from this
            // post.
            if(!TextUtils.isEmpty(status.getTimeAgo())) {
                tvTimeAgo.setVisibility(View.VISIBLE);
                tvTimeAgo.setText(status.getTimeAgo());
            } else {
                tvTimeAgo.setText(TimeAgoFormatter.format(Long.parseLong(profile.getStatus().getDateSent()), this));
            }if (status.getFreeFormNeighborhoods() != null || status.getCities() != null) {
                try {
                    if(status.getCities() != null && status.getCities().size() > 0) {
                        if (status.getFreeFormNeighborhoods() != null && status.getFreeFormNeighborhoods().size() > 0) {
                            setLocation(status.getCities().get(0), status.getFreeFormNeighborhoods().get(0));
                        } else {
                            setLocation(status.getCities().get(0), null);
                        }
                    } else {
                        if (status.getFreeFormNeighborhoods() != null && status.getFreeFormNeighborhoods().size() > 0) {
                            setLocation(status.getFreeFormNeighborhoods().get(0), null);
                        }
                    }
                } catch (IndexOutOfBoundsException ex) {
                    hideLocation();
                }
            } else {
                hideLocation();
            }
            TextView mood = (TextView) listGroup.findViewById(R.id.timeline_mood);
            mood.setText(status.getMood());
            TextView moodText = (TextView) listGroup.findViewById(R.id.timeline_mood_text);
            moodText.setText(status.getMoodText());
            // Every row's avatar comes from the default profile, since the posts come from
            // getMyPosts.
            ImageUtils.loadAvatarOrGreyPlaceholder(this,
                    (ImageView) listGroup.findViewById(R.id.timeline_item_image),
                    profile.getProfileInfo().getProfileImage(), profile.getProfileInfo().getGender());

            ImageView statusSquare = (ImageView) listGroup.findViewById(R.id.timeline_status_square);
            statusSquare.setImageDrawable(status.getGradientImage());

            ImageView moodBorder = (ImageView) listGroup.findViewById(R.id.timeline_mood_border);
            moodBorder.setImageDrawable(status.getGradientImage());

            listGroup.setBackgroundColor(ContextCompat.getColor(this,R.color.white));


            // Hides location views that were left without text. This covers, for example, both
            // lists being present but empty, when setLocation was never called.
            if (TextUtils.isEmpty(locationLine1.getText()) && TextUtils.isEmpty(locationLine2.getText())) {
                hideLocation();
            }
            this.postsLayout.addView(listGroup);
        }
    }

    /**
     * Shows all four location views, then fills them. With both values, mainLine goes to the
     * second line and addressLine to the first. With one value, it goes to the second line and the
     * first line is blanked. With both null, the texts are left unchanged.
     */
    public void setLocation(String mainLine, String addressLine) {
        locationDivider.setVisibility(View.VISIBLE);
        locationLine1.setVisibility(View.VISIBLE);
        locationLine2.setVisibility(View.VISIBLE);
        locationIcon.setVisibility(View.VISIBLE);

        if (mainLine != null || addressLine != null) {
            if (mainLine != null && addressLine == null) {
                locationLine2.setText(mainLine);
                locationLine1.setText("");
            }
            if (addressLine != null && mainLine == null) {
                locationLine2.setText(addressLine);
                locationLine1.setText("");
            }
            if (mainLine != null && addressLine != null) {
                locationLine2.setText(mainLine);
                locationLine1.setText(addressLine);
            }
        }
    }

    /**
     * Affects only the row whose views the location fields last pointed at.
     */
    public void hideLocation() {
        locationDivider.setVisibility(View.GONE);
        locationLine1.setVisibility(View.GONE);
        locationLine2.setVisibility(View.GONE);
        locationIcon.setVisibility(View.GONE);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the camera output URI across recreation, because the camera result is read from
        // this URI rather than from the returned intent.
        outState.putParcelable("photoUri", photoUri);
    }

    @Override
    public String getActivityTitle() {
        return "android/Profile";
    }

    /**
     * Option positions follow the adapter order: 0 is "Take Photo" and launches the camera, 1 is
     * "Choose from Library" and opens the gallery. Each choice is also tracked under
     * getActivityTitle().
     */
    public void showPictureDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppTheme_AlertDialog);
        builder.setTitle("Set a profile picture");
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("Personal Profile")
                .setAction("Button Pressed")
                .setLabel("Update Profile Photo")
                .build());
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(
                this,
                android.R.layout.simple_list_item_1);
        arrayAdapter.add("Take Photo");
        arrayAdapter.add("Choose from Library");

        builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        getAppComponent().trackEvent(getActivityTitle(), "Take Photo");
                        launchCamera();
                        break;
                    case 1:
                        getAppComponent().trackEvent(getActivityTitle(), "Choose From Library");
                        launchGallery();
                        break;
                }
            }

        });

        builder.show();

    }

    // Request code 1: pick from gallery
    private void launchGallery() {
        Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(galleryIntent, 1);

    }

    // Request code 2: take a new photo with the camera
    private void launchCamera() {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Runs only if some app can handle image capture, and the camera starts only once a file
        // URI exists to write into.
        if (cameraIntent.resolveActivity(getPackageManager()) != null) {
            try {
                photoUri = Uri.fromFile(ImageUtils.createImageFile());
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            if (photoUri != null) {
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                startActivityForResult(cameraIntent, 2);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results other than RESULT_OK are ignored. Request 1 takes the picked image's URI from
        // the returned intent; request 2 uses photoUri, because the camera wrote to that file.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 1:
                    editPhoto(data.getData());
                    break;
                case 2:
                    if (photoUri != null) editPhoto(photoUri);
                    break;
            }
        }
    }

    /**
     * Replaces the container with EditPhotoFragment for the given URI and adds it to the back
     * stack, so Back returns to the profile.
     */
    private void editPhoto(Uri uri) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.container, EditPhotoFragment.newInstance(uri));
        transaction.addToBackStack(null);
        transaction.commit();
    }
}
