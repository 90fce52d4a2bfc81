/*
 * Adapts a list of string maps of dashboard totals to rows that each show four collection figures
 * and four remittance figures. displayedItems feeds getCount, getItem and getView, while
 * originalItems keeps the unfiltered list. ItemFilter computes a subset of originalItems and
 * publishResults swaps it into displayedItems before notifying the list view. The filter is
 * created once in the constructor and reused afterwards.
 */
package com.veldevik.veldevik.businessdashboard;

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

    private Activity activity;
    /**
     * Static, so all adapter instances share one inflater, which is replaced each time an adapter
     * is constructed.
     */
    private static LayoutInflater inflater = null;
    private ArrayList<HashMap<String, String>> displayedItems;
    /**
     * The unfiltered list that every search runs against. displayedItems is what the list view
     * shows, and the filter swaps it.
     */
    private ArrayList<HashMap<String, String>> originalItems = null;
    private ItemFilter filter;

    public DashboardAdapter(Activity a, ArrayList<HashMap<String, String>> summary) {
        activity = a;
        originalItems = summary;
        // Both fields start as the same list object, so the unfiltered data and the shown data are
        // identical until a filter result is published.
        displayedItems = summary;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Creates the filter up front, and later calls return this same ItemFilter instance.
        getFilter();
    }

    public int getCount() {
        return displayedItems.size();
    }

    public Object getItem(int position) {
        return displayedItems.get(position);
    }

    @Override
    public Filter getFilter() {
        if (filter == null)
            filter = new ItemFilter();

        return filter;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        // A recycled row is reused as it is, and only its texts are rewritten below.
        if (convertView == null) {
            vi = inflater.inflate(R.layout.businessdashboard_item, null);
        }

        TextView collect_today = vi.findViewById(R.id.textViewToday);
        TextView collect_weekly = vi.findViewById(R.id.textViewWeekly);
        TextView collect_monthly = vi.findViewById(R.id.textViewMonthly);
        TextView collect_alltime = vi.findViewById(R.id.textViewAlltime);

        TextView remit_today = vi.findViewById(R.id.textViewrToday);
        TextView remit_weekly = vi.findViewById(R.id.textViewrWeekly);
        TextView remit_monthly = vi.findViewById(R.id.textViewrMonthly);
        TextView remit_alltime = vi.findViewById(R.id.textViewrAlltime);

        HashMap<String, String> summary = new HashMap<String, String>();
        // A position beyond the displayed list gets an empty map, so each field shows the text
        // "null" produced by string concatenation.
        if (position < displayedItems.size()) {
            summary = displayedItems.get(position);
        }

        collect_today.setText("" + summary.get("collect_today"));
        collect_weekly.setText("" + summary.get("collect_weekly"));
        collect_monthly.setText("" + summary.get("collect_monthly"));
        collect_alltime.setText("" + summary.get("all_collections"));

        remit_today.setText("" + summary.get("remit_today"));
        remit_weekly.setText("" + summary.get("remit_weekly"));
        remit_monthly.setText("" + summary.get("remit_monthly"));
        remit_alltime.setText("" + summary.get("remit_all_time"));

        return vi;
    }

    private class ItemFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // NOTE: this function is *always* called from a background thread and can be used
            // to perform the actual filter of the data in whatever way is appropriate
            FilterResults results = new FilterResults();
            final ArrayList<HashMap<String, String>> list = new ArrayList();
            if (originalItems == null) {
                originalItems = new ArrayList(displayedItems);
            }

            if (constraint == null || constraint.length() == 0) {

                results.count = originalItems.size();
                // An empty query restores the full list, so clearing the search box shows all rows
                // again.
                results.values = originalItems;
            } else {


                // Matching is a case-insensitive substring test on collect_today only. For
                // example, the query "12" keeps a row whose collect_today is "1200".
                constraint = constraint.toString().toLowerCase();
                for (int i = 0; i < originalItems.size(); i++) {
                    String data = originalItems.get(i).get("collect_today");

                    if (data.toLowerCase().contains(constraint.toString())) {
                        list.add(originalItems.get(i));
                    }
                }

                results.count = list.size();
                results.values = list;


            }

            return results;
        }


        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint,
                                      FilterResults results) {
            // After this swap and the notify, getCount and getView work on the filtered list.
            displayedItems = (ArrayList<HashMap<String, String>>) results.values; // has the filtered values

            notifyDataSetChanged();
        }
    }
}
