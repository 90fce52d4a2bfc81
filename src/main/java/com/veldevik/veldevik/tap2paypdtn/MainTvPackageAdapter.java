/*
 * Shows a searchable list of TV packages, each row a name and a logo, built from a list of string
 * maps. The constructor stores the caller's list as both the full set (items) and the shown set
 * (filteredItems). getCount, getItem and getView read only the shown set. The filter builds a new
 * shown list from the full set and publishResults swaps it in and asks the list to redraw. Logos
 * are fetched by Glide from a URL made by appending each item's package_logo path to a fixed host.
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

public class MainTvPackageAdapter extends BaseAdapter implements Filterable {

    /**
     * The rows currently displayed, which list positions index into; it starts as the same list
     * object as items and is replaced whole by each published filter result.
     */
    private ArrayList<HashMap<String, String>> filteredItems;
    /**
     * Static, so every instance of this adapter uses the inflater set by the most recently
     * constructed one.
     */
    private static LayoutInflater inflater = null;
    private Activity activity;
    private  MainTvPackageFilter filter;
    /**
     * The full list that every search scans, so clearing the search brings back all rows.
     */
    private ArrayList<HashMap<String, String>>  items = null;
    private String imageUrl;

    /**
     * The caller's list is kept by reference for both sets, and getFilter creates the filter up
     * front.
     */
    public MainTvPackageAdapter(Activity a, ArrayList<HashMap<String, String>> myItems) {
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
        // The id is the position in the shown list, so the same package gets a different id when a
        // search changes which rows appear.
        return i;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent)  {

        View vi=convertView;

        // A non-null convertView is a recycled row of this layout, so it is reused and every view
        // in it is set again below.
        if(convertView==null)
            vi = inflater.inflate(R.layout.touch_maintvs_item, null);


        TextView mTitle = vi.findViewById(R.id.tv_mainview_txt); // Title
        ImageView mThumb = vi.findViewById(R.id.tv_mainview_img);
        HashMap<String,String> item = new HashMap<String, String>();

        // Otherwise item stays an empty map, so the title reads "null" and the logo path ends in
        // "null".
        if(position < filteredItems.size()){
            item = filteredItems.get(position);
        }


        String packageName  = item.get("package_name");


        mTitle.setText(packageName+"");


        RequestOptions placeholderOption = new RequestOptions(); //default image for the thumbnail
        placeholderOption.placeholder(R.drawable.pp102);
        // For a package_logo of "/img/a.png" the URL is the fixed host followed by "/img/a.png";
        // the placeholder shows until the image arrives.
        imageUrl = "https://payments.example"+item.get("package_logo");

        //use Glide to load downloaded images
        Glide.with(activity.getApplicationContext()).setDefaultRequestOptions(placeholderOption).load(imageUrl).into(mThumb);


        return vi;


    }


    @Override
    public Filter getFilter() {
        // Created once and reused, so every search on this adapter goes through the same filter
        // object.
        if(filter == null){
            filter = new MainTvPackageFilter();

        }

        return filter;
    }

    private class MainTvPackageFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            FilterResults results = new FilterResults();
            ArrayList<HashMap<String, String>> filterList = new ArrayList<HashMap<String, String>>();

            if(items == null){

               items = new ArrayList<>(filteredItems);
            }

            // A null or empty search shows every package. Otherwise name and description are
            // matched as case-insensitive substrings. The name must be non-null, and so must the
            // description whenever the name misses, even though the description is never
            // displayed. A package matching both is added once.
            if (constraint != null && constraint.length() != 0) {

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

            // Receives either a new match list or, for an empty search, the items list itself;
            // notifyDataSetChanged makes the list call getCount and getView again.
            filteredItems = (ArrayList<HashMap<String, String>>)results.values;
            notifyDataSetChanged();

        }
    }

}
