/*
 * Backs a list of payment requests, each a map of string keys to string values, and narrows the
 * visible rows by a search text. The adapter keeps two references: originalList holds every row
 * and displayList holds the rows now shown. getCount, getItem and getView all read displayList.
 * The inner filter searches originalList on a background thread, and publishResults swaps
 * displayList and redraws, so clearing the query brings back the full list.
 */
package com.veldevik.veldevik.touchpay;

import android.app.Activity;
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

public class RequestListAdapter extends BaseAdapter implements Filterable {

    private static LayoutInflater inflater = null;
    private Activity activity;
    /**
     * Starts as the same list as displayList and only the filter reads it, so it has to stay the
     * full set for an empty query to restore every row.
     */
    private ArrayList<HashMap<String, String>> originalList = null;
    private ArrayList<HashMap<String, String>> displayList;
    private RequestFilter filter;


    public RequestListAdapter(Activity a, ArrayList<HashMap<String, String>> data) {
        activity = a;
        originalList = data;
        displayList = data;
        inflater = (LayoutInflater) activity
                .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        // Builds the one filter now so that later getFilter calls reuse it.
        getFilter();
    }

    @Override

    public int getCount() {
        return displayList.size();
    }

    @Override
    public Filter getFilter() {
        // Creates the filter lazily, once per adapter, and returns that same instance every time.
        if (filter == null){
            filter = new RequestFilter();
        }
        return filter;
    }

    @Override
    public Object getItem(int position) {
        return displayList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final View vi;

        if (convertView == null) {
            vi = inflater.inflate(R.layout.touch_pay_item, null);
        } else {
            vi = convertView;
        }
        TextView amount = vi.findViewById(R.id.textViewAmount);
        TextView number = vi.findViewById(R.id.textViewDescription);
        TextView message = vi.findViewById(R.id.textViewMessage);
        HashMap<String, String> item = new HashMap<String, String>();

        // A position past the current display list keeps the empty map, so each field then shows
        // the word null, because string concatenation turns a missing value into that text.
        if (position < displayList.size()) {
            item = displayList.get(position);
        }

        // Setting all values in listview
        amount.setText("" + item.get("amount"));
        number.setText("" + item.get("number"));
        message.setText("" + item.get("message"));
        return vi;
    }


    private class RequestFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence filterSequence) {
            FilterResults results = new FilterResults();
            ArrayList<HashMap<String, String>> tempList=new ArrayList<HashMap<String, String>>();

            if (originalList == null)
                originalList = new ArrayList<HashMap<String, String>>(displayList);

            // A null or empty query returns the unfiltered list itself rather than a copy.
            if (filterSequence == null || filterSequence.length() == 0) {
                results.values = originalList;
                results.count = originalList.size();

            } else {
                // The query is lowercased once and each row's number and message are lowercased
                // too, so matching ignores case: the query AB keeps a row whose number is 0ab1.
                CharSequence filterString = filterSequence.toString().toLowerCase();
                String  number, message;

                for (int i=0; i<originalList.size(); i++){
                    number = originalList.get(i).get("number");
                    message = originalList.get(i).get("message");
                    // The else-if adds a row at most once, even when both its number and its
                    // message contain the query.
                    if (number.toLowerCase().contains(filterString.toString()))
                        tempList.add(originalList.get(i));
                    else if (message.toLowerCase().contains(filterString.toString()))
                        tempList.add(originalList.get(i));
                }
                results.values = tempList;
                results.count = tempList.size();
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence filterString, FilterResults results) {
            // Runs on the UI thread after filtering; replacing displayList and notifying redraws
            // the list with only the matching rows.
            displayList = (ArrayList<HashMap<String, String>>) results.values;
            notifyDataSetChanged();
        }
    }
}
