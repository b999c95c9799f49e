/*
 * Shows a list of Destination entries with a name and an address per row, recycling rows through a
 * view holder kept in each view's tag. A tap goes to PostActivity or to CameraActivity depending
 * on the static PostActivity.planType. With planType 0 the chosen destination travels as intent
 * extras. Otherwise it is written into the shared CameraActivity.selectedDestination before the
 * camera opens.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.alrafen.alrafen.CameraActivity;
import com.alrafen.alrafen.R;
import com.alrafen.alrafen.layout.post.PostActivity;
import com.alrafen.alrafen.model.Destination;

import java.util.List;

public class DestinationAdapter extends ArrayAdapter {
  private LayoutInflater inflater;
  private List<Destination> destinations;
  private Context context;

  /**
   * Returns the Destination itself, the same object getDestination gives.
   */
  @Override public Object getItem(final int position) {
    return getDestination(position);
  }

  public DestinationAdapter(Context context, Integer row_location, List<Destination> destinations) {

    super(context, row_location, destinations);
    this.destinations = destinations;
    inflater = LayoutInflater.from(context);
    this.context = context;
  }

  @Override public int getCount() {
    return destinations.size();
  }

  public Destination getDestination(int position) {
    return destinations.get(position);
  }

  @Override public long getItemId(int position) {
    return position;
  }

  @Override public View getView(final int position, View convertView, ViewGroup parent) {
    View vi = convertView;
    DestinationViewHolder holder;

    // A fresh row is inflated and its two text views are looked up once. A recycled row reuses the
    // holder stored in its tag.
    if (convertView == null) {

      vi = inflater.inflate(R.layout.row_location, parent, false);
      holder = new DestinationViewHolder();

      assert vi != null;
      holder.nameView = (TextView) vi.findViewById(R.id.location_name);
      holder.addressView = (TextView) vi.findViewById(R.id.location_address);

      vi.setTag(holder);
    } else {

      holder = (DestinationViewHolder) vi.getTag();
    }

    holder.nameView.setText(destinations.get(position).getName());
    holder.addressView.setText(destinations.get(position).getAddress());

    // A new listener replaces the old one on every bind, so a recycled row opens the destination
    // at its current position.
    vi.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(final View v) {
        if (PostActivity.planType == 0) {
          final Intent intent = new Intent(getContext(), PostActivity.class);

          // NEW_TASK lets the start work from a context that is not an activity, since the
          // constructor accepts any Context. CLEAR_TOP returns to a PostActivity already in the
          // task instead of stacking another.
          intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
          intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

          intent.putExtra("DESTINATION_ID", destinations.get(position).get_id());
          intent.putExtra("DESTINATION_NAME", destinations.get(position).getName());
          intent.putExtra("DESTINATION_ADDRESS", destinations.get(position).getAddress());

          context.startActivity(intent);
        } else {
          final Intent intent = new Intent(getContext(), CameraActivity.class);

          intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
          intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

          intent.putExtra("PLAN_TYPE", 3);

          // selectedDestination must already exist, because it is updated field by field rather
          // than replaced.
          CameraActivity.selectedDestination.setid(destinations.get(position).get_id());
          CameraActivity.selectedDestination.setName(destinations.get(position).getName());
          CameraActivity.selectedDestination.setAddress(destinations.get(position).getAddress());

          context.startActivity(intent);
        }
      }
    });

    return vi;
  }

  static class DestinationViewHolder {
    TextView nameView;
    TextView addressView;
  }
}
