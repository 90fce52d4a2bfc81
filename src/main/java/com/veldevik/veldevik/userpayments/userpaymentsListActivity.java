/*
 * Downloads the signed-in user's payments, turns them into display rows and shows them in a
 * searchable list. onCreate reads the login name, opens encrypted preferences with it to get the
 * stored token, and starts LoadPaymentsTask, which fetches the payments off the UI thread. When
 * the task finishes it hides the progress bar and passes the response to populateList.
 * populateList parses the JSON array into string maps and installs a new UserPaymentsAdapter. Text
 * typed in the toolbar search view goes to that adapter's filter once it exists.
 */
package com.veldevik.veldevik.userpayments;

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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class userpaymentsListActivity extends AppCompatActivity implements SearchView.OnQueryTextListener {

    ProgressBar progressBar;
    ListView listView;
    ApiClient apiClient;
    EncryptedPreferences preferences;
    /**
     * Access token read from encrypted preferences in onCreate and sent with the fetch; it is an
     * empty string when none is stored.
     */
    private String token;

    String accountId;

    /**
     * These fields hold the most recently parsed record, and populateList overwrites them for each
     * array element.
     */
    String amount;

    String partyId;
    String payeeNote;
    String model;
    String host;

    UserPaymentsAdapter adapter;

    /**
     * The running fetch, or null once it has finished or been cancelled.
     */
    private LoadPaymentsTask loadTask = null;


    /**
     * Expects a JSON array of objects that each carry amount, partyId, payeeNote, model, host and
     * publication_date. A missing key, text that is not an array, or a date that does not parse
     * throws; the exception is caught at the end, and any rows parsed before the failure are
     * dropped, so no new adapter is set.
     */
    public void populateList(String payments) {

        DecimalFormat df = new DecimalFormat("#,###,###");

        try {
            JSONArray jsonArray = new JSONArray(payments);

            ArrayList<HashMap<String, String>> dataArray = new ArrayList<>();

            for (int j = 0; j < jsonArray.length(); j++) {

                HashMap<String, String> map_data = new HashMap<String, String>();

                JSONObject post = jsonArray.getJSONObject(j);

                // getString also returns numeric JSON values as their text form.
                amount = post.getString("amount");

                partyId = post.getString("partyId");
                payeeNote = post.getString("payeeNote");
                model = post.getString("model");
                host = post.getString("host");

                String publicationDate = post.getString("publication_date");

                // Reads a day-only value in yyyy-MM-dd form; a new formatter is created for each
                // element.
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
                Date date = formatter.parse(publicationDate);

                // The same formatter is given a new pattern that prints the full weekday, short
                // month, day and year in the device's default locale.
                formatter.applyPattern("EEEE, MMM dd yyyy");
                String newDateString = formatter.format(date);


                map_data.put("amount", amount);
                map_data.put("partyId", partyId);
                map_data.put("payeeNote", payeeNote);
                map_data.put("model", model);
                map_data.put("host", host);
                // Stored under pub_date, the key the adapter reads, rather than under the JSON
                // name.
                map_data.put("pub_date", newDateString);
                dataArray.add(map_data);
            }

            // A fresh adapter is built only after every element has parsed, and it replaces any
            // earlier one with no filter applied.
            adapter = new UserPaymentsAdapter(userpaymentsListActivity.this, dataArray);
            listView.setAdapter(adapter);

            // The list's own type-to-filter is off; searching goes through the toolbar search view
            // instead.
            listView.setTextFilterEnabled(false);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    // The item comes from the adapter's displayed list, so the position refers to
                    // the filtered rows.
                    Object obj = parent.getItemAtPosition(position);

                    HashMap<String, String> map = new HashMap<>();
                    map = (HashMap<String, String>) obj;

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

        final ActionBar ab = getSupportActionBar();
        // show the Up button in the action bar
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        ab.setTitle("Payments");
        ab.show();

        // The login name doubles as the encryption password, so the preferences opened here are
        // tied to that account.
        accountId = UserPrefs.getLoginName(userpaymentsListActivity.this);
        preferences = new EncryptedPreferences.Builder(userpaymentsListActivity.this)
                .withEncryptionPassword(accountId)
                .build();

        token = preferences.getString("PP_TOKEN", "");

        listView = findViewById(R.id.listViewExpense);

        apiClient = new ApiClient(this);

        // apiClient and token are set before this point because the background fetch reads both.
        loadTask = new LoadPaymentsTask();
        loadTask.execute((Void) null);

        FloatingActionButton fab = findViewById(R.id.fab);
        // The floating button is hidden on this screen.
        fab.setVisibility(View.GONE);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

    }

    public class LoadPaymentsTask extends AsyncTask<Void, Void, String> {


        @Override
        protected String doInBackground(Void... params) {

            return fetchPayments(params);

        }

        /**
         * Runs on the worker thread and returns the response text from ApiClient.get for the user
         * payments path, sent with the stored token.
         */
        private String fetchPayments(Void[] params) {
            String response = apiClient.get("collections/user_payments/", token);
            return response;

        }

        @Override
        protected void onPostExecute(final String response) {
            // Runs on the UI thread, so it can touch views; clearing loadTask marks that no fetch
            // is running.
            loadTask = null;
            progressBar.setVisibility(View.GONE);
            handleResult(response);

        }

        private void handleResult(String response) {
            populateList(response);
        }

        @Override
        protected void onCancelled() {
            // Called instead of onPostExecute after a cancel, so the spinner is hidden but the
            // list is never filled.
            loadTask = null;
            progressBar.setVisibility(View.GONE);
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.expense_menu, menu);
        // The search manager supplies this activity's searchable configuration to the search view
        // in the menu.
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = null;

        SearchView searchView1 = (SearchView) menu.findItem(R.id.search).getActionView();
        if (searchView1 != null) {
            // Assumes current activity is the searchable activity
            searchView1.setSearchableInfo( searchManager.getSearchableInfo( getComponentName())) ;
        }

        MenuItem searchItem = menu.findItem(R.id.search);
        if (searchItem != null) {
            searchView = (SearchView) searchItem.getActionView();
        }
        searchView.setSubmitButtonEnabled(true);
        // With this activity as listener, typing reaches onQueryTextChange and a submit reaches
        // onQueryTextSubmit.
        searchView.setOnQueryTextListener(this);
        searchView.setVisibility(View.VISIBLE);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {

            default:
                // If we got here, the user's action was not recognized.
                // Invoke the superclass to handle it.
                if (item.getItemId() == android.R.id.home) {
                    // The Up arrow closes this screen and returns to whichever screen is beneath
                    // it.
                    finish();
                    return true;
                }
                return super.onOptionsItemSelected(item);

        }
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        // Returning false lets the search view carry out its default submit action.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String s) {
        // The adapter is assigned only in populateList, so nothing is filtered until the payments
        // have loaded. Filtering runs off the UI thread and the list updates when results are
        // published.
        if (adapter != null) adapter.getFilter().filter(s);
        // Returning true marks the text change as handled.
        return true;
    }

}
