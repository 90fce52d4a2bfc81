/*
 * Shows the payments recorded under one created_by value, with readable dates, in a filterable
 * list. onCreate takes created_by and business_name from the extras, reads the token from
 * encrypted preferences opened with the login name and starts LoadPaymentsTask. The task appends
 * created_by to the request path and hands the reply to populatePayments on the UI thread. Unlike
 * the other list screens here it runs no connectivity check, and its rows have no tap action.
 */
package com.veldevik.veldevik.tap2paypdtn;

import android.app.SearchManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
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
import com.veldevik.veldevik.api.ApiClient;
import com.veldevik.veldevik.api.UserPrefs;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the user's payments to one merchant or school, fetched by created_by ("view my payments"
 * on the duties screens, and where a payment lands). Search text filters them.
 */
public class tap2paypdtnListActivityPayments extends AppCompatActivity implements SearchView.OnQueryTextListener {

    private String token;
    EncryptedPreferences prefs;
    /**
     * Set when loading starts and cleared in both task callbacks.
     */
    private LoadPaymentsTask loadTask = null;
    ProgressBar progressBar;
    String userId;
    ApiClient apiClient;
    Bundle extras;
    /**
     * Read from the intent extras in onCreate; createdBy becomes the last path segment of the
     * request, and businessName goes into the title.
     */
    String createdBy, businessName;
    ListView listView;
    /**
     * Stays null until populatePayments succeeds, which onQueryTextChange checks.
     */
    PaymentHistoryAdapter adapter;

    /**
     * Each record must have amount, partyId, payeeNote, student_id and publication_date. A missing
     * key or a bad timestamp leaves the list empty.
     */
    public void populatePayments(String paymentsStr) {
        try {
            // A reply that is not a JSON array, such as ApiClient's error text, throws here and
            // lands in the catch.
            JSONArray paymentsArray = new JSONArray(paymentsStr);
            ArrayList<HashMap<String, String>> paymentsList = new ArrayList<HashMap<String, String>>();

            for (int i = 0; i < paymentsArray.length(); i++) {
                HashMap<String, String> map = new HashMap<String, String>();
                JSONObject payment = paymentsArray.getJSONObject(i);

                String publicationDate = payment.getString("publication_date");
                // parse reads the leading date and time and ignores any fraction or zone after it.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                // The formatter has no explicit time zone, so parse and format both use the device
                // zone and the hour shown equals the hour in the string.
                Date pubDate = sdf.parse(publicationDate);
                // The same formatter is switched to the output pattern after parsing: weekday,
                // abbreviated month, day, year and a 12-hour clock with AM/PM, with names in the
                // default Locale that LanguageHelper sets.
                sdf.applyPattern("EEEE, MMM dd yyyy - hh:mm a");

                map.put("amount", payment.getString("amount"));
                // The keys are renamed here: partyId is kept as "number" and payeeNote as
                // "message".
                map.put("number", payment.getString("partyId"));
                map.put("message", payment.getString("payeeNote"));
                map.put("student_id", payment.getString("student_id"));
                map.put("pub_date", sdf.format(pubDate));

                paymentsList.add(map);
            }
            // The adapter is set only after the whole array parsed, so a bad record leaves no
            // partial list.
            adapter = new PaymentHistoryAdapter(this, paymentsList);
            listView.setAdapter(adapter);
            listView.setTextFilterEnabled(false);

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            // Failures only log; the progress bar is already hidden, so the list stays empty.
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Shares the merchant list's layout, which is why the list is R.id.listViewExpense.
        setContentView(R.layout.activity_bids_list_bkp);
        Slidr.attach(this);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        progressBar = findViewById(R.id.progressBid);
        ActionBar actionBar = getSupportActionBar();

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        extras = getIntent().getExtras();
        if (extras != null) {
            createdBy = (String) extras.get("created_by");
            businessName = (String) extras.get("business_name");
        }
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(R.layout.action_bar_title_layout);
        TextView tv = findViewById(R.id.action_bar_title);
        // A two-line title ending with the merchant name from the extras.
        tv.setText("My Payments to: \n" + businessName);

        userId = UserPrefs.getLoginName(this);
        prefs = new EncryptedPreferences.Builder(this).withEncryptionPassword(userId).build();
        // With no stored token the empty string is used, and ApiClient then sends no Authorization
        // header.
        token = prefs.getString("PP_TOKEN", "");

        listView = findViewById(R.id.listViewExpense);
        apiClient = new ApiClient(this);
        loadTask = new LoadPaymentsTask();
        // Views are looked up before this because onPostExecute uses listView and progressBar.
        loadTask.execute((Void) null);

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setVisibility(View.GONE);
    }

    public class LoadPaymentsTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... param) {
            // Runs on a worker thread; createdBy must already be set, which onCreate does before
            // starting the task.
            return apiClient.get("collections_production/merchant_mobile_requests/" + createdBy, token);
        }

        @Override
        protected void onPostExecute(final String returnString) {
            loadTask = null;
            progressBar.setVisibility(View.GONE);
            // Runs on the UI thread, so populatePayments may touch views.
            populatePayments(returnString);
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
