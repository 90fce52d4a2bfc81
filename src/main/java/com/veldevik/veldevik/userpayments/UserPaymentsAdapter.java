/*
 * Shows payment records, each a map of string fields, as list rows and narrows the rows to those
 * matching a search text. It keeps two lists: the full set the adapter was built with, and the set
 * now on screen, which getCount, getItem and getView all read. The inner filter builds a matching
 * subset from the full set on a worker thread. It then swaps that subset in as the displayed list
 * and asks the list view to redraw.
 */
package com.veldevik.veldevik.userpayments;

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

public class UserPaymentsAdapter extends BaseAdapter implements Filterable {
	private static LayoutInflater inflater = null;
	private Activity activity;
	/**
	 * Source that every filter pass searches; the constructor sets it, and it is rebuilt from the
	 * displayed rows only if it is null when filtering starts.
	 */
	private ArrayList<HashMap<String, String>> allItems = null;
	/**
	 * Rows on screen; this begins as the same list object as allItems and is replaced whole by
	 * each published filter result.
	 */
	private ArrayList<HashMap<String, String>> displayedItems;

	private UserPaymentsFilter filter;

	public UserPaymentsAdapter(Activity a, ArrayList<HashMap<String, String>> dataArray) {

		activity = a;
		allItems = dataArray;
		displayedItems = dataArray;
		inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		// Creates the single filter instance now, so later getFilter calls return that same
		// object.
		getFilter();

	}

	@Override
	public int getCount() {
		return displayedItems.size();
	}

	@Override
	public Filter getFilter() {
		if (filter == null) {
			filter = new UserPaymentsFilter();
		}
		return filter;
	}

	@Override
	public Object getItem(int position) {
		return displayedItems.get(position);

	}

	@Override
	public long getItemId(int position) {
		// The id is just the position in the displayed list, so it changes when a filter changes
		// which rows are shown.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		// A recycled row offered by the list is reused; the layout is inflated only when none is
		// offered.
		if (convertView == null) {
			vi = inflater.inflate(R.layout.userpayment_item, null);
		}

		TextView amount = vi.findViewById(R.id.textViewAmount);

		TextView description = vi.findViewById(R.id.textViewDescription);
		TextView date = vi.findViewById(R.id.textViewDate);
		TextView host = vi.findViewById(R.id.textViewHost);
		TextView reason = vi.findViewById(R.id.textViewReason);
		TextView model = vi.findViewById(R.id.textViewModed);

		HashMap<String, String> payment = new HashMap<String, String>();
		// Checking if any more data exists in LIST
		if (position < displayedItems.size()) {
			// When position is past the end, the empty map stays in place, so every field on the
			// row shows the text null.
			payment = displayedItems.get(position);
		}

		// Fill in the payment row
		amount.setText("" + payment.get("amount"));
		// Concatenating with an empty string turns a missing key into the text null rather than
		// passing null to setText.
		description.setText("" + payment.get("partyId"));
		reason.setText("" + payment.get("payeeNote"));
		model.setText("" + payment.get("model"));
		host.setText("" + payment.get("host"));
		date.setText("" + payment.get("pub_date"));
		return vi;
	}

	private class UserPaymentsFilter extends Filter {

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
				// The query is lowercased once so the field checks below are case-insensitive: a
				// query of Rent matches a payeeNote of June RENT.
				constraint = constraint.toString().toLowerCase();
				for (int i = 0; i < allItems.size(); i++) {
					// Only payeeNote, host and model are searched; amount, partyId and the date
					// are not.
					String payee = "", host = "", model = "";

					payee = allItems.get(i).get("payeeNote");
					host = allItems.get(i).get("host");
					model = allItems.get(i).get("model");

					// add each matching item only once
					if (payee.toLowerCase().contains(constraint.toString())) {
						temp.add(allItems.get(i));
					} else if (host.toLowerCase().contains(constraint.toString())) {
						temp.add(allItems.get(i));
					} else if (model.toLowerCase().contains(constraint.toString())) {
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
			// Runs on the UI thread; swapping the reference leaves allItems untouched, so the next
			// query still searches every row.
			displayedItems = (ArrayList<HashMap<String, String>>) results.values;
			notifyDataSetChanged();

		}
	}

}
