/*
 * Builds the intro screen of the photo step. Each time the view is created, it reports an "Add
 * Photo" screen view to the Google Analytics tracker from the application object. It also fills in
 * the logged-in user's full name and avatar.
 */
package com.alrafen.alrafen.layout.upload_photo;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.alrafen.alrafen.R;
import com.alrafen.alrafen.layout.AlrafenApplication;
import com.alrafen.alrafen.model.User;
import com.alrafen.alrafen.model.UserService;

import unnamed.ImageUtils;

public class UploadPhotoIntroFragment extends Fragment {

    Tracker tracker;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_upload_photo_intro, container, false);

        tracker = ((AlrafenApplication)AlrafenApplication.getAppContext()).getGoogleTracker();
        tracker.setScreenName("Add Photo");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());

        User user = UserService.get();
        String fullName = user.getFullName();

        TextView nameTextView = (TextView)v.findViewById(R.id.person_name);
        nameTextView.setText(fullName);

        ImageView imageView = (ImageView)v.findViewById(R.id.person_picture);
        // Shows the user's default image, or a placeholder chosen with the default profile's
        // gender when there is none.
        ImageUtils.loadAvatarOrPlaceholder(getActivity(), imageView, user.getDefaultImage(), user.getDefaultProfile().getProfileInfo().getGender());

        return v;
    }



}
