/*
 * Loads a merchant list from the backend, shows it in a filterable list and opens a per-merchant
 * screen with the tapped row's fields as extras. onCreate reads the token from encrypted
 * preferences opened with the login name and starts LoadMerchantsTask, whose reply reaches
 * populateMerchants on the UI thread. listPath, dutiesScreen and hint are protected hooks, so a
 * subclass can reuse the same flow with another endpoint, target screen and title. doInBackground
 * calls listPath on the worker thread, so an override must not touch views.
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
 * Lists the merchants that take payments (MainActivity's national pay tile). Tapping one opens
 * tap2paypdtnBusinessDuties for it; search text filters by name or location.
 */
public class tap2paypdtnListActivity extends AppCompatActivity implements SearchView.OnQueryTextListener {

    private String token;
    EncryptedPreferences prefs;
    /**
     * Set when loading starts and cleared on completion or cancel.
     */
    private LoadMerchantsTask loadTask = null;
    ProgressBar progressBar;
    String userId;
    ApiClient apiClient;
    ListView listView;
    /**
     * Stays null until populateMerchants succeeds; onQueryTextChange checks for that.
     */
    BusinessAdapter adapter;

    /**
     * Builds one row per merchant with the keys BusinessAdapter shows and the duties screen reads.
     * A missing key leaves the list empty.
     */
    public void populateMerchants(String merchantsStr) {
        try {
            // A reply that is not a JSON array, such as ApiClient's "Error: ..." text, throws here
            // and is caught below.
            JSONArray merchantsArray = new JSONArray(merchantsStr);
            ArrayList<HashMap<String, String>> merchantsList = new ArrayList<HashMap<String, String>>();

            for (int i = 0; i < merchantsArray.length(); i++) {
                HashMap<String, String> map = new HashMap<String, String>();
                JSONObject merchant = merchantsArray.getJSONObject(i);

                map.put("created_by", merchant.getString("created_by"));
                map.put("business_name", merchant.getString("business_name"));
                map.put("business_location", merchant.getString("business_location"));
                // getString turns a JSON boolean or number into its text form, so
                // is_semi_production reaches the next screen as a string such as "true".
                map.put("is_semi_production", merchant.getString("is_semi_production"));

                merchantsList.add(map);
            }
            // The adapter is built only after every element parsed, so one bad element leaves no
            // partial list.
            adapter = new BusinessAdapter(this, merchantsList);
            listView.setAdapter(adapter);
            listView.setTextFilterEnabled(false);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    HashMap<String, String> obj = (HashMap<String, String>) parent.getItemAtPosition(position);

                    // dutiesScreen is called at tap time, so a subclass override decides which
                    // screen opens.
                    Intent intent = new Intent(tap2paypdtnListActivity.this, dutiesScreen());
                    // The row's four fields are forwarded under the same keys they were stored
                    // with.
                    intent.putExtra("created_by", obj.get("created_by"));
                    intent.putExtra("business_name", obj.get("business_name"));
                    intent.putExtra("business_location", obj.get("business_location"));
                    intent.putExtra("is_semi_production", obj.get("is_semi_production"));
                    startActivity(intent);
                }
            });

        } catch (JSONException e) {
            // Failures are only logged; the progress bar is already hidden, leaving an empty list.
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

        // The dialog's result is not used, so loading starts even when it reports no connection.
        new InternetConnectionChecker(this).showNoInternetDialog();

        progressBar = findViewById(R.id.progressBid);
        ActionBar actionBar = getSupportActionBar();

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(R.layout.action_bar_title_layout);
        TextView tv = findViewById(R.id.action_bar_title);
        // The title comes from hint, so a subclass can change it without overriding onCreate.
        tv.setText(hint());

        userId = UserPrefs.getLoginName(this);
        prefs = new EncryptedPreferences.Builder(this).withEncryptionPassword(userId).build();
        // With no stored token the empty string is used, which ApiClient treats as no token.
        token = prefs.getString("PP_TOKEN", "");

        listView = findViewById(R.id.listViewExpense);
        apiClient = new ApiClient(this);
        loadTask = new LoadMerchantsTask();
        // Views are looked up before this line because onPostExecute uses listView and
        // progressBar.
        loadTask.execute((Void) null);

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setVisibility(View.GONE);
    }

    /** The backend list this screen shows. */
    protected String listPath() {
        // Relative to api_base_url; ApiClient adds no slash between them.
        return "collections_production/apiusers/";
    }

    /** The screen a tapped row opens. */
    protected Class<?> dutiesScreen() {
        return tap2paypdtnBusinessDuties.class;
    }

    protected String hint() {
        // The "\n" breaks the title over two lines.
        return "Tap on a \nmerchant to pay";
    }

    public class LoadMerchantsTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... param) {
            // Runs on a worker thread; the reply is passed on unparsed.
            return apiClient.get(listPath(), token);
        }

        @Override
        protected void onPostExecute(final String returnString) {
            loadTask = null;
            progressBar.setVisibility(View.GONE);
            // onPostExecute runs on the UI thread, so populateMerchants may touch views.
            populateMerchants(returnString);
        }

        @Override
        protected void onCancelled() {
            loadTask = null;
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.expense_menu, menu);

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();
        if (null != searchView) {
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        }

        MenuItem searchItem = menu.findItem(R.id.search);
        if (searchItem != null) {
            searchView = (SearchView) searchItem.getActionView();
        }

        searchView.setSubmitButtonEnabled(true);
        // With this activity as the listener, each keystroke reaches onQueryTextChange.
        searchView.setOnQueryTextListener(this);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up arrow closes the screen.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submit to the SearchView; filtering already happened while
        // typing.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String query) {
        // the list may not be loaded yet
        if (adapter != null) {
            adapter.getFilter().filter(query);
        }
        // Returning true marks the text change as handled.
        return true;
    }
}
