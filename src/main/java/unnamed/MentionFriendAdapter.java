/*
 * Fills rows of a friend-mention suggestion list with each ProfileInfo's cover image and
 * first-and-last name. A recycled row is reused, and otherwise one is inflated without a parent.
 * The two views are looked up again on every bind rather than held. A null entry leaves the row's
 * earlier contents, and the count follows the list passed to the constructor.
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
import com.alrafen.alrafen.model.ProfileInfo;

import java.util.List;

public class MentionFriendAdapter<P> extends ArrayAdapter {

  private List<ProfileInfo> friends;

  public MentionFriendAdapter(final Context context, final int resource,
                              final List friendList) {
    super(context, resource, friendList);
    friends = friendList;
  }

  @Override public View getView(final int position, View convertView, final ViewGroup parent) {
    // Inflate the layout
    View view = convertView;
    if (view == null) {
      view = LayoutInflater.from(getContext()).inflate(R.layout.row_mention_friend, null);
    }
    // Fill the values
    final ProfileInfo friend = friends.get(position);
    if (friend != null) {
      ImageView photoView = (ImageView) view.findViewById(R.id.mention_friend_photo);
      TextView name = (TextView) view.findViewById(R.id.mention_friend_name);

      // The row's photo is the friend's cover image, loaded and resized through ImageUtils.
      ImageUtils.loadResizedImage(getContext(), photoView, friend.getCoverImage());
      name.setText(friend.getFirstLast());
    }

    return view;
  }

  @Override public int getCount() {
    return friends.size();
  }
}
