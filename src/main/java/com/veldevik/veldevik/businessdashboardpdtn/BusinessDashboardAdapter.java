/*
 * Feeds a ListView with dashboard rows, each a map of string keys to string totals, and writes
 * four collection and four remittance figures from a row into the text views of one item layout.
 * The constructor points both the unfiltered list and the shown list at the same rows. getCount,
 * getItem and getView read the shown list, while the inner filter searches the unfiltered one. The
 * filter builds its match list in performFiltering, then publishResults swaps it in as the shown
 * list and asks the ListView to redraw.
 */
package com.veldevik.veldevik.businessdashboardpdtn;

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

public class BusinessDashboardAdapter extends BaseAdapter implements Filterable {

    /**
     * Static, so one inflater is shared by every instance of this adapter; each constructor call
     * replaces it with the one from the activity passed in.
     */
    private static LayoutInflater inflater = null;
    /**
     * Unfiltered source list that every filter pass searches; the constructor sets it to the same
     * list object as displayedItems.
     */
    private ArrayList<HashMap<String, String>> originalItems=null;
    private ArrayList<HashMap<String, String>> displayedItems;
    private BusinessDashboardFilter filter;
    private Activity context;

    public BusinessDashboardAdapter(Activity mainActivity, ArrayList<HashMap<String, String>> rows) {
        this.context = mainActivity;
        this.originalItems = rows;
        this.displayedItems = rows;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Creates the filter up front so the field is already set before the first search.
        getFilter();
    }

    @Override
    public int getCount() {
        return displayedItems.size();
    }

    @Override
    public Filter getFilter() {
        if (filter == null)
            filter = new BusinessDashboardFilter();
        return filter;
    }

    @Override
    public Object getItem(int pos) {
        return displayedItems.get(pos);
    }

    @Override
    public long getItemId(int pos) {
        return pos;
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
        final View vi;
        // Inflates only when the list offers no recycled row; a recycled view already has this
        // layout and only needs new text.
        if (convertView == null)
            vi = inflater.inflate(R.layout.businessdashboard_item, null);
        else
            vi = convertView;
        TextView collectToday = vi.findViewById(R.id.textViewToday);
        TextView collectWeekly = vi.findViewById(R.id.textViewWeekly);
        TextView collectMonthly = vi.findViewById(R.id.textViewMonthly);
        TextView collectAllTime = vi.findViewById(R.id.textViewAlltime);
        TextView remitToday = vi.findViewById(R.id.textViewrToday);
        TextView remitWeekly = vi.findViewById(R.id.textViewrWeekly);
        TextView remitMonthly = vi.findViewById(R.id.textViewrMonthly);
        TextView remitAllTime = vi.findViewById(R.id.textViewrAlltime);

        // Falls back to an empty map when pos is past the shown list, so every lookup below
        // returns null.
        HashMap<String, String> item = new HashMap<String, String>();
        if(pos < displayedItems.size())
            item = displayedItems.get(pos);

        // Concatenating with an empty string turns a missing key into the text "null", so an
        // absent figure shows as null rather than throwing.
        collectToday.setText("" + item.get("collect_today"));
        collectWeekly.setText("" + item.get("collect_weekly"));
        collectMonthly.setText("" + item.get("collect_monthly"));
        collectAllTime.setText("" + item.get("all_collections"));
        remitToday.setText("" + item.get("remit_today"));
        remitWeekly.setText("" + item.get("remit_weekly"));
        remitMonthly.setText("" + item.get("remit_monthly"));
        remitAllTime.setText("" + item.get("remit_all_time"));
        return vi;
    }

    private class BusinessDashboardFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            ArrayList<HashMap<String, String>> filteredItems = new ArrayList<>();

            if (originalItems == null)
                originalItems = new ArrayList<>(displayedItems);

            // An empty or null query restores the full source list itself, not a copy.
            if (constraint == null || constraint.length() == 0) {
                results.count = originalItems.size();
                results.values = originalItems;
            } else {
                // Only collect_today is searched, lowercased on both sides so matching ignores
                // case; for example the query "50" keeps a row whose collect_today is "1500".
                constraint = constraint.toString().toLowerCase();
                for (int i = 0; i < originalItems.size(); i++) {
                    String data = originalItems.get(i).get("collect_today");

                    if (data.toLowerCase().contains(constraint.toString()))
                        filteredItems.add(originalItems.get(i));
                }
                results.count = filteredItems.size();
                results.values = filteredItems;
            }
            return results;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint,
                                      FilterResults results) {
            // Runs on the main thread; replacing displayedItems and notifying makes getCount and
            // getView read the new list on the next redraw.
            displayedItems = (ArrayList<HashMap<String, String>>) results.values;
            notifyDataSetChanged();
        }
    }
}
