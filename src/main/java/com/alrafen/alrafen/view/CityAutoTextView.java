/*
 * City input with server-backed suggestions and emoji-free typing. Text changes run the adapter's
 * Filter on a worker thread, which fetches cities from the API for three or more characters and
 * hands them to publishResults on the UI thread to refresh the drop-down. Clicking a suggestion
 * stores it as the selected city, and every new filtering pass clears that selection. searchCities
 * is a separate one-shot lookup through a second endpoint that takes the first match and detaches
 * the adapter.
 */
package com.alrafen.alrafen.view;

import android.content.Context;
import android.os.Handler;
import android.os.StrictMode;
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

public class CityAutoTextView extends AutoCompleteTextView implements AdapterView.OnItemClickListener
{
    /**
     * Null until a suggestion is clicked or searchCities finds a match; each filtering pass resets
     * it to null from off the UI thread.
     */
    public City selectedCity;
    /**
     * Created in setupView on the constructing thread, so posted work runs there; it carries
     * results and toasts back from worker threads.
     */
    private Handler handler;

    public CityAutoTextView(Context context)
    {
        super(context);
        setupView(context);
    }

    public CityAutoTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setupView(context);
    }

    public CityAutoTextView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        setupView(context);
    }

    /**
     * Drops the whole inserted chunk when any char in it is a surrogate or an other-symbol;
     * returning "" inserts nothing, null keeps the input unchanged. Example: pasting "Rome"
     * followed by an emoji inserts nothing at all, since the emoji's surrogate halves match.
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
     * setFilters swaps the whole filter array, so any length limit set from XML attributes no
     * longer applies.
     */
    public void setupView(Context context)
    {
        setAdapter(new CityAdapter(context, R.layout.autocomplete_row));
        handler = new Handler();
        setOnItemClickListener(this);

        setFilters(new InputFilter[]{emojiFilter});

        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
    }

    /**
     * Lets filtering start at any text length, even empty; the filter itself skips the network
     * under three characters and then publishes an empty result.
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
        // getItemAtPosition reaches CityAdapter.getItem, which returns a City, so the cast holds.
        selectedCity = (City) parent.getItemAtPosition(position);
    }

    /**
     * Takes the first result as the selection and shows its formatted name. With the adapter
     * removed, later typing no longer queries suggestions. With no results, the selection and text
     * stay as they were. The request runs on a thread of its own, and the result is applied on
     * the view's thread.
     */
    public void searchCities(final String s)
    {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Blocking network call, which is why it runs on the new thread.
                final ArrayList<City> cities = fetchLocalCities(s);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        getAdapter();
                        // Detaching the adapter before setText keeps the text change from starting
                        // a filtering pass, which would clear selectedCity right after it is set.
                        setAdapter(null);

                        if(cities.size()>0)
                        {
                            selectedCity = cities.get(0);
                            setText(selectedCity.getFormattedName());
                        }

                        dismissDropDown();
                    }
                });
            }
        }).start();
    }

    /**
     * Blocks until the response arrives; searchCities calls it from a worker thread. An
     * IOException or a null body yields an empty list.
     */
    public ArrayList<City> fetchLocalCities(String query)
    {
        ArrayList<City> cities = new ArrayList<>();
        Call<Cities> callCells = AuthenticatedApiClient.getApi().getLocalCity(query);

        try
        {
            Cities response = callCells.execute().body();
            if(response != null)
                cities = response.getCities();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        return cities;
    }

    public class CityAdapter extends ArrayAdapter implements Filterable
    {
        /**
         * Current suggestions, replaced only in publishResults on the UI thread, where getCount
         * and getItem read them.
         */
        private ArrayList<City> cities = new ArrayList<>();
        /**
         * Last request issued, kept so the next query can cancel it.
         */
        private Call<Cities> pendingCall;

        public CityAdapter(Context context, int textViewResourceId)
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
                    // Runs for every pass, short ones included, so any edit clears the selection.
                    selectedCity = null;

                    if (constraint != null && constraint.length() >= 3)
                    {
                        // Kept apart from cities until publishResults, on the view's thread.
                        ArrayList<City> found = fetchCities(constraint.toString());

                        if(found.size() == 0)
                        {
                            // Toasts must be shown on the UI thread, hence the post.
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
                    // Short queries leave values null, so the previous cities stay in place while
                    // the list is invalidated.
                    if(results != null && results.values != null)
                    {
                        cities = (ArrayList<City>) results.values;
                    }
                    // Zero results invalidate the list; the drop-down is still shown below, even
                    // when empty.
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

        public ArrayList<City> fetchCities(String query)
        {
            // Cancels the previous request object before replacing it.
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

            // A null body or a failed request becomes an empty list, which performFiltering
            // reports with a toast.
            if(cities == null)
                cities = new ArrayList<>();

            return cities;
        }
    }
}
