/*
 * Shows profiles as search result rows with a name and an avatar, reusing recycled rows through a
 * holder kept in each row's tag. It sets no click listener on rows and has no filter or section
 * index.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alrafen.alrafen.R;
import com.alrafen.alrafen.model.Profile;

import java.util.ArrayList;
import java.util.List;

public class ProfileSearchAdapter extends ArrayAdapter {

    private List<Profile> profiles;
    private Context context;
    private LayoutInflater inflater;
    /**
     * Copy of the list taken at construction; later changes to the shown list don't reach it.
     */
    ArrayList<Profile> allProfiles;

    /**
     * profileList itself is the shown list, so the caller changes rows by editing it and calling
     * notifyDataSetChanged; textViewResourceId only reaches the superclass.
     */
    public ProfileSearchAdapter(Context context, Integer textViewResourceId, List<Profile> profileList) {
        super(context, textViewResourceId, profileList);
        this.profiles = profileList;
        allProfiles = new ArrayList<>();
        allProfiles.addAll(profileList);
        inflater = LayoutInflater.from(context);
        this.context = context;
    }

    @Override
    public int getCount(){
        return profiles.size();
    }
    public Profile getProfile(int position) {
        return profiles.get(position);
    }
    @Override
    public Object getItem(int position) {
        return getProfile(position);
    }
    @Override
    public long getItemId(int position) {return position;}

    static class ProfileViewHolder {
        ImageView profileImage;
        TextView profileName;
    }

    /**
     * Name and avatar are rebound on every call, because a recycled row still shows the profile it
     * last held.
     */
    @Override
    public View getView (final int position, View convertView, ViewGroup parent) {
        final ProfileViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.row_search_chat_item, parent, false);
            holder = new ProfileViewHolder();
            assert convertView != null;
            holder.profileImage = (ImageView) convertView
                    .findViewById(R.id.profile_image);
            holder.profileName = (TextView) convertView
                    .findViewById(R.id.profile_name);

            convertView.setTag(holder);
        } else {
            holder = (ProfileViewHolder) convertView.getTag();
        }
        holder.profileName.setText(profiles.get(position).getProfileInfo().getFirstLast());
        ImageUtils.loadAvatarOrGreyPlaceholder(getContext(), holder.profileImage,
                profiles.get(position).getProfileInfo().getProfileImage(),
                profiles.get(position).getProfileInfo().getGender());

        return convertView;
    }
}
