/*
 * Shows payment records, each a map of string fields, as list rows with the amount formatted as
 * currency, and narrows the rows to those matching a search text. The full set given to the
 * constructor is kept apart from the displayed set, and getCount, getItem and getView read only
 * the displayed set. The inner filter searches the full set on a worker thread and publishes the
 * matches as the new displayed set. It then asks the list to redraw.
 */
package com.veldevik.veldevik.userpaymentspdtn;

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

public class UserPaymentsPdtnAdapter extends BaseAdapter implements Filterable {
	private static LayoutInflater inflater = null;
	private Activity activity;
	/**
	 * Source that every filter pass searches; it is rebuilt from the displayed rows only if it is
	 * null when filtering starts.
	 */
	private ArrayList<HashMap<String, String>> allItems = null;
	/**
	 * Rows on screen; this begins as the same list object as allItems and is replaced whole by
	 * each published result.
	 */
	private ArrayList<HashMap<String, String>> displayedItems;

	private UserPaymentsPdtnFilter filter;

	public UserPaymentsPdtnAdapter(Activity a, ArrayList<HashMap<String, String>> dataArray) {

		activity = a;
		allItems = dataArray;
		displayedItems = dataArray;
		inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		getFilter();

	}

	@Override
	public int getCount() {
		return displayedItems.size();
	}

	@Override
	public Filter getFilter() {
		if (filter == null) {
			filter = new UserPaymentsPdtnFilter();
		}
		return filter;
	}

	@Override
	public Object getItem(int position) {
		return displayedItems.get(position);

	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		if (convertView == null) {
			// This inflates the row layout only when the list offers no recycled view to reuse.
			vi = inflater.inflate(R.layout.new_userpayment_item_new, null);
		}

		TextView amount = vi.findViewById(R.id.textViewAmount);

		TextView description = vi.findViewById(R.id.textViewDescription);
		TextView date = vi.findViewById(R.id.textViewDate);
		TextView host = vi.findViewById(R.id.textViewHost);
		TextView reason = vi.findViewById(R.id.textViewReason);

		HashMap<String, String> payment = new HashMap<String, String>();
		// Checking if any more data exists in LIST
		if (position < displayedItems.size()) {
			// When position is past the end, the empty map stays, so the text fields show null and
			// formatAmount receives the text null.
			payment = displayedItems.get(position);
		}

		// Fill in the payment row
		amount.setText(formatAmount("" + payment.get("amount")));
		// Concatenating with an empty string turns a missing key into the text null.
		description.setText("" + payment.get("partyId"));
		reason.setText("" + payment.get("payeeNote"));
		host.setText("" + payment.get("host"));
		date.setText("" + payment.get("pub_date"));
		return vi;
	}

	/**
	 * Parses the amount as a whole number and groups its digits with the default locale's
	 * separator, so 1500000 becomes UGX 1,500,000 in an English locale. Text that is not an int,
	 * such as a decimal, the text null or a value above 2147483647, throws NumberFormatException.
	 */
	private String formatAmount(String strAmount) {

		final int i = Integer.parseInt(strAmount);
		String formatted = String.format("%,d", i);


		return "UGX "+formatted;
	}

	private class UserPaymentsPdtnFilter extends Filter {

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {

			// NOTE: this function is *always* called from a background thread,
			// and
			// not the UI thread.
			FilterResults result = new FilterResults();
			ArrayList<HashMap<String, String>> temp = new ArrayList<HashMap<String, String>>();

			if (allItems == null)
				allItems = new ArrayList<>(displayedItems);

			if (constraint == null || constraint.length() == 0) {

				// No filter implemented we return all the list
				result.values = allItems;
				// An empty or null query publishes the full list itself, which restores every row.
				result.count = allItems.size();
			} else {
				// The query is lowercased once so each field check below is case-insensitive.
				constraint = constraint.toString().toLowerCase();
				for (int i = 0; i < allItems.size(); i++) {
					// Five fields are searched, among them pub_date, which is the same text the
					// date view shows, so typing a weekday or month name as displayed finds the
					// row.
					String payee = "", host = "", amount = "", partyId = "", pubDate = "";

					payee = allItems.get(i).get("payeeNote");
					host = allItems.get(i).get("host");
					// The amount is searched as raw digits, so a query of 1,500 does not match a
					// row that displays UGX 1,500, while 1500 does.
					amount = allItems.get(i).get("amount");
					partyId = allItems.get(i).get("partyId");
					pubDate = allItems.get(i).get("pub_date");

					// add each matching item only once
					if (payee.toLowerCase().contains(constraint.toString())) {
						temp.add(allItems.get(i));
					} else if (host.toLowerCase().contains(constraint.toString())) {
						temp.add(allItems.get(i));
					} else if (amount.toLowerCase().contains(constraint.toString())) {
						temp.add(allItems.get(i));
					} else if (partyId.toLowerCase().contains(constraint.toString())) {
						temp.add(allItems.get(i));
					} else if (pubDate.toLowerCase().contains(constraint.toString())) {
						temp.add(allItems.get(i));
					}

				}
				result.values = temp;
				result.count = temp.size();
			}
			return result;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			// Runs on the UI thread; swapping the reference leaves allItems intact for the next
			// query.
			displayedItems = (ArrayList<HashMap<String, String>>) results.values;
			notifyDataSetChanged();

		}
	}

}
