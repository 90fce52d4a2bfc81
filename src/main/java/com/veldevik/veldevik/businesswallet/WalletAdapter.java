/*
 * Adapts a list of wallet transaction maps to rows of new_wallet_item and filters them by typed
 * text. The constructor keeps the given list as both the full list and the shown list.
 * WalletFilter always searches the full list, and publishResults swaps in the matches as the shown
 * list, which getCount, getItem and getView then read. getView and the filter use the amount,
 * partyId, running_balance, mode and pub_date entries of each map.
 */
package com.veldevik.veldevik.businesswallet;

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

public class WalletAdapter extends BaseAdapter implements Filterable {
    private Activity context;
    private WalletFilter filter;

    private ArrayList<HashMap<String, String>> displayedItems;
    private ArrayList<HashMap<String, String>> originalItems = null;

    /**
     * The inflater is static, so each new adapter replaces the one every instance uses.
     */
    private static LayoutInflater inflater;

    public WalletAdapter(Activity a, ArrayList<HashMap<String, String>> items) {
        context = a;
        originalItems = items;
        displayedItems = items;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Creating the filter up front means getFilter keeps returning this one instance.
        getFilter();
    }

    /**
     * Amounts must be whole-number strings: "150000" becomes "UGX 150,000" where the locale groups
     * with commas, while a decimal point or other non-digit makes parseInt throw.
     */
    private String formatAmount(String amount) {
        return "UGX " +
                String.format("%,d",
                        Integer.parseInt(amount));
    }


    @Override
    public int getCount() {
        return displayedItems.size();
    }

    @Override
    public Filter getFilter() {
        if (filter == null) {
            filter  = new WalletFilter();
        }
        return filter;
    }

    @Override
    public Object getItem(int position) {
        return displayedItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions in the currently shown list, so they shift after filtering.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;

        // A recycled row view is reused as is; only when none is offered is a new one inflated.
        if (convertView == null) {
            vi = inflater.inflate(R.layout.new_wallet_item, null);
        }

        /**
         * Check wallet item types
         * Update top color
         */

        TextView amountText = vi.findViewById(R.id.textViewAmount);
        TextView partyIdText = vi.findViewById(R.id.textViewDescription);
        TextView dateText = vi.findViewById(R.id.textViewDate);
        TextView hostText = vi.findViewById(R.id.textViewHost);
        TextView balance = vi.findViewById(R.id.textViewBalance);
        TextView modedText = vi.findViewById(R.id.textViewModed);

        HashMap<String, String> item = new HashMap<String, String>();
        if (position < displayedItems.size()) {
            item = displayedItems.get(position);
        }

        amountText.setText(formatAmount("" + item.get("amount")));
        String partyId = item.get("partyId");
        // A partyId starting with 256 has that prefix replaced by 0, so 256700111222 shows as
        // 0700111222; any other value is shown unchanged.
        partyIdText.setText(
                partyId.startsWith("256") ?
                        partyId.replaceFirst("(256)", "0") : ""+ item.get("partyId"));

        balance.setText(formatAmount("" + item.get("running_balance")));

        // mode is compared ignoring case, so WITHDREW and withdrew both give a Cash Out label on
        // red; deposited gives Cash In on green, and any other mode sets neither.
        if (item.get("mode").equalsIgnoreCase("withdrew")) {
            modedText.setText("Cash Out");
            amountText.setBackgroundResource(R.drawable.bkcorners_red);
        }
        else if (item.get("mode").equalsIgnoreCase("deposited"))  {
            modedText.setText("Cash In");
            amountText.setBackgroundResource(R.drawable.bkcorners_green);
        }

        dateText.setText(""+ item.get("pub_date"));

        return vi;
    }

    // filter class allows for the listview to be filtered based on a user entered constraint
    private class WalletFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            FilterResults filterResults = new FilterResults();
            ArrayList<HashMap<String, String>> tempList = new ArrayList<HashMap<String, String>>();

            if (originalItems == null) {
                originalItems = new ArrayList<HashMap<String, String>>(displayedItems);
            }

            // A null or empty query restores the full list; otherwise the query is lowercased once
            // and each field is lowercased before a substring test.
            if (constraint != null && constraint.length() != 0) {
                constraint = constraint.toString().toLowerCase();
                String amountFiltered;
                String partyIdFiltered;
                String dateFiltered;
                // The Cash Out and Cash In labels are matched as well as the raw fields, so "cash"
                // keeps every withdrew and deposited item and "out" only withdrew ones; amount is
                // the unformatted string, so "500" matches 150000 but "150,000" does not.
                for (int i = 0; i < originalItems.size(); i++) {
                    amountFiltered = originalItems.get(i).get("amount");
                    partyIdFiltered = originalItems.get(i).get("partyId");
                    dateFiltered = originalItems.get(i).get("pub_date");

                    // each item is added at most once, even if several fields match
                    if (originalItems.get(i).get("mode").equalsIgnoreCase("withdrew") &&
                            "Cash Out".toLowerCase().contains(constraint.toString()))  {
                        tempList.add(originalItems.get(i));
                    }
                    else if (originalItems.get(i).get("mode").equalsIgnoreCase("deposited") &&
                            "Cash In".toLowerCase().contains(constraint.toString())) {
                        tempList.add(originalItems.get(i));
                    }
                    else if (amountFiltered.toLowerCase().contains(constraint.toString())) {
                        tempList.add(originalItems.get(i));
                    }
                    else if (partyIdFiltered.toLowerCase().contains(constraint.toString())) {
                        tempList.add(originalItems.get(i));
                    }
                    else if (dateFiltered.toLowerCase().contains(constraint.toString())) {
                        tempList.add(originalItems.get(i));
                    }

                }
                filterResults.count = tempList.size();
                filterResults.values = tempList;
            } else {
                filterResults.count = originalItems.size();
                filterResults.values = originalItems;
            }
            return filterResults;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint,
                                      Filter.FilterResults results) {
            // Replacing the shown list and notifying makes the ListView ask getCount and getView
            // again, now against the matching items.
            displayedItems = (ArrayList<HashMap<String, String>>) results.values;
            notifyDataSetChanged();
        }
    }
}
