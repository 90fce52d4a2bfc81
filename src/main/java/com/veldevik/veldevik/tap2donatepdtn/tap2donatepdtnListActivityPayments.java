/*
 * Lists donation records for the donee passed in from the duties screen. onCreate reads five
 * extras, sets the title, loads the token and starts LoadPaymentsTask, whose GET path ends with
 * the created_by value. populatePayments turns the JSON result into row maps holding the amount,
 * the party, the note and a reformatted publication date, and shows them in a filterable list. The
 * floating button forwards the same five extras to the donation activity, so a new donation can be
 * started from this screen.
 */
package com.veldevik.veldevik.tap2donatepdtn;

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

public class tap2donatepdtnListActivityPayments extends AppCompatActivity implements SearchView.OnQueryTextListener {

    private String token;
    EncryptedPreferences prefs;
    private LoadPaymentsTask loadTask = null;
    ProgressBar progressBar;
    String userId;
    ApiClient apiClient;
    Bundle extras;
    /**
     * These fields are copied from the extras. semiProduction is read from is_semi_production and
     * sent on under that same key.
     */
    String collectionKey, createdBy, callbackHost, doneeTitle, semiProduction;
    ListView listView;
    MerchantDonationAdapter adapter;

    /**
     * Expects a JSON array of objects, each with amount, partyId, publication_date and payeeNote;
     * the values are kept as strings and the amount is not reformatted. Any parse failure is
     * caught below. No adapter is then set, so the list stays empty and search filtering does
     * nothing.
     */
    public void populatePayments(String paymentsStr) {

        DecimalFormat formatter_overwrites = new DecimalFormat("#,###,###");
        try {
            JSONArray receiptsJsonArray = new JSONArray(paymentsStr);
            ArrayList<HashMap<String, String>> receiptsList = new ArrayList<HashMap<String, String>>();

            for (int i = 0; i < receiptsJsonArray.length(); i++) {
                HashMap<String, String> row = new HashMap<String, String>();
                JSONObject receiptsJsonObject = receiptsJsonArray.getJSONObject(i);
                // extract all values of interest
                String dAmount = receiptsJsonObject.getString("amount");

                // The row keys differ from the JSON names: partyId is stored as number and
                // payeeNote as message.
                String dNumber = receiptsJsonObject.getString("partyId");

                String publicationDate = receiptsJsonObject.getString("publication_date");
                String dMessage = receiptsJsonObject.getString("payeeNote");

                // Parsing stops after the seconds, so the fractional part, if any, is ignored.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

                Date pubDate = sdf.parse(publicationDate);
                // The pattern is switched in place, so the same formatter renders the display text
                // after parsing.
                sdf.applyPattern("EEEE, MMM dd yyyy - hh:mm a");
                String pub_date = sdf.format(pubDate);

                // insert into map structure
                row.put("amount", dAmount);
                row.put("number", dNumber);
                row.put("message", dMessage);
                row.put("pub_date", pub_date);

                receiptsList.add(row);
            }
            // The adapter is kept in a field so onQueryTextChange can filter it.
            adapter = new MerchantDonationAdapter(this, receiptsList);

            // Assign adapter to ListView
            listView.setAdapter(adapter);

            listView.setTextFilterEnabled(false);
            // The listener body is empty, so tapping a row has no effect.
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {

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
        setContentView(R.layout.activity_usertap2paydonations_list);
        Slidr.attach(this);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        progressBar = (ProgressBar) findViewById(R.id.progressBid);
        ActionBar actionBar = getSupportActionBar();

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        // get Intent Extras from the starting activity
        extras = getIntent().getExtras();
        // With no extras, every field stays null. createdBy would then be appended to the request
        // path as the text null.
        if (extras != null) {
            collectionKey = (String) extras.get("collection_key");
            createdBy = (String) extras.get("created_by");
            callbackHost = (String) extras.get("callback_host");

            doneeTitle = (String) extras.get("donee_title");

            semiProduction = (String) extras.get("is_semi_production");

        }
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(R.layout.action_bar_title_layout);
        TextView tv = (TextView) findViewById(R.id.action_bar_title);
        // The donee title is joined under a fixed caption on its own line.
        tv.setText("My Donations to: \n" + doneeTitle);

        userId = UserPrefs.getLoginName(this);
        // The store is opened with the login name as its password; the token defaults to an empty
        // string.
        prefs = new EncryptedPreferences.Builder(this)
                .withEncryptionPassword(userId)
                .build();

        token = prefs.getString("PP_TOKEN", "");

        listView = (ListView) findViewById(R.id.listViewUserPayments);
        apiClient = new ApiClient(this);
        // The fetch starts only after createdBy, listView and apiClient are set, because
        // doInBackground builds its path from createdBy and the callbacks use the other two.
        loadTask = new LoadPaymentsTask();
        loadTask.execute((Void) null);

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Starts a donation by forwarding the same five extras this screen received.
                Intent intent = new Intent(tap2donatepdtnListActivityPayments.this, tap2donatepdtnActivity.class);
                intent.putExtra("collection_key", collectionKey);
                intent.putExtra("created_by", createdBy);
                intent.putExtra("callback_host", callbackHost);
                intent.putExtra("donee_title", doneeTitle);
                intent.putExtra("is_semi_production", semiProduction);
                startActivity(intent);
            }
        });
    }

    /**
     * doInBackground runs on a worker thread; the two callbacks run on the main thread.
     */
    public class LoadPaymentsTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... param) {
            // createdBy is appended straight to the path. For example, the value abc gives
            // collections_production_donee/merchant_mobile_requests/abc.
            return apiClient.get("collections_production_donee/merchant_mobile_requests/"+createdBy, token);
        }

        @Override
        protected void onPostExecute(final String returnString) {
            loadTask = null;
            // The progress bar is hidden before parsing, so it disappears even if parsing fails.
            progressBar.setVisibility(View.GONE);
            populatePayments(returnString);
        }

        @Override
        protected void onCancelled() {
            // On cancellation no result is parsed, so the list stays empty.
            loadTask = null;
            progressBar.setVisibility(View.GONE);
        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.expense_menu, menu);

        SearchManager searchManager =
                (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView =
                (SearchView) menu.findItem(R.id.search).getActionView();
        if (null != searchView) {
            searchView.setSearchableInfo(
                    searchManager.getSearchableInfo(getComponentName()));
        }

        MenuItem searchItem = menu.findItem(R.id.search);
        if (searchItem != null) {
            searchView = (SearchView) searchItem.getActionView();
        }

        // The submit button is shown, but submit returns false, so results change only as text
        // changes.
        searchView.setSubmitButtonEnabled(true);
        searchView.setOnQueryTextListener(this);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            // Up arrow: finishing returns to the duties screen below in the back stack.
            case android.R.id.home:
                this.finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves the submit action to the SearchView's default handling.
        return false;
    }
    //handles filtering of ListView contents
    @Override
    public boolean onQueryTextChange(String query) {
        // the list may not be loaded yet
        if (adapter != null) {
            // The adapter's Filter decides how the query matches rows; returning true marks the
            // change as handled.
            adapter.getFilter().filter(query);
        }
        return true;
    }
}
