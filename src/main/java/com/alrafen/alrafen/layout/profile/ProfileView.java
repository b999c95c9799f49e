/*
 * Fills in a profile header whose child views are already inflated. It sets the name text, swaps
 * the avatar frame to a transparent border when there is no avatar, loads the cover into the
 * blurred image view, and sets the gradient overlay from the timeline status. bindProfile never
 * loads the avatar image itself; it only checks whether one exists.
 */
package com.alrafen.alrafen.layout.profile;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alrafen.alrafen.R;
import com.alrafen.alrafen.model.timeline.TimelineItem;

import android.support.v4.content.ContextCompat;
import unnamed.ImageUtils;

public class ProfileView extends RelativeLayout {

    /**
     * Same context passed to the constructor; bindProfile resolves drawables and colours through
     * it.
     */
    public Context context;

    public ProfileView(Context context) {
        super(context);
        this.context = context;
    }

    public ProfileView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

    }

    public ProfileView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;

    }

    public void bindProfile(String name, String profileImage, String coverImage, TimelineItem.Status status) {

        // All five views are found among this layout's children, so bindProfile must run after
        // inflation, not from a constructor.
        ImageView image = (ImageView) findViewById(R.id.profile_image);
        ImageView imageBlur = (ImageView) findViewById(R.id.profile_image_blur);
        TextView nameText = (TextView) findViewById(R.id.profile_name);
        ImageView gradientCover = (ImageView) findViewById(R.id.gradient_cover);
        RelativeLayout layRelImg = (RelativeLayout) findViewById(R.id.lay_rel_img);

        // An empty or null name leaves whatever text the view already holds.
        if (!TextUtils.isEmpty(name))
            nameText.setText(name);

        // if profile image is empty -> use a transparent border
        if (TextUtils.isEmpty(profileImage)) {
            layRelImg.setBackground(ContextCompat.getDrawable(context, R.drawable.image_border_transparent));
        }
        if (!TextUtils.isEmpty(coverImage)) {
            ImageUtils.loadImage(getContext(), imageBlur, coverImage);
        }
        // A status supplies its gradient at 80% opacity. Null, which both profile screens pass,
        // paints a plain grey background behind the image instead.
        if (status != null) {
            gradientCover.setImageDrawable(status.getGradientImage());
            gradientCover.setAlpha(0.8f);
        } else {
            gradientCover.setBackgroundColor(ContextCompat.getColor(context, R.color.cool_grey));
        }
    }
}
