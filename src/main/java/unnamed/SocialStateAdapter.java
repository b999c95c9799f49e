/*
 * Supplies the four rows of a mood spinner: a header row at position 0 and three fixed moods, each
 * with a label and an icon. The same builder serves both the closed spinner and its drop-down. A
 * click on a mood row passes a code and a label to PostActivity.setMood. Rows are built from the
 * position alone, and the count stays at four whatever the passed list holds.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alrafen.alrafen.R;
import com.alrafen.alrafen.layout.post.PostActivity;
import com.alrafen.alrafen.model.UserStatus;

import java.util.ArrayList;

/**
 * An array adapter for the rows of the social state spinner.
 */
public class SocialStateAdapter extends ArrayAdapter<UserStatus> {

  ArrayList<UserStatus> states;
  public Resources resources;
  LayoutInflater inflater;
  private Activity activity;

  public SocialStateAdapter(Activity activitySpinner, int textViewResourceId,
                            ArrayList<UserStatus> object, Resources resLocal) {

    super(activitySpinner, textViewResourceId, object);

    /**********  Take passed values **********/
    activity = activitySpinner;
    states = object;
    resources = resLocal;

    /***********  Layout inflator to call external xml layout () **********************/
    inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  }

  @Override
  public View getDropDownView(int position, View convertView, ViewGroup parent) {
    return getStateView(position, convertView, parent);
  }

  @Override
  public int getCount() {
    // Four matches positions 0 to 3 in getStateView, so a longer list shows no extra rows.
    return 4;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    return getStateView(position, convertView, parent);
  }

  public View getStateView(final int position, View convertView, ViewGroup parent) {

    // A new row is inflated on every call and convertView is ignored, so nothing carries over from
    // a recycled view.
    View row = inflater.inflate(R.layout.row_social_state, parent, false);
    TextView stateName = (TextView) row.findViewById(R.id.tvStateName);
    ImageView stateIcon = (ImageView) row.findViewById(R.id.ivStateIcon);

    switch (position) {
      case 0:
        // Set the status spinner header for default(0) item
        row = inflater.inflate(R.layout.row_social_state_header, parent, false);
        break;
      case 1:
        stateName.setText("Going");
        stateIcon.setImageDrawable(
            ContextCompat.getDrawable(activity, R.drawable.goingicon));

        break;
      case 2:
        stateName.setText("Looking To");
        stateIcon.setImageDrawable(
            ContextCompat.getDrawable(activity, R.drawable.lookingtoicon));
        break;
      case 3:
        stateName.setText("Up for Anything");
        stateIcon.setImageDrawable(
            ContextCompat.getDrawable(activity, R.drawable.upforanythingicon));
        break;
      default:
        break;
    }

    // The listener goes on the final row, the header included, and uses the position captured for
    // this call.
    row.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View view) {
        switch (position) {
          case 0:
            // Nothing
            break;
          case 1:
            // Each mood passes a code string along with its label, exactly as written here.
            PostActivity.setMood("16", "Going");
            break;
          case 2:
            PostActivity.setMood("15", "Looking To");
            break;
          case 3:
            PostActivity.setMood("14", "Up For Anything");
            break;
          default:
            break;
        }
      }
    });

    return row;
  }
}
