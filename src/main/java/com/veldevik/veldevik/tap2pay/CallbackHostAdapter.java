/*
 * Shows a list of string maps in a ListView as touch_pay_item rows, filling in only the
 * "callback_host" value, and narrows the list by a search text. Two references are kept:
 * sourceList, the full list given to the constructor, and visibleList, which getCount, getItem and
 * getView read. The inner filter builds a new list from sourceList off the main thread.
 * publishResults then swaps that list into visibleList and calls notifyDataSetChanged so the rows
 * redraw.
 */
package com.veldevik.veldevik.tap2pay;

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

public class CallbackHostAdapter extends BaseAdapter implements Filterable {

    private Activity activity;
    private static LayoutInflater inflater;
    private ArrayList<HashMap<String, String>> visibleList;
    /**
     * Filtering never replaces this list, so clearing the search can restore every row from it.
     */
    private ArrayList<HashMap<String, String>> sourceList = null;

    public CallbackHostAdapter(Activity a, ArrayList<HashMap<String, String>> data) {
        activity = a;
        sourceList = data;
        visibleList = data;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Creates the filter up front, and later getFilter calls return this same instance.
        getFilter();
    }

    public int getCount() {
        return visibleList.size();
    }

    public Object getItem(int position) {
        return visibleList.get(position);
    }

    public long getItemId(int position) {
        // Ids are positions in the current visible list, so the same entry gets a different id
        // after filtering.
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        if (convertView == null)
            vi = inflater.inflate(R.layout.touch_pay_item, null);

        TextView amountText = vi.findViewById(R.id.textViewAmount);
        TextView host = vi.findViewById(R.id.textViewDescription);
        TextView message = vi.findViewById(R.id.textViewMessage);

        // A position past the end of visibleList gets an empty map, and concatenating its missing
        // value shows the text "null".
        HashMap<String, String> item = new HashMap<String, String>();
        if(position < visibleList.size())
            item =  visibleList.get(position);

        host.setText(""+item.get("callback_host"));

        return vi;


    }

    @Override
    public Filter getFilter() {
        if (filter == null) {
            filter = new CallbackHostFilter();
        }

        return filter;
    }

    private CallbackHostFilter filter;

    private class CallbackHostFilter extends Filter {

        @Override
        protected Filter.FilterResults performFiltering(CharSequence constraint) {
            Filter.FilterResults filterResults = new Filter.FilterResults();
            ArrayList<HashMap<String, String>> results = new ArrayList<HashMap<String, String>>();
            if (sourceList == null)
                sourceList = new ArrayList<HashMap<String, String>>(visibleList);
            // A null or empty query publishes sourceList itself, so every row comes back.
            // Otherwise the test is a case-insensitive substring match on callback_host: query
            // "PAY" becomes "pay" and keeps a host value "MyPayments", because "mypayments"
            // contains "pay".
            if (constraint != null && constraint.length() != 0) {
                constraint = constraint.toString().toLowerCase();
                for (int i = 0; i < sourceList.size(); i++) {
                    String host = sourceList.get(i).get("callback_host");
                    if (host.toLowerCase().contains(constraint.toString()))  {
                        results.add(sourceList.get(i));
                    }
                }
                filterResults.values = results;
                filterResults.count = results.size();
            }else{
                    filterResults.count = sourceList.size();
                    filterResults.values = sourceList;
            }
            return filterResults;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, Filter.FilterResults results) {
            // Only the reference is replaced, not the list contents, so sourceList stays whole for
            // the next filter pass.
            visibleList = (ArrayList<HashMap<String, String>>) results.values;
            notifyDataSetChanged();
        }
    }


}
