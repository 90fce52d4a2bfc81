/*
 * Shows the account's payment requests fetched from the server, and lets the user search them or
 * open the screen that creates a new one. onCreate reads the auth token and starts
 * LoadRequestsTask. Its onPostExecute hides the progress bar and passes the reply to showRequests,
 * which turns the JSON array into rows and sets a new RequestListAdapter. The search view in the
 * menu sends each change of its text to that adapter's filter, which is skipped until the list has
 * loaded.
 */
package com.veldevik.veldevik.touchpay;

import android.app.SearchManager;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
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

public class touchpayListActivity extends AppCompatActivity implements SearchView.OnQueryTextListener {

    ApiClient apiClient;
    String accountId;
    EncryptedPreferences securePrefs;
    private String authToken;
    ProgressBar progressBar;
    /**
     * Holds the load task while it runs; both completion paths clear it.
     */
    private LoadRequestsTask loadTask = null;

    RequestListAdapter adapter;
    ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bids_list_bkp);
        Slidr.attach(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Initialize Progress Bar
        progressBar = findViewById(R.id.progressBid);

        ActionBar actionBar = getSupportActionBar();
        // The back arrow enabled here is handled in onOptionsItemSelected, which finishes the
        // screen.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        actionBar.setTitle("Requests To Pay");
        actionBar.show();

        accountId = UserPrefs.getLoginName(this);
        // Uses the same store and key as the create screen, so both read the token saved for the
        // signed-in login name; a missing entry gives an empty token.
        securePrefs = new EncryptedPreferences.Builder(this)
                .withEncryptionPassword(accountId).build();
        authToken = securePrefs.getString("PP_TOKEN", "");
        listView = findViewById(R.id.listViewExpense);

        apiClient = new ApiClient(this);

        // The fetch happens only in onCreate, so the list shows what was loaded when this screen
        // was created; after a successful send, the create screen opens a new list screen.
        loadTask = new LoadRequestsTask();
        loadTask.execute((Void) null);

        FloatingActionButton invoiceFab = findViewById(R.id.fab);
        invoiceFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(touchpayListActivity.this, touchpayActivity.class);
                touchpayListActivity.this.startActivity(intent);
            }
        });

    }


    public class LoadRequestsTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
            // Performs the GET off the UI thread and passes the raw reply on unchanged.
            return apiClient.get("collections/requests", authToken);
        }

        @Override
        protected void onPostExecute(final String reply) {
            loadTask = null;
            progressBar.setVisibility(ProgressBar.GONE);

            // Runs on the UI thread, so showRequests can set the adapter directly.
            showRequests(reply);


        }

        @Override
        protected void onCancelled() {
            loadTask = null;
            progressBar.setVisibility(ProgressBar.GONE);
        }
    }

    public void showRequests(String response) {
        DecimalFormat formatter = new DecimalFormat("#,###,###");
        try {
            // Expects the reply to be a JSON array; any other reply throws, is caught below and
            // leaves the list without an adapter.
            JSONArray requests = new JSONArray(response);


            ArrayList<HashMap<String, String>> rows = new ArrayList<>();

            for (int i = 0; i < requests.length(); ++i) {
                HashMap<String, String> row = new HashMap<String, String>();

                final JSONObject request = requests.getJSONObject(i);


                // getString throws when a key is absent, so one incomplete request abandons the
                // whole list, not only that row.
                String amount = request.getString("amount"),
                        number = request.getString("partyId"),
                        publication_date = request.getString("publication_date"),
                        msg = request.getString("payeeNote");

                // Parses the yyyy-MM-dd date and rewrites it as weekday, short month, day and
                // year. A date in any other form throws ParseException, which the general handler
                // below catches.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                Date dt = sdf.parse(publication_date);
                sdf.applyPattern("EEEE, MMM dd yyyy");
                publication_date = sdf.format(dt);

                row.put("amount", amount);
                row.put("number", number);
                row.put("message", msg);
                // The adapter's row view reads only amount, number and message, so pub_date is
                // kept in the row but not shown.
                row.put("pub_date", publication_date);

                rows.add(row);

            }

            // A fresh adapter replaces any earlier one, and the search callbacks filter through
            // this field.
            adapter = new RequestListAdapter(this, rows);
            listView.setAdapter(adapter);
            // The list's built-in text filter stays off; filtering comes only from the toolbar
            // search view.
            listView.setTextFilterEnabled(false);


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

        SearchManager searchManager = (SearchManager) getSystemService(SEARCH_SERVICE);
        SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();
        if (null != searchView) {
            // Links the search view to this activity's searchable configuration.
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        }
        MenuItem item = menu.findItem(R.id.search);
        SearchView searchView1 = null;

        if (item != null)
            searchView1 = (SearchView) item.getActionView();

        // The listener set here makes this activity receive every query change and submit.
        searchView1.setSubmitButtonEnabled(true);
        searchView1.setOnQueryTextListener(this);

        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {

        // Returning false leaves submission to the SearchView's default action; filtering already
        // happens as the text changes.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {

        // The list may not be loaded yet
        if (adapter != null) {
            adapter.getFilter().filter(newText);
        }
        // Returns true to mark the change as handled, even when the list has not loaded yet and
        // nothing was filtered.
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
