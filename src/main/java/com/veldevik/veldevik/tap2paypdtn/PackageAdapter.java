/*
 * Backs a searchable ListView of packages in the touch_paypdtn_item row layout, with package_name
 * in the name view and package_description in the location view. The complete rows stay in
 * originalItems while items holds what is shown. PackageFilter keeps rows whose name or
 * description contains the query, ignoring case, and publishResults swaps that list in and
 * redraws. Clearing the query brings back the full list.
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

public class PackageAdapter extends BaseAdapter implements Filterable {

    private Activity activity;
    private ArrayList<HashMap<String, String>> items;
    /**
     * This is the same list object as items until the first filter result is published; the copy
     * in performFiltering is made only if this is null.
     */
    private ArrayList<HashMap<String, String>> originalItems=null;
    private PackageFilter filter;
    /**
     * Shared by every instance and reset by each constructor call.
     */
    private static LayoutInflater inflater=null;


    public PackageAdapter(Activity a, ArrayList<HashMap<String, String>> items)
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
            filter = new PackageFilter();
        }
        return filter;
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are positions in items, so they shift as the filter narrows the list.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View vi=convertView;

        // Reuses convertView when the ListView supplies one and inflates a new row otherwise.
        if(convertView==null)
            vi = inflater.inflate(R.layout.touch_paypdtn_item, null);

        TextView textViewName = vi.findViewById(R.id.textViewName);
        TextView textViewDescription = vi.findViewById(R.id.textViewDescription);
        TextView textViewLocation = vi.findViewById(R.id.textViewLocation);

        // If position is beyond items, an empty map is used and both views show the text null.
        HashMap<String, String> item = new HashMap<String, String>();
        if(position < items.size()) {
            item = items.get(position);
        }

        textViewName.setText(""+item.get("package_name"));
        textViewLocation.setText(""+item.get("package_description"));

        return vi;
    }



    private class PackageFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            String filterName;
            String filterDescription;
            ArrayList<HashMap<String, String>> filteredPackages = new ArrayList<HashMap<String, String>>();


            if(originalItems == null) {
                originalItems= new ArrayList<HashMap<String, String>>(items);
            }

            //No Filter
            if (constraint == null || constraint.length() == 0) {
                results.count = originalItems.size();
                results.values = originalItems;

            } else {

                // The query is lowercased once and each row's fields per comparison, so "gold"
                // also finds "Gold Plan".
                constraint = constraint.toString().toLowerCase();
                for (int i = 0; i < originalItems.size(); i++) {
                    // Filter by package name or description
                    filterName = originalItems.get(i).get("package_name");
                    filterDescription = originalItems.get(i).get("package_description");

                    // The description is checked only when the name misses, so no row is added
                    // twice. package_name must be present in every row, and package_description in
                    // rows whose name does not match.
                    if (filterName.toLowerCase().contains(constraint.toString())) {
                        filteredPackages.add(originalItems.get(i));
                    } else if (filterDescription.toLowerCase().contains(constraint.toString())) {
                        filteredPackages.add(originalItems.get(i));
                    }
                }

                 // Process filtered values if any
                results.count = filteredPackages.size();
                // An empty list here means nothing matched, and the ListView then shows no rows.
                results.values = filteredPackages;
            }
            return results;
        }



        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {

            // Applied on the UI thread; originalItems is left as it was, so a later query still
            // searches every package.
            items = (ArrayList<HashMap<String, String>>) results.values;
            notifyDataSetChanged();
        }




    }




}
