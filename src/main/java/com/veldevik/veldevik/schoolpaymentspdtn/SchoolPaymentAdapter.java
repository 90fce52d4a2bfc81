/*
 * Feeds a ListView with school-fee payment rows, each a map from fixed string keys to display
 * text, and narrows them by a search string. getCount, getItem and getView read displayedData,
 * while originalData keeps the full list. The filter builds a new list from originalData on the
 * Filter worker thread, and publishResults swaps that list into displayedData and redraws. A null
 * or empty query restores the full list.
 */
package com.veldevik.veldevik.schoolpaymentspdtn;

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

public class SchoolPaymentAdapter extends BaseAdapter implements Filterable {

    /**
     * Static, so every adapter instance shares one inflater, and each constructor overwrites it
     * with one from its own activity.
     */
    private static LayoutInflater inflater = null;

    private Activity activity;
    private ArrayList<HashMap<String, String>> originalData = null;
    /**
     * Starts as the very same list object as originalData. Only publishResults replaces it, so
     * originalData stays the full, unfiltered set.
     */
    private ArrayList<HashMap<String, String>> displayedData;

    private SchoolPaymentFilter filter;

    public SchoolPaymentAdapter(Activity a, ArrayList<HashMap<String, String>> d) {
        activity = a;
        originalData = d;
        displayedData = d;
        inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Creates the single SchoolPaymentFilter up front; later getFilter calls return this same
        // instance.
        getFilter();
    }

    @Override
    public int getCount() {
        return displayedData.size();
    }

    @Override
    public Object getItem(int i) {
        return displayedData.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The id is just the position in the currently displayed list, so the same row gets a
        // different id once a filter is applied.
        return i;
    }
    

    @Override
	public Filter getFilter() {
		
		if(filter == null)
			filter = new SchoolPaymentFilter();
		
		return filter;
	}   


    @Override
    public View getView(int i, View convertView, ViewGroup parent) {
        View vi = convertView;
        // A recycled row view is reused as it is; only a null convertView inflates a new item
        // layout.
        if (convertView == null)
            vi = inflater.inflate(R.layout.new_schoolpayment_item, null);
        
        TextView textViewDatetime = vi.findViewById(R.id.textViewDatetimeSch);
        TextView textViewSchoolName = vi.findViewById(R.id.textViewSchoolNameSch);
        TextView textViewStudentName = vi.findViewById(R.id.textViewStudentNameSch);
        TextView textViewStudentClass = vi.findViewById(R.id.textViewStudentClassSch);
        TextView textViewUserCodep = vi.findViewById(R.id.textViewStudentCodeSch);
        TextView textViewStudentTermYear = vi.findViewById(R.id.textViewStudentTermYearSch);
        TextView textViewPhoneNumber = vi.findViewById(R.id.textViewPhoneNumberSch);
        TextView textViewAmountPaid = vi.findViewById(R.id.textViewAmountPaidSch);
        TextView textViewBalance = vi.findViewById(R.id.textViewBalanceSch);
        
       
        HashMap <String, String> schPayment = new HashMap<String, String>();
        if(i < displayedData.size())schPayment = displayedData.get(i);

        // Concatenating with an empty string turns a missing key into the text "null" rather than
        // handing null to setText.
        textViewDatetime.setText(""+ schPayment.get("pub_date"));
        textViewSchoolName.setText(""+ schPayment.get("school_name"));
        textViewStudentTermYear.setText(""+ schPayment.get("school_term") + " - " + schPayment.get("school_year"));
        textViewStudentName.setText("Name : "+ schPayment.get("student_name"));
        textViewStudentClass.setText("Class : "+ schPayment.get("student_class"));
        textViewUserCodep.setText("Code : "+ schPayment.get("student_code"));
        textViewPhoneNumber.setText(""+ schPayment.get("sch_phone_number"));

        // Both amounts must be whole-number strings within int range. "%,d" adds the default
        // locale's grouping, so "1500000" shows as "UGX 1,500,000" in an English locale.
        int amount = Integer.parseInt(""+ schPayment.get("sch_amount_paid"));
        textViewAmountPaid.setText("UGX "+String.format("%,d", amount));

        int balance = Integer.parseInt(schPayment.get("sch_balance"));
        String balanceStr = "UGX "+String.format("%,d", balance);
        textViewBalance.setText(balanceStr);
        
        return vi;
    }

    /**
     * Matches a row when any of ten fields, lowercased, contains the lowercased query.
     */
    private class SchoolPaymentFilter extends Filter {

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			
			FilterResults results = new FilterResults();
	          ArrayList<HashMap<String, String>> filter = new ArrayList<HashMap<String, String>>();

	          if (originalData == null)
	          {
	            originalData = new ArrayList<HashMap<String, String>>(displayedData); // saves the original data
	          }

	          // We implement here the filter logic
	          if (constraint == null || constraint.length() == 0) {
	            // No filter implemented we return all the list
	        	  results.values = originalData;
	        	  results.count = originalData.size();
	          }
	          else {
	            // We perform filtering operation
	              constraint = constraint.toString().toLowerCase();
	              for (int i=0; i<originalData.size(); i++) {
	                String studentCode = originalData.get(i).get("student_code");
	                String studentName = originalData.get(i).get("student_name");
	                String studentClass = originalData.get(i).get("student_class");
	                String schoolName = originalData.get(i).get("school_name");
	                String pubDate = originalData.get(i).get("pub_date");
	                String schoolTerm = originalData.get(i).get("school_term");
	                String schoolYear = originalData.get(i).get("school_year");
	                String phoneNumber = originalData.get(i).get("sch_phone_number");
	                String amountPayed = originalData.get(i).get("sch_amount_paid");
	                String studentBalance = originalData.get(i).get("sch_balance");

	                // The else-if chain adds a row at most once even when several fields match.
	                // For example, the query "p5" matching class "P5" and also a school name
	                // containing "p5" still yields one entry.
	                if (studentCode.toLowerCase().contains(constraint.toString())) {
	                  filter.add(originalData.get(i));
	                }
	                else if (studentName.toLowerCase().contains(constraint.toString())) {
		                  filter.add(originalData.get(i));
		                }
	                else if (studentClass.toLowerCase().contains(constraint.toString())) {
		                  filter.add(originalData.get(i));
		                }
	                else if (schoolName.toLowerCase().contains(constraint.toString())) {
		                  filter.add(originalData.get(i));
		                }
	                else if (pubDate.toLowerCase().contains(constraint.toString())) {
		                  filter.add(originalData.get(i));
		                }
	                else if (schoolTerm.toLowerCase().contains(constraint.toString())) {
		                  filter.add(originalData.get(i));
		                }
	                else if (schoolYear.toLowerCase().contains(constraint.toString())) {
		                  filter.add(originalData.get(i));
		                }
	                else if (phoneNumber.toLowerCase().contains(constraint.toString())) {
		                  filter.add(originalData.get(i));
		                }
	                else if (amountPayed.toLowerCase().contains(constraint.toString())) {
		                  filter.add(originalData.get(i));
		                }
	                else if (studentBalance.toLowerCase().contains(constraint.toString())) {
		                  filter.add(originalData.get(i));
		                }
	                
	              }
	              results.count = filter.size();
	              results.values = filter;
	          }
	          return results;
	      }

	      @SuppressWarnings("unchecked")
	      @Override
	      protected void publishResults(CharSequence constraint, FilterResults results) {
	        // For an empty query this is originalData itself, not a copy, so the displayed list
	        // and the full list become the same object again.
	        displayedData = (ArrayList<HashMap<String, String>>) results.values; // has the filtered values
	        notifyDataSetChanged();  // notifies the data with new filtered values
	      }
		
		
	}
    
}
