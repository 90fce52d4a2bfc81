/*
 * Loads the user's Tap2Pay payments and fills a UserPaymentsPdtnAdapter. onCreate reads the token
 * from encrypted preferences and starts LoadTap2PayPaymentsTask. Its onPostExecute hides the
 * progress bar and hands the raw response to populateList. populateList reshapes each payment into
 * a map, rewriting the payer number and the date, and then sets the adapter field that
 * onQueryTextChange filters.
 */
package com.veldevik.veldevik.userpaymentspdtn;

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
import com.veldevik.veldevik.tap2paypdtn.tap2paypdtnListActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads the user's Tap2Pay payments and shows them in a searchable list, like the Scan2Pay list
 * beside it. The button opens the Tap2Pay merchant list.
 */
public class userpaymentstap2paypdtnListActivity extends AppCompatActivity implements SearchView.OnQueryTextListener {

    /**
     * Hidden by either task callback.
     */
    ProgressBar progressBar;
    ListView listView;
    ApiClient apiClient;
    EncryptedPreferences preferences;
    private String token;

    /**
     * Null until populateList finishes without an exception.
     */
    UserPaymentsPdtnAdapter adapter;

    /**
     * Cleared when the request finishes or is cancelled.
     */
    private LoadTap2PayPaymentsTask loadTask = null;

    /**
     * Every object must have amount, partyId, payeeNote, model, business_name and
     * publication_date; otherwise the catch blocks leave the list without an adapter.
     */
    public void populateList(String payments) {
        try {
            // A response that is not a JSON array ends in the JSONException catch with no adapter
            // set.
            JSONArray jsonArray = new JSONArray(payments);
            ArrayList<HashMap<String, String>> dataArray = new ArrayList<>();

            for (int j = 0; j < jsonArray.length(); j++) {
                HashMap<String, String> map_data = new HashMap<String, String>();
                JSONObject post = jsonArray.getJSONObject(j);

                // Read into a variable first because it may be rewritten below before it is
                // stored.
                String partyId = post.getString("partyId");
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                // Read in the device's default time zone, as the pattern carries no zone.
                // DateFormat.parse ignores text after the seconds, and a malformed value throws
                // ParseException into the generic catch.
                Date date = formatter.parse(post.getString("publication_date"));
                // Switches the same formatter to the display form: weekday name, short month, day
                // and year, then a 12-hour time with AM or PM.
                formatter.applyPattern("EEEE, MMM dd yyyy - hh:mm a");

                map_data.put("amount", post.getString("amount"));
                // replace the country code with a leading zero
                if (partyId.startsWith("256")) {
                    // The regex group matches the literal 256, and replaceFirst replaces the
                    // prefix checked above, so "256701234567" becomes "0701234567". A number
                    // without that prefix is stored unchanged.
                    partyId = partyId.replaceFirst("(256)", "0");
                }
                map_data.put("partyId", partyId);
                map_data.put("payeeNote", post.getString("payeeNote"));
                map_data.put("model", post.getString("model"));
                // The business name goes under "host", which the adapter shows and searches.
                map_data.put("host", post.getString("business_name"));
                map_data.put("pub_date", formatter.format(date));
                // Every listed key must exist on each payment; otherwise getString throws and the
                // whole list is dropped, not only that row.
                dataArray.add(map_data);
            }

            adapter = new UserPaymentsPdtnAdapter(userpaymentstap2paypdtnListActivity.this, dataArray);
            listView.setAdapter(adapter);
            // Search goes through the adapter's filter, not the ListView's text filter.
            listView.setTextFilterEnabled(false);

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            // Catches the ParseException and any other failure; as in the JSON case, it only logs
            // and leaves the list empty.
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
            ab.setTitle("Tap2Pay Payments");
        }

        // Decrypted with the login name as password; PP_TOKEN holds the token sent with the
        // request.
        preferences = new EncryptedPreferences.Builder(this)
                .withEncryptionPassword(UserPrefs.getLoginName(this))
                .build();
        token = preferences.getString("PP_TOKEN", "");

        listView = findViewById(R.id.listViewUserPayments);
        apiClient = new ApiClient(this);

        loadTask = new LoadTap2PayPaymentsTask();
        // Loads in the background; the progress bar shows until a task callback hides it.
        loadTask.execute((Void) null);

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the merchant list to pay again; this list loads only in onCreate, so it
                // does not reload on return.
                startActivity(new Intent(userpaymentstap2paypdtnListActivity.this, tap2paypdtnListActivity.class));
            }
        });
    }

    public class LoadTap2PayPaymentsTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
            // Runs off the UI thread with the stored token.
            return apiClient.get("collections_tap2pay_production/user_payments/", token);
        }

        @Override
        protected void onPostExecute(final String response) {
            // Runs on the UI thread, so populateList can set the adapter directly.
            loadTask = null;
            progressBar.setVisibility(View.GONE);
            populateList(response);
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
    public boolean onQueryTextSubmit(String s) {
        // Returning false leaves the submit to SearchView's default handling.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String s) {
        // The list may not be loaded yet.
        if (adapter != null) {
            adapter.getFilter().filter(s);
        }
        return true;
    }
}
