/*
 * Lists a business's collection requests, lets the user search them, and opens the form for a new
 * one. onCreate reads the id and business name from the intent and the auth token from encrypted
 * preferences, then starts LoadRequestsTask, which fetches the request list off the UI thread.
 * populateList turns the JSON array into display maps and installs a new
 * BusinessCollectionAdapter. Each text change in the toolbar's SearchView goes to that adapter's
 * filter, and the floating button passes the id and name on to businesscollectionspdtnActivity.
 */
package com.veldevik.veldevik.businesscollectionspdtn;

import android.app.SearchManager;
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

import com.pddstudio.preferences.encrypted.EncryptedPreferences;
import com.r0adkll.slidr.Slidr;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.veldevik.veldevik.R;
import com.veldevik.veldevik.api.ApiClient;
import com.veldevik.veldevik.api.UserPrefs;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class businessscan2paycollectionspdtnListActivity extends AppCompatActivity
        implements SearchView.OnQueryTextListener {

    ListView listView;
    Bundle extras;
    private String authToken;
    BusinessCollectionAdapter adapter;
    /**
     * Holds the "id" extra; the fetch below doesn't use it, but the floating button forwards it as
     * the id that the request form posts to.
     */
    String requestId;
    String amount;
    String partyId;
    String payeeNote;
    String model;
    ProgressBar progressBar;
    String host;
    EncryptedPreferences preferences;
    String storeKey;
    /**
     * Set while the fetch runs, and cleared when it finishes or is cancelled.
     */
    private LoadRequestsTask loadTask = null;
    String businessName;
    ApiClient apiClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bids_list_bkp);
        Slidr.attach(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        progressBar = findViewById(R.id.progressBid);
        ActionBar actionBar = getSupportActionBar();
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        extras = getIntent().getExtras();
        if (extras != null) {
            requestId = (String) extras.get("id");
            businessName = (String) extras.get("business_name");
        }

        actionBar.setTitle("Collections");
        actionBar.show();

        storeKey = UserPrefs.getLoginName(this);
        preferences = new EncryptedPreferences.Builder(this).withEncryptionPassword(storeKey).build();
        authToken = preferences.getString("PP_TOKEN", "");


        listView = findViewById(R.id.listViewExpense);

        apiClient = new ApiClient(this);
        loadTask = new LoadRequestsTask();
        // The progress bar stays visible until onPostExecute or onCancelled hides it.
        loadTask.execute((Void) null);

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(businessscan2paycollectionspdtnListActivity.this, businesscollectionspdtnActivity.class);
                intent.putExtra("id", requestId);
                intent.putExtra("business_name", businessName);
                startActivity(intent);
            }
        });
    }

    public class LoadRequestsTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
            // The endpoint path is fixed, with no business id appended.
            return apiClient.get("collections_scan2pay_production/merchant_requests/", authToken);
        }

        @Override
        protected void onPostExecute(final String result) {
            loadTask = null;
            progressBar.setVisibility(View.GONE);
            // The progress bar is hidden before parsing, so it goes away even when the response
            // can't be parsed.
            populateList(result);
        }

        @Override
        protected void onCancelled() {
            loadTask = null;
            progressBar.setVisibility(View.GONE);
        }
    }

    public void populateList(String str) {
        DecimalFormat df = new DecimalFormat("#,###,###");
        // A missing key, a response that isn't an array, or an unparsable date stops the whole
        // loop; the exception is only logged and no new adapter is set, so a single bad row keeps
        // every row from appearing.
        try {
            JSONArray array = new JSONArray(str);
            ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
            for (int i = 0; i < array.length(); i++) {
                HashMap<String, String> map = new HashMap<String, String>();
                JSONObject e = array.getJSONObject(i);
                // getString throws on a missing key instead of returning null, so every map below
                // carries all six keys and the adapter's filter never sees a null field.
                amount = e.getString("amount");
                partyId = e.getString("partyId");
                payeeNote = e.getString("payeeNote");
                model = e.getString("model");
                host = e.getString("host");

                String pub_date = e.getString("publication_date");
                SimpleDateFormat from = new SimpleDateFormat("yyyy-MM-dd");
                String  pub_date_new = null;
                // Parses publication_date as yyyy-MM-dd, then switches the same formatter to a
                // pattern of full weekday name, abbreviated month, day and year to produce the
                // displayed date.
                Date date = from.parse(pub_date);
                from.applyPattern("EEEE, MMM dd yyyy");
                pub_date_new = from.format(date);

                map.put("amount", amount);
                // Show numbers with the local "0" prefix instead of the country code
                if (partyId.startsWith("256")){
                    // Reverses the form's conversion, so 256700000000 becomes 0700000000; the
                    // startsWith test guarantees that replaceFirst hits the leading 256.
                    partyId = partyId.replaceFirst("(256)","0");
                }
                map.put("partyId", partyId);

                map.put("payeeNote", payeeNote);
                map.put("model", model);
                map.put("host", host);
                map.put("pub_date", pub_date_new);
                list.add(map);
            }
            // The new adapter starts with every row shown.
            adapter = new BusinessCollectionAdapter(this, list);
            listView.setAdapter(adapter);
            // The ListView's own type-to-filter stays off; filtering comes only from the
            // SearchView listener.
            listView.setTextFilterEnabled(false);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                    // This leaves us with a HashMap<String, String> from the click object
                    HashMap<String, String> mapData = (HashMap<String, String>) adapterView.getItemAtPosition(i);

                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.expense_menu, menu);
        // Searchable info ties the SearchView to this activity's search configuration; the
        // listener set below sends each text change to onQueryTextChange.
        SearchManager searchManager = (SearchManager) getSystemService(SEARCH_SERVICE);
        SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();
        if (null != searchView) {
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        }

        MenuItem item = menu.findItem(R.id.search);
        SearchView sv = searchView;
        if (item != null) {
            sv = (SearchView) item.getActionView();
        }
        sv.setSubmitButtonEnabled(true);
        sv.setOnQueryTextListener(this);
        sv.setVisibility(View.VISIBLE);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Up finishes the list and returns to the screen beneath it.
        if (item.getItemId() == android.R.id.home){
            finish();
            return true;
        }


        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onQueryTextChange(String query) {

        // Each keystroke filters again from the adapter's full list, so deleting text widens the
        // results, and an empty query shows all rows. Before a list has loaded there is nothing to
        // filter.
        if (adapter != null) adapter.getFilter().filter(query);

        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        // Returning false leaves the submit to SearchView's default handling; the rows are already
        // filtered as the text changes.
        return false;
    }

}
