/*
 * Shows a merchant's collection and remittance totals as list rows. The two sets of totals come
 * from separate requests run in a fixed order. onCreate starts DashboardCollectionsTask, whose
 * result parseCollections turns into the shared summary map before it starts
 * DashboardRemittancesTask. That task's result goes to parseRemittances, which adds its totals to
 * the same map, appends the map to items and installs a DashboardAdapter. The summary and items
 * fields carry the state between the two stages. The progress bar is hidden when the second stage
 * ends or is cancelled, or when the first stage fails to parse.
 */
package com.veldevik.veldevik.businessdashboard;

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

public class businessdashboardListActivity extends AppCompatActivity implements SearchView.OnQueryTextListener{

    ListView listView;
    ProgressBar progressBar;
    DashboardAdapter adapter;
    ApiClient apiClient;
    /**
     * Set when the collections stage starts and cleared when it delivers or is cancelled.
     */
    private DashboardCollectionsTask collectionsTask = null;
    /**
     * Created only inside parseCollections, after the collection totals have parsed.
     */
    private DashboardRemittancesTask remittancesTask = null;
    com.pddstudio.preferences.encrypted.EncryptedPreferences prefs;
    String loginName;
    /**
     * Scratch fields overwritten for each parsed element. Their last values are the ones that end
     * up in summary.
     */
    String collectToday,collectWeekly,collectMonthly,collectAllTime,remitToday,remitWeekly,remitMonthly,remitAllTime;
    private String token;
    /**
     * summary and items are shared between the two parse methods. parseCollections creates them
     * and fills in the collection totals, and parseRemittances adds the remittance totals to the
     * same map and puts the map into items.
     */
    HashMap<String, String> summary;
    ArrayList<HashMap<String, String>> items;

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
        mActionBar.setTitle("My Dashboard");
        mActionBar.show();
        loginName = UserPrefs.getLoginName(this);
        // The encrypted preferences use the login name as their password, and an empty token is
        // the fallback when none is stored.
        prefs = new com.pddstudio.preferences.encrypted.EncryptedPreferences.Builder(this).withEncryptionPassword(loginName).build();
        token = prefs.getString("PP_TOKEN", "");
        listView = findViewById(R.id.listViewExpense);
        apiClient = new ApiClient(this);
        // Only the collections request starts here. The remittances request is chained from
        // parseCollections, so both results end up in one summary map.
        collectionsTask = new DashboardCollectionsTask();
        collectionsTask.execute((Void)null);
        FloatingActionButton fab = findViewById(R.id.fab);
        // The floating button is hidden on this screen.
        fab.setVisibility(View.GONE)
        ;
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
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
        searchView.setOnQueryTextListener(this) ;
        // The search item is inflated and wired as on the collections list, but its view is hidden
        // here.
        searchView.setVisibility(View.GONE) ;

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Parses the collection totals and starts the remittance request only if that parsing
     * succeeds. Each array element gets a fresh summary map that replaces the previous one, so
     * with three elements only the third element's totals survive, and none of them is in items
     * yet.
     */
    public void parseCollections(String jsonResult) {
        DecimalFormat numberFormat = new DecimalFormat("#,###,###");
        try {
            JSONArray totalsArray = new JSONArray(jsonResult);
            // ArrayList to hold the summary data
            items = new ArrayList<HashMap<String, String>>();
            // Iterate over the json array retrieving the collection totals
            for(int i = 0; i < totalsArray.length(); i++){
                // HashMap to store the key value pairs of the summary
                summary = new HashMap<String, String>();
                // Parse each JSONObject
                JSONObject totals = totalsArray.getJSONObject(i);

                collectMonthly = totals.getString("collect_monthly");
                collectToday = totals.getString("collect_today");
                collectWeekly = totals.getString("collect_weekly");
                collectAllTime =totals.getString("all_collections");


                summary.put("collect_today",String.valueOf(collectToday));
                summary.put("collect_monthly",String.valueOf(collectMonthly));
                summary.put("collect_weekly",String.valueOf(collectWeekly));
                summary.put("all_collections", String.valueOf(collectAllTime));
            }

            // Load the remittance totals into the same summary
            remittancesTask = new DashboardRemittancesTask();
            remittancesTask.execute((Void)null);

        } catch (JSONException e) {
            e.printStackTrace();
            // On a parse failure the remittance request is never started, so the progress bar is
            // hidden here instead.
            progressBar.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
            progressBar.setVisibility(View.GONE);
        }

    }

    /**
     * Writes the remittance totals into the summary map left by parseCollections, so it depends on
     * that method having run first. Each remittance element adds that same map to items again: two
     * elements give two rows that share one map and show the second element's values.
     */
    public void parseRemittances(String jsonResult) {
        DecimalFormat numberFormat = new DecimalFormat("#,###,###");
        try {
            JSONArray totalsArray = new JSONArray(jsonResult);
            // Iterate over the json array retrieving the remittance totals
            for(int i = 0; i < totalsArray.length(); i++){
                // Parse each JSONObject
                JSONObject totals = totalsArray.getJSONObject(i);


                remitMonthly = totals.getString("remit_monthly");
                remitToday = totals.getString("remit_today");
                remitWeekly = totals.getString("remit_weekly");
                remitAllTime =totals.getString("remit_all_time");

                summary.put("remit_today",String.valueOf(remitToday));
                summary.put("remit_monthly",String.valueOf(remitMonthly));
                summary.put("remit_weekly",String.valueOf(remitWeekly));
                summary.put("remit_all_time",String.valueOf(remitAllTime));
                // Add the key value pair in the hashmap to arrayList.
                items.add(summary);
            }
            // The adapter is built only after both sets of totals are in the map, so a row shows
            // collection and remittance figures together.
            adapter = new DashboardAdapter(this, items);
            listView.setAdapter(adapter);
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
        return false;
    }

    @Override
    public boolean onQueryTextChange(String s) {
        adapter.getFilter().filter(s);
        return true;
    }
    /**
     * First stage: fetches the collection totals off the main thread. parseCollections then runs
     * on the main thread and starts the second stage.
     */
    public class DashboardCollectionsTask extends AsyncTask<Void, Void, String> {

        @Override
        protected void onCancelled() {
            // A cancelled task skips onPostExecute, so the remittance stage never starts.
            collectionsTask = null;
        }

        @Override
        protected String doInBackground(Void... params) {
            return requestCollections(params);

        }

        protected String requestCollections(Void... params) {
            // Both endpoints are fetched with the same token read in onCreate.
            String endPoint = "collections/merchant_collections_summary/";
            return apiClient.get(endPoint, token);
        }
        protected void onPostExecute(final String success) {
            onCollectionsLoaded(success);
        }

        protected void onCollectionsLoaded(String success) {
            collectionsTask = null;
            parseCollections(success);
        }

    }

    /**
     * Completion and cancellation of this task hide this screen's progress bar, as parseCollections
     * does when the collection totals fail to parse.
     */
    public class DashboardRemittancesTask extends AsyncTask<Void, Void, String> {

        @Override
        protected void onCancelled() {
            collectionsTask = null;
            progressBar.setVisibility(View.GONE);
        }

        @Override
        protected String doInBackground(Void... params) {
            return requestRemittances(params);

        }

        protected String requestRemittances(Void... params) {
            // Its response is parsed only on the main thread, in parseRemittances, after the
            // collection map already exists.
            String endPoint = "collections/merchant_remittances_summary/";
            return apiClient.get(endPoint, token);
        }
        protected void onPostExecute(final String success) {
            onRemittancesLoaded(success);
        }

        protected void onRemittancesLoaded(String success) {
            collectionsTask = null;
            progressBar.setVisibility(View.GONE);
            parseRemittances(success);
        }

    }

}
