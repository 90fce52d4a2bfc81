/*
 * Lists tap2pay collection requests fetched from the server, with a search box that filters them
 * and a floating button that opens businesscollectionspdtnActivity for the same business. onCreate
 * reads the business id and name from the intent, loads the auth token from encrypted preferences
 * and starts CollectionsLoadTask. The task performs the GET on a worker thread. Back on the main
 * thread it hides the progress bar and passes the raw JSON to showCollections, which turns each
 * array element into a string map and installs a new BusinessCollectionAdapter. Search text is
 * applied only once that adapter exists.
 */
package com.veldevik.veldevik.businesscollectionspdtn;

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

public class businesstap2paycollectionspdtnListActivity extends AppCompatActivity implements SearchView.OnQueryTextListener{

    ListView listView;
    ProgressBar progressBar;
    BusinessCollectionAdapter adapter;
    ApiClient apiClient;
    /**
     * Holds the running load task; it is set back to null when the task finishes or is cancelled,
     * so a non-null value means a request is in flight.
     */
    private CollectionsLoadTask loadTask = null;
    EncryptedPreferences prefs;
    /**
     * amount, partyId, payeeNote, model and host are overwritten for every parsed row, so after
     * showCollections they hold the last row's values. businessId and businessName come from the
     * launching intent and are forwarded by the floating button.
     */
    String loginName, amount,partyId,payeeNote,model, host,businessId,businessName;
    private String token;
    Bundle extras;


    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bids_list_bkp);
        Slidr.attach(this);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        progressBar = findViewById(R.id.progressBid);
        ActionBar mActionBar = getSupportActionBar();
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        // When the intent carries no extras, businessId and businessName stay null and the
        // floating button forwards those nulls.
        extras = getIntent().getExtras();
        if (extras!=null) {
            businessId = (String) extras.get("id");
            businessName = (String)extras.get("business_name");
        }
        mActionBar.setTitle("Collections");
        mActionBar.show();
        loginName = UserPrefs.getLoginName(this);
        // The encrypted preferences are opened with the login name as their password, and the
        // stored token is read with an empty string as the fallback when no entry exists.
        prefs = new EncryptedPreferences.Builder(this).withEncryptionPassword(loginName).build();
        token = prefs.getString("PP_TOKEN", "");
        listView = findViewById(R.id.listViewExpense);
        apiClient = new ApiClient(this);
        // Its result reaches showCollections through onPostExecute on the main thread, after
        // onCreate has returned.
        loadTask = new CollectionsLoadTask();
        loadTask.execute((Void)null);
        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes the same business id and name on, so the next screen works with the
                // business this list was opened for.
                Intent intent = new Intent(businesstap2paycollectionspdtnListActivity.this, com.veldevik.veldevik.businesscollectionspdtn.businesscollectionspdtnActivity.class);
                intent.putExtra("id", businessId);
                intent.putExtra("business_name", businessName);
                startActivity(intent);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.expense_menu, menu);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();
        if (searchView != null) {
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        }
        MenuItem searchMenuItem = menu.findItem(R.id.search);
        if (searchMenuItem != null) {
            searchView = (SearchView) searchMenuItem.getActionView();
        }
        searchView.setSubmitButtonEnabled(true);
        // Each keystroke in the search box reaches onQueryTextChange, which filters the current
        // adapter.
        searchView.setOnQueryTextListener(this) ;
        searchView.setVisibility(View.VISIBLE) ;

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        if (item.getItemId() == android.R.id.home) {
            // The toolbar's up arrow closes this screen and returns to whatever started it.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Parses the response as a JSON array of collection objects and replaces the list's adapter
     * with one built from it. A missing key, a response that is not a JSON array, or an
     * unparseable date aborts the whole method in the catch blocks, so no partial list is shown
     * and any previous adapter stays.
     */
    public void showCollections(String jsonResult) {
        DecimalFormat numberFormat = new DecimalFormat("#,###,###");
        try {
            JSONArray collectionsArray = new JSONArray(jsonResult);
            // ArrayList to hold the collection data
            ArrayList<HashMap<String, String>> arrayList = new ArrayList<HashMap<String, String>>();

            // Iterate over the json array retrieving the collection data
            for(int i = 0; i < collectionsArray.length(); i++){
                // HashMap to store the key value pairs for each collection
                HashMap<String, String> hashMap = new HashMap<String, String>();
                // Parse each JSONObject
                JSONObject collection = collectionsArray.getJSONObject(i);

                amount = collection.getString("amount");
                partyId = collection.getString("partyId");
                payeeNote = collection.getString("payeeNote");
                model = collection.getString("model");
                host = collection.getString("host");
                // publication_date must start with yyyy-MM-dd. parse(String) reads from the start
                // and may ignore trailing text such as a time part.
                String timestamp = collection.getString("publication_date");

                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                Date date = null;
                date = sdf.parse(timestamp);
                // Reusing the same formatter with a new pattern turns the parsed day into a full
                // weekday name, abbreviated month, two-digit day and four-digit year.
                sdf.applyPattern("EEEE, MMM dd yyyy");
                timestamp = sdf.format(date);

                hashMap.put("amount",String.valueOf(amount));
                // A leading "256" is turned into a single "0", e.g. "256700000000" becomes
                // "0700000000". The startsWith check guarantees replaceFirst hits the leading
                // occurrence. Other numbers go into the row as received.
                if(partyId.startsWith("256")){
                    partyId = partyId.replaceFirst("(256)", "0");
                }
                hashMap.put("partyId",partyId);
                hashMap.put("payeeNote",payeeNote);
                hashMap.put("model",model);
                hashMap.put("host",host);
                // These keys are the ones each row map hands to BusinessCollectionAdapter. The
                // formatted date goes under pub_date, not publication_date.
                hashMap.put("pub_date",timestamp);

                // Add the key value pair in the hashmap to arrayList.
                arrayList.add(hashMap);
            }

            // A new adapter is created for each response, and it becomes the one onQueryTextChange
            // filters.
            adapter = new BusinessCollectionAdapter(this, arrayList);

            listView.setAdapter(adapter);
            // Typed filtering comes from the toolbar SearchView, not from the ListView's own text
            // filter.
            listView.setTextFilterEnabled(false);

            // When a row in the listView is clicked
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    Object o = adapterView.getItemAtPosition(i);
                    HashMap<String,String> map = new HashMap<String,String>();
                    map = (HashMap<String, String>) o;
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        // Returning false leaves submission to the SearchView's default handling, because the list
        // is already filtered on every text change.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String s) {
        // the list may not be loaded yet
        if (adapter != null) adapter.getFilter().filter(s);
        return true;
    }
    /**
     * Runs the GET off the main thread and delivers the raw response to onPostExecute on the main
     * thread, where the progress bar is hidden and the list is built.
     */
    public class CollectionsLoadTask extends AsyncTask<Void, Void, String> {

        @Override
        protected void onCancelled() {
            // Cancellation clears the reference and hides the progress bar without touching the
            // list.
            loadTask = null;
            progressBar.setVisibility(View.GONE);
        }

        @Override
        protected String doInBackground(Void... params) {
            return requestData(params);

        }

        protected String requestData(Void... params) {

            String endPoint = "collections_tap2pay_production/merchant_requests/";
            // The token read in onCreate goes with the request, and the string ApiClient returns
            // is passed on unchanged to showCollections.
            return apiClient.get(endPoint, token);
        }
        protected void onPostExecute(final String success) {
            onDataLoaded(success);
        }

        protected void onDataLoaded(String success) {

            loadTask = null;
            progressBar.setVisibility(View.GONE);

            // Display the BUSINESS REQUEST INFORMATION
            showCollections(success);
        }

    }

}
