/*
 * Fetches entries from the "collections/apiusers/" endpoint and shows them under the title
 * "Merchants" as a searchable list of callback hosts, and tapping an entry opens its payments
 * list. onCreate opens the stored token and starts FetchMerchantsTask, whose onPostExecute hands
 * the raw reply to populateList. populateList parses a JSON array into string maps, installs a
 * CallbackHostAdapter and sets the item click handler. Text typed into the search view is passed
 * to that adapter's filter.
 */
package com.veldevik.veldevik.tap2pay;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.r0adkll.slidr.Slidr;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.veldevik.veldevik.R;
import com.veldevik.veldevik.api.ApiClient;
import com.veldevik.veldevik.api.UserPrefs;
import com.pddstudio.preferences.encrypted.EncryptedPreferences;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class tap2payListActivity extends AppCompatActivity implements SearchView.OnQueryTextListener {

    ListView listView;
    CallbackHostAdapter adapter;
    ProgressBar progressBar;
    EncryptedPreferences tokenStore;
    String storeKey;
    private String token;
    ApiClient apiClient;
    /**
     * These three are overwritten for each parsed element, so after populateList they hold the
     * last element's values. The click handler reads the clicked row's map instead.
     */
    String callbackHost;
    String createdBy;
    String subscriptionKey;
    private  FetchMerchantsTask fetchTask = null;

    /**
     * Parses the reply as a JSON array whose elements each need callback_host, ref_id, created_by,
     * collection_subscription_key and publication_date. A missing key, a reply that is not an
     * array or an unparsable date throws into the catch blocks before the adapter is created. So
     * one bad element means no list is shown and adapter stays null.
     */
    public void populateList(String result) {
        DecimalFormat formatter = new DecimalFormat("#,###,###");
        JSONObject jsonObject;
        String publicationDate, refId;
        String formatedDate;
        try {
            JSONArray jsonArray = new JSONArray(result);
            ArrayList<HashMap<String, String>> dataMapList = new ArrayList<HashMap<String, String>>();

            for (int i = 0; i < jsonArray.length(); i++) {

                HashMap<String, String> dataMap = new HashMap<String, String>();
                jsonObject = jsonArray.getJSONObject(i);

                callbackHost = jsonObject.getString("callback_host");
                refId = jsonObject.getString("ref_id");
                createdBy = jsonObject.getString("created_by");
                subscriptionKey = jsonObject.getString("collection_subscription_key");
                publicationDate = jsonObject.getString("publication_date");

                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                Date date = sdf.parse(publicationDate);

                // Reuses the parser for output, so a date read as year-month-day is written as the
                // full weekday name, short month name, two-digit day and four-digit year, in the
                // device's default locale.
                sdf.applyPattern("EEEE, MMM dd yyyy");
                formatedDate = sdf.format(date);




                dataMap.put("ref_id", refId);
                dataMap.put("created_by", createdBy);
                dataMap.put("callback_host", callbackHost);
                dataMap.put("collection_subscription_key", subscriptionKey);
                // The date is stored as pub_date rather than publication_date, and
                // CallbackHostAdapter displays only callback_host.
                dataMap.put("pub_date", formatedDate);

                dataMapList.add(dataMap);


            }

            adapter=new CallbackHostAdapter(tap2payListActivity.this, dataMapList);
            listView.setAdapter(adapter);
            // The ListView's own type-to-filter is off, and filtering comes from the toolbar
            // SearchView through onQueryTextChange.
            listView.setTextFilterEnabled(false);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view,int position, long id){
                    Object o = parent.getItemAtPosition(position);
                    HashMap<String, String> map = new HashMap<String, String>();
                    map = (HashMap<String, String>) o;

                    Intent intent = new Intent(tap2payListActivity.this,tap2payListActivityPayments.class);

                    // These are the three extra keys that tap2payActivity reads, with
                    // collection_subscription_key passed under the name collection_key.
                    intent.putExtra("collection_key", map.get("collection_subscription_key"));
                    intent.putExtra("created_by", map.get("created_by"));
                    intent.putExtra("callback_host", map.get("callback_host"));
                    startActivity(intent);
                }
            });


        } catch (JSONException e) {
            e.printStackTrace();

        } catch (Exception e) {
            e.printStackTrace();

        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bids_list_bkp);
        Slidr.attach(this);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        progressBar = findViewById(R.id.progressBid);
        ActionBar actionBar = getSupportActionBar();
        if  (getSupportActionBar()!= null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        actionBar.setTitle("Merchants");
        actionBar.show();

        // Same token lookup as tap2payActivity: the login name opens the encrypted store and
        // PP_TOKEN is read, empty when absent.
        storeKey = UserPrefs.getLoginName(this);
        tokenStore = new EncryptedPreferences.Builder(this).withEncryptionPassword(storeKey).build();
        token = tokenStore.getString("PP_TOKEN", "");

        listView = findViewById(R.id.listViewExpense);
        apiClient = new ApiClient(this);

        // The fetch starts on every onCreate, so a recreated activity loads the list again.
        fetchTask = new FetchMerchantsTask();
        fetchTask.execute((Void)null);

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setVisibility(View.GONE);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.expense_menu, menu);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        // setSearchableInfo ties the search view to this activity's searchable configuration.
        SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();
        if (null != searchView) {
            searchView.setSearchableInfo(
                    searchManager.getSearchableInfo(getComponentName()));
        }

        MenuItem searchItem = menu.findItem(R.id.search);
        if (searchItem != null) {
            // Fetches the same action view a second time, and the calls after it need the menu to
            // have a search item holding a SearchView.
            searchView = (SearchView) searchItem.getActionView();
        }
        searchView.setSubmitButtonEnabled(true);
        searchView.setOnQueryTextListener(this);



        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submit to the SearchView's default handling, since the list is
        // already filtered as the text changes.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {

        // The list may not be loaded yet. Filtering is asynchronous, so the list updates only
        // when publishResults runs.
        if (adapter != null) adapter.getFilter().filter(newText);
        // Returning true marks the text change as handled.
        return true;
    }
    public class FetchMerchantsTask extends AsyncTask<Void, Void, String> {



        @Override
        protected String doInBackground(Void... params) {

            // The token is the only credential passed, and the reply string goes unchanged to
            // onPostExecute.
            return apiClient.get("collections/apiusers/", token);
        }

        @Override
        protected void onPostExecute(final String output) {
            fetchTask = null;
            // The spinner hides before parsing, so a reply that fails to parse leaves the screen
            // without a list or a progress bar.
            progressBar.setVisibility(View.GONE);

               populateList(output);
        }

        @Override
        protected void onCancelled() {
            fetchTask = null;
            progressBar.setVisibility(View.GONE);
        }
    }



}
