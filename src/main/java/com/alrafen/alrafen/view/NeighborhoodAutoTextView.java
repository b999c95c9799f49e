/*
 * Neighborhood input that suggests City entries from the API while typing and blocks emoji. Each
 * text change runs the adapter's Filter off the UI thread. Queries of three or more characters
 * fetch matches synchronously, and publishResults swaps them in on the UI thread and opens the
 * drop-down. A clicked suggestion becomes the selection, and every later filtering pass clears it.
 */
package com.alrafen.alrafen.view;

import android.content.Context;
import android.os.Handler;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.Toast;

import com.alrafen.alrafen.R;
import com.alrafen.alrafen.model.Cities;
import com.alrafen.alrafen.model.City;

import java.io.IOException;
import java.util.ArrayList;

import retrofit2.Call;

import unnamed.AuthenticatedApiClient;

public class NeighborhoodAutoTextView extends AutoCompleteTextView implements AdapterView.OnItemClickListener
{
    /**
     * Set only by a suggestion click; read through getCity and null again after any edit.
     */
    private City selectedCity;
    private Handler handler;

    public NeighborhoodAutoTextView(Context context)
    {
        super(context);
        setupView(context);
    }

    public NeighborhoodAutoTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setupView(context);
    }

    public NeighborhoodAutoTextView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        setupView(context);
    }

    /**
     * Rejects an inserted chunk outright if any char in it is a surrogate or an other-symbol;
     * typing "ab" passes, while a chunk with an emoji in it is dropped whole.
     */
    InputFilter emojiFilter = new InputFilter() {

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

            for (int index = start; index < end; index++) {
                int type = Character.getType(source.charAt(index));

                if (type == Character.SURROGATE || type == Character.OTHER_SYMBOL) {
                    return "";
                }
            }

            return null;
        }
    };

    /**
     * The handler is bound to the constructing thread, normally the UI thread. The filters set
     * here replace any from XML attributes.
     */
    private void setupView(Context context)
    {
        setAdapter(new NeighborhoodAdapter(context, R.layout.autocomplete_row));
        handler = new Handler();
        setOnItemClickListener(this);

        setFilters(new InputFilter[]{emojiFilter});
    }

    /**
     * Always true, so even empty text starts a filtering pass, which resets the selection without
     * making a request.
     */
    @Override
    public boolean enoughToFilter()
    {
        return true;
    }

    public City getCity()
    {
        return selectedCity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // The adapter's getItem returns City, which makes this cast valid.
        selectedCity = (City) parent.getItemAtPosition(position);
    }

    /**
     * Suggestions live in cities and are written only by publishResults on the UI thread; the
     * worker thread builds a separate list.
     */
    class NeighborhoodAdapter extends ArrayAdapter implements Filterable
    {
        private ArrayList<City> cities = new ArrayList<>();
        private Call<Cities> pendingCall;

        public NeighborhoodAdapter(Context context, int textViewResourceId)
        {
            super(context, textViewResourceId);
        }

        @Override
        public int getCount()
        {
            return cities.size();
        }

        @Override
        public Object getItem(int position)
        {
            return getCityAt(position);
        }

        public City getCityAt(int index)
        {
            return cities.get(index);
        }

        @Override
        public Filter getFilter()
        {
            return new Filter()
            {
                @Override
                protected FilterResults performFiltering(CharSequence constraint)
                {
                    FilterResults filterResults = new FilterResults();
                    // Runs on a worker thread; clearing here means a stale selection never
                    // survives an edit.
                    selectedCity = null;

                    if (constraint != null && constraint.length() >= 3)
                    {
                        // Kept apart from cities until publishResults, on the view's thread.
                        ArrayList<City> found = fetchCities(constraint.toString());

                        if(found.size() == 0)
                        {
                            // Posted because this code runs off the UI thread.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getContext(), "No results found.", Toast.LENGTH_SHORT).show();
                                }
                            });
                        }

                        filterResults.values = found;
                        filterResults.count = found.size();
                    }

                    return filterResults;
                }

                @Override
                protected void publishResults(CharSequence constraint,FilterResults results)
                {
                    // Null values from a short query leave the old list in place.
                    if(results != null && results.values != null)
                    {
                        cities = (ArrayList<City>) results.values;
                    }
                    // Example: a query returning 4 cities calls notifyDataSetChanged; 0 cities, or
                    // a query under three characters, invalidates instead.
                    if(results != null && results.count > 0)
                    {
                        notifyDataSetChanged();
                    }
                    else
                    {
                        notifyDataSetInvalidated();
                    }

                    if(!isPopupShowing())
                    {
                        showDropDown();
                    }
                }
            };
        }

        /**
         * Blocks for the response on the filter thread, after cancelling the prior request. An
         * IOException or a null body gives an empty list.
         */
        public ArrayList<City> fetchCities(String query)
        {
            if(pendingCall != null)
                pendingCall.cancel();

            ArrayList<City> cities = null;
            pendingCall = AuthenticatedApiClient.getApi().getCities(query);

            try
            {
                Cities response = pendingCall.execute().body();
                if(response != null)
                    cities = response.getCities();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }

            if(cities == null)
                cities = new ArrayList<>();

            return cities;
        }
    }
}
