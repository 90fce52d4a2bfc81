/*
 * Shows a searchable history of utility bill payments from string maps. Each row has a bill type,
 * customer ID, amount, paying phone number, status badge, date and an optional token. The caller's
 * list serves as both the full set and the shown set. getView renders the shown set, and the
 * filter rebuilds it from the full set by substring match over seven fields before republishing
 * it. The badge comes from response_code, while search reads the separate status field.
 */
package com.veldevik.veldevik.tap2paypdtn;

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

public class UtilityBillAdapter extends BaseAdapter implements Filterable {

    /**
     * The rows currently displayed and indexed by position; each published filter result replaces
     * it.
     */
    private ArrayList<HashMap<String, String>> filteredItems;
    private static LayoutInflater inflater = null;
    private Activity activity;
    private UtilityBillFilter filter;
    /**
     * The full list every search scans; filtering never changes it.
     */
    private ArrayList<HashMap<String, String>>  items = null;


    /**
     * Stores the caller's list by reference for both sets and creates the filter once.
     */
    public UtilityBillAdapter(Activity a,  ArrayList<HashMap<String, String>> myItems) {
        activity = a;
        items = myItems;
        filteredItems = myItems;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        getFilter();


    }



    @Override
    public int getCount() {
        return filteredItems.size();
    }

    @Override
    public Object getItem(int i) {
        return filteredItems.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Position doubles as id, so ids follow the current filter rather than the bill.
        return i;
    }




    @Override
    public View getView(int position, View convertView, ViewGroup parent)  {

        View vi=convertView;

        // A recycled row keeps its previous badge and token state, so every view is set again
        // below.
        if(convertView==null)
            vi = inflater.inflate(R.layout.my_utility_item_new, null);


        TextView mToken = vi.findViewById(R.id.tvToken);
        TextView mBillType = vi.findViewById(R.id.textViewBillType); // BillType
        TextView mCustomerID = vi.findViewById(R.id.textViewCustomerID); // CustomerID
        TextView mBillAmount = vi.findViewById(R.id.textViewAmount); // Amount
        TextView mPhoneNumber = vi.findViewById(R.id.textViewPaidBy); // Phone Number
        TextView mStatus = vi.findViewById(R.id.textViewStatus); // Status
        TextView mDate = vi.findViewById(R.id.textViewDate);//Date

        HashMap<String,String> item = new HashMap<String, String>();

        // Outside the shown range item stays an empty map.
        if(position < filteredItems.size()){
            item = filteredItems.get(position);
        }

        String amount  = item.get("bill_amount");
        // A stored "30000" becomes "UGX 30,000"; the amount must be a whole-number string for
        // parsing to succeed.
        amount = formatAmount( ""+amount);

        String billType  = item.get("bill_type");
        String customerId  = item.get("bill_customer_id");
        String phoneNumber =  item.get("momo_phonenumber");
        String date = item.get("pub_date");
        String responseCode = item.get("response_code");
        String token = item.get("recharge_pin");


        int statusBackground;
        // Only an exact "9000" gives the green "Success" badge, and any other code gives red
        // "Error". Both branches set the text so a recycled row never keeps the old status.
        // response_code must be non-null.
        if(responseCode.equals("9000")){
            statusBackground = R.drawable.bkcorners_green;
            mStatus.setText("Success");

        }else {
            statusBackground = R.drawable.bkcorners_red;
            mStatus.setText("Error");
        }

        // The token line appears only when recharge_pin contains "Units" in that exact case, so a
        // pin of "X Units" shows "Token: X Units". Otherwise it is hidden, which also clears a
        // token left on a recycled row.
        if(token.contains("Units")){
            mToken.setText("Token: "+token);
            mToken.setVisibility(View.VISIBLE);
        } else {
            mToken.setVisibility(View.GONE);
        }

        // The background is set once after the branch, using whichever drawable it chose.
        mStatus.setBackgroundResource(statusBackground);
        mBillAmount.setText(amount);
        // Prefixing "" shows a missing bill type or customer id as the text "null".
        mBillType.setText(""+billType);
        mCustomerID.setText(""+customerId);
        mPhoneNumber.setText(phoneNumber);
        mDate.setText(date);


        return vi;


    }


    @Override
    public Filter getFilter() {
        // Built once and reused for every search.
        if(filter == null){
            filter = new UtilityBillFilter();

        }

        return filter;
    }

    private class UtilityBillFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            FilterResults results = new FilterResults();
            ArrayList<HashMap<String, String>> filterList = new ArrayList<HashMap<String, String>>();

            if(items == null){

               items = new ArrayList<>(filteredItems);
            }

            if (constraint != null && constraint.length() != 0) {

                // Lowercased once. Each field must be non-null whenever all earlier fields in the
                // chain miss. The amount is searched as stored digits, so "30000" matches but
                // "30,000" does not.
                String filterString = constraint.toString().toLowerCase();

                for (int i = 0; i < items.size(); i++) {

                    String billType = items.get(i).get("bill_type");
                    String billAmount = items.get(i).get("bill_amount");
                    String customerID = items.get(i).get("bill_customer_id");
                    String date = items.get(i).get("pub_date");
                    String phoneNumber = items.get(i).get("momo_phonenumber");
                    String status = items.get(i).get("status");
                    String token = items.get(i).get("recharge_pin");

                    //checks whether the search text matches any of the item's fields; a row is added once
                    if(billType.toLowerCase().contains(filterString))
                        filterList.add(items.get(i));
                    else if(billAmount.toLowerCase().contains(filterString))
                        filterList.add(items.get(i));
                    else if(customerID.toLowerCase().contains(filterString))
                        filterList.add(items.get(i));
                    else if(date.toLowerCase().contains(filterString))
                        filterList.add(items.get(i));
                    else if(phoneNumber.toLowerCase().contains(filterString))
                        filterList.add(items.get(i));
                    else if(status.toLowerCase().contains(filterString))
                        filterList.add(items.get(i));
                    else if(token.toLowerCase().contains(filterString))
                        filterList.add(items.get(i));
                }

                results.count = filterList.size();
                results.values = filterList;
            }
            else{
                results.count = items.size();
                results.values = items;
            }
            return results;

        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {

            // Publishes the match list or the full list and redraws the rows from it.
            filteredItems = (ArrayList<HashMap<String, String>>)results.values;
            notifyDataSetChanged();

        }
    }

    /**
     * Parses a whole-number string and groups its digits with the default locale's separator
     * behind "UGX ". Non-numeric text throws NumberFormatException.
     */
    private String formatAmount(String amount){
        int tempAmount = Integer.parseInt(amount);
       amount =  String.format("%,d", tempAmount);
        return "UGX "+amount;
    }
}
