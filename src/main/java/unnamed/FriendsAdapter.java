/*
 * Shows friend profiles as rows with a name and an avatar, and opens ProfileActivity with the
 * profile's id when a row is tapped. filter narrows the shown rows to names containing a query,
 * always rebuilding from the snapshot taken at construction, and then redraws. Letter sections
 * come from SideSelector.LETTERS, with each letter mapped to the first row whose name sorts at or
 * after it.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.alrafen.alrafen.R;
import com.alrafen.alrafen.layout.profile.ProfileActivity;
import com.alrafen.alrafen.model.Profile;
import com.alrafen.alrafen.view.SideSelector;

import java.util.ArrayList;
import java.util.List;

public class FriendsAdapter extends ArrayAdapter implements SectionIndexer {

    private List<Profile> profiles;
    private Context context;
    private LayoutInflater inflater;
    /**
     * Snapshot taken at construction and the only source filter rebuilds from, so profiles added
     * to the shown list afterwards are dropped by the next filter call.
     */
    ArrayList<Profile> allProfiles;

    /**
     * profileList itself becomes the shown list, so filter clears and refills the caller's list in
     * place.
     */
    public FriendsAdapter(Context context, Integer textViewResourceId, List<Profile> profileList) {
        super(context, textViewResourceId, profileList);
        this.profiles = profileList;
        allProfiles = new ArrayList<>();
        allProfiles.addAll(profileList);
        inflater = LayoutInflater.from(context);
        this.context = context;
    }

    /**
     * Counts the shown list, which shrinks while a filter is active.
     */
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

    /**
     * Cached in the row's tag so recycled rows skip the view lookups.
     */
    static class FriendViewHolder {
        ImageView profileImage;
        TextView profileName;
    }

    @Override
    public View getView (final int position, View convertView, ViewGroup parent) {
        final Profile profile = profiles.get(position);
        final FriendViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.row_friend, parent, false);
            holder = new FriendViewHolder();
            assert convertView != null;
            holder.profileImage = (ImageView) convertView
                    .findViewById(R.id.profile_image);
            holder.profileName = (TextView) convertView
                    .findViewById(R.id.profile_name);

            convertView.setTag(holder);
        } else {
            holder = (FriendViewHolder) convertView.getTag();
        }
        holder.profileName.setText(profiles.get(position).getProfileInfo().getFirstLast());
        ImageUtils.loadAvatarOrGreyPlaceholder(getContext(), holder.profileImage,
                profiles.get(position).getProfileInfo().getProfileImage(),
                profiles.get(position).getProfileInfo().getGender());

        // Set again on every bind so a recycled row opens the profile it now shows.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(getContext(), ProfileActivity.class);
                i.putExtra("PROFILE_ID", profile.getProfileInfo().getProfileId());
                context.startActivity(i);
            }
        });

        return convertView;
    }

    /**
     * Matches a case-insensitive substring of the full name. For example, the query "AN" becomes
     * "an" and keeps "Dana Smith". An empty query restores every profile, and kept rows stay in
     * snapshot order.
     */
    public void filter(String text) {
        String q = text.toLowerCase();
        profiles.clear();
        if (q.length() == 0) {
            profiles.addAll(allProfiles);
        } else {
            for (Profile profile : allProfiles) {
                String name = profile.getProfileInfo().getFirstLast().toLowerCase();
                if (name.contains(q)) {
                    profiles.add(profile);
                }

            }
        }
        this.notifyDataSetChanged();
    }

    @Override
    public Object[] getSections() {
        String[] sections = new String[ SideSelector.LETTERS.length ];
        for( int i = 0; i < SideSelector.LETTERS.length; i++)
            sections[i] = String.valueOf(SideSelector.LETTERS[i]);
        return sections;
    }
    /**
     * Works on the filtered rows, so a letter maps to a position among the rows now shown; a
     * section index outside LETTERS throws.
     */
    @Override
    public int getPositionForSection( int section ) {
        // The first friend whose name sorts at or after the section's letter; the end if none does.
        for (int i = 0; i < getCount(); i++)
            if (getProfile(i).getProfileInfo().getFirstLast().compareToIgnoreCase(String.valueOf(SideSelector.LETTERS[section])) >= 0)
                return i;
        return getCount();
    }
    /**
     * Every position reports section 0.
     */
    @Override
    public int getSectionForPosition( int position ) {
        return 0;
    }
}
