/*
 * Backs a searchable ListView of businesses: each row is a map whose business_name and
 * business_location values fill the touch_paypdtn_item layout. The full list is kept in
 * originalItems and the shown list in items. BusinessFilter builds a case-insensitive match list
 * from originalItems, and publishResults swaps it into items and redraws. An empty query brings
 * back the full list.
 */
package com.veldevik.veldevik.tap2paypdtn;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.veldevik.veldevik.R;

import java.util.ArrayList;
import java.util.HashMap;

public class BusinessAdapter extends BaseAdapter implements Filterable {

    private Activity activity;
    private ArrayList<HashMap<String, String>> items;
    /**
     * This is the same list object the caller passed, so filtering never removes rows from it; the
     * copy in performFiltering is made only if this is null.
     */
    private ArrayList<HashMap<String, String>> originalItems=null;
    private BusinessFilter filter;
    /**
     * Static, so each new adapter overwrites the inflater that all instances share.
     */
    private static LayoutInflater inflater=null;


    public BusinessAdapter(Activity a, ArrayList<HashMap<String, String>> items)
    {
        this.activity = a;
        this.originalItems = items;
        this.items = items;
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Initiating the Filter
        getFilter();
    }

    @Override
    public int getCount() {

        return items.size();
    }

    @Override
    public Filter getFilter() {
        if (filter == null) {
            filter = new BusinessFilter();
        }
        return filter;
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions in the current, possibly filtered, list.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View vi=convertView;

        // Inflates a row only when the ListView has no recycled view to reuse.
        if(convertView==null)
            vi = inflater.inflate(R.layout.touch_paypdtn_item, null);

        TextView textViewName = vi.findViewById(R.id.textViewName);
        TextView textViewDescription = vi.findViewById(R.id.textViewDescription);
        TextView textViewLocation = vi.findViewById(R.id.textViewLocation);

        // A position past the end of items falls back to an empty map, and "" + null then shows
        // the text null.
        HashMap<String, String> item = new HashMap<String, String>();
        if(position < items.size()) {
            item = items.get(position);
        }

        textViewName.setText(""+item.get("business_name"));
        textViewLocation.setText(""+item.get("business_location"));

        return vi;
    }



    private class BusinessFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            String filterName;
            String filterLocation;
            ArrayList<HashMap<String, String>> filteredItems = new ArrayList<HashMap<String, String>>();


            if(originalItems == null) {
                originalItems= new ArrayList<HashMap<String, String>>(items);
            }

            //No Filter
            if (constraint == null || constraint.length() == 0) {
                results.count = originalItems.size();
                results.values = originalItems;

            } else {

                // Lowercased once, so each test below is a case-insensitive substring match; for
                // example, the query "Sto" finds the location "main store".
                constraint = constraint.toString().toLowerCase();
                for (int i = 0; i < originalItems.size(); i++) {
                    // Filter by business name or location
                    filterName = originalItems.get(i).get("business_name");
                    filterLocation = originalItems.get(i).get("business_location");

                    // The else-if adds a row at most once even when both fields match.
                    // business_name must be non-null in every row, and business_location in each
                    // row whose name does not match.
                    if (filterName.toLowerCase().contains(constraint.toString())) {
                        filteredItems.add(originalItems.get(i));
                    } else if (filterLocation.toLowerCase().contains(constraint.toString())) {
                        filteredItems.add(originalItems.get(i));
                    }
                }

                // Process filtered values if any
                results.count = filteredItems.size();
                results.values = filteredItems;
            }
            return results;
        }



        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {

            // Runs on the UI thread after performFiltering. Only items is replaced, so
            // originalItems stays complete for the next query.
            items = (ArrayList<HashMap<String, String>>) results.values;
            notifyDataSetChanged();
        }




    }




}
