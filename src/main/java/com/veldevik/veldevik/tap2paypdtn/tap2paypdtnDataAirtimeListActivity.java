/*
 * Fetches the airtime and data items in the background, shows them in a filterable list and routes
 * a tapped row by its package code. onCreate gets the login name, opens the encrypted preferences
 * with it to read the token, copies the wallet and flag extras, then starts ItemsTask. The task's
 * onPostExecute hides the spinner and calls populateList on the UI thread. A tap forwards the
 * wallet balance, a business name and the semi-production value to the chosen screen, and search
 * text is sent to the adapter's filter once the list exists.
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
import android.widget.Toast;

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

import es.dmoral.toasty.Toasty;

/**
 * Lists the airtime and data options (MainActivity's airtime tile). Code "1" opens the airtime
 * screen and code "2" the data screen, each only when MainActivity's flag for it is true.
 */
public class tap2paypdtnDataAirtimeListActivity extends AppCompatActivity implements SearchView.OnQueryTextListener {
    /**
     * Built in onCreate with the login name as its encryption password and read once for PP_TOKEN.
     */
    EncryptedPreferences preferences;
    ProgressBar progressBar;
    String token;
    String userId;
    ListView optionsList;
    /**
     * Stays null until populateList succeeds; onQueryTextChange checks for that.
     */
    PackageListAdapter adapter;
    ApiClient apiClient;
    Bundle extras;
    /**
     * Set when loading starts and cleared in both task callbacks.
     */
    private ItemsTask loadTask = null;

    /**
     * Copied from the intent extras and passed on to the airtime and data screens unchanged.
     */
    String walletBalance;
    String isSemiProduction;
    /**
     * These are Boolean objects: they stay null when the extra is absent, and a tap then treats
     * them like false.
     */
    Boolean airtimeEnabled;
    Boolean dataEnabled;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_data_airtime_list);
        // Slidr lets a swipe from the screen edge close the activity.
        Slidr.attach(this);
        // The dialog's result is not used, so the load below starts in every case.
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
        // Replaces the default title with the custom layout's own TextView.
        tvActionName.setText("Select Option");
        actionBar.show();

        userId = UserPrefs.getLoginName(this);
        // The login name has to be read first because it is the password for these preferences.
        preferences = new EncryptedPreferences.Builder(this).withEncryptionPassword(userId).build();
        // When no token is stored the empty string is used, and ApiClient then sends no
        // Authorization header.
        token = preferences.getString("PP_TOKEN", "");
        optionsList = findViewById(R.id.listViewMerchants);
        apiClient = new ApiClient(this);

        // The flags are Boolean objects and may be null when MainActivity had no service status.
        extras = getIntent().getExtras();
        if (extras != null) {
            // extras.get returns Object, so each value is cast to the type the sender put in.
            walletBalance = (String) extras.get("wallet_balance");
            airtimeEnabled = (Boolean) extras.get("interswitch_airtime");
            dataEnabled = (Boolean) extras.get("interswitch_data");
            isSemiProduction = (String) extras.get("is_semi_production");
        }

        loadTask = new ItemsTask();
        // execute runs doInBackground on a worker thread, so the blocking ApiClient call never
        // runs on the main thread.
        loadTask.execute((Void) null);

        FloatingActionButton fab = findViewById(R.id.fab);
        // The shared layout's add button has no use on this screen.
        fab.setVisibility(View.GONE);
    }

    public class ItemsTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... voids) {
            // An error body or ApiClient's "Error: ..." text is passed on as it is and fails JSON
            // parsing in populateList.
            return apiClient.get("collections_production/airtime_data_items/", token);
        }

        @Override
        protected void onPostExecute(String result) {
            loadTask = null;
            progressBar.setVisibility(View.GONE);
            // onPostExecute runs on the UI thread, so populateList may touch views.
            populateList(result);
        }

        @Override
        protected void onCancelled() {
            loadTask = null;
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Every element needs package_code, package_name and package_description; a missing key leaves
     * the list empty.
     */
    public void populateList(String responseString) {
        try {
            // A reply that is not a JSON array, such as the error text, throws here and lands in
            // the catch, so no adapter is set.
            JSONArray itemsArray = new JSONArray(responseString);
            ArrayList<HashMap<String, String>> dataList = new ArrayList<HashMap<String, String>>();

            for (int i = 0; i < itemsArray.length(); i++) {
                HashMap<String, String> map = new HashMap<String, String>();
                JSONObject item = itemsArray.getJSONObject(i);

                map.put("package_code", item.getString("package_code"));
                map.put("package_name", item.getString("package_name"));
                map.put("package_description", item.getString("package_description"));

                dataList.add(map);
            }

            // The adapter is assigned before the list shows it, and from this point
            // onQueryTextChange can filter it.
            adapter = new PackageListAdapter(tap2paypdtnDataAirtimeListActivity.this, dataList);
            optionsList.setAdapter(adapter);
            // ListView's own text filter stays off; filtering goes through the SearchView listener
            // instead.
            optionsList.setTextFilterEnabled(false);

            optionsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    // The cast relies on PackageListAdapter returning the row map from getItem.
                    HashMap<String, String> data = (HashMap<String, String>) adapterView.getItemAtPosition(position);

                    Class<?> target = null;
                    Boolean enabled = null;
                    String businessName = null;
                    // Codes are compared as strings, ignoring case; any other code, for example
                    // "3", leaves target null and the tap does nothing.
                    if (data.get("package_code").equalsIgnoreCase("1")) {
                        target = tap2paypdtnAirtimeActivity.class;
                        enabled = airtimeEnabled;
                        businessName = "Airtime";
                    } else if (data.get("package_code").equalsIgnoreCase("2")) {
                        target = tap2paypdtnDataActivity.class;
                        enabled = dataEnabled;
                        businessName = "Data";
                    }
                    if (target == null) {
                        return;
                    }
                    // Boolean.TRUE.equals is false for null as well as for FALSE, so a missing
                    // flag shows the toast instead of opening the screen.
                    if (Boolean.TRUE.equals(enabled)) {
                        Intent intent = new Intent(tap2paypdtnDataAirtimeListActivity.this, target);
                        intent.putExtra("wallet_balance", walletBalance);
                        intent.putExtra("business_name", businessName);
                        intent.putExtra("is_semi_production", isSemiProduction);
                        startActivity(intent);
                    } else {
                        Toasty.normal(getApplicationContext(),
                                "Service temporary unavailable, please try again later.",
                                Toast.LENGTH_LONG).show();
                    }
                }
            });

        } catch (JSONException e) {
            // Both catches only log; the progress bar is already hidden, so the screen stays
            // blank.
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.expense_menu, menu);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();
        if (null != searchView) {
            // Links the view to the searchable configuration registered for this activity.
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        }
        MenuItem item = menu.findItem(R.id.search);
        if (null != item) {
            searchView = (SearchView) item.getActionView();
        }
        searchView.setSubmitButtonEnabled(true);
        // With this activity as the listener, every keystroke reaches onQueryTextChange.
        searchView.setOnQueryTextListener(this);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up arrow closes the screen and returns to whatever opened it.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submit to the SearchView's default handling; filtering already
        // happened while typing.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // the list may not be loaded yet
        if (adapter != null) {
            adapter.getFilter().filter(newText);
        }
        // Returning true marks the text change as handled.
        return true;
    }
}
