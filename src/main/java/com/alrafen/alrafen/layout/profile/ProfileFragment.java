/*
 * Shows the signed-in user's own profile inside a fragment. onCreateView inflates the layout and
 * reads an optional PROFILE_ID argument. It then fetches that profile, binds the header and status
 * card, and makes the profile image tappable. The tap opens a dialog offering the camera or the
 * gallery. Each result comes back to onActivityResult under request code 1 (gallery) or 2
 * (camera), and the chosen image URI is passed to an EditPhotoFragment that replaces the
 * container. photoUri is saved in the instance state, so the camera's output location survives the
 * fragment being recreated while the camera is open.
 */
package com.alrafen.alrafen.layout.profile;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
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
import com.alrafen.alrafen.model.timeline.TimelineItem.Status;
import com.alrafen.alrafen.view.BaseFragment;

import java.io.IOException;

import retrofit2.Response;

import android.support.v7.app.AlertDialog;
import unnamed.AuthenticatedApiClient;
import unnamed.ImageUtils;
import unnamed.RetrofitCallback;

public class ProfileFragment extends BaseFragment {
	String profileId;
	Profile profile;
	ProfileView profileView;
	View rootView;
	ImageView profileImage;
	LinearLayout postsLayout;
	TextView locationLine1;
	TextView locationLine2;
	TextView locationDivider;
	ImageView locationIcon;
	/**
	 * Output file for the camera, set in launchCamera and read back in onActivityResult.
	 */
	public Uri photoUri;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		rootView = inflater.inflate(R.layout.activity_profile, container, false);
		Bundle extras = this.getArguments();
		// Without arguments, profileId stays null and is sent to the request as null.
		// String.valueOf turns it into the text "null" for the log line.
		if (extras!= null) {
			profileId = extras.getString("PROFILE_ID");
		}
		if (savedInstanceState != null) {
			// Restores the camera target so a capture that finishes after recreation can still be
			// opened.
			photoUri = savedInstanceState.getParcelable("photoUri");
		}
		Log.d("PROFILE ID", String.valueOf(profileId));
		AuthenticatedApiClient.getApi().getProfile(profileId).enqueue(new RetrofitCallback<ProfileResponse>() {

			@Override
			public void handleResponse(Response<ProfileResponse> response) {
				super.handleResponse(response);
				// Nothing is bound once the fragment has left its activity.
				if (response.isSuccessful() && getActivity() != null) {
					profile = response.body().getProfile();
					profileView = (ProfileView) rootView.findViewById(R.id.profile_view);
					profileImage = (ImageView) profileView.findViewById(R.id.profile_image);
					postsLayout = (LinearLayout) rootView.findViewById(R.id.posts_layout);

					Status status = profile.getStatus();
					// The header here uses the user name and circle image.
					profileView.bindProfile(profile.getUserName(), profile.getCircleImage(), profile.getProfileInfo().getCoverImage(),
							status);

					// Must follow the profileImage lookup above, since the listener is attached to
					// that view.
					setProfileImageListener();
					addStatusView(profile.getStatus());

				}
			}
		});
		return rootView;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("photoUri", photoUri);
	}

	@Override
	public String getScreenName() {
		return "android/Profile";
	}

	/**
	 * The profile's own status replaces the argument whenever it is non-null, so the argument is
	 * used only when the profile has none.
	 */
	void addStatusView(Status status) {

		//profile shows own status
		if (profile.getStatus() != null) {
			status = profile.getStatus();
		}

		FrameLayout layout = (FrameLayout) profileView.findViewById(R.id.profile_post);
		View view;

		// no one's status was passed in
		if (status == null) {
			// The empty card is added with its layout text as is, and has no click handler here.
			view = getActivity().getLayoutInflater().inflate(R.layout.view_user_post_empty, layout, false);
			postsLayout.setBackgroundColor(Color.parseColor("#FFFFFF"));
		} else {
			view = getActivity().getLayoutInflater().inflate(R.layout.row_timeline_item, layout, false);

			//profile shows own status
			postsLayout.setBackgroundColor(Color.parseColor("#FFFFFF"));

			locationLine1 = (TextView) view.findViewById(R.id.tvLocationLine1);
			locationLine2 = (TextView) view.findViewById(R.id.tvLocationLine2);
			locationDivider = (TextView) view.findViewById(R.id.timeline_location_divider);
			locationIcon = (ImageView) view.findViewById(R.id.locationIcon);

			TextView timelineName = (TextView) view.findViewById(R.id.timeline_name);
			timelineName.setText(profile.getProfileInfo().getFirstLast());

			TextView timeAgo = (TextView) view.findViewById(R.id.timeline_time_ago);
			// Time-ago text comes from the profile itself, not from its status.
			if (!TextUtils.isEmpty(profile.getTimeAgo())) {
				timeAgo.setVisibility(View.VISIBLE);
				timeAgo.setText(profile.getTimeAgo());
			} else {
				timeAgo.setVisibility(View.GONE);
			}

			if (profile.getStatus().getFreeFormNeighborhoods() != null) {
			}

			TextView mTitle = (TextView) view.findViewById(R.id.timeline_mood);
			TextView mCaption = (TextView) view.findViewById(R.id.timeline_mood_text);

			mTitle.setText(profile.getStatus().getMood());
			mCaption.setText(profile.getStatus().getMoodText());

			ImageView itemImage = (ImageView) view.findViewById(R.id.timeline_item_image);
			// Loaded without the gender placeholder used elsewhere.
			ImageUtils.loadImage(getActivity(), itemImage, profile.getProfileInfo().getProfileImage());

			ImageView gradientSquare = (ImageView) view.findViewById(R.id.timeline_status_square);
			ImageView gradientBorder = (ImageView) view.findViewById(R.id.timeline_mood_border);

			gradientSquare.setImageDrawable(profile.getStatus().getGradientImage());
			gradientBorder.setImageDrawable(profile.getStatus().getGradientImage());
		}

		// Each call adds one more child to the frame; it is called once per successful load.
		layout.addView(view);
	}


	void setProfileImageListener() {
		profileImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showPictureDialog();
			}
		});
	}

	public void showPictureDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppTheme_AlertDialog);
		builder.setTitle("Set a profile picture");

		ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(
				getActivity(),
				android.R.layout.simple_list_item_1)
		{
		};

		// The order of the items fixes the indexes the click handler switches on: 0 is the camera
		// and 1 is the gallery.
		arrayAdapter.add("Take Photo");
		arrayAdapter.add("Choose from Library");

		builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch(which){
					case 0:
						getAppComponent().trackEvent(getScreenName(), "Take Photo");
						launchCamera();
						break;
					case 1:
						getAppComponent().trackEvent(getScreenName(), "Choose From Library");
						launchGalleryPicker();
						break;
				}
			}
		});
		builder.show();
	}

	private void launchGalleryPicker() {
		// Request code 1 tells onActivityResult to read the image URI from the returned intent.
		startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI),
				1);
	}

	private void launchCamera() {
		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// Ensure that there's a camera activity to handle the intent
		if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
			// Create the File where the photo should go
			try {
				// If creating the file fails, photoUri keeps its previous value. On a first
				// attempt that is null, so the camera is not launched.
				photoUri = Uri.fromFile(ImageUtils.createImageFile());
			} catch (IOException ex) {
				// Error occurred while creating the File
				ex.printStackTrace();
			}
			// Continue only if there is a photo Uri
			if (photoUri != null) {
				takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
				// Request code 2. Because EXTRA_OUTPUT is set, the camera writes to photoUri, and
				// the result handler opens that URI instead of reading the returned intent.
				startActivityForResult(takePictureIntent, 2);
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Cancelled or failed results are ignored for both request codes.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
				case 1:
					openEditPhoto(data.getData());
					break;

				case 2:
					if (photoUri != null) {
						openEditPhoto(photoUri);
					}
					break;
			}
		}
	}

	private void openEditPhoto(Uri uri) {
		// Replaces the container with the photo editor and adds it to the back stack, so Back
		// returns to this profile.
		FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
		fragmentTransaction.replace(R.id.container,
				EditPhotoFragment.newInstance(uri));
		fragmentTransaction.addToBackStack(null);
		fragmentTransaction.commit();
	}
}
