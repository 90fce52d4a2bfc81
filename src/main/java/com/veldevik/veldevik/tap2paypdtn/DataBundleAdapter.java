/*
 * Backs a searchable ListView of data bundles. Each row map fills touch_data_bundle_item with
 * data_volume, frequency, an amount shown as a grouped UGX figure, and a logo loaded through Glide
 * from package_logo. The full list stays in originalItems and the shown list in items.
 * DataBundleFilter matches the query against package_name and package_description, keys that
 * getView does not display, and publishResults swaps the result into items.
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
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.veldevik.veldevik.R;

import java.util.ArrayList;
import java.util.HashMap;

public class DataBundleAdapter extends BaseAdapter implements Filterable {
    private Activity activity;
    private ArrayList<HashMap<String, String>> items;
    /**
     * This is the same object as items until a filter result is published; performFiltering copies
     * items only when this is null.
     */
    private ArrayList<HashMap<String, String>> originalItems=null;
    private DataBundleFilter filter;
    /**
     * Static, and reassigned by every constructor call, so all instances share the last one.
     */
    private static LayoutInflater inflater=null;

    private String logoUrl;

    public DataBundleAdapter(Activity a, ArrayList<HashMap<String, String>> items) {
        this.activity = a;
        this.originalItems = items;
        this.items = items;
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Initiating the Filter
        getFilter();
    }

    /**
     * Accepts only a whole number in int range: "15000" becomes "UGX 15,000" with default-locale
     * grouping. "15000.50", null or an empty string throws NumberFormatException, which getView
     * does not catch.
     */
    private String formatAmount(String amountProvided){
        int amt = Integer.parseInt(amountProvided);
        return "UGX " + String.format("%,d", amt);
    }

    @Override
    public int getCount() {

        return items.size();
    }

    @Override
    public Filter getFilter() {
        if (filter == null) {
            filter = new DataBundleFilter();
        }
        return filter;
    }


    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions in items, so they change as filtering narrows the list.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View vi=convertView;

        // A fresh row is inflated only when there is no recycled convertView.
        if(convertView==null)
            vi = inflater.inflate(R.layout.touch_data_bundle_item, null);

        TextView textViewDataVolume = vi.findViewById(R.id.tv_mainview_data_volume);
        TextView textViewFrequency = vi.findViewById(R.id.tv_mainview_frequency);
        TextView textViewAmount = vi.findViewById(R.id.tv_mainview_amount);
        ImageView myImage = vi.findViewById(R.id.tv_mainview_img);



        HashMap<String, String> item = new HashMap<String, String>();
        // Out-of-range positions fall back to an empty map, so the text views show null and
        // formatAmount is given null.
        if(position < items.size()) {
            item = items.get(position);
        }

        textViewDataVolume.setText(""+item.get("data_volume"));
        textViewFrequency.setText(""+item.get("frequency"));
        // formatAmount runs for every row drawn, so each row needs a numeric amount string.
        textViewAmount.setText(formatAmount(item.get("amount")));


        RequestOptions myOptions = new RequestOptions();
        // The placeholder drawable is shown while the logo loads.
        myOptions.placeholder(R.drawable.pp102);


        // package_logo is appended to a fixed host prefix, so it must be a path; a missing key
        // makes the URL end in null.
        logoUrl = "https://payments.example" + item.get("package_logo");

        // Glide is bound to the application context, so the load does not follow the activity's
        // lifecycle. Calling into on a recycled ImageView replaces any earlier request for it.
        Glide.with(activity.getApplicationContext())
                .setDefaultRequestOptions(myOptions)
                .load(logoUrl)
                .into(myImage);

        return vi;
    }


    private class DataBundleFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            String filterName;
            String filterDescription;
            ArrayList<HashMap<String, String>> filteredItems = new ArrayList<HashMap<String, String>>();


            if(originalItems == null) {
                originalItems= new ArrayList<HashMap<String, String>>(items);
            }

            //No Filter
            if (constraint == null || constraint.length() == 0) {
                results.count = originalItems.size();
                results.values = originalItems;

            } else {

                // The query is lowercased once and each field per comparison, so "Week" finds a
                // description "weekly bundle".
                constraint = constraint.toString().toLowerCase();
                for (int i = 0; i < originalItems.size(); i++) {
                    // Filter by package name or description
                    filterName = originalItems.get(i).get("package_name");
                    filterDescription = originalItems.get(i).get("package_description");

                    // The description is checked only when the name misses, so no row is added
                    // twice. package_name must be non-null in every row, and package_description
                    // in rows whose name does not match.
                    if (filterName.toLowerCase().contains(constraint.toString())) {
                        filteredItems.add(originalItems.get(i));
                    } else if (filterDescription.toLowerCase().contains(constraint.toString())) {
                        filteredItems.add(originalItems.get(i));
                    }
                }

                // Process filtered values if any
                results.count = filteredItems.size();
                results.values = filteredItems;
            }
            return results;
        }



        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {

            // Applied on the UI thread; originalItems is left whole, so clearing the query
            // restores every bundle.
            items = (ArrayList<HashMap<String, String>>) results.values;
            notifyDataSetChanged();
        }




    }
}
