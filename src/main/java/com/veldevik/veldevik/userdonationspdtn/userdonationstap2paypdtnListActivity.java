/*
 * Loads the signed-in user's donations and shows them through MerchantDonationAdapter. onCreate
 * reads the token and starts LoadDonationsTask, whose onPostExecute hides the progress bar and
 * passes the raw response to populateDonations. That method parses the response, reformats each
 * publication date and sets the adapter field, which onQueryTextChange then filters. Search is
 * active on this screen, and the floating button opens tap2donatepdtnListActivity.
 */
package com.veldevik.veldevik.userdonationspdtn;

import android.app.SearchManager;
import android.content.Context;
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

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.pddstudio.preferences.encrypted.EncryptedPreferences;
import com.r0adkll.slidr.Slidr;
import com.veldevik.veldevik.R;
import com.veldevik.veldevik.api.ApiClient;
import com.veldevik.veldevik.api.UserPrefs;
import com.veldevik.veldevik.tap2donatepdtn.MerchantDonationAdapter;
import com.veldevik.veldevik.tap2donatepdtn.tap2donatepdtnListActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists every donation the user made with Tap2Donate, searchable by amount, number or date, like
 * the per-donee list in tap2donatepdtn. The button opens the donee list to donate again.
 */
public class userdonationstap2paypdtnListActivity extends AppCompatActivity implements SearchView.OnQueryTextListener {

    /**
     * Hidden by the task whether it finishes or is cancelled.
     */
    ProgressBar progressBar;
    ListView listView;
    ApiClient apiClient;
    EncryptedPreferences preferences;
    private String token;

    /**
     * Null until populateDonations has parsed the whole response.
     */
    MerchantDonationAdapter adapter;

    /**
     * Cleared when the request ends.
     */
    private LoadDonationsTask loadTask = null;

    /**
     * Each record must have amount, partyId, publication_date and payeeNote; otherwise the catch
     * blocks leave the list without an adapter.
     */
    public void populateDonations(String donations) {
        try {
            // The whole response must be one JSON array; anything else ends in the JSONException
            // catch.
            JSONArray jsonArray = new JSONArray(donations);
            ArrayList<HashMap<String, String>> dataArray = new ArrayList<>();

            for (int i = 0; i < jsonArray.length(); i++) {
                HashMap<String, String> map_data = new HashMap<String, String>();
                JSONObject donation = jsonArray.getJSONObject(i);

                // The pattern has no zone, so the time is read in the device's default time zone,
                // and DateFormat.parse ignores any text after the seconds, such as a fraction or
                // an offset.
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                Date date = formatter.parse(donation.getString("publication_date"));
                // The same formatter is reused for output: full weekday name, abbreviated month,
                // day and year, then a 12-hour time with AM or PM, all in the default locale.
                formatter.applyPattern("EEEE, MMM dd yyyy - hh:mm a");

                // The keys MerchantDonationAdapter reads and filters on.
                map_data.put("amount", donation.getString("amount"));
                // partyId is kept as sent, without the leading-zero rewrite that the Tap2Pay
                // payments list applies.
                map_data.put("number", donation.getString("partyId"));
                map_data.put("message", donation.getString("payeeNote"));
                map_data.put("pub_date", formatter.format(date));
                dataArray.add(map_data);
            }

            // Built only after every record has parsed, so a single bad record leaves no adapter
            // at all.
            adapter = new MerchantDonationAdapter(this, dataArray);
            listView.setAdapter(adapter);
            listView.setTextFilterEnabled(false);

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            // Also catches the ParseException from a malformed publication_date; in either case
            // only a stack trace is logged.
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_usertap2paypayments_list);
        Slidr.attach(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        progressBar = findViewById(R.id.progressBid);

        final ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowHomeEnabled(true);
            ab.setTitle("My Donations");
        }

        // Decrypted with the login name as password; the token under PP_TOKEN authorizes the
        // request.
        preferences = new EncryptedPreferences.Builder(this)
                .withEncryptionPassword(UserPrefs.getLoginName(this))
                .build();
        token = preferences.getString("PP_TOKEN", "");

        listView = findViewById(R.id.listViewUserPayments);
        apiClient = new ApiClient(this);

        loadTask = new LoadDonationsTask();
        // Runs on a background thread; the progress bar stays visible until one of the task's
        // callbacks hides it.
        loadTask.execute((Void) null);

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the donee list so the user can donate again; this list loads only in
                // onCreate, so it is not refreshed on return.
                startActivity(new Intent(userdonationstap2paypdtnListActivity.this, tap2donatepdtnListActivity.class));
            }
        });
    }

    public class LoadDonationsTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
            // Authenticated with the stored token; runs off the UI thread.
            return apiClient.get("collections_production_donee/user_payments/", token);
        }

        @Override
        protected void onPostExecute(final String response) {
            // Runs on the UI thread, so populateDonations may touch the views directly.
            loadTask = null;
            progressBar.setVisibility(View.GONE);
            populateDonations(response);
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
        // Unlike the NWSC screen, the search item stays visible here, so typed text reaches
        // onQueryTextChange.
        SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setSubmitButtonEnabled(true);
        searchView.setOnQueryTextListener(this);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false lets SearchView handle the submit itself.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String query) {
        // The list may not be loaded yet.
        if (adapter != null) {
            adapter.getFilter().filter(query);
        }
        return true;
    }
}
