/*
 * Lists contacts with a name, phone, initials and a checkbox. It keeps the static selection lists
 * of InviteContactsFragmentCombined and InviteContactsFragment in step with each row's checked
 * state. Checking or unchecking a row updates the Friend, adds it to or removes it from both
 * lists, and refreshes the request bar of each fragment that has a live instance. As a
 * SectionIndexer it lets a letter bar jump to the first row at or after a letter, which relies on
 * the rows being sorted by name.
 */
package unnamed;

import android.content.Context;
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
import com.alrafen.alrafen.layout.find_friends.InviteContactsFragment;
import com.alrafen.alrafen.layout.find_friends.InviteContactsFragmentCombined;
import com.alrafen.alrafen.model.post.Friend;
import com.alrafen.alrafen.view.SideSelector;

import java.util.ArrayList;
import java.util.List;

/**
 * An array adapter for each row of contacts.
 */
public class InviteContactsAdapter extends ArrayAdapter implements SectionIndexer {
  private LayoutInflater inflater;
  private List<Friend> friends;
  private Context context;

  /**
   * Holds the friends present at construction in a separate list, so later additions to or
   * removals from the original list do not reach it.
   */
  ArrayList<Friend> friendsCopy;

  @Override public Object getItem(final int position) {
    return getFriend(position);
  }

  public InviteContactsAdapter(final Context context, final Integer inviteRowLayout,
                               final List<Friend> friends) {
    super(context, inviteRowLayout, friends);
    this.friends = friends;
    friendsCopy = new ArrayList<>();
    friendsCopy.addAll(this.friends);
    inflater = LayoutInflater.from(context);
    this.context = context;
  }

  @Override public int getCount() {
    return friends.size();
  }

  public Friend getFriend(final int position) {
    return friends.get(position);
  }

  @Override public long getItemId(final int position) {
    return position;
  }

  /**
   * Populate new items in the list.
   */
  @Override public View getView(final int position, View convertView, final ViewGroup parent) {
    View view;
    final Friend friend = friends.get(position);

    // The holder is created only for a newly inflated row. A recycled row already carries one in
    // its tag, which is read back below in both cases.
    if (convertView == null) {
      view = inflater.inflate(R.layout.row_invite_contact_multiple, parent, false);
      ContactViewHolder contactViewHolder = new ContactViewHolder();
      assert view != null;
      contactViewHolder.photo = (ImageView) view.findViewById(R.id.profile_image);
      contactViewHolder.name = (TextView) view.findViewById(R.id.profile_name);
      contactViewHolder.phone = (TextView) view.findViewById(R.id.profile_phone);
      contactViewHolder.checkBox = (CheckBox) view.findViewById(R.id.checkbox_add_friend);
      contactViewHolder.initials = (TextView) view.findViewById(R.id.tvInitials);
      view.setTag(contactViewHolder);
    } else {
      view = convertView;
    }

    ContactViewHolder holder = (ContactViewHolder) view.getTag();

    holder.name.setText(friends.get(position).getName());
    holder.phone.setText(friends.get(position).getPhone());

    // Initials come from the first and last whitespace-separated words. For example, "Ann Marie
    // Lee" gives "A L"; a blank name gives none.
    String[] iNames = friends.get(position).getName().trim().split("\\s+");


    // Math.min keeps substring in range when the only word is empty, because splitting a trimmed
    // blank name yields one empty string.
    if (iNames.length == 1) {
      holder.initials.setText(iNames[0].substring(0, Math.min(1, iNames[0].length())));
    } else {
      // After trimming, with two or more words every word is non-empty, so taking the first
      // character cannot go out of range.
      holder.initials.setText(iNames[0].substring(0, 1) + " " +
          iNames[iNames.length - 1].substring(0, 1));
    }

    // Clicking the row itself does nothing, and selection is driven by the checkbox listener
    // below.
    view.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(final View v) {

      }
    });

    // The listener is replaced before setChecked below. When a recycled row's box flips to this
    // friend's stored state, the handler runs for this position and writes the same value back,
    // and the contains checks keep it from adding a duplicate.
    holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {

        // notifyDataSetChanged runs only when one of the lists actually changed.
        if (isChecked) {
          friends.get(position).setIsChecked(true);

          // A friend is listed once in each selection, with or without a live fragment instance;
          // removal below takes it out the same way.
          if (!(InviteContactsFragmentCombined.selectedFriends.contains(friends.get(position)))) {
            InviteContactsFragmentCombined.selectedFriends.add(friends.get(position));
            notifyDataSetChanged();
          }
          if (!(InviteContactsFragment.selectedFriends.contains(friends.get(position)))) {
            InviteContactsFragment.selectedFriends.add(friends.get(position));
            notifyDataSetChanged();
          }
        } else {
          friends.get(position).setIsChecked(false);

          if ((InviteContactsFragmentCombined.selectedFriends.contains(friends.get(position)))) {
            InviteContactsFragmentCombined.selectedFriends.remove(friends.get(position));
            notifyDataSetChanged();
          }
          if ((InviteContactsFragment.selectedFriends.contains(friends.get(position)))) {
            InviteContactsFragment.selectedFriends.remove(friends.get(position));
            notifyDataSetChanged();
          }
        }
        // The request bar is refreshed on every change, so unchecking the last friend hides it.
        if (InviteContactsFragmentCombined.getInstance() != null) {
          InviteContactsFragmentCombined.updateRequestBar(getContext(),
              InviteContactsFragmentCombined.selectedFriends);
        }
        if (InviteContactsFragment.getInstance() != null) {
          InviteContactsFragment.updateRequestBar(getContext(),
              InviteContactsFragment.selectedFriends);
        }
      }
    });
    holder.checkBox.setChecked(friends.get(position).getIsChecked());

    return view;
  }

  /**
   * One section per entry of SideSelector.LETTERS, each as a one-character string in the same
   * order, so section i here is letter i in getPositionForSection.
   */
  @Override public Object[] getSections() {
    Object[] sectionLetters = new String[SideSelector.LETTERS.length];
    for (int i = 0; i < SideSelector.LETTERS.length; i++) {
      sectionLetters[i] = String.valueOf(SideSelector.LETTERS[i]);
    }
    return sectionLetters;
  }

  /**
   * A section maps to the first row whose name sorts at or after its letter, as the rows are
   * sorted by name; past the last row when none does.
   */
  @Override public int getPositionForSection(int i) {
    for (int position = 0; position < getCount(); position++) {
      // Example, with names Ann, Bob and Dan: for C, Ann and Bob sort below and Dan above, giving
      // position 2. For Z no name qualifies, so 3 is returned. A null name is compared as the word
      // "null".
      if (String.valueOf(getFriend(position).getName()).compareToIgnoreCase(String.valueOf(SideSelector.LETTERS[i])) >= 0) {
        return position;
      }
    }
    return getCount();
  }

  /**
   * Every position maps to section 0, whatever its name.
   */
  @Override public int getSectionForPosition(int i) {
    return 0;
  }

  /**
   * A view holder for each contact in the list.
   */
  static class ContactViewHolder {
    ImageView photo;
    TextView name;
    TextView phone;
    CheckBox checkBox;
    TextView initials;
  }
}
