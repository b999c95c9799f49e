/*
 * Fills hashtag suggestion rows, setting each row's text to the tag's formatted form. A row view
 * is reused when one is offered and inflated otherwise. The count comes from the list given to the
 * constructor, and a null entry leaves the row showing its previous text.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.alrafen.alrafen.R;
import com.alrafen.alrafen.model.HashTag;

import java.util.List;

public class HashTagAdapter<p> extends ArrayAdapter {

  private List<HashTag> tags;

  public HashTagAdapter(final Context context, final int resource,
                        final List tagList) {
    super(context, resource, tagList);
    tags = tagList;
  }

  @Override public View getView(final int position, View convertView, final ViewGroup parent) {
    // Inflate the layout
    View view = convertView;
    if (view == null) {
      // With no parent passed, the root layout's layout attributes are not applied to the row.
      view = LayoutInflater.from(getContext()).inflate(R.layout.row_suggest_tag, null);
    }
    // Fill the values
    final HashTag hashTag = tags.get(position);
    if (hashTag != null) {
      TextView tagView = (TextView) view.findViewById(R.id.row_tag_txt);

      tagView.setText(hashTag.getFormated());
    }

    return view;
  }

  @Override public int getCount() {
    return tags.size();
  }
}
