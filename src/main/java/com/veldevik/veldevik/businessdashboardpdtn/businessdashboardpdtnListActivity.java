/*
 * Shows a dashboard of merchant collection and remittance totals fetched from the API. onCreate
 * starts CollectionsSummaryTask, whose result goes to showCollections. showCollections parses the
 * JSON array into rows, shows them through a fresh adapter and only then starts
 * RemittanceSummaryTask. That second result goes to showRemittances, which writes the remit_* keys
 * into the map held in row and rebuilds the adapter over the same rows list. The row and rows
 * fields carry state from the first response to the second, so the two calls must run in that
 * order.
 */
package com.veldevik.veldevik.businessdashboardpdtn;

import android.app.SearchManager;
import android.content.Context;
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
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class businessdashboardpdtnListActivity extends AppCompatActivity implements SearchView.OnQueryTextListener {

    private String token;
    ListView listView;
    ApiClient apiClient;
    EncryptedPreferences prefs;
    String accountKey;
    /**
     * Last map built by showCollections; showRemittances adds its keys to this same map, so it
     * must not be replaced between the two responses.
     */
    HashMap<String, String> row;
    ArrayList<HashMap<String, String>> rows;
    String allCollections;

    String collectToday;
    String collectWeekly;
    String collectMonthly;

    String remitToday;
    String remitWeekly;
    String remitMonthly;
    String remitAllTime;

    ProgressBar progressBar;
    BusinessDashboardAdapter adapter;

    private CollectionsSummaryTask collectionsTask = null;
    private RemittanceSummaryTask remittancesTask = null;

    /**
     * Parses a JSON array of collection totals into one map per element and shows them. A missing
     * key makes getString throw, and the catch blocks then only print the trace, leaving no
     * adapter set and the remittance request never started.
     */
    public void showCollections(String data) {
        DecimalFormat formatter = new DecimalFormat("#,###,###");

        try {
            JSONArray rowsArray = new JSONArray(data);
            // A fresh list per response, so rows holds only the latest parse.
            rows = new ArrayList<>();

            for (int i = 0; i < rowsArray.length(); i++) {
                row = new HashMap<String, String>();
                final JSONObject rowObj = rowsArray.getJSONObject(i);

                collectMonthly = rowObj.getString("collect_monthly");
                collectToday = rowObj.getString("collect_today");
                collectWeekly = rowObj.getString("collect_weekly");
                allCollections = rowObj.getString("all_collections");

                row.put("collect_today", collectToday);
                row.put("collect_monthly", collectMonthly);
                row.put("collect_weekly", collectWeekly);
                row.put("all_collections", allCollections);

                rows.add(row);
            }
            // The adapter is shown before remittances arrive, so the four remit cells display the
            // text null until showRemittances rebuilds it.
            adapter = new BusinessDashboardAdapter(this, rows);
            listView.setAdapter(adapter);
            // Filtering goes through the adapter's own filter from onQueryTextChange, not the
            // ListView's built-in text filter.
            listView.setTextFilterEnabled(false);

            // Load the remittance totals into the same row
            remittancesTask = new RemittanceSummaryTask();
            // An AsyncTask instance can run only once, so a new RemittanceSummaryTask is built for
            // every collections response.
            remittancesTask.execute((Void) null);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds the remit_* keys to the map left in row, which rows already holds. This needs
     * showCollections to have set row and rows first; otherwise the null access is caught by the
     * generic handler and only printed.
     */
    public void showRemittances(String data) {
        DecimalFormat formatter = new DecimalFormat("#,###,###");
        try {
            JSONArray rowsArray = new JSONArray(data);
            // Every element writes into the single map held in row. With a one-element array that
            // map becomes the dashboard's only row with all eight figures; with more elements, the
            // last element's values are the ones kept.
            for (int i = 0; i < rowsArray.length(); i++) {
                final JSONObject rowObj = rowsArray.getJSONObject(i);

                remitMonthly = rowObj.getString("remit_monthly");
                remitToday = rowObj.getString("remit_today");
                remitWeekly = rowObj.getString("remit_weekly");
                remitAllTime = rowObj.getString("remit_all_time");

                row.put("remit_today", remitToday);
                row.put("remit_monthly", remitMonthly);
                row.put("remit_weekly", remitWeekly);
                row.put("remit_all_time", remitAllTime);
            }
            // A new adapter over the same rows list makes the ListView re-read the completed map.
            adapter = new BusinessDashboardAdapter(this, rows);
            listView.setAdapter(adapter);
            listView.setTextFilterEnabled(false);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, final View view1, int position, long id) {
                    Object o = parent.getItemAtPosition(position);
                    HashMap<String, String> obj = new HashMap<>();
                    obj = (HashMap<String, String>) o;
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
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        actionBar.setTitle("Dashboard");
        actionBar.show();
        // The encrypted preferences use the login name as their password, and the API token is
        // read from them under PP_TOKEN before any request is made.
        accountKey = UserPrefs.getLoginName(this);
        prefs = new EncryptedPreferences.Builder(this).withEncryptionPassword(accountKey).build();
        token = prefs.getString("PP_TOKEN", "");

        listView = findViewById(R.id.listViewExpense);
        apiClient = new ApiClient(this);
        collectionsTask = new CollectionsSummaryTask();
        // Only the collections summary is requested here. showCollections starts
        // RemittanceSummaryTask once the collection totals have parsed.
        collectionsTask.execute((Void) null);

        FloatingActionButton fab = findViewById(R.id.fab);
        // The floating button is hidden and its click handler does nothing, so this screen offers
        // no add action.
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

        MenuItem searchItem = menu.findItem(R.id.search);
        SearchView searchView = null;
        if (searchItem != null) {
            searchView = (SearchView) searchItem.getActionView();
        }
        if (searchView != null) {
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        }
        MenuItem item = menu.findItem(R.id.search);
        if (item != null) {
            searchView = (SearchView) item.getActionView();
        }
        searchView.setSubmitButtonEnabled(true);
        searchView.setOnQueryTextListener(this);
        searchView.setVisibility(View.GONE);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submission to the SearchView's default handling; filtering
        // already happens on each text change.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Each change re-runs the adapter's filter, which matches the text against collect_today
        // and updates the list asynchronously.
        adapter.getFilter().filter(newText);
        return true;
    }


    /**
     * Runs the collections request off the main thread and hands the body to showCollections on
     * the main thread, where views may be changed.
     */
    public class CollectionsSummaryTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
            String results = requestCollections(params);
            return results;
        }

        protected String requestCollections(Void... params) {
            // Relative path handed to ApiClient together with the stored token.
            String results = apiClient.get("collections_production/merchant_collections_summary/", token);
            return results;
        }

        @Override
        protected void onCancelled() {
            // On cancel only the spinner is hidden; nothing is parsed.
            collectionsTask = null;
            progressBar.setVisibility(View.GONE);
        }

        @Override
        protected void onPostExecute(final String results) {
            onCollectionsLoaded(results);
        }

        /**
         * Clears the task reference and hides the spinner before parsing, so the spinner goes away
         * even if parsing fails.
         */
        protected void onCollectionsLoaded(final String results){
            collectionsTask = null;
            progressBar.setVisibility(View.GONE);
            showCollections(results);
        }
    }


    /**
     * Second request of the chain, started from showCollections; its body goes to showRemittances.
     */
    public class RemittanceSummaryTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
            String results = requestRemittances(params);
            return results;
        }

        protected String requestRemittances(Void... params) {
            String results = apiClient.get("collections/merchant_remittances_summary/", token);
            return results;
        }

        @Override
        protected void onCancelled() {
            collectionsTask = null;
            progressBar.setVisibility(View.GONE);
        }

        @Override
        protected void onPostExecute(final String results) {
            onRemittancesLoaded(results);
        }

        protected void onRemittancesLoaded(final String results){
            collectionsTask = null;
            // The spinner is hidden again; it was already hidden after the first response.
            progressBar.setVisibility(View.GONE);
            showRemittances(results);
        }
    }

}
