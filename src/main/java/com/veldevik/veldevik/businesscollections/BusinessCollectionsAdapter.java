/*
 * Backs a list of collection requests, each a map of string fields, and narrows what is displayed
 * with a case-insensitive text search. The adapter keeps two lists: allItems holds the full data
 * given at construction, and shownItems holds the subset that getCount, getItem and getView read.
 * CollectionsFilter builds a new subset from allItems off the UI thread, and publishResults swaps
 * it into shownItems and redraws. Every search therefore starts from the full list, not from the
 * previous result.
 */
package com.veldevik.veldevik.businesscollections;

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

/**
 * Adapter listing business collection requests, filterable by note, host and model.
 */

public class BusinessCollectionsAdapter extends BaseAdapter implements Filterable {
    /**
     * Static, so every adapter instance shares it, and each new constructor call replaces it.
     */
    private static LayoutInflater inflater = null;
    private CollectionsFilter filter;
    /**
     * The full, unfiltered data; performFiltering reads from here, so both narrowing and widening
     * a query work.
     */
    private ArrayList<HashMap<String,String>> allItems = null;
    private Activity activity;
    /**
     * The rows currently displayed; this starts as the same list object as allItems and is
     * replaced whole by each filter result.
     */
    private ArrayList<HashMap<String,String>> shownItems;

    public BusinessCollectionsAdapter(Activity a, ArrayList<HashMap<String,String>> d) {
        activity = a;
        allItems = d;
        shownItems = d;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Creates the filter up front so that later getFilter calls return this same instance.
        getFilter();
    }

    public int getCount() { return shownItems.size();}

    public Filter getFilter() {
        if (filter == null) {
            filter = new CollectionsFilter();
        }
        return filter;
    }

    public Object getItem(int position) {
        return shownItems.get(position);
    }

    public long getItemId(int position) {
        // The row index doubles as the id, so ids shift whenever a filter changes the visible
        // rows.
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        // A new row is inflated only when the list has no recycled view to reuse.
        if (convertView == null) {
            vi = inflater.inflate(R.layout.businesscollection_item, null);
        }

        TextView amount   = vi.findViewById(R.id.textViewAmount);
        TextView partyid    = vi.findViewById(R.id.textViewDescription);
        TextView pub_date   = vi.findViewById(R.id.textViewDate);
        TextView host    = vi.findViewById(R.id.textViewHost);
        TextView note    = vi.findViewById(R.id.textViewReason);
        TextView model    = vi.findViewById(R.id.textViewModed);

        HashMap<String, String> attr = new HashMap<>();

        // An out-of-range position leaves attr as an empty map instead of throwing.
        if (position < shownItems.size()) {
            attr = shownItems.get(position);
        }


        // Appending an empty string turns each value into text; a key absent from the map is shown
        // as the word null.
        amount.setText(attr.get("amount") + "");
        partyid.setText(attr.get("partyId") + "");
        note.setText(attr.get("payeeNote") + "");
        model.setText(attr.get("model") + "");
        host.setText(attr.get("host") + "");
        pub_date.setText(attr.get("pub_date") + "");
        return vi;

    }

    private class CollectionsFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            ArrayList<HashMap<String,String>> temp = new ArrayList<>();
            if (allItems == null) {
                allItems = new ArrayList<>(shownItems);
            }
            if (constraint != null && constraint.length() != 0) {
                // The query is lowercased once and each field is lowercased before contains, so
                // matching ignores case; for example, "Ab" becomes "ab" and matches a host
                // "LabHost".
                constraint = constraint.toString().toLowerCase();
                for (int i = 0; i < allItems.size(); i++) {
                    String note = allItems.get(i).get("payeeNote");
                    String host = allItems.get(i).get("host");
                    String model = allItems.get(i).get("model");
                    // each item is added at most once, even if several fields match
                    if (note.toLowerCase().contains(constraint.toString())) {
                        temp.add(allItems.get(i));
                    } else if (host.toLowerCase().contains(constraint.toString())) {
                        temp.add(allItems.get(i));
                    } else if (model.toLowerCase().contains(constraint.toString())) {
                        temp.add(allItems.get(i));
                    }
                }



                results.count = temp.size();
                results.values = temp;
            } else
                {
                    // A null or empty query returns the whole of allItems, which clears any
                    // earlier narrowing.
                    results.count = allItems.size();
                    results.values = allItems;
                }

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Runs on the UI thread, so replacing shownItems and then notifying keeps the list
            // view and getCount in step.
            shownItems = (ArrayList<HashMap<String, String>>) results.values;
            notifyDataSetChanged();
        }
    }
}
