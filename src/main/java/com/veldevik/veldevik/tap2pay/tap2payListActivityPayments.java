/*
 * Shows the payments recorded for one merchant. onCreate reads collection_key, created_by and
 * callback_host from the launching Intent, opens encrypted preferences with the login name to get
 * the PP_TOKEN value, and starts PaymentsLoadTask. That task calls ApiClient.get off the UI thread
 * with a path built from created_by, then hides the progress bar and hands the raw response to
 * showPayments, which turns a JSON array into rows for PaymentItemAdapter. Once the list exists,
 * the search box passes each text change to the adapter's filter, and the floating button opens
 * tap2payActivity with the same three extras.
 */
package com.veldevik.veldevik.tap2pay;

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

public class tap2payListActivityPayments extends AppCompatActivity implements
        SearchView.OnQueryTextListener {

    ApiClient restClient;
    PaymentItemAdapter adapter;
    String accountId;
    /**
     * All three come from Intent extras and stay null if there were none; createdBy ends the
     * request path, and all three are passed on by the floating button.
     */
    String collectionKey,createdBy, callbackHost;
    Bundle extras;

    /**
     * Read from the encrypted preferences under PP_TOKEN, with an empty string when nothing is
     * stored, and sent with the payments request.
     */
    private String token;
    com.pddstudio.preferences.encrypted.EncryptedPreferences preferences;

    ProgressBar progressBar;

    /**
     * Holds the running load and is set back to null when the task finishes or is cancelled.
     */
    private PaymentsLoadTask loadTask = null;
    ListView listView;

    public class PaymentsLoadTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... param) {
            return  fetchPayments();
        }

        @Override
        protected void onPostExecute(String result) {
            handleResult(result);
        }

        /**
         * Runs instead of onPostExecute after a cancel, so the progress bar is still hidden even
         * though no list is shown.
         */
        protected void onCancelled() {
            loadTask = null;
            progressBar.setVisibility(View.GONE);
        }

        protected String fetchPayments(){

                // Runs on the AsyncTask worker thread; the response string goes unchanged to
                // onPostExecute on the UI thread, where views may be touched.
                return restClient.get("collections/merchant_mobile_requests/" + createdBy, token);

        }

        protected  void handleResult(String result){
            loadTask = null;

            progressBar.setVisibility(View.GONE);

            showPayments(result);
        }

    }


    /**
     * Expects a JSON array of objects, each with amount, partyId, publication_date and payeeNote.
     * A missing key or an unparsable date throws, is caught below, and leaves the list view as it
     * was.
     */
    public void showPayments(String result){

        DecimalFormat formatter = new DecimalFormat("#,###,###");

        try {
            JSONArray items = new JSONArray(result);

            ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();

            for (int i = 0; i < items.length(); i++) {
                HashMap<String, String> row = new HashMap<>();

                JSONObject request = items.getJSONObject(i);

                String amount = request.getString("amount");

                String payNumber = request.getString("partyId");

                String transDate = request.getString("publication_date");

                String message = request.getString("payeeNote");

                // Parses publication_date as year-month-day, then reuses the same formatter with a
                // new pattern: full weekday name, short month, two-digit day and year, in the
                // default locale. Text after the date part is ignored by parse.
                SimpleDateFormat originalFormat = new SimpleDateFormat("yyyy-MM-dd");
                Date date = originalFormat.parse(transDate);
                originalFormat.applyPattern("EEEE, MMM dd yyyy");
                String dateString = originalFormat.format(date);

                // These keys form each row given to PaymentItemAdapter; pub_date holds the
                // reformatted date rather than the raw one.
                row.put("amount", amount);
                row.put("number", payNumber);
                row.put("message", message);

                row.put("pub_date", dateString);

                list.add(row);
            }

            // A new adapter replaces any earlier one, and onQueryTextChange filters this one from
            // then on.
            adapter = new PaymentItemAdapter(this, list);
            listView.setAdapter(adapter);
            listView.setTextFilterEnabled(false);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                }
            });


        }catch (JSONException ex){
            // Errors are only printed; the screen stays open with the progress bar already hidden
            // and no rows.
            ex.printStackTrace();
        }catch (Exception ex){
            ex.printStackTrace();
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


        final ActionBar actionBar = getSupportActionBar();
        // Shows a back arrow, which onOptionsItemSelected handles by closing the screen.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }


        // getExtras gives null when the Intent had no extras; the fields then stay null, and the
        // request path ends in the text null.
        extras = getIntent().getExtras();
        if (extras != null) {
            this.collectionKey = (String) extras.get("collection_key");
            this.createdBy = (String) extras.get("created_by");
            this.callbackHost = (String) extras.get("callback_host");
        }

        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(R.layout.action_bar_title_layout);

        TextView actionBarTitle = findViewById(R.id.action_bar_title);
        actionBarTitle.setText("My Payments to: \n" + this.callbackHost);


        // The login name is also the encryption password, so the token can only be read by the
        // same account that stored it.
        accountId  = UserPrefs.getLoginName(this);

        preferences = new com.pddstudio.preferences.encrypted.EncryptedPreferences.Builder(this).withEncryptionPassword(accountId).build();

        token = preferences.getString("PP_TOKEN","");

        listView = findViewById(R.id.listViewExpense);


        restClient = new ApiClient(this);

        // Started after restClient, token, createdBy, progressBar and listView are set, because
        // the task and showPayments read them.
        loadTask = new PaymentsLoadTask();
        loadTask.execute((Void) null);


        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Forwards the extras this screen received, so tap2payActivity works on the same
                // collection, creator and host.
                Intent myIntent = new Intent(tap2payListActivityPayments.this, tap2payActivity.class);

                myIntent.putExtra("collection_key",collectionKey);
                myIntent.putExtra("created_by",createdBy);
                myIntent.putExtra("callback_host",callbackHost);

                startActivity(myIntent);

            }
        });

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.expense_menu, menu);
        // Associate searchable configuration with the SearchView
        SearchManager searchManager =
                (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        // Wires the search item's action view to this activity's searchable configuration, enables
        // its submit button and registers this class as the query listener.
        SearchView searchView = (SearchView)
                menu.findItem(R.id.search).getActionView();
        if (null != searchView) {
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        }

        MenuItem item = menu.findItem(R.id.search);
        if (item != null) {
            searchView = (SearchView) item.getActionView();
        }

        searchView.setSubmitButtonEnabled(true);
        searchView.setOnQueryTextListener(this);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        if (menuItem.getItemId() == android.R.id.home){
            finish();
            return true;
        }

        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submit to the SearchView's default handling; filtering already
        // happens on every text change.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // The list may not be loaded yet
        if (adapter != null) {
            // Android filters run asynchronously, so the list updates when the adapter publishes
            // the result.
            adapter.getFilter().filter(newText);
        }

        return true;
    }
}
