/*
 * Backs a list of payment maps with a full list and a visible subset, both starting as the same
 * list. ResultFilter matches the search text, case-insensitively, against each item's number,
 * message, host, amount and pub_date, and publishResults swaps the visible subset and refreshes
 * the list. getView fills one row per visible item, prefixing the amount with UGX and grouping its
 * digits, showing 256-prefixed numbers in local form, and hiding both student-id views when
 * student_id is absent, empty or None.
 */
package com.veldevik.veldevik.scan2paypdtn;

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

public class MerchantScanAdapter extends BaseAdapter implements Filterable {


    /**
     * Static, so it is shared by all instances and reassigned by each constructor.
     */
    private static LayoutInflater inflater = null;
    private Activity context;
    private ArrayList<HashMap<String, String>> allItems = null;
    private ArrayList<HashMap<String, String>> visibleItems;
    private ResultFilter filter;

    public MerchantScanAdapter(Activity context, ArrayList<HashMap<String, String>> items) {
        this.context = context;
        this.allItems = items;
        visibleItems = items;
        inflater = (LayoutInflater) this.context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        // Creates the filter up front; getFilter then returns the same instance every time.
        this.getFilter();
    }

    private String formatAmount(String str) {
        // The amount must be an integer string within int range, or parseInt throws; for example
        // 1500000 becomes UGX 1,500,000 with the default locale's grouping.
        return "UGX " + String.format("%,d", Integer.parseInt(str));
    }

    @Override
    public int getCount() {
        return visibleItems.size();
    }

    @Override
    public Filter getFilter() {
        if (filter == null) filter = new ResultFilter();
        return filter;
    }

    @Override
    public Object getItem(int i) {
        return visibleItems.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The row position doubles as its id, so ids change whenever the filter changes the
        // visible list.
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // A recycled row is refilled in place instead of inflating a new one.
        if (convertView == null)
            view = inflater.inflate(R.layout.my_scan_merchant_item_new, null);


        TextView textViewAmount = view.findViewById(R.id.textViewAmount);
        TextView textViewPhoneNumber = view.findViewById(R.id.textViewPhoneNumber);
        TextView textViewMessage = view.findViewById(R.id.textViewMessage);
        TextView textViewHost = view.findViewById(R.id.textViewHost);
        TextView textViewStudentID = view.findViewById(R.id.textViewID2);
        TextView textViewStudentID2 = view.findViewById(R.id.textViewID1);

        TextView textViewPubDate = view.findViewById(R.id.textViewDate);
        final HashMap<String, String> item_data = new HashMap<String, String>();

        // A position past the visible list leaves the map empty instead of throwing.
        if (position < visibleItems.size()) {

            item_data.putAll(visibleItems.get(position));
        }


        textViewAmount.setText(formatAmount("" + item_data.get("amount")));

        // numbers with the 256 country code are shown in local form
        String number = item_data.get("number");
        if (number.startsWith("256")) {
            // replaceFirst takes the leading match, since the number starts with it: 256 followed
            // by nine digits becomes 0 and the same nine digits.
            number = number.replaceFirst("(256)", "0");
        }
        textViewPhoneNumber.setText(number);
        textViewMessage.setText("" + item_data.get("message"));
        textViewHost.setText("" + item_data.get("host"));


        String student = item_data.get("student_id");


        // The match against None ignores case, so none and NONE also hide both views.
        if (student == null || student.isEmpty() || student.equalsIgnoreCase("None")) {
            textViewStudentID.setVisibility(View.GONE);
            textViewStudentID2.setVisibility(View.GONE);

        } else {
            textViewStudentID.setText(student);
            textViewStudentID.setVisibility(View.VISIBLE);
            textViewStudentID2.setVisibility(View.VISIBLE);
        }


        textViewPubDate.setText(item_data.get("pub_date"));

        return view;
    }

    private class ResultFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults filterResults = new FilterResults();
            ArrayList<HashMap<String, String>> tempList = new ArrayList<HashMap<String, String>>();
            // Falls back to a copy of the visible list when there is no full list.
            if (allItems == null) allItems = new ArrayList<>(visibleItems);

            // constraint is the text to filter against,
            // allItems is the data set filtered from
            if (constraint != null && constraint.length() != 0) {
                // The text is lowercased once and each field is lowercased before comparing, so
                // matching ignores case.
                constraint = constraint.toString().toLowerCase();
                for (int i = 0; i < allItems.size(); i++) {
                    String number = allItems.get(i).get("number");
                    String message = allItems.get(i).get("message");
                    String host = allItems.get(i).get("host");
                    String amount = allItems.get(i).get("amount");
                    String pubDate = allItems.get(i).get("pub_date");
                    // The else-if chain adds an item at the first field that matches, so an item
                    // appears at most once.
                    if (number.toLowerCase().contains(constraint.toString())) {
                        tempList.add(allItems.get(i));
                    }
                    else if (message.toLowerCase().contains(constraint.toString())) {
                        tempList.add(allItems.get(i));
                    }
                    else if (host.toLowerCase().contains(constraint.toString())) {
                        tempList.add(allItems.get(i));
                    }
                    else if (amount.toLowerCase().contains(constraint.toString())) {
                        tempList.add(allItems.get(i));
                    }
                    else if (pubDate.toLowerCase().contains(constraint.toString())) {
                        tempList.add(allItems.get(i));
                    }
                }
                filterResults.count = tempList.size();
                filterResults.values = tempList;
            } else {
                // An empty or null query restores the full list.
                filterResults.count = allItems.size();
                filterResults.values = allItems;
            }
            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Runs on the main thread after filtering, so replacing the visible list and notifying
            // are both done on it.
            visibleItems = (ArrayList<HashMap<String, String>>) results.values;
            notifyDataSetChanged();
        }
    }
}
