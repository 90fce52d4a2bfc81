/*
 * Shows a list of string maps in a ListView as touch_pay_item rows carrying "amount", "number" and
 * "message", and narrows the list by a search text matched against the amount or the number.
 * sourceList holds the full list from the constructor, and visibleList holds what the row methods
 * read. The inner filter computes a new list from sourceList off the main thread. publishResults
 * swaps it into visibleList and calls notifyDataSetChanged.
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

public class PaymentItemAdapter extends BaseAdapter implements Filterable {

    private Activity activity;
    private static LayoutInflater inflater;
    private ArrayList<HashMap<String, String>> visibleList;
    private ArrayList<HashMap<String, String>> sourceList = null;

    public PaymentItemAdapter(Activity a, ArrayList<HashMap<String, String>> data) {
        activity = a;
        sourceList = data;
        visibleList = data;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Builds the filter eagerly, and later getFilter calls reuse it.
        getFilter();
    }

    public int getCount() {
        return visibleList.size();
    }

    public Object getItem(int position) {
        return visibleList.get(position);
    }

    public long getItemId(int position) {
        // The row id is the position in visibleList, so it changes whenever a filter result is
        // published.
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        if (convertView == null)
            vi = inflater.inflate(R.layout.touch_pay_item, null);

        TextView amountText = vi.findViewById(R.id.textViewAmount);
        TextView number = vi.findViewById(R.id.textViewDescription);
        TextView message = vi.findViewById(R.id.textViewMessage);

        // A position past the end of visibleList gets an empty map, and each missing value is then
        // shown as the text "null".
        HashMap<String, String> item = new HashMap<String, String>();
        if(position < visibleList.size())
          item =  visibleList.get(position);

        amountText.setText(""+item.get("amount"));
        number.setText(""+item.get("number"));
        message.setText(""+item.get("message"));


        return vi;


    }

    @Override
    public Filter getFilter() {
        if (filter == null) {
            filter = new AmountNumberFilter();
        }

        return filter;
    }

    private AmountNumberFilter filter;

    private class AmountNumberFilter extends Filter {

        @Override
        protected Filter.FilterResults performFiltering(CharSequence constraint) {
            Filter.FilterResults filterResults = new Filter.FilterResults();
            ArrayList<HashMap<String, String>> results = new ArrayList<HashMap<String, String>>();
            if (sourceList == null)
                sourceList = new ArrayList<HashMap<String, String>>(visibleList);
            // Each row is tested in two steps. The lowered query is checked against the lowered
            // amount, and only if that fails against the number, so a row matching both is added
            // once. Query "25" keeps amount "2500", and it also keeps a row with amount "10" whose
            // number contains "25".
            if (constraint != null && constraint.length() != 0) {
                constraint = constraint.toString().toLowerCase();
                for (int i = 0; i < sourceList.size(); i++) {
                    String amount = sourceList.get(i).get("amount");
                    String number = sourceList.get(i).get("number");
                    if (amount.toLowerCase().contains(constraint.toString()))  {
                        results.add(sourceList.get(i));
                    }

                    else if (number.toLowerCase().contains(constraint.toString()))  {
                        results.add(sourceList.get(i));
                    }
                }
                filterResults.values = results;
                filterResults.count = results.size();
            }else{
                // A null or empty query publishes sourceList itself, which restores every row.
                filterResults.count = sourceList.size();
                filterResults.values = sourceList;
            }
            return filterResults;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, Filter.FilterResults results) {
            // Replaces the reference only, leaving sourceList intact for the next query.
            visibleList = (ArrayList<HashMap<String, String>>) results.values;
            notifyDataSetChanged();
        }
    }


}
