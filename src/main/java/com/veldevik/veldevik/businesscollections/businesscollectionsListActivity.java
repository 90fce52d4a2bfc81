/*
 * Fetches the business's collection requests from the API, turns the JSON reply into a list of
 * string maps and shows them through BusinessCollectionsAdapter. onCreate reads the stored token
 * and the id extra, then starts LoadCollectionsTask. The task's doInBackground calls
 * fetchCollections, and its onPostExecute calls onLoaded, which hides the progress bar and hands
 * the reply to populateList. The search view in the options menu sends each text change to the
 * adapter's filter, and the floating button opens the request form with the same id.
 */
package com.veldevik.veldevik.businesscollections;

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

/**
 * Lists a business's collection requests, with search and a button
 * to create a new request.
 */
public class businesscollectionsListActivity extends AppCompatActivity implements SearchView.OnQueryTextListener  {

    ProgressBar progressBar;
    String userKey;
    EncryptedPreferences tokenStore;
    Bundle extras;
    ListView listView;
    ApiClient apiClient;
    BusinessCollectionsAdapter adapter;
    private String token;
    /**
     * During populateList these fields hold only the most recently parsed row; each loop pass
     * overwrites them.
     */
    String partyId;
    String payeeNote;
    String amount;
    String model;
    String host;
    String requestId;

    /**
     * Non-null while a load is in progress, and cleared when the load finishes or is cancelled.
     */
    private LoadCollectionsTask loadTask = null;

    /**
     * Expects a JSON array of objects, each with amount, partyId, payeeNote, model, host and
     * publication_date, and converts every object into a map keyed the way the adapter reads it.
     */
    public void populateList(String result){

        DecimalFormat formatter = new DecimalFormat("#,###,###");

        // A missing key or an unparsable date throws before the adapter is created; the catch
        // blocks only print the trace, so the list view receives no new data.
        try {
            JSONArray resultArray = new JSONArray(result);
            ArrayList<HashMap<String, String>> collectionsList = new ArrayList<>();

            for (int i = 0; i < resultArray.length(); i++) {
                HashMap<String, String> collectionsHashMap = new HashMap<String, String>();

                JSONObject resultObject = resultArray.getJSONObject(i);

                amount = resultObject.getString("amount");
                partyId = resultObject.getString("partyId");
                payeeNote = resultObject.getString("payeeNote");
                model = resultObject.getString("model");
                host = resultObject.getString("host");
                String pudate = resultObject.getString("publication_date");

                // The server date arrives as year-month-day; the same formatter is then
                // re-patterned to print the full weekday name, short month name, day and year.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                Date date = dateFormat.parse(pudate);
                dateFormat.applyPattern("EEEE, MMM dd yyyy");
                String format = dateFormat.format(date);

                // The keys match those BusinessCollectionsAdapter reads; the reformatted date is
                // stored under pub_date instead of the server's publication_date.
                collectionsHashMap.put("amount", amount);
                collectionsHashMap.put("partyId", partyId);
                collectionsHashMap.put("payeeNote", payeeNote);
                collectionsHashMap.put("model", model);
                collectionsHashMap.put("host", host);
                collectionsHashMap.put("pub_date", format);
                collectionsList.add(collectionsHashMap);

            }

            // A new adapter is built on every call, so any search typed before the load finished
            // is not applied to the new list.
            adapter = new BusinessCollectionsAdapter(this, collectionsList);
            listView.setAdapter(adapter);
            // The list view's built-in text filtering stays off; searching goes through
            // onQueryTextChange and the adapter's own filter instead.
            listView.setTextFilterEnabled(false);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    Object selectedItem = adapterView.getItemAtPosition(i);

                    HashMap<String, String> selectedRow = new HashMap<>();
                    selectedRow = (HashMap<String, String>) selectedItem;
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
        final ActionBar actionBar = getSupportActionBar();
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        extras = getIntent().getExtras();
        if (extras != null) {
            requestId = (String) extras.get("id");
        }

        actionBar.setTitle("Collections");
        actionBar.show();

        userKey = UserPrefs.getLoginName(this);
        tokenStore = new EncryptedPreferences.Builder(this)
                .withEncryptionPassword(userKey)
                .build();

        token = tokenStore.getString("PP_TOKEN", "");

        listView = findViewById(R.id.listViewExpense);

        // Call Api
        apiClient = new ApiClient(this);

        // The task's result later fills listView, so listView must already be found above before
        // the task is started.
        loadTask = new LoadCollectionsTask();
        loadTask.execute((Void) null);

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Passes on the id this screen received, so the form posts against the same
                // request.
                Intent intent = new Intent(businesscollectionsListActivity.this, businesscollectionsActivity.class);
                intent.putExtra("id", requestId);
                startActivity(intent);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.expense_menu, menu);

        SearchManager manager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();

        // Assumes current activity is the searchable activity
        if (searchView != null) {
            searchView.setSearchableInfo(manager.getSearchableInfo(getComponentName()));
        }
        // The search view is fetched again from the menu item; the listener set below makes this
        // activity receive every change to the query.
        MenuItem actionMenuItem = menu.findItem(R.id.search);
        if (actionMenuItem != null) {
            searchView = (SearchView) actionMenuItem.getActionView();
        }
        searchView.setSubmitButtonEnabled(true);
        searchView.setOnQueryTextListener(this);
        searchView.setVisibility(View.VISIBLE);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        // Returning false leaves submission to the search view's default handling, since filtering
        // already happens as the text changes.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String s) {
        // the list may not be loaded yet
        if (adapter != null) {
            adapter.getFilter().filter(s);
        }
        return true;
    }

    /**
     * Loads the business's collection requests in the background.
     */
    public class LoadCollectionsTask extends AsyncTask<Void, Void, String> {

        /**
         * Sends a GET to the collections list path with the stored token and returns the raw reply
         * string, which populateList later parses.
         */
        protected String fetchCollections(Void... voids) {

            String url = "collections/merchant_requests/";
            return apiClient.get(url, token);
        }


        protected void onLoaded(String loadStatus) {

            // Runs on the UI thread after the fetch, so it can touch the views directly.
            loadTask = null;
            progressBar.setVisibility(View.GONE);

            populateList(loadStatus);

        }

        @Override
        protected void onCancelled() {
            // When the load is cancelled, the progress bar is hidden and the list is left without
            // data.
            loadTask = null;
            progressBar.setVisibility(View.GONE);
        }

        /**
         * Delegates to fetchCollections, so the network call runs on the background thread.
         */
        @Override
        protected String doInBackground(Void... voids) {
            return fetchCollections(voids);
        }

        @Override
        protected void onPostExecute(String jsonStatus) {
            onLoaded(jsonStatus);
        }
    }
}
