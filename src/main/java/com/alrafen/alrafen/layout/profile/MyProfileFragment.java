/*
 * Shows the user's own profile and lets them set a new profile picture. onCreateView starts an
 * asynchronous fetch by the PROFILE_ID argument and returns the layout at once. The success
 * callback binds the header, attaches the picture's click listener and fills the status card.
 * Tapping the picture opens a two-item dialog that starts the gallery (request code 1) or the
 * camera (request code 2), and onActivityResult hands the resulting Uri to an EditPhotoFragment.
 * photoUri is shared by openCamera, onActivityResult and the saved instance state.
 */
package com.alrafen.alrafen.layout.profile;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alrafen.alrafen.R;
import com.alrafen.alrafen.layout.upload_photo.EditPhotoFragment;
import com.alrafen.alrafen.model.Profile;
import com.alrafen.alrafen.model.ProfileResponse;
import com.alrafen.alrafen.model.timeline.TimelineItem;
import com.alrafen.alrafen.view.BaseFragment;

import java.io.IOException;

import retrofit2.Response;

import android.support.v7.app.AlertDialog;
import unnamed.AuthenticatedApiClient;
import unnamed.ImageUtils;
import unnamed.RetrofitCallback;

public class MyProfileFragment extends BaseFragment {
    ProfileView profileView;
    ImageView profileImage;
    Profile profile;
    /**
     * Read from the PROFILE_ID argument; it stays null when the fragment has no arguments and is
     * then passed to getProfile as null.
     */
    String profileId;
    View rootView;

    //location
    LinearLayout postsLayout;
    TextView locationLine1;
    TextView locationLine2;
    TextView locationDivider;
    ImageView locationIcon;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rootView = inflater.inflate(R.layout.activity_my_profile, container, false);
        Bundle bundle = getArguments();
        if (bundle != null)
            profileId = bundle.getString("PROFILE_ID");
        // Restoring photoUri lets a camera result that arrives after the fragment was recreated
        // still find the file the camera wrote to.
        if (savedInstanceState != null)
            photoUri = savedInstanceState.getParcelable("photoUri");

        Log.d("PROFILE ID", String.valueOf(profileId));

        // The request is asynchronous, so rootView is returned before anything is bound, and
        // profile, profileView, profileImage and postsLayout stay null until a successful response
        // arrives.
        AuthenticatedApiClient.getApi().getProfile(profileId).enqueue(new RetrofitCallback<ProfileResponse>() {
            @Override
            public void handleResponse(Response<ProfileResponse> res) {
                super.handleResponse(res);
                // On an unsuccessful response, or once the fragment has left its activity, nothing
                // is bound and no click listener is set, so the picture dialog cannot be opened.
                if (res.isSuccessful() && getActivity() != null) {

                    profile = res.body().getProfile();

                    profileView = (ProfileView) rootView.findViewById(R.id.profile_view);
                    profileImage = (ImageView) profileView.findViewById(R.id.profile_image);
                    postsLayout = (LinearLayout)rootView.findViewById(R.id.posts_layout);


                    // Profile Variables
                    final String coverUrl = profile.getProfileInfo().getCoverImage();
                    final String profileUrl = profile.getProfileInfo().getProfileImage();
                    final String userName = profile.getUserName();
                    TimelineItem.Status status = profile.getStatus();

                    profileView.bindProfile(userName, profileUrl, coverUrl, status);

                    Log.d("CHEESE PROFILEINFO", profile.getProfileInfo().toString());
                    // The listener can only be attached here, because profileImage is first looked
                    // up in this callback.
                    setProfileImageClickListener();
                    bindStatusPost(profile.getStatus());

                }
            }
        });

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the camera's target Uri across recreation during the camera round trip;
        // onCreateView reads it back.
        outState.putParcelable("photoUri", photoUri);
    }

    @Override
    public String getScreenName() {
        // Also used as the screen name for the trackEvent calls in showPictureDialog.
        return "android/Profile";
    }

    /**
     * Chooses the layout for the status card and appends it to the profile_post container. A
     * non-null status on the profile overrides the argument, so the argument only counts when the
     * profile's own status is null. A null status gives the empty-post layout; otherwise a
     * timeline row is filled with the profile's name, time ago, mood, mood text, picture and
     * gradient. Each call adds one more child view, so a second call would show a second card.
     */
    void bindStatusPost(TimelineItem.Status status) {
        if (profile.getStatus() != null) {
            status = profile.getStatus();
        }
        FrameLayout postContainer = (FrameLayout) profileView.findViewById(R.id.profile_post);
        View statusPost;
        if (status == null)
        {
            statusPost = getActivity().getLayoutInflater().inflate(R.layout.view_user_post_empty, postContainer, false);
            postsLayout.setBackgroundColor(Color.parseColor("#FFFFFF"));
        }
        else
        {
            statusPost =  getActivity().getLayoutInflater().inflate(R.layout.row_timeline_item, postContainer, false);
            postsLayout.setBackgroundColor(Color.parseColor("#FFFFFF"));

            locationLine1 = (TextView)statusPost.findViewById(R.id.tvLocationLine1);
            locationLine2 = (TextView)statusPost.findViewById(R.id.tvLocationLine2);
            locationDivider = (TextView)statusPost.findViewById(R.id.timeline_location_divider);
            locationIcon = (ImageView)statusPost.findViewById(R.id.locationIcon);

            TextView fullNameTv = (TextView)statusPost.findViewById(R.id.timeline_name);
            String name = profile.getProfileInfo().getFirstLast();
            fullNameTv.setText(name);

            TextView timeAgo = (TextView)statusPost.findViewById(R.id.timeline_time_ago);
            // TextUtils.isEmpty is true for null as well as for an empty string, so a missing time
            // removes the label and its space from the layout.
            if(!TextUtils.isEmpty(profile.getTimeAgo())) {
                timeAgo.setVisibility(View.VISIBLE);
                timeAgo.setText(profile.getTimeAgo());
            } else {
                timeAgo.setVisibility(View.GONE);
            }

            if (profile.getStatus().getFreeFormNeighborhoods()!=null) {
            }
            TextView motto = (TextView)statusPost.findViewById(R.id.timeline_mood);
            motto.setText(profile.getStatus().getMood());

            TextView moodText = (TextView)statusPost.findViewById(R.id.timeline_mood_text);
            moodText.setText(profile.getStatus().getMoodText());

            ImageView profileImage = (ImageView)statusPost.findViewById(R.id.timeline_item_image);
            ImageUtils.loadImage(getActivity(), profileImage, profile.getProfileInfo().getProfileImage());

            ImageView statusImage = (ImageView)statusPost.findViewById(R.id.timeline_status_square);
            // The same gradient drawable fills both the status square and the mood border below.
            statusImage.setImageDrawable(profile.getStatus().getGradientImage());

            ImageView motoImage = (ImageView)statusPost.findViewById(R.id.timeline_mood_border);
            motoImage.setImageDrawable(profile.getStatus().getGradientImage());
        }

        postContainer.addView(statusPost);
    }

    void setProfileImageClickListener() {
        profileImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPictureDialog();
            }
        });
    }



    /**
     * The order of the adapter items sets the which index in the click handler: 0 is Take Photo
     * and 1 is Choose from Library. Reordering the add calls means the switch must change too.
     */
    public void showPictureDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity(), R.style.AppTheme_AlertDialog);
        alertDialogBuilder.setTitle("Set a profile picture");
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_list_item_1) {
        };
        arrayAdapter.add("Take Photo");
        arrayAdapter.add("Choose from Library");

        alertDialogBuilder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                switch (which) {
                    case 0:
                        // Each choice is logged under this fragment's screen name before the
                        // picker or camera starts.
                        getAppComponent().trackEvent(getScreenName(), "Take Photo");
                        openCamera();
                        break;

                    case 1:
                        getAppComponent().trackEvent(getScreenName(), "Choose From Library");
                        openGallery();
                        break;
                    default:
                        break;
                }
            }
        });
        alertDialogBuilder.show();
    }

    /**
     * With request code 1, onActivityResult reads the picked image's content Uri from the result
     * intent.
     */
    private void openGallery() {
        Intent intent = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

        // request code 1: gallery
        startActivityForResult(intent, 1);
    }


    /**
     * Target of the latest camera capture. openCamera sets it, onSaveInstanceState and
     * onCreateView carry it across recreation, and onActivityResult reads it for request code 2.
     */
    public Uri photoUri;

    /**
     * Launches only when some app can handle ACTION_IMAGE_CAPTURE and photoUri is non-null after
     * the file attempt; otherwise nothing visible happens. With EXTRA_OUTPUT the camera writes the
     * picture to photoUri, which is why the result handler reads the field rather than the result
     * intent.
     */
    private void openCamera() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            // Create the File where the photo should go
            try {
                photoUri = Uri.fromFile(ImageUtils.createImageFile());
            } catch (IOException ex) {
                // Error occurred while creating the File
                ex.printStackTrace();
            }
            if (photoUri != null) {
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                        photoUri);
                // request code 2: camera
                startActivityForResult(takePictureIntent, 2);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks return here, so neither branch sees a non-OK result. Request codes other
        // than 1 and 2 pass through the switch untouched.
        if (resultCode != Activity.RESULT_OK)
            return;
        switch (requestCode) {
            case 1:
                // From the gallery, the chosen image arrives as the result intent's data Uri.
                Uri selectedphoto = data.getData();
                openEditPhoto(selectedphoto);
                break;
            case 2:
                // The camera result does not carry the file's Uri, so the one stored before launch
                // is used.
                if (photoUri != null)
                    openEditPhoto(photoUri);
                break;


        }
    }

    /**
     * Replaces the host activity's container with an EditPhotoFragment for the given Uri and adds
     * the change to the back stack, so Back returns to the profile. The parameter hides the
     * photoUri field.
     */
    private void openEditPhoto(Uri photoUri) {
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        EditPhotoFragment editPhotoFragment = EditPhotoFragment.newInstance(photoUri);
        fragmentTransaction.replace(R.id.container, editPhotoFragment);
        fragmentTransaction.addToBackStack(null);

        fragmentTransaction.commit();
    }
}
