package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * ArrayAdapter that inflates one layout resource per row and passes each row view and its item to
 * a ViewBinder to fill in.
 */
public class BindingArrayAdapter<T> extends ArrayAdapter<T> {

    public interface ViewBinder<T> {
        void bind(View view, T item);
    }

    private LayoutInflater inflater;
    private int layoutResource;
    private int itemCountOverride = 0;
    private ViewBinder<T> binder;

    public BindingArrayAdapter(Context context, int resource, ViewBinder<T> binder) {
        super(context, resource);
        layoutResource = resource;
        inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.binder = binder;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled views come back with the previous item's values, so the binder must set every
        // field it uses on each call.
        View view = convertView == null ? inflater.inflate(layoutResource, parent, false) : convertView;
        binder.bind(view, getItem(position));
        return view;
    }

    @Override
    public int getCount() {
        // 0 means no override. Any other value is reported as is, even one larger than the number
        // of stored items.
        return (itemCountOverride != 0) ? itemCountOverride : super.getCount();
    }

    /**
     * Overrides the item count reported by {@link #getCount()}; 0 uses the real count.
     *
     * @param itemCount the count to report
     */
    public void setItemCountOverride(int itemCount) {
        itemCountOverride = itemCount;
    }

    /**
     * Sets the height of a listview to the summed heights of its items and dividers.
     *
     * @param list the listview to resize
     * @return true if the list had an adapter and was resized
     */
    public boolean fitHeightToItems(ListView list) {
        ListAdapter listAdapter = list.getAdapter();
        boolean measured = false;

        if(listAdapter != null) {
            int totalHeight = 0;
            int numberOfItems = listAdapter.getCount();

            for (int itemPos = 0; itemPos < numberOfItems; itemPos++) {
                // With a null convertView, each call inflates a fresh row that is used only for
                // its height.
                View item = listAdapter.getView(itemPos, null, list);

                // Reads the row's declared layout height. A row that declares wrap_content or
                // match_parent (negative constants) is measured for its natural height instead.
                int itemHeight = item.getLayoutParams().height;
                if (itemHeight < 0) {
                    item.measure(0, 0);
                    itemHeight = item.getMeasuredHeight();
                }
                totalHeight += itemHeight;
            }

            // n rows have n - 1 dividers between them, and no rows none. For example, 3 rows of
            // 100 with a divider of 2 give 304.
            totalHeight += list.getDividerHeight() * Math.max(numberOfItems - 1, 0);

            ViewGroup.LayoutParams params = list.getLayoutParams();
            params.height = totalHeight;
            list.setLayoutParams(params);
            list.requestLayout();
            measured = true;
        }

        return measured;
    }
}
