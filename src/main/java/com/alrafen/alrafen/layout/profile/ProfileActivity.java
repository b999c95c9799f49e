/*
 * Shows a friend's profile. onCreate reads the PROFILE_ID extra and requests that profile
 * asynchronously. Only a successful response stores it in `profile` and builds the screen: it
 * binds the header, wires the chat and unfriend buttons, then builds a status card. Every later
 * method reads the `profile` field, and setLocation/hideLocation also need the location views that
 * addStatusView assigns first. The card's join button moves the status's interested value 0→1, 1→2
 * and 2→1, calling the server each time. Unfriending removes the friend request and replaces this
 * screen with the public profile screen for the same id.
 */
package com.alrafen.alrafen.layout.profile;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.alrafen.alrafen.R;
import com.alrafen.alrafen.layout.AlrafenApplication;
import com.alrafen.alrafen.layout.chat.ChatActivity;
import com.alrafen.alrafen.layout.chat.ChatFragment;
import com.alrafen.alrafen.model.Profile;
import com.alrafen.alrafen.model.ProfileResponse;
import com.alrafen.alrafen.model.RestResponse;
import com.alrafen.alrafen.model.User;
import com.alrafen.alrafen.model.UserService;
import com.alrafen.alrafen.model.timeline.TimelineItem.Status;
import com.alrafen.alrafen.view.BaseActivity;
import com.alrafen.alrafen.view.StretchyImageView;

import retrofit2.Response;

import unnamed.AuthenticatedApiClient;
import unnamed.ChatMessage;
import android.support.v4.content.ContextCompat;
import unnamed.ImageUtils;
import unnamed.ItemStore;
import unnamed.RetrofitCallback;

public class ProfileActivity extends BaseActivity {

	/**
	 * Id taken from the launching intent; unfriend passes the same id on to the public profile
	 * screen.
	 */
	String profileId;
	/**
	 * Set only in the successful profile callback; every click handler that reads it is attached
	 * after that point, so none can run before it is filled.
	 */
	Profile profile;
	ProfileView profileView;
	LinearLayout postsLayout;
	LinearLayout sceneDiv;
	/**
	 * These location views are assigned only in addStatusView's status branch; setLocation and
	 * hideLocation dereference them, so they must be called after that assignment.
	 */
	TextView locationLine1;
	TextView locationLine2;
	TextView locationDivider;
	TextView dividerTitle;
	ImageView locationIcon;
	Tracker tracker;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profile);

		setupToolbar(R.drawable.ic_arrow_back_white);
		// Kept in a field because the click handlers built later send their analytics events
		// through it.
		tracker = ((AlrafenApplication) AlrafenApplication.getAppContext()).getGoogleTracker();
		tracker.setScreenName("Friend Profile");
		tracker.send(new HitBuilders.ScreenViewBuilder().build());

		// The intent must carry extras with PROFILE_ID: getExtras() returns null when an intent
		// has no extras, and this line would then throw.
		profileId = getIntent().getExtras().getString("PROFILE_ID");
		Log.d("PROFILE ID", profileId);
		// The request runs asynchronously. Views are looked up inside the callback, and all setup
		// hangs off a successful response, so a failed request leaves the layout unbound and the
		// buttons without listeners.
		AuthenticatedApiClient.getApi().getProfile(profileId).enqueue(new RetrofitCallback<ProfileResponse>() {

			@Override
			public void handleResponse(Response<ProfileResponse> response) {
				super.handleResponse(response);
				if (response.isSuccessful()) {
					profile = response.body().getProfile();
					profileView = (ProfileView) findViewById(R.id.profile_view);
					postsLayout = (LinearLayout) findViewById(R.id.posts_layout);

					Status status = profile.getStatus();

					ImageView profileImage = (ImageView) findViewById(R.id.profile_image);

					ImageUtils.loadAvatarOrGreyPlaceholder(ProfileActivity.this, profileImage, profile.getProfileInfo().getProfileImage(),
							profile.getProfileInfo().getGender());
					profileView.bindProfile(profile.getProfileInfo().getFirstLast(), profile.getProfileInfo().getProfileImage(), profile
							.getProfileInfo().getCoverImage(), status);

					// Both calls read `profile`. addStatusView also relies on postsLayout, which
					// is looked up just above.
					setupActionButtons();
					addStatusView(status);
				}
			}
		});
	}

	@Override
	public String getActivityTitle() {
		return "android/Profile";
	}

	/**
	 * Builds either the empty-post card or a full timeline card and adds it to the profile_post
	 * frame. Each call adds one more child, so it is called once per successful load.
	 */
	void addStatusView(Status status) {
		FrameLayout layout = (FrameLayout) findViewById(R.id.profile_post);
		View view;
		// The empty card is used for a null status, an empty mood, or a mood id of "-1". For
		// example, a status with mood "Happy" but mood id "-1" still gets the empty card.
		if (status == null || TextUtils.isEmpty(status.getMood()) || status.getMoodId().equals("-1")) {
			view = getLayoutInflater().inflate(R.layout.view_user_post_empty, layout, false);
			TextView emptyStatus = (TextView) view.findViewById(R.id.empty_status);
			emptyStatus.setText(profile.getProfileInfo().getFirstLast()
					+ " hasn't posted today."
					+ System.getProperty("line.separator") +

					"Send them a message to see what they're up to!");

			// Tapping the empty-post prompt opens the same chat as the chat button.
			emptyStatus.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openChat();
				}
			});
			postsLayout.setBackgroundColor(Color.parseColor("#FFFFFF"));
		} else {
			view = getLayoutInflater().inflate(R.layout.row_timeline_item, layout, false);

			sceneDiv = (LinearLayout) view.findViewById(R.id.scene_div);
			dividerTitle = (TextView) view.findViewById(R.id.divider_title);
			// Timeline cards get the scene background behind them, while the empty card above sets
			// the posts area to white.
			postsLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.scene_background));

			locationLine1 = (TextView) view.findViewById(R.id.tvLocationLine1);
			locationLine2 = (TextView) view.findViewById(R.id.tvLocationLine2);
			locationDivider = (TextView) view.findViewById(R.id.timeline_location_divider);
			locationIcon = (ImageView) view.findViewById(R.id.locationIcon);
			StretchyImageView planPhoto = (StretchyImageView) view.findViewById(R.id.ivPlanPhoto);

			TextView timelineName = (TextView) view.findViewById(R.id.timeline_name);
			timelineName.setText(profile.getProfileInfo().getFirstLast());

			dividerTitle.setText("Recent Post");

			if (!TextUtils.isEmpty(profile.getStatus().getImage()) && profile.getStatus().getImage() != null) {
				planPhoto.setVisibility(View.VISIBLE);
				ImageUtils.loadImage(ProfileActivity.this, planPhoto, profile.getStatus().getImage());
			}

			TextView timeAgo = (TextView) view.findViewById(R.id.timeline_time_ago);
			if (!TextUtils.isEmpty(profile.getStatus().getTimeAgo())) {
				timeAgo.setVisibility(View.VISIBLE);
				timeAgo.setText(profile.getStatus().getTimeAgo());
			} else {
				timeAgo.setVisibility(View.GONE);
			}

			// When both lists are null, the location is hidden. Otherwise the first city is used,
			// together with the first neighborhood if there is one. If there are no cities, the
			// first neighborhood is used on its own. Example: cities ["Austin"] and no
			// neighborhoods leads to setLocation("Austin", null). If both lists are non-null but
			// empty, no text is set, and the empty-text check near the end hides the block.
			if (profile.getStatus().getFreeFormNeighborhoods() == null && profile.getStatus().getCities() == null) {
				hideLocation();
			} else {
				try {
					if (profile.getStatus().getCities() != null && profile.getStatus().getCities().size() > 0) {
						if (profile.getStatus().getFreeFormNeighborhoods() != null && profile.getStatus().getFreeFormNeighborhoods().size() > 0) {
							setLocation(profile.getStatus().getCities().get(0), profile.getStatus().getFreeFormNeighborhoods().get(0));
						} else {
							setLocation(profile.getStatus().getCities().get(0), null);
						}
					} else if (profile.getStatus().getFreeFormNeighborhoods() != null && profile.getStatus().getFreeFormNeighborhoods().size() > 0) {
						setLocation(profile.getStatus().getFreeFormNeighborhoods().get(0), null);
					}
				}
				catch (IndexOutOfBoundsException e) {
					// An index failure falls back to hiding the location instead of leaving
					// half-filled lines.
					hideLocation();
				}
			}

			final TextView yesButton = (TextView) view.findViewById(R.id.yesButton);

			final RelativeLayout uberCell = (RelativeLayout) view.findViewById(R.id.uberCell);
			final TextView getARide = (TextView) view.findViewById(R.id.tvGetARide);
			final TextView uberDesc = (TextView) view.findViewById(R.id.uberDesc);

			// The label reflects the install flag at the time the card is built. The click handler
			// reads the flag again when tapped.
			if (AlrafenApplication.isUberInstalled) {
				uberDesc.setText("Ride with Uber");
			} else {
				uberDesc.setText("Download Uber");
			}

			uberDesc.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (AlrafenApplication.isUberInstalled) {
						AlrafenApplication.launchPackage(ProfileActivity.this, "com.ubercab");
						tracker.send(new HitBuilders.EventBuilder().setCategory("Scene").setAction("Button Press").setLabel("Launch Uber").build());
					} else {
						// The market: link opens the store app. If no activity handles it,
						// ActivityNotFoundException is caught and the same listing opens as a web
						// page instead.
						try {
							startActivity(new Intent(Intent.ACTION_VIEW, Uri
									.parse("market://details?id=com.ubercab")));
						} catch (ActivityNotFoundException anfe) {
							startActivity(new Intent(Intent.ACTION_VIEW, Uri
									.parse("https://play.google.com/store/apps/details?id=com.ubercab")));
						}
						tracker.send(new HitBuilders.EventBuilder().setCategory("Scene").setAction("Button Press").setLabel("Download Uber").build());
					}
				}
			});
			getARide.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Showing the cell also hides this button, so the
					// else branch is reached only if the cell was already visible.
					if (uberCell.getVisibility() == View.GONE) {
						uberCell.setVisibility(View.VISIBLE);
						getARide.setVisibility(View.GONE);
					} else {
						uberCell.setVisibility(View.GONE);
					}
					tracker.send(new HitBuilders.EventBuilder().setCategory("Scene").setAction("Button Press").setLabel("Get a Ride").build());
				}
			});

			//Set Interested
			switch (profile.getStatus().getInterested()) {
				//set button greened
				case 1:
					// The interested value comes from the server. 1 shows green "JOINED" with its
					// icon and reveals the ride button. 2 only colors the text purple. 0 and any
					// other value keep the layout defaults.
					getARide.setVisibility(View.VISIBLE);
					getARide.setVisibility(View.VISIBLE);
					yesButton.setTextColor(ContextCompat.getColor(this, R.color.joined_green));
					yesButton.setText("JOINED");
					yesButton
							.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(
									this, R.drawable.joined_i_o_s), null, null, null);
					break;
				//set button purple
				case 2:
					yesButton.setTextColor(ContextCompat.getColor(this, R.color.purple));
					break;

				case 0:
				default:
					break;
			}
			// Each tap advances the cycle 0→1 (putInterested), 1→2 (notInterested, which also
			// hides the ride cell and button) and 2→1 (putInterested again). The in-memory value
			// and the UI change before the request is sent, and the response does not revert them.
			yesButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The signed-in user's default profile id is sent as the acting profile in
					// each interest request.
					final User user = UserService.get();
					tracker.send(new HitBuilders.EventBuilder().setCategory("Scene").setAction("Button Press").setLabel("Join").build());
					switch (profile.getStatus().getInterested()) {
						case 0:
							profile.getStatus().setInterested(1);
							//set button to green
							getARide.setVisibility(View.VISIBLE);
							yesButton.setTextColor(ContextCompat.getColor(ProfileActivity.this, R.color.joined_green));
							yesButton.setText("JOINED");
							yesButton.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(
									ProfileActivity.this, R.drawable.joined_i_o_s), null, null, null);

							AuthenticatedApiClient.getApi().putInterested(user.getDefaultProfile().getId(), profile.getStatus().getId()).enqueue(new RetrofitCallback<RestResponse>(){
								@Override
								public void handleResponse(Response<RestResponse> response) {
									super.handleResponse(response);
									if(response.isSuccessful()) {
									}
								}
							});

							break;

						case 1:
							profile.getStatus().setInterested(2);
							uberCell.setVisibility(View.GONE);

							getARide.setVisibility(View.GONE);
							yesButton.setText("JOIN");
							yesButton.setTextColor(ContextCompat.getColor(ProfileActivity.this, R.color.purple));
							yesButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0); //hide ic

							AuthenticatedApiClient.getApi().notInterested(user.getDefaultProfile().getId(), profile.getStatus().getId()).enqueue(new RetrofitCallback<RestResponse>(){
								@Override
								public void handleResponse(Response<RestResponse> response) {
									super.handleResponse(response);
									if(response.isSuccessful()) {
									}
								}
							});

							break;

						case 2:
							profile.getStatus().setInterested(1);
							//set button to green
							getARide.setVisibility(View.VISIBLE);
							yesButton.setText("JOINED");
							yesButton.setTextColor(ContextCompat.getColor(ProfileActivity.this, R.color.joined_green));
							yesButton.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(
									ProfileActivity.this, R.drawable.joined_i_o_s), null, null, null);

							AuthenticatedApiClient.getApi().putInterested(user.getDefaultProfile().getId(), profile.getStatus().getId()).enqueue(new RetrofitCallback<RestResponse>(){
								@Override
								public void handleResponse(Response<RestResponse> response) {
									super.handleResponse(response);
									if(response.isSuccessful()) {
									}
								}
							});
							break;

						default:
							break;
					}
				}
			});

			// The ride cell always starts hidden here, and only the "get a
			// ride" toggle reveals it.
			if (uberCell.getVisibility() == View.VISIBLE) {
				uberCell.setVisibility(View.GONE);
			}

			TextView mTitle = (TextView) view.findViewById(R.id.timeline_mood);
			TextView mCaption = (TextView) view.findViewById(R.id.timeline_mood_text);

			mTitle.setText(profile.getStatus().getMood());
			mCaption.setText(profile.getStatus().getMoodText());

			ImageView gradientSquare = (ImageView) view.findViewById(R.id.timeline_status_square);
			ImageView gradientBorder = (ImageView) view.findViewById(R.id.timeline_mood_border);

			// The card avatar uses the same gender-based grey placeholder as the header image.
			ImageUtils.loadAvatarOrGreyPlaceholder(this, (ImageView) view.findViewById(R.id.timeline_item_image), profile.getProfileInfo().getProfileImage(), profile.getProfileInfo().getGender());
			gradientSquare.setImageDrawable(profile.getStatus().getGradientImage());
			gradientBorder.setImageDrawable(profile.getStatus().getGradientImage());

			// hide location when neither location line has text
			if (TextUtils.isEmpty(locationLine1.getText()) && TextUtils.isEmpty(locationLine2.getText())) {
				hideLocation();
			}
		}
		// Applies to whichever card was chosen, so both appear on white.
		view.setBackgroundColor(ContextCompat.getColor(this, R.color.white));

		layout.addView(view);
	}

	/**
	 * Switches the chat icon to its notification drawable when any stored chat message has this
	 * profile's id. Matches on later messages just set the same drawable again.
	 */
	void setupActionButtons() {
		ImageButton chatButton = (ImageButton) findViewById(R.id.btn_profile_chat);
		for (ChatMessage chat : ItemStore.getMessages()) {
			Log.d("PORK", chat.getProfileId());
			if (chat.getProfileId().equals(profile.getProfileInfo().getProfileId())) {
				chatButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.messages_notifications));
			}
		}

		ImageButton removeFriendButton = (ImageButton) findViewById(R.id.btn_profile_remove_friend);

		chatButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openChat();
			}
		});

		removeFriendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showUnfriendDialog();
			}
		});
	}

	public void setLocation(String cityText, String neighborhoodText) {
		locationDivider.setVisibility(View.VISIBLE);
		locationLine1.setVisibility(View.VISIBLE);
		locationLine2.setVisibility(View.VISIBLE);
		locationIcon.setVisibility(View.VISIBLE);
		if (cityText != null || neighborhoodText != null) {
			if (cityText != null && neighborhoodText == null) {
				//no neighborhood info
				locationLine2.setText(cityText);
				locationLine1.setText("");
			}

			if (neighborhoodText != null && cityText == null) {
				//no city info, only neighborhood -- not common, but just in case
				locationLine2.setText(neighborhoodText);
				locationLine1.setText("");
			}
			if (cityText != null && neighborhoodText != null) {
				locationLine2.setText(cityText);
				locationLine1.setText(neighborhoodText);
			}
		}
	}

	/**
	 * Needs the location views assigned by addStatusView; it is called only from there.
	 */
	public void hideLocation() {
		locationDivider.setVisibility(View.GONE);
		locationLine1.setVisibility(View.GONE);
		locationLine2.setVisibility(View.GONE);
		locationIcon.setVisibility(View.GONE);
	}

	/**
	 * The message is formatted from a string resource with the friend's name. Only the positive
	 * button acts, by calling unfriend; Cancel has a null listener and just dismisses the dialog.
	 */
	public void showUnfriendDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CustomAlertDialog);
		LayoutInflater unfriendInflater = this.getLayoutInflater();
		View unfriendView = unfriendInflater.inflate(R.layout.alert_defriend_user, null);

		TextView unfriendMessage = (TextView) unfriendView.findViewById(R.id.defriend_message);
		unfriendMessage.setText(getString(R.string.profile_unfriend_desc, profile.getProfileInfo().getFirstLast()));

		ImageView defriendImage = (ImageView) unfriendView.findViewById(R.id.defriend_image);
		ImageUtils.loadImage(this, defriendImage, profile.getCircleImage());

		builder.setView(unfriendView);
		builder.setPositiveButton("Unfriend", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				unfriend();
			}
		})
				.setNegativeButton("Cancel", null);

		AlertDialog d = builder.create();
		d.show();
	}

	/**
	 * Sends two analytics events, then deletes the friend request. It uses the user's default
	 * profile id and the profile's friend-request id, so `profile` must carry a friend request.
	 */
	public void unfriend() {
		tracker.send(new HitBuilders.EventBuilder().setCategory("Friend's Profile").setAction("Button Press").setLabel("Unfriend").build());
		getAppComponent().trackEvent(getActivityTitle(), "Remove Friends");
		User user = UserService.get();
		AuthenticatedApiClient.getApi().removeFriendRequest(user.getDefaultProfile().getId(), profile.getFriendRequest().getId()).enqueue(new RetrofitCallback<RestResponse>() {
			@Override
			public void handleResponse(Response<RestResponse> response) {
				super.handleResponse(response);
				// On success this screen is finished after the public profile starts, so Back does
				// not return to the friend view. A failed call leaves the screen as it is.
				if (response.isSuccessful()) {
					Intent intent = new Intent(ProfileActivity.this, PublicProfileActivity.class);
					intent.putExtra("PROFILE_ID", profileId);
					startActivity(intent);
					ProfileActivity.this.finish();
				}
			}
		});

	}

	/**
	 * Hands the profile to the chat screen in two ways: static fields on the chat classes, set
	 * before the activity starts, and intent extras. The channel id comes from the friend request.
	 */
	public void openChat() {
		tracker.send(new HitBuilders.EventBuilder().setCategory("Friend's Profile").setAction("Button Press").setLabel("Send a message").build());
		ChatFragment.currentUser = profile.getUser();
		ChatFragment.currentGender = profile.getProfileInfo().getGender();
		ChatActivity.initialProfile = profile;
		Intent intent = new Intent(ProfileActivity.this, ChatActivity.class);
		intent.putExtra("PROFILE_ID", profile.getProfileInfo().getProfileId());
		intent.putExtra("USER_NAME", profile.getProfileInfo().getFirstLast());
		intent.putExtra("PROFILE_IMAGE", profile.getProfileInfo().getProfileImage());
		intent.putExtra("CHANNEL_ID", profile.getFriendRequest().getChannel());
		startActivity(intent);
	}
}
