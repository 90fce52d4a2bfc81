/*
 * Binds dashboard rows to a list item layout with two sections and narrows them by a search
 * keyword. Each row is a map of string totals. The constructor stores the caller's list as both
 * the full list and the visible list, and getCount, getItem and getView read only the visible
 * list. DashboardFilter matches the keyword against each row's collect_today value. publishResults
 * then swaps in the matching list and calls notifyDataSetChanged, so the list redraws.
 */
package com.veldevik.veldevik.userdashboardpdtn;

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

public class DashboardAdapter extends BaseAdapter implements Filterable {
    /**
     * Static, so one inflater is shared by every adapter instance and is replaced each time the
     * constructor runs.
     */
    private static LayoutInflater inflater=null;
    private Activity activity;
    /**
     * The full, unfiltered rows. The filter searches this list rather than the visible one, so
     * filtering twice does not compound.
     */
    private ArrayList<HashMap<String,String>> allItems=null;
    /**
     * The rows shown now. This starts as the same list object as allItems, and publishResults
     * swaps it for the filtered list.
     */
    private ArrayList<HashMap<String,String>> visibleItems;

    private DashboardFilter filter;

    public DashboardAdapter(Activity activity, ArrayList<HashMap<String, String>> items) {
        this.activity = activity;

        this.allItems=items;
        this.visibleItems=allItems;

        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);


        // Creates the filter up front, so every later getFilter call returns this same instance.
        getFilter();
    }

    @Override
    public int getCount() {
       return visibleItems.size();
    }

    @Override
    public Filter getFilter() {
        if (filter==null)
           filter = new DashboardFilter();

        return filter;
    }

    @Override
    public Object getItem(int position) {
        return visibleItems.get(position);
    }

    @Override
    public long getItemId(int position) {

        // The id is the position in the visible list, so the same row gets a different id once
        // filtering changes that list.
        return position;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row view is reused as it is; a new layout is inflated only when convertView
        // is null.
        View vi = convertView;

        if(convertView == null)
            vi = inflater.inflate(R.layout.userdashboard_item, null);


        // row item layout - production totals
        TextView textViewToday = (TextView)vi.findViewById(R.id.textViewToday);
        TextView textViewWeekly = (TextView)vi.findViewById(R.id.textViewWeekly);
        TextView textViewMonthly = (TextView)vi.findViewById(R.id.textViewMonthly);
        TextView textViewAlltime = (TextView)vi.findViewById(R.id.textViewAlltime);

        //row item layout - donee totals
        TextView textViewTodayd = (TextView)vi.findViewById(R.id.textViewTodayd);
        TextView textViewWeeklyd = (TextView)vi.findViewById(R.id.textViewWeeklyd);
        TextView textViewMonthlyd = (TextView)vi.findViewById(R.id.textViewMonthlyd);
        TextView textViewAlltimed = (TextView)vi.findViewById(R.id.textViewAlltimed);


        // An out-of-range position keeps this empty map, whose get returns null for each key, so
        // each label shows its prefix followed by null.
        HashMap<String, String> row = new HashMap<String, String>();
        if(position < visibleItems.size())
            row = visibleItems.get( position );

        // Keys without a suffix fill the production labels, and the values are shown as received
        // after the currency prefix.
        textViewToday.setText("UGX "+row.get("collect_today"));
        textViewWeekly.setText("UGX "+row.get("collect_weekly"));
        textViewMonthly.setText("UGX "+row.get("collect_monthly"));
        textViewAlltime.setText("UGX "+row.get("all_collections"));

        // These d-suffixed keys hold the donee totals. showDoneeSummary merges them into the same
        // row map as the production totals.
        textViewTodayd.setText("UGX "+row.get("collect_todayd"));
        textViewWeeklyd.setText("UGX "+row.get("collect_weeklyd"));
        textViewMonthlyd.setText("UGX "+row.get("collect_monthlyd"));
        textViewAlltimed.setText("UGX "+row.get("all_collectionsd"));



        return vi;
    }




    private class DashboardFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence keyword) {
            FilterResults results = new FilterResults(); // Holds the results of a filtering operation in values
            ArrayList<HashMap<String, String>> filteredItems = new ArrayList<HashMap<String, String>>();

            if (allItems == null) {
                // saves the original data in allItems
                allItems = new ArrayList<HashMap<String, String>>(visibleItems);
            }

            // A null or empty keyword returns allItems itself, so the visible list becomes the
            // full list object again.
            if (keyword == null || keyword.length() == 0) {
                // set the Original result to return
                results.count = allItems.size();
                results.values = allItems;
            } else {
                // Lowercasing both keyword and value makes the match case-insensitive. For
                // example, keyword 150 keeps a row whose collect_today is 1500 and drops one
                // holding 2000.
                keyword = keyword.toString().toLowerCase();
                for (int i = 0; i < allItems.size(); i++) {

                    String todayTotal = allItems.get(i).get("collect_today");
                    if (todayTotal.toLowerCase().contains(keyword.toString())) {
                        filteredItems.add(allItems.get(i));
                    }
                }

                results.count = filteredItems.size();
                results.values = filteredItems;
            }

            return results;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Runs on the UI thread after performFiltering has run on a worker thread. The cast is
            // unchecked because FilterResults.values is typed as Object.
            visibleItems = (ArrayList<HashMap<String, String>>) results.values; // has the filtered values
            notifyDataSetChanged();  // notifies the data with new filtered values
        }
    }
}
