/*
 * Shows a searchable history of payments, one row per string map with amount, phone number,
 * reason, an optional ID and a date. The constructor stores the caller's list as both the full set
 * and the shown set. getView renders from the shown set, and the filter rebuilds the shown set
 * from the full set and republishes it. Amounts are stored as whole-number strings and become
 * grouped "UGX" text only for display, while searches run against the stored values.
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

public class PaymentHistoryAdapter extends BaseAdapter implements Filterable {

    /**
     * The rows currently displayed, indexed by the positions the list asks for; replaced whole by
     * each published filter result.
     */
    private ArrayList<HashMap<String, String>> filteredItems;
    private static LayoutInflater inflater = null;
    private Activity activity;
    private  PaymentHistoryFilter filter;
    /**
     * The full list every search scans; filtering never changes it.
     */
    private ArrayList<HashMap<String, String>>  items = null;


    /**
     * The list is kept by reference for both sets, so changes the caller makes to it appear in
     * both until a search replaces the shown set.
     */
    public PaymentHistoryAdapter(Activity a,  ArrayList<HashMap<String, String>> myItems) {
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
    public Object getItem(int position) {
        return filteredItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Position doubles as id, so ids follow the current filter rather than the payment.
        return position;
    }




    @Override
    public View getView(int position, View convertView, ViewGroup parent)  {

        View vi=convertView;

        // A recycled row already has this layout, so it is reused and all its views, including the
        // visibility of the ID pair, are overwritten below.
        if(convertView==null)
            vi = inflater.inflate(R.layout.my_payments_items, null);

        TextView mAmount = vi.findViewById(R.id.textViewAmount); // Amount
        TextView mPhoneNumber = vi.findViewById(R.id.textViewPhoneNumber); // Phone Number
        TextView mReason = vi.findViewById(R.id.textViewReason); // Reason
        TextView mId = vi.findViewById(R.id.textViewID2); // ID
        TextView mIdLabel = vi.findViewById(R.id.textViewID1); // ID Label
        TextView mDate = vi.findViewById(R.id.textViewDate);//Date

        // Starts as an empty map so item is never null; within range it becomes the shown row's
        // map.
        HashMap<String,String> item = new HashMap<String, String>();

        if(position < filteredItems.size()){
            item = filteredItems.get(position);
        }

        String amount  = item.get("amount");

        // A stored "15000" becomes "UGX 15,000"; the value must be a whole-number string for
        // parsing to succeed.
        amount = formatAmount( "" + amount);

        String phoneNumber =  item.get("number");

        String id =  item.get("student_id");
        String date = item.get("pub_date");

        // Only a leading "256" changes, so "256772000111" shows as "0772000111" and other numbers
        // show unchanged; replaceFirst takes a regex, and the group matches just those literal
        // digits. number must be non-null.
        if(phoneNumber.startsWith("256")){
            phoneNumber = phoneNumber.replaceFirst("(256)", "0");
        }


        mAmount.setText(amount);
        // A null, empty or "None" id in any case hides both the value and its label; the else
        // branch shows them again because a recycled row may have hidden them.
        if(id == null || id.isEmpty() || id.equalsIgnoreCase("None")) {
           "None".equalsIgnoreCase(id);
            mId.setVisibility(View.GONE);
            mIdLabel.setVisibility(View.GONE);
        } else{
            mId.setText(id);
            mId.setVisibility(View.VISIBLE);
            mIdLabel.setVisibility(View.VISIBLE);
        }

        mPhoneNumber.setText(phoneNumber);
        // Prefixing "" shows a missing message as the text "null".
        mReason.setText(""+item.get("message"));
        mDate.setText(date);


        return vi;


    }


    @Override
    public Filter getFilter() {
        // Built once and reused for every search.
        if(filter == null){
            filter = new PaymentHistoryFilter();

        }

        return filter;
    }

    private class PaymentHistoryFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            FilterResults results = new FilterResults();
            ArrayList<HashMap<String, String>> filterList = new ArrayList<HashMap<String, String>>();

            if(items == null){

               items = new ArrayList<>(filteredItems);
            }

            if (constraint != null && constraint.length() != 0) {

                // Lowercased once so every field is compared the same way; each field read below
                // must be non-null whenever all the fields before it in the chain miss.
                String filterString = constraint.toString().toLowerCase();

                for (int i = 0; i < items.size(); i++) {

                    String amount = items.get(i).get("amount");
                    String number = items.get(i).get("number");
                    String message = items.get(i).get("message");
                    String pubDate = items.get(i).get("pub_date");
                    String studentId = items.get(i).get("student_id");

                    // Matching uses stored values, not the row text: "256..." numbers and
                    // unformatted amounts are what gets searched. A row is added once, at its first
                    // matching field.
                    if(amount.toLowerCase().contains(filterString))
                        filterList.add(items.get(i));
                    else if(number.toLowerCase().contains(filterString))
                        filterList.add(items.get(i));
                    else if(message.toLowerCase().contains(filterString))
                        filterList.add(items.get(i));
                    else if(pubDate.toLowerCase().contains(filterString))
                        filterList.add(items.get(i));
                    else if(studentId.toLowerCase().contains(filterString))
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

            // Publishes either the new match list or the full items list, then redraws from it.
            filteredItems = (ArrayList<HashMap<String, String>>)results.values;
            notifyDataSetChanged();

        }
    }

    /**
     * Parses a whole-number string and groups its digits with the default locale's separator, so
     * "2500000" gives "UGX 2,500,000" under an English locale. Text that is not an int throws
     * NumberFormatException.
     */
    private String formatAmount(String amount){
        int tempAmount = Integer.parseInt(amount);
       amount =  String.format("%,d", tempAmount);
        return "UGX "+amount;
    }
}
