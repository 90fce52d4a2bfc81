/*
 * Fetches the logged-in user's payment summary through ApiClient on an AsyncTask and shows it in a
 * list through DashboardAdapter. The token comes from encrypted preferences whose password is the
 * login name. When the load finishes, populateList parses the response into one string map per
 * row, keyed by the four total names, then builds a new adapter and attaches it. Search text typed
 * into the menu's search view is passed to that adapter's filter. The search view and the floating
 * button are both hidden.
 */
package com.veldevik.veldevik.userdashboard;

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

public class userdashboardListActivity extends AppCompatActivity implements androidx.appcompat.widget.SearchView.OnQueryTextListener{
    ListView listView;
    /**
     * Stays null until populateList succeeds, which is why onQueryTextChange checks it before
     * filtering.
     */
    DashboardAdapter adapter;
    com.pddstudio.preferences.encrypted.EncryptedPreferences prefs;
    /**
     * After populateList these hold the values of the last parsed row only.
     */
    String prefsName, todayTotal, weeklyTotal, monthlyTotal,allTotal;
    private LoadSummaryTask loadTask = null;
    private String token;
    ApiClient apiClient;
    ProgressBar progressBar;
    /**
     * Expects a JSON array of objects that each carry all four keys. A non-array response or a
     * missing key throws before the adapter is created, and the exception is only printed. The
     * list then stays empty and adapter stays null.
     */
    public void populateList(String response) {
        DecimalFormat decimalFormat = new DecimalFormat("#,###,###");
        try {
            JSONArray jsonArray = new JSONArray(response);
            ArrayList<HashMap<String, String>> oslist = new ArrayList<HashMap<String, String>>();
            for (int i = 0; i < jsonArray.length(); i++) {
                HashMap<String, String> map = new HashMap<String, String>();
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                monthlyTotal = jsonObject.getString("collect_monthly");
                todayTotal = jsonObject.getString("collect_today");
                weeklyTotal = jsonObject.getString("collect_weekly");
                allTotal = jsonObject.getString("all_collections");

                map.put("collect_today", "" + todayTotal);
                map.put("collect_monthly", "" +monthlyTotal);
                map.put("collect_weekly", "" + weeklyTotal);
                map.put("all_collections", "" + allTotal);

                oslist.add(map);
            }
            // Each call replaces the adapter, which discards any filter applied to the previous
            // one.
            adapter = new DashboardAdapter(this, oslist);
            listView.setAdapter(adapter);
            // Turns off the list view's own type-to-filter, so filtering happens only through the
            // search listener.
            listView.setTextFilterEnabled(false);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
                    Object o = adapter.getItemAtPosition(position);
                    HashMap<String, String> itemChosen = new HashMap<String, String>();
                    itemChosen = (HashMap<String, String>) o;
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

        ActionBar actionbar = getSupportActionBar();
        if (getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        actionbar.setTitle("My Dashboard");
        actionbar.show();

        prefsName = UserPrefs.getLoginName(userdashboardListActivity.this);
        prefs = new com.pddstudio.preferences.encrypted.EncryptedPreferences.Builder(userdashboardListActivity.this).withEncryptionPassword(prefsName).build();
        // Falls back to an empty string when no token is stored.
        token = prefs.getString("PP_TOKEN", "");

        listView = findViewById(R.id.listViewExpense);
        apiClient = new ApiClient(this);

        // The load starts as soon as the screen is created. The progress bar stays visible until
        // the task finishes or is cancelled.
        loadTask = new LoadSummaryTask();
        loadTask.execute((Void) null);


        FloatingActionButton fab = findViewById(R.id.fab);
        // The button is hidden and its click handler does nothing.
        fab.setVisibility(View.GONE);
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
        androidx.appcompat.widget.SearchView searchView = (androidx.appcompat.widget.SearchView) menu.findItem(R.id.search).getActionView();
        if (null != searchView) {
            // Links the search view to this activity's searchable configuration through the system
            // SearchManager.
            searchView.setSearchableInfo(searchManager
                    .getSearchableInfo(getComponentName()));
        }

        MenuItem searchItem = menu.findItem(R.id.search);
        if (searchItem != null) {
            searchView = (androidx.appcompat.widget.SearchView) searchItem.getActionView();
        }

        // The query listener is registered before the view is hidden, so the filtering wiring
        // stays in place.
        searchView.setSubmitButtonEnabled(true);
        searchView.setOnQueryTextListener(this);
        searchView.setVisibility(View.GONE);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (item.getItemId()){
            case android.R.id.home :
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onQueryTextSubmit(String string) {
        // Returning false leaves submit handling to the SearchView's default behaviour.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String string) {
        // Each text change refilters the rows once they have loaded. Returning true marks the
        // change as handled here.
        if (adapter != null) adapter.getFilter().filter(string);
        return true;
    }

    public class LoadSummaryTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
            // Runs off the UI thread and returns the raw response body for populateList to parse.
            String response = apiClient.get("collections/user_payments_summary/", token);
            return response;
        }

        @Override
        protected void onPostExecute(final String response) {
            loadTask = null;
            // The spinner is hidden before parsing, so it goes away even when populateList fails.
            progressBar.setVisibility(View.GONE);
            populateList(response);

        }

        @Override
        protected void onCancelled() {
            loadTask = null;
            // Hides the spinner without populating, so the list stays empty and adapter stays
            // null.
            progressBar.setVisibility(View.GONE);
        }
    }
}
