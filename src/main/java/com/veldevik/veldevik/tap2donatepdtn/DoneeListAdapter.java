/*
 * Adapts a list of donee records, each a map of string fields, for an Android list view, and
 * filters them by text typed against title or goal. The constructor points both the full list and
 * the visible list at the same records. Filtering builds a new match list from the full list, and
 * publishResults swaps it in as the visible list and refreshes the view. getCount, getItem and
 * getView all read the visible list, so every row reflects the latest filter result.
 */
package com.veldevik.veldevik.tap2donatepdtn;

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

public class DoneeListAdapter extends BaseAdapter implements Filterable {
    private Activity activity;
    /**
     * Source list that every filter pass searches. visibleItems refers to this same list until a
     * filter result replaces it.
     */
    private ArrayList<HashMap<String, String>> allItems = null;
    private ArrayList<HashMap<String, String>> visibleItems;
    /**
     * Static, so all adapter instances share whichever inflater the most recent constructor
     * stored.
     */
    private static LayoutInflater inflater = null;
    private DoneeFilter filter;

    public DoneeListAdapter(Activity act, ArrayList<HashMap<String, String>> items) {
        activity = act;
        allItems = items;
        visibleItems = items;

        inflater = (LayoutInflater) activity.
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Creates the filter up front. getFilter caches it, so later calls return this same
        // instance.
        getFilter();

    }
    @Override
    public int getCount() {
        return visibleItems.size();
    }

    @Override
    public Filter getFilter() {
        if (filter == null) {
            filter = new DoneeFilter();
        }


        return filter;
    }

    @Override
    public Object getItem(int i) {
        return visibleItems.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The row position serves as the id, so ids change whenever filtering changes the visible
        // list.
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        // A new row is inflated only when no recycled view is passed in. A recycled row is simply
        // rebound below.
        if (convertView == null)
            vi = inflater.inflate(R.layout.donate_pay_item, null);

        TextView title = (TextView) vi.findViewById(R.id.textViewTitle);
        TextView goal = (TextView) vi.findViewById(R.id.textViewDescription);
        TextView amount = (TextView) vi.findViewById(R.id.textViewAmountCollected);
        TextView goalAmount = (TextView) vi.findViewById(R.id.textViewGoalAmount);
        TextView date = (TextView) vi.findViewById(R.id.textViewDate);
        TextView contact = (TextView) vi.findViewById(R.id.textViewDoneeContact);


        HashMap<String, String> donee = new HashMap<String, String>();
        // An out-of-range position keeps the empty map in place of a record.
        if (position < visibleItems.size()) {
            donee = visibleItems.get(position);
        }

        // Setting all values in listview
        title.setText("" + donee.get("donee_title"));
        goal.setText("" + donee.get("donee_goal"));
        // The stored text is parsed as a long and formatted with the comma and space flags. In a
        // comma-grouping locale, "1500000" shows as " 1,500,000", with a leading space for values
        // that are not negative.
        goalAmount.setText(String.format("%, d",Long.parseLong("" + donee.get("donee_goal_amount"))));
        amount.setText(String.format("%, d", Long.parseLong("" + donee.get("donee_goal_current"))));
        // days_left is shown as given, with a suffix; for example "12" shows as "12 days left".
        date.setText(donee.get("days_left") + " days left");
        contact.setText("RSVP: "+ donee.get("donee_contact"));



        return vi;
    }

    /**
     * Case-insensitive substring filter over each record's donee_title and donee_goal.
     */
    private class DoneeFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            FilterResults results = new FilterResults();

            // We implement here the filter logic
            String goal;
            ArrayList<HashMap<String, String>> newArrFilter = new ArrayList<HashMap<String, String>>();
            // Fallback that copies the visible list when no full list is held, so later passes
            // search a fixed snapshot.
            if (allItems == null) {
                allItems = new ArrayList<HashMap<String, String>>(visibleItems);// saves the original data
            }

            // An empty or null query yields the full list itself as the result, not a copy.
            if (constraint == null || constraint.length() == 0) {

                // No filter implemented we return all the list
                results.values = allItems;
                results.count = allItems.size();
            } else {
                // The query is lowercased once, and each field is lowercased per record, so
                // "SCHOOL" matches a title "School Fees".
                constraint = constraint.toString().toLowerCase();
                for (int i = 0; i < allItems.size(); i++) {
                    // Get Passed value from Adapter
                    String title = allItems.get(i).get("donee_title");
                    goal = allItems.get(i).get("donee_goal");
                    // The else-if adds a record at most once, even when both its title and its
                    // goal match.
                    if (title.toLowerCase().contains(constraint.toString()))  {
                        newArrFilter.add(allItems.get(i));
                    } else if (goal.toLowerCase().contains(constraint.toString()))  {
                        newArrFilter.add(allItems.get(i));
                    }
                }
                results.count = newArrFilter.size();
                results.values = newArrFilter;

            }
            return results;

        }

        @Override
        protected void publishResults(CharSequence constraint,FilterResults results) {


            // Replaces the visible list with the filter result, then notifies the view so it
            // re-reads getCount and getView.
            visibleItems = (ArrayList<HashMap<String, String>>) results.values;

            notifyDataSetChanged();

        }

    }
}
