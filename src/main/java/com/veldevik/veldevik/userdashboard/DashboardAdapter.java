/*
 * Shows rows of four collection totals (today, weekly, monthly and all-time), each row a map of
 * string keys to string values, in a list view that can be narrowed by a text filter. The adapter
 * keeps two lists: items, the full set, and filteredItems, the list that getCount, getItem and
 * getView read. The inner filter builds its result from items and matches the search text against
 * each row's "collect_today" value. publishResults then swaps that result into filteredItems and
 * refreshes the list.
 */
package com.veldevik.veldevik.userdashboard;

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

public class DashboardAdapter extends BaseAdapter implements Filterable{
    /**
     * Static, so it is shared by every adapter instance, and each constructor call replaces it.
     */
    private static LayoutInflater inflater=null;
    private Activity activity;
    private DashboardFilter filter;
    private ArrayList<HashMap<String,String>> filteredItems;
    private ArrayList<HashMap<String,String>> items = null;

    public DashboardAdapter(Activity a, ArrayList<HashMap<String, String>> d) {
        activity = a;
        items = d;
        // Both fields start as the same list, so before any filtering the full data is shown, and
        // an empty search restores exactly that list.
        filteredItems = d;
        inflater = (LayoutInflater)activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Creates the filter up front so later getFilter calls return the same instance.
        getFilter();
    }
    @Override
    public int getCount() {return filteredItems.size();}
    @Override
    public Filter getFilter() {
        if (filter == null){
            filter = new DashboardFilter();
        }

        return filter;
    }
    @Override
    public Object getItem(int i) {return filteredItems.get(i);}
    @Override
    public long getItemId(int i) {
        // The id is just the position in the current filtered list, so the same row gets a
        // different id after a filter changes the list.
        return i;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi=convertView;
        // Reuses a recycled row view when the list offers one and inflates the layout only when
        // there is none.
        if(convertView==null)
            vi = inflater.inflate(R.layout.userdashboard_item, null);

        TextView todayTextView = vi.findViewById(R.id.textViewToday);
        TextView weeklyTextView = vi.findViewById(R.id.textViewWeekly);
        TextView monthlyTextView = vi.findViewById(R.id.textViewMonthly);
        TextView allTextView = vi.findViewById(R.id.textViewAlltime);


        HashMap<String,String> row = new HashMap<String,String>();
        // If the position is outside the filtered list, row stays an empty map, and each label
        // shows the text "null" because ""+null yields "null".
        if(position < filteredItems.size())
        {
            row = filteredItems.get(position);
        }
        todayTextView.setText(""+row.get("collect_today"));
        weeklyTextView.setText(""+row.get("collect_weekly"));
        monthlyTextView.setText(""+row.get("collect_monthly"));
        allTextView.setText(""+row.get("all_collections"));

        return vi;
    }

    private class DashboardFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            ArrayList<HashMap<String , String> > filteredRows = new ArrayList<HashMap<String , String>>();
            if (items == null) {
                // keep a copy of the original data
                items = new ArrayList<HashMap<String,String>>(filteredItems);
            }
            // if the constraint (search string) matches, we store it in filteredRows
            if (constraint == null || constraint.length() == 0) {
                // set the Original result to return
                results.count = items.size();
                results.values = items;
            } else {
                // Both the search text and each row value are lower-cased, so the match ignores
                // case. With digits, typing "50" keeps a row whose today value is "1500" and drops
                // one with "300".
                String filterString = constraint.toString().toLowerCase();
                for (int i = 0; i < items.size(); i++) {
                    String todayTotal = items.get(i).get("collect_today");
                    if (todayTotal.toLowerCase().contains(filterString.toString())) {
                        filteredRows.add(items.get(i));
                    }
                }
                // set the Filtered result to return
                results.count = filteredRows.size();
                results.values = filteredRows;
            }
            return results;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void  publishResults(CharSequence constraint, FilterResults results) {
            // Now we have to inform the adapter about the new list filtered
            filteredItems = (ArrayList<HashMap<String,String>>) results.values;
            // Makes the list view call getCount and getView again against the new filteredItems.
            notifyDataSetChanged();

        }

    }

}
