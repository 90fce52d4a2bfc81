/*
 * Shows a searchable list of TV bundles from string maps; each row has a data volume, frequency,
 * price, optional charge and logo. The caller's list serves as both the full set and the shown
 * set. getView renders the shown set, and the filter rebuilds it from the full set by matching
 * package name or description, then republishes it. Prices and charges are stored as integer
 * strings and shown as grouped "UGX" text. Logos load through Glide from a fixed host plus each
 * item's package_logo path.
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

public class TvBundleAdapter extends BaseAdapter implements Filterable {

    /**
     * The rows currently displayed; list positions index into this, and each filter result
     * replaces it.
     */
    private ArrayList<HashMap<String, String>> filteredItems;
    private static LayoutInflater inflater = null;
    private Activity activity;
    private TvBundleFilter filter;
    /**
     * The full list every search scans, so an empty search restores all bundles.
     */
    private ArrayList<HashMap<String, String>>  items = null;
    private String imageUrl;

    /**
     * The list is kept by reference, not copied, and getFilter builds the filter once here.
     */
    public TvBundleAdapter(Activity a, ArrayList<HashMap<String, String>> myItems) {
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
        // Position doubles as id, so ids change whenever filtering changes the shown rows.
        return i;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent)  {

        View vi=convertView;

        // A recycled row keeps its old texts and charge visibility, so getView sets all of them
        // again below.
        if(convertView==null)
            vi = inflater.inflate(R.layout.touch_tv_bundle_item, null);


        TextView mDataVolume = vi.findViewById(R.id.tv_mainview_data_volume); // DataVolume
        TextView mFrequency = vi.findViewById(R.id.tv_mainview_frequency); // Frequency
        TextView mTvAmount = vi.findViewById(R.id.tv_mainview_amount);
        TextView mCharge = vi.findViewById(R.id.tv_mainview_charge);
        ImageView mThumb = vi.findViewById(R.id.tv_mainview_img);
        HashMap<String,String> item = new HashMap<String, String>();

        // Outside the shown range item stays an empty map.
        if(position < filteredItems.size()){
            item = filteredItems.get(position);
        }


        String dataVolume  = item.get("data_volume");
        String frequency  = item.get("frequency");
        String amount = item.get("amount");
        String charge  = item.get("charge");

        // Both values must be whole-number strings, for example amount "45000" becomes "UGX
        // 45,000"; after these lines the variables hold display text, not numbers.
        charge = formatAmount(charge);
        amount=formatAmount(amount);


        // Appending "" shows a missing volume or frequency as "null".
        mDataVolume.setText(dataVolume+"");
        mFrequency.setText(frequency+"");
        mTvAmount.setText(amount);
        // The "Charge: " prefix is added here, so a charge of "500" reads "Charge: UGX 500".
        mCharge.setText("Charge: "+charge);

        // A zero charge hides the charge line, and any other charge shows it again on a recycled
        // row. The raw value is parsed again because charge now holds the formatted text.
        if(Integer.parseInt(item.get("charge"))==0){
            mCharge.setVisibility(View.GONE);
        }else{
            mCharge.setVisibility(View.VISIBLE);
        }

        RequestOptions placeholderOption = new RequestOptions(); //default image for the thumbnail
        placeholderOption.placeholder(R.drawable.pp102);
        // Each row builds its own URL from package_logo, and the placeholder image shows until
        // loading finishes.
        imageUrl ="https://payments.example"+item.get("package_logo");

        //use Glide to load downloaded images
        Glide.with(activity.getApplicationContext()).setDefaultRequestOptions(placeholderOption).load(imageUrl).into(mThumb);


        return vi;


    }


    @Override
    public Filter getFilter() {
        // Created once and reused for every search on this adapter.
        if(filter == null){
            filter = new TvBundleFilter();

        }

        return filter;
    }

    private class TvBundleFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            FilterResults results = new FilterResults();
            ArrayList<HashMap<String, String>> filterList = new ArrayList<HashMap<String, String>>();

            if(items == null){

               items = new ArrayList<>(filteredItems);
            }

            // Search covers package_name and package_description, neither of which this row
            // displays. package_name must be non-null in every item, and package_description
            // whenever the name misses. A bundle matching both is added once.
            if (constraint != null && constraint.length() != 0) {

                // Lowercased once so both fields are compared case-insensitively.
                String filterString = constraint.toString().toLowerCase();

                for (int i = 0; i < items.size(); i++) {

                    String packageName = items.get(i).get("package_name");
                    String packageDescription = items.get(i).get("package_description");


                    if(packageName.toLowerCase().contains(filterString))
                        filterList.add(items.get(i));
                    else if(packageDescription.toLowerCase().contains(filterString))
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

            // Swaps in the match list or the full list, then notifyDataSetChanged redraws the
            // rows.
            filteredItems = (ArrayList<HashMap<String, String>>)results.values;
            notifyDataSetChanged();

        }
    }

    /**
     * Parses a whole-number string and groups it with the default locale's separator, so "1200"
     * gives "UGX 1,200" under an English locale. Non-numeric text throws NumberFormatException.
     */
    private String formatAmount(String amount){
        int tempAmount = Integer.parseInt(amount);
        amount =  String.format("%,d", tempAmount);
        return "UGX "+amount;
    }

}
