/*
 * Adapts a list of donation records (amount, number, pub_date) for an Android list view, and
 * filters them by text found in any of those three fields. The constructor shares one list as both
 * the full source and the visible list. The inner filter builds a new match list from the full
 * list, and publishResults makes that the visible list and refreshes the view. getView shows the
 * visible record at a position with the amount formatted in UGX and a local-style phone number.
 * getCount and getItem read the same visible list, so they always agree with the rows drawn.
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

public class MerchantDonationAdapter extends BaseAdapter implements Filterable {
    private Activity activity;
    private ArrayList<HashMap<String, String>> allItems = null;
    private ArrayList<HashMap<String, String>> visibleItems;
    /**
     * Static, so every adapter instance shares the inflater set by the most recent constructor.
     */
    private static LayoutInflater inflater = null;
    private MerchantDonationFilter filter;

    public MerchantDonationAdapter(Activity act, ArrayList<HashMap<String, String>> items) {
        activity = act;
        allItems = items;
        visibleItems = items;

        inflater = (LayoutInflater) activity.
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Builds the filter eagerly; getFilter caches it, so the same instance is returned from
        // then on.
        getFilter();

    }

    /**
     * Parses the amount as an int and prefixes grouped digits with "UGX ", so "25000" becomes "UGX
     * 25,000". Text that is not a whole number within int range throws NumberFormatException from
     * Integer.parseInt.
     */
    private String formatAmount(String amount){
        int finalAmount = Integer.parseInt(amount);
        String formattedAmount = "UGX "+String.format("%,d",finalAmount);
        return formattedAmount;
    }

    @Override
    public int getCount() {
        return visibleItems.size();
    }

    @Override
    public Filter getFilter() {
        if (filter == null) {
            filter = new MerchantDonationFilter();
        }


        return filter;
    }

    @Override
    public Object getItem(int i) {
        return visibleItems.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Position stands in as the id, so ids shift when a filter changes the visible list.
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        // Inflates a row only when no recycled view is supplied; otherwise the recycled row's
        // fields are overwritten.
        if (convertView == null)
            vi = inflater.inflate(R.layout.my_merchant_donation_item_new, null);

        TextView amountView = vi.findViewById(R.id.textViewAmount);
        TextView numberView = vi.findViewById(R.id.textViewPhoneNumber);
        TextView dateView = vi.findViewById(R.id.textViewDate);

        HashMap<String, String> donation = new HashMap<String, String>();
        // A position past the visible list's end leaves an empty map in place of a record.
        if (position < visibleItems.size()) {
            donation = visibleItems.get(position);
        }

        // Setting all values in listview
        amountView.setText(formatAmount("" + donation.get("amount")));
        String phoneNumber = donation.get("number");
        // A number stored in 256-prefixed form is shown with a leading 0 instead, e.g.
        // "256772123456" becomes "0772123456". Because startsWith is checked first, the first
        // "256" that replaceFirst finds is the prefix.
        if(phoneNumber.startsWith("256")){
            phoneNumber = phoneNumber.replaceFirst("(256)","0");
        }
        numberView.setText(phoneNumber);
        dateView.setText(donation.get("pub_date"));



        return vi;
    }

    /**
     * Case-insensitive substring filter that keeps a record when its amount, number or pub_date
     * contains the query.
     */
    private class MerchantDonationFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            FilterResults results = new FilterResults();

            // We implement here the filter logic
            String number,pubDate;
            ArrayList<HashMap<String, String>> newArrFilter = new ArrayList<HashMap<String, String>>();
            // Copies the visible list only when no full list is held, giving later passes a fixed
            // source.
            if (allItems == null) {
                allItems = new ArrayList<HashMap<String, String>>(visibleItems);// saves the original data
            }

            // An empty or null query returns the full list object itself as the result.
            if (constraint == null || constraint.length() == 0) {

                // No filter implemented we return all the list
                results.values = allItems;
                results.count = allItems.size();
            } else {
                constraint = constraint.toString().toLowerCase();
                for (int i = 0; i < allItems.size(); i++) {
                    // Get Passed value from Adapter
                    String amount = allItems.get(i).get("amount");
                    number = allItems.get(i).get("number");
                    pubDate =allItems.get(i).get("pub_date");

                    // The checks are chained with else-if, so a record that matches several fields
                    // is added only once. For example, the query "77" matches number
                    // "256772123456".
                    if (amount.toLowerCase().contains(constraint.toString()))  {
                        newArrFilter.add(allItems.get(i));
                    } else if (number.toLowerCase().contains(constraint.toString()))  {
                        newArrFilter.add(allItems.get(i));
                    } else if (pubDate.toLowerCase().contains(constraint.toString()))  {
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


            // Swaps in the filter result as the visible list and notifies the view, so getCount,
            // getItem and getView read the new list.
            visibleItems = (ArrayList<HashMap<String, String>>) results.values;

            notifyDataSetChanged();

        }

    }
}
