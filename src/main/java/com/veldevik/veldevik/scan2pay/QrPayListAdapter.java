/*
 * Feeds rows of payment data to a list view and narrows them by a search text. Each row is a map
 * read by the keys amount, number, message and host. The adapter keeps the full list in
 * originalData and serves filteredData; QrPayFilter builds a new list off the main thread and
 * publishResults swaps it in, so getCount, getItem and getView all reflect the last filter run.
 */
package com.veldevik.veldevik.scan2pay;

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

public class QrPayListAdapter extends BaseAdapter implements Filterable {

    private Activity activity;
    private ArrayList<HashMap<String, String>> originalData = null;
    private ArrayList<HashMap<String, String>> filteredData;
    private static LayoutInflater inflater = null;
    private QrPayFilter filter;


    /**
     * Both fields start as the same list, so every row shows before any filtering; getFilter
     * creates the filter up front.
     */
    public QrPayListAdapter(Activity a, ArrayList<HashMap<String, String>> list) {
        activity = a;
        originalData = list;
        filteredData = list;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        getFilter();

    }

    public int getCount() {
        return filteredData.size();
    }

    public Object getItem(int position) {
        return filteredData.get(position);
    }

    public long getItemId(int position) {
        // Ids are positions in the filtered list, so a row's id changes when the filter changes.
        return position;
    }

    public View getView(int position, View view, ViewGroup parent) {
        View vi = view;
        // A recycled row is reused as is; otherwise a new one is inflated with no parent, so the
        // root's layout params from the XML are not applied.
        if (view == null)
            vi = inflater.inflate(R.layout.qr_pay_item, null);

        TextView amount = vi.findViewById(R.id.textViewAmount);
        TextView number = vi.findViewById(R.id.textViewDescription);
        TextView message = vi.findViewById(R.id.textViewMessage);
        TextView host = vi.findViewById(R.id.textViewHost);


        // Starts as an empty map so a position past the end shows the text "null" in every field
        // instead of throwing.
        HashMap<String, String> data = new HashMap<String, String>();

        if (position < filteredData.size()) {

            data = filteredData.get(position);
        }

        // Concatenating with "" turns a missing value into the text "null".
        amount.setText("" + data.get("amount"));
        number.setText("" + data.get("number"));
        message.setText("" + data.get("message"));
        host.setText("" + data.get("host"));
        return vi;
    }

    @Override
    public Filter getFilter() {
        // One filter per adapter, created on first request and reused.
        if (filter == null) {
            filter = new QrPayFilter();
        }

        return filter;
    }

    private class QrPayFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            FilterResults result = new FilterResults();
            ArrayList<HashMap<String, String>> filtered = new ArrayList<HashMap<String, String>>();


            if (originalData == null) {
                // Falls back to a copy of the shown list when originalData is null.
                originalData = new ArrayList<HashMap<String, String>>(filteredData);
            }



            // A null or empty search restores every row.
            if (constraint == null || constraint.length() == 0) {
                result.count = originalData.size();
                result.values = originalData;

            } else {

                // Lowered once, and each field is lowered before contains, so matching ignores
                // case: "CAFE" finds the host "Cafe Bleu".
                constraint = constraint.toString().toLowerCase();

                // A row matches when the text occurs anywhere in its number, message or host;
                // amount is not searched.
                for (int i = 0; i < originalData.size(); i++) {

                    String number = originalData.get(i).get("number");
                    String message = originalData.get(i).get("message");
                    String host  = originalData.get(i).get("host");


                    // each row is added once, even when several fields match
                    if (number.toLowerCase().contains(constraint.toString())) {
                        filtered.add(originalData.get(i));
                    } else if (message.toLowerCase().contains(constraint.toString())) {
                        filtered.add(originalData.get(i));
                    } else if (host.toLowerCase().contains(constraint.toString())) {
                        filtered.add(originalData.get(i));
                    }

                }

                result.count = filtered.size();
                result.values = filtered;

            }

            return result;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {

            // The cast matches performFiltering, whose values are always one of its two
            // ArrayLists.
            filteredData = (ArrayList<HashMap<String, String>>) results.values;
            notifyDataSetChanged();
        }

    }

}
