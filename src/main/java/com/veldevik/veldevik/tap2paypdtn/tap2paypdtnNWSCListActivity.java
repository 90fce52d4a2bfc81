/*
 * Fetches the NWSC areas and turns them into a list whose picked row hands that area's interswitch
 * code to tap2paypdtnNWSCActivity. onCreate reads the saved token, keeps the wallet balance from
 * the incoming intent and starts NWSCLocationsTask. The task's onPostExecute runs on the UI
 * thread, hides the progress bar and calls populateList, which builds the adapter and the row
 * click handler. onQueryTextChange also uses the adapter field, so its filtering is wired up, but
 * the search item is hidden.
 */
package com.veldevik.veldevik.tap2paypdtn;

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
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.pddstudio.preferences.encrypted.EncryptedPreferences;
import com.r0adkll.slidr.Slidr;
import com.veldevik.veldevik.R;
import com.veldevik.veldevik.activities.InternetConnectionChecker;
import com.veldevik.veldevik.api.ApiClient;
import com.veldevik.veldevik.api.UserPrefs;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the NWSC locations fetched from the server. Each location has its own payment code, which
 * the bill screen sends when it validates the customer number; picking one opens that screen.
 */
public class tap2paypdtnNWSCListActivity extends AppCompatActivity implements SearchView.OnQueryTextListener {

    /**
     * Opened with the login name as encryption password; it holds the token under PP_TOKEN.
     */
    EncryptedPreferences preferences;
    ProgressBar progressBar;
    String token;
    ListView listView;
    PackageListAdapter adapter;
    ApiClient apiClient;
    Bundle extras;

    /**
     * Passed through unchanged to the bill screen; null when the intent carries no extras.
     */
    String walletBalance;

    /**
     * Cleared once the request finishes or is cancelled.
     */
    private NWSCLocationsTask loadTask = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_data_airtime_list);
        Slidr.attach(this);
        new InternetConnectionChecker(this).showNoInternetDialog();

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        progressBar = findViewById(R.id.progressBid);

        ActionBar actionBar = getSupportActionBar();
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(R.layout.action_bar_title_layout);
        TextView tvActionName = findViewById(R.id.action_bar_title);
        tvActionName.setText("Select NWSC Location");
        actionBar.show();

        preferences = new EncryptedPreferences.Builder(this).withEncryptionPassword(UserPrefs.getLoginName(this)).build();
        token = preferences.getString("PP_TOKEN", "");
        listView = findViewById(R.id.listViewMerchants);
        apiClient = new ApiClient(this);

        extras = getIntent().getExtras();
        if (extras != null) {
            walletBalance = (String) extras.get("wallet_balance");
        }

        // The progress bar stays visible until onPostExecute or onCancelled hides it.
        loadTask = new NWSCLocationsTask();
        loadTask.execute((Void) null);

        FloatingActionButton fab = findViewById(R.id.fab);
        // The layout's action button has no role on this screen, so it is hidden.
        fab.setVisibility(View.GONE);
    }

    /**
     * Fetches the NWSC locations in the background and hands the raw response to populateList.
     */
    public class NWSCLocationsTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... voids) {
            // Runs off the UI thread; the raw response string goes to onPostExecute unparsed.
            return apiClient.get("get-nwsc-areas/", token);
        }

        @Override
        protected void onPostExecute(String result) {
            loadTask = null;
            progressBar.setVisibility(View.GONE);
            populateList(result);
        }

        @Override
        protected void onCancelled() {
            loadTask = null;
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Expects a JSON array of NWSC areas {package_code, package_name, package_description,
     * interswitch_code}. On any parse failure the list stays empty.
     */
    public void populateList(String responseString) {
        try {
            // A response that is not a JSON array throws here; the catch below then leaves the
            // list with no adapter, so search has nothing to filter.
            JSONArray locations = new JSONArray(responseString);
            ArrayList<HashMap<String, String>> dataList = new ArrayList<HashMap<String, String>>();

            // getString throws when any area lacks one of the three keys, so one incomplete entry
            // discards the whole list, not just that row.
            for (int i = 0; i < locations.length(); i++) {
                JSONObject location = locations.getJSONObject(i);
                HashMap<String, String> map = new HashMap<String, String>();
                // Only these three keys are copied; package_code is never kept.
                map.put("package_name", location.getString("package_name"));
                map.put("package_description", location.getString("package_description"));
                map.put("interswitch_code", location.getString("interswitch_code"));
                dataList.add(map);
            }

            adapter = new PackageListAdapter(tap2paypdtnNWSCListActivity.this, dataList);
            listView.setAdapter(adapter);
            // Filtering goes through the adapter's filter in onQueryTextChange, not the ListView's
            // own text filter.
            listView.setTextFilterEnabled(false);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // The cast assumes the adapter returns the maps built above as its items.
                    HashMap<String, String> data = (HashMap<String, String>) listView.getItemAtPosition(i);

                    // The business name is sent by the bill screen as the bill type.
                    Intent intent = new Intent(tap2paypdtnNWSCListActivity.this, tap2paypdtnNWSCActivity.class);
                    intent.putExtra("wallet_balance", walletBalance);
                    // Fixed for every area; only the interswitch_code extra differs from one area
                    // to another.
                    intent.putExtra("business_name", "NWSC");
                    // Sent as the string "true", not as a boolean extra.
                    intent.putExtra("is_semi_production", "true");
                    intent.putExtra("interswitch_code", data.get("interswitch_code"));
                    startActivity(intent);
                }
            });

        } catch (JSONException e) {
            // Only logs; the screen is left with an empty list, and the progress bar is already
            // hidden.
            e.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.expense_menu, menu);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        MenuItem item = menu.findItem(R.id.search);
        SearchView searchView = (SearchView) item.getActionView();
        // The listener is registered even though the item is hidden below, so filtering takes
        // effect only if the view is shown again.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setSubmitButtonEnabled(true);
        searchView.setOnQueryTextListener(this);

        // hidden, as on the bill list this screen is opened from
        item.setVisible(false);
        searchView.setVisibility(View.GONE);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up arrow finishes this screen and returns to whatever started it, rather than
            // navigating to a declared parent.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves the submit to SearchView's default handling.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Null until populateList succeeds.
        if (adapter != null) {
            adapter.getFilter().filter(newText);
        }
        return true;
    }
}
