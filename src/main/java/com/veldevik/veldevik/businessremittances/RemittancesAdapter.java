/*
 * Feeds a ListView with remittance records, each a map of string fields, and writes amount,
 * partyId, payerMessage and pub_date into one item layout. The constructor uses one list as both
 * the unfiltered source and the shown list. The inner filter searches the source by payer message
 * or party id, and publishResults swaps the match list in so that getCount, getItem and getView
 * follow it.
 */
package com.veldevik.veldevik.businessremittances;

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

public class RemittancesAdapter extends BaseAdapter implements Filterable {

    /**
     * Static, so every instance shares one inflater, replaced by each constructor call with the
     * one from the activity passed in.
     */
    private static LayoutInflater inflater = null;
    private ArrayList<HashMap<String, String>> originalItems=null;
    private ArrayList<HashMap<String, String>> displayedItems;
    private RemittancesFilter filter;
    private Activity context;

    public RemittancesAdapter(Activity mainActivity, ArrayList<HashMap<String, String>> rows) {
        this.context = mainActivity;
        this.originalItems = rows;
        this.displayedItems = rows;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        getFilter();
    }

    @Override
    public int getCount() {
        return displayedItems.size();
    }

    @Override
    public Filter getFilter() {
        if (filter == null)
            filter = new RemittancesFilter();
        return filter;
    }

    @Override
    public Object getItem(int pos) {
        return displayedItems.get(pos);
    }

    @Override
    public long getItemId(int pos) {
        return pos;
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
        final View vi;

        // Inflates only when no recycled row is offered; a recycled view already has this layout.
        if (convertView == null)
            vi = inflater.inflate(R.layout.businessremittance_item, null);
        else
            vi = convertView;

        TextView amountView = vi.findViewById(R.id.textViewAmount);
        TextView partyIdView = vi.findViewById(R.id.textViewDescription);
        TextView dateView = vi.findViewById(R.id.textViewDate);
        TextView hostView = vi.findViewById(R.id.textViewHost);
        TextView reasonView = vi.findViewById(R.id.textViewReason);
        TextView modeView = vi.findViewById(R.id.textViewModed);

        // Falls back to an empty map when pos is past the shown list, so every lookup below
        // returns null.
        HashMap<String, String> item = new HashMap<String, String>();
        if(pos < displayedItems.size())
            item = displayedItems.get(pos);

        // Only four fields are written; a missing key shows as the text "null" because of the
        // empty-string concatenation.
        amountView.setText("" + item.get("amount"));
        partyIdView.setText("" + item.get("partyId"));
        reasonView.setText("" + item.get("payerMessage"));
        dateView.setText("" + item.get("pub_date"));

        return vi;
    }

    private class RemittancesFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            ArrayList<HashMap<String, String>> filteredItems = new ArrayList<>();

            if (originalItems == null)
                originalItems = new ArrayList<>(displayedItems);

            // An empty or null query restores the full source list itself, not a copy.
            if (constraint == null || constraint.length() == 0) {
                results.count = originalItems.size();
                results.values = originalItems;
            } else {
                // Matches case-insensitively on payerMessage first and partyId second. The else-if
                // adds a record once even when both fields match, for example the query "ab"
                // against the message "Lab fees" and the party id "256ab".
                constraint = constraint.toString().toLowerCase();
                for (int i = 0; i < originalItems.size(); i++) {
                    String reason = originalItems.get(i).get("payerMessage");
                    String partyId = originalItems.get(i).get("partyId");

                    if (reason.toLowerCase().contains(constraint.toString()))
                        filteredItems.add(originalItems.get(i));
                    else if (partyId.toLowerCase().contains(constraint.toString()))
                        filteredItems.add(originalItems.get(i));
                }
                results.count = filteredItems.size();
                results.values = filteredItems;
            }
            return results;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint,
                                      FilterResults results) {
            // Runs on the main thread; replacing displayedItems and notifying makes the ListView
            // redraw from the match list.
            displayedItems = (ArrayList<HashMap<String, String>>) results.values;
            notifyDataSetChanged();
        }
    }
}
