/*
 * Backs a searchable ListView of packages using the touch_paypdtn_item layout, with package_name
 * shown in the name view and package_description in the location view. The unfiltered rows live in
 * originalItems and the rows on screen in items. PackageListFilter returns rows whose name or
 * description contains the query, ignoring case, and publishResults installs that list and
 * refreshes the view. An empty or null query restores all rows.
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

public class PackageListAdapter extends BaseAdapter implements Filterable {

    private Activity activity;
    private ArrayList<HashMap<String, String>> items;
    /**
     * This starts as the caller's own list, shared with items, so filtering never removes rows
     * from it. The null branch in performFiltering copies items only if this is null.
     */
    private ArrayList<HashMap<String, String>> originalItems=null;
    private PackageListFilter filter;
    /**
     * Static, so the inflater from the most recently built adapter is used by all of them.
     */
    private static LayoutInflater inflater=null;


    public PackageListAdapter(Activity a, ArrayList<HashMap<String, String>> items)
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
            filter = new PackageListFilter();
        }
        return filter;
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, so an id refers to a different row after filtering.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View vi=convertView;

        // A new row view is inflated only when none is offered for recycling.
        if(convertView==null)
            vi = inflater.inflate(R.layout.touch_paypdtn_item, null);

        TextView textViewName = vi.findViewById(R.id.textViewName);
        TextView textViewDescription = vi.findViewById(R.id.textViewDescription);
        TextView textViewLocation = vi.findViewById(R.id.textViewLocation);

        // An out-of-range position yields an empty map, and concatenating null shows the word null
        // in both views.
        HashMap<String, String> item = new HashMap<String, String>();
        if(position < items.size()) {
            item = items.get(position);
        }

        textViewName.setText(""+item.get("package_name"));
        textViewLocation.setText(""+item.get("package_description"));

        return vi;
    }



    private class PackageListFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            String filterName;
            String filterDescription;
            ArrayList<HashMap<String, String>> filteredItems = new ArrayList<HashMap<String, String>>();


            if(originalItems == null) {
                originalItems= new ArrayList<HashMap<String, String>>(items);
            }

            //No Filter
            if (constraint == null || constraint.length() == 0) {
                results.count = originalItems.size();
                results.values = originalItems;

            } else {

                // Lowercasing the query once and each field per check makes matching
                // case-insensitive; for example, "MONTH" finds "monthly package".
                constraint = constraint.toString().toLowerCase();
                for (int i = 0; i < originalItems.size(); i++) {
                    // Filter by package name or description
                    filterName = originalItems.get(i).get("package_name");
                    filterDescription = originalItems.get(i).get("package_description");

                    // Only a name miss leads to the description check, so each row appears once.
                    // Every row needs package_name, and rows without a name match also need
                    // package_description.
                    if (filterName.toLowerCase().contains(constraint.toString())) {
                        filteredItems.add(originalItems.get(i));
                    } else if (filterDescription.toLowerCase().contains(constraint.toString())) {
                        filteredItems.add(originalItems.get(i));
                    }
                }


                // Process filtered values if any
                results.count = filteredItems.size();
                // Zero matches give an empty list, and the ListView shows nothing until the query
                // changes.
                results.values = filteredItems;
            }
            return results;
        }



        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {

            // Delivered on the UI thread; only items changes, so originalItems remains the full
            // set for later queries.
            items = (ArrayList<HashMap<String, String>>) results.values;
            notifyDataSetChanged();
        }




    }




}
