/*
 * Binds a list of string maps, one per collection request, to rows of the businesscollection_item
 * layout, and narrows that list by a search string. The adapter holds two references:
 * originalItems, the full list passed to the constructor, and displayedItems, the list that
 * getCount, getItem and getView read. CollectionFilter builds a new list of matches from
 * originalItems, and publishResults swaps that list into displayedItems before asking the view to
 * redraw. Because the full list is kept, each new query starts from all rows again.
 */
package com.veldevik.veldevik.businesscollectionspdtn;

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

public class BusinessCollectionAdapter extends BaseAdapter implements Filterable {
        private Activity activity;
    private ArrayList<HashMap<String, String>> originalItems = null;
    private ArrayList<HashMap<String, String>> displayedItems;
    /**
     * Static, so every instance shares the inflater taken from the most recently built adapter's
     * activity.
     */
    private static LayoutInflater inflater;
    private CollectionFilter  filter;

    public BusinessCollectionAdapter(Activity a, ArrayList<HashMap<String, String>> d) {
        activity = a;
        originalItems = d;

        // Both references start as the same list object; filtering later points displayedItems at
        // a different list and leaves originalItems alone.
        displayedItems = d;

        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Builds the filter up front; later calls return the same instance.
        getFilter();
    }

        @Override
    public int getCount() {
        return displayedItems.size();
    }

        @Override
    public Filter getFilter() {
        if (filter == null)
            filter = new CollectionFilter();

        return filter;
    }

    @Override
    public Object getItem(int position) {
        return displayedItems.get(position);
    }

        @Override
        public long getItemId(int position) {
            // The id is the position within the currently displayed list, so the same row gets a
            // different id once a filter changes what is shown.
            return position;
        }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        if (convertView == null)
            vi = inflater.inflate(R.layout.businesscollection_item, null);

        TextView amount = vi.findViewById(R.id.textViewAmount);
        TextView description = vi.findViewById(R.id.textViewDescription);
        TextView pub_date = vi.findViewById(R.id.textViewDate);
        TextView host = vi.findViewById(R.id.textViewHost);
        TextView reason = vi.findViewById(R.id.textViewReason);
        TextView model = vi.findViewById(R.id.textViewModed);

        // An empty map is the fallback when position is past the end of displayedItems, so such a
        // row still binds instead of throwing.
        HashMap<String, String> row = new HashMap<String, String>();
        if (position < displayedItems.size()) {
            row = displayedItems.get(position);
        }


        // Appending an empty string turns each value into text, so a key missing from the map
        // appears as null instead of failing; the description view shows the partyId value.
        amount.setText(row.get("amount") + "");
        description.setText(row.get("partyId") + "");
        reason.setText(row.get("payeeNote") + "");
        model.setText(row.get("model") + "");
        host.setText(row.get("host") + "");
        pub_date.setText(row.get("pub_date") + "");

        return vi;
    }

        private class CollectionFilter extends Filter {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();

                ArrayList<HashMap<String, String>> tempCollectionList = new ArrayList<HashMap<String, String>>();

                if (originalItems == null)
                    originalItems = new ArrayList<HashMap<String, String>>(displayedItems);

                // An empty or null query returns the full list itself, not a copy, so
                // displayedItems and originalItems become the same object again.
                if (constraint == null || constraint.length() == 0) {
                    results.count = originalItems.size();
                    results.values = originalItems;

                }
                else {
                    // Lowercasing the query here and each field below makes the match a
                    // case-insensitive substring test: the query "Rent" becomes "rent" and matches
                    // a payeeNote of "House rent".
                    constraint = constraint.toString().toLowerCase();
                    for (int i = 0; i < originalItems.size(); i++) {
                        // note holds payeeNote, and host and model their own keys; each key
                        // must be present, since toLowerCase on a null value throws.
                        String note = originalItems.get(i).get("payeeNote");
                        String host = originalItems.get(i).get("host");
                        String model = originalItems.get(i).get("model");
                        // Each item is added once, whichever of its fields matches
                        if (note.toLowerCase().contains(constraint.toString()))  {
                            tempCollectionList.add(originalItems.get(i));
                        }

                        else if (host.toLowerCase().contains(constraint.toString()))  {
                            tempCollectionList.add(originalItems.get(i));
                        }

                        else if (model.toLowerCase().contains(constraint.toString()))  {
                            tempCollectionList.add(originalItems.get(i));
                        }
                    }
                    results.count = tempCollectionList.size();
                    results.values = tempCollectionList;
                }
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Android runs performFiltering on a worker thread and this method on the UI
                // thread, so the list swap and notifyDataSetChanged happen on the thread where the
                // ListView reads the adapter.
                displayedItems = (ArrayList<HashMap<String, String>>) results.values;
                notifyDataSetChanged();
            }
        }
    }
