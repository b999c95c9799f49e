/*
 * Shows a list of users as contact rows with a name, an avatar and a checkbox, and opens a user's
 * profile screen when a row is tapped. Checking or unchecking a box stores the flag on the user.
 * It also adds that user to, or removes them from, the static selectedUsers lists of both
 * AddContactsFragmentCombined and AddContactsFragment, then refreshes the request bar of each
 * fragment that has a live instance. Letter sections come from SideSelector.LETTERS, and a section
 * maps to the first row whose name sorts at or after its letter, so the list is expected to be
 * sorted by name.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.alrafen.alrafen.R;
import com.alrafen.alrafen.layout.find_friends.AddContactsFragment;
import com.alrafen.alrafen.layout.find_friends.AddContactsFragmentCombined;
import com.alrafen.alrafen.layout.profile.ProfileActivity;
import com.alrafen.alrafen.model.User;
import com.alrafen.alrafen.view.SideSelector;

import java.util.ArrayList;
import java.util.List;

public class ContactsAdapter extends ArrayAdapter implements SectionIndexer {

    private List<User> users;
    private Context context;
    private LayoutInflater inflater;
    /**
     * Copy of the users taken at construction; later changes to the shown list don't reach it.
     */
    ArrayList<User> allUsers;
    static ArrayList<User> contactCache = new ArrayList<>();

    /**
     * The caller's list becomes the shown list itself, so rows follow the caller's changes once
     * notifyDataSetChanged runs. textViewResourceId only reaches the superclass, because getView
     * inflates row_add_contact instead.
     */
    public ContactsAdapter(Context context, Integer textViewResourceId, List<User> userList) {
        super(context, textViewResourceId, userList);
        this.users = userList;
        allUsers = new ArrayList<>();
        allUsers.addAll(userList);
        inflater = LayoutInflater.from(context);
        this.context = context;
    }

    @Override
    public int getCount(){
        return users.size();
    }
    public User getUser(int position) {
        return users.get(position);
    }
    @Override
    public Object getItem(int position) {
        return getUser(position);
    }
    /**
     * A row's id is its position, so ids move when users are inserted or removed.
     */
    @Override
    public long getItemId(int position) {return position;}

    /**
     * Kept in the row's tag so a recycled row finds its child views without looking them up again.
     */
    static class ContactViewHolder {
        ImageView profileImage;
        TextView profileName;
        CheckBox addFriendCheckBox;
    }

    @Override
    public View getView (final int position, View convertView, ViewGroup parent) {
        final User user = users.get(position);
        final ContactViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.row_add_contact, parent, false);
            holder = new ContactViewHolder();
            assert convertView != null;
            holder.profileImage = (ImageView) convertView
                    .findViewById(R.id.profile_image);
            holder.profileName = (TextView) convertView
                    .findViewById(R.id.profile_name);
            holder.addFriendCheckBox = (CheckBox) convertView
                    .findViewById(R.id.checkbox_add_friend);
            convertView.setTag(holder);
        } else {
            holder = (ContactViewHolder) convertView.getTag();
        }
        holder.profileName.setText(users.get(position).getProfileInfo().getFirstLast());
        ImageUtils.loadAvatarOrGreyPlaceholder(getContext(), holder.profileImage,
                users.get(position).getProfileInfo().getProfileImage(),
                users.get(position).getProfileInfo().getGender());

        // Set again on every bind so a recycled row opens the profile of the user it now shows.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(getContext(), ProfileActivity.class);
                i.putExtra("PROFILE_ID", user.getProfileInfo().getProfileId());
                context.startActivity(i);
            }
        });

        // Replaced on every bind and installed before setChecked below. When a recycled box flips
        // to this user's stored flag, the change is applied to this user and synced into the
        // selection lists. The contains checks keep each user at most once per list, and
        // notifyDataSetChanged runs only when a list actually changed.
        holder.addFriendCheckBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    users.get(position).setChecked(true);
                    // Add this user to the selected users if not there yet
                    if(!AddContactsFragmentCombined.selectedUsers.contains(users.get(position))) {
                        AddContactsFragmentCombined.selectedUsers.add(users.get(position));
                        notifyDataSetChanged();
                    }
                    if(!AddContactsFragment.selectedUsers.contains(users.get(position))) {
                        AddContactsFragment.selectedUsers.add(users.get(position));
                        notifyDataSetChanged();
                    }
                } else {
                    users.get(position).setChecked(false);
                    // Remove this user from the selected users if present
                    if(AddContactsFragmentCombined.selectedUsers.contains(users.get(position))) {
                        AddContactsFragmentCombined.selectedUsers.remove(users.get(position));
                        notifyDataSetChanged();
                    }
                    if(AddContactsFragment.selectedUsers.contains(users.get(position))) {
                        AddContactsFragment.selectedUsers.remove(users.get(position));
                        notifyDataSetChanged();
                    }
                }

                // Bars refresh only while a fragment instance exists and its list still has users;
                // unchecking the last user leaves that bar untouched here.
                if (AddContactsFragmentCombined.getInstance() != null) {
                    if (!AddContactsFragmentCombined.selectedUsers.isEmpty()) {
                        AddContactsFragmentCombined.updateFriendRequestBar(getContext(),
                                AddContactsFragmentCombined.selectedUsers);
                    }
                }

                if (AddContactsFragment.getInstance() != null) {
                    if (!AddContactsFragment.selectedUsers.isEmpty()) {
                        AddContactsFragment.updateRequestBar(getContext(),
                                AddContactsFragment.selectedUsers);
                    }
                }
            }
        });
        // The recycled box still holds the previous row's state, so it is reset from this user's
        // flag.
        holder.addFriendCheckBox.setChecked(users.get(position).getChecked());
        return convertView;
    }

    /**
     * One section per SideSelector letter, in the same order, each a one-character string.
     */
    @Override
    public Object[] getSections() {
        String[] sections = new String[ SideSelector.LETTERS.length ];
        for( int i = 0; i < SideSelector.LETTERS.length; i++)
            sections[i] = String.valueOf(SideSelector.LETTERS[i]);
        return sections;
    }
    /**
     * Example: with rows Adam, Ben and Carl, section letter B gives 1, since "Ben" compares at or
     * after "B" and "Adam" does not. A section index outside LETTERS throws.
     */
    @Override
    public int getPositionForSection( int section ) {
        // The first contact whose name sorts at or after the section's letter; the end if none does.
        for (int i = 0; i < getCount(); i++)
            if (getUser(i).getProfileInfo().getFirstLast().compareToIgnoreCase(String.valueOf(SideSelector.LETTERS[section])) >= 0)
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
