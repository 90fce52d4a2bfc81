/*
 * Downloads the signed-in user's Scan2Pay payments and shows them in a searchable list. onCreate
 * reads the login name, opens encrypted preferences with it to get the stored token, and starts
 * LoadScan2PayPaymentsTask, which fetches the payments off the UI thread. When the task finishes
 * it hides the progress bar and passes the response to populateList. populateList parses the JSON
 * array into string maps and installs a new UserPaymentsPdtnAdapter. Text typed in the search view
 * goes to that adapter's filter, and the floating button opens scan2paypdtnListActivity.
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
import com.veldevik.veldevik.scan2paypdtn.scan2paypdtnListActivity;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class userpaymentsscan2paypdtnListActivity extends AppCompatActivity implements SearchView.OnQueryTextListener {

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
    String businessName;

    UserPaymentsPdtnAdapter adapter;

    /**
     * The running fetch, or null once it has finished or been cancelled.
     */
    private LoadScan2PayPaymentsTask loadTask = null;


    /**
     * Expects a JSON array of objects that each carry amount, partyId, payeeNote, model,
     * business_name and publication_date. A missing key or text that is not an array throws; the
     * exception is caught at the end, and rows parsed before the failure are dropped because the
     * adapter is created only after the loop.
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
                businessName = post.getString("business_name");

                String publicationDate = post.getString("publication_date");

                // Expects a timestamp with a 'T' separator; any fraction digits after the seconds
                // are ignored. Text that does not fit throws ParseException, which the generic
                // catch takes.
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                Date date = formatter.parse(publicationDate);

                // The formatter gets a new pattern that prints the full weekday, short month, day
                // and year, then a 12-hour time with an AM or PM marker, all in the device's
                // default locale.
                formatter.applyPattern("EEEE, MMM dd yyyy - hh:mm a");
                String newDateString = formatter.format(date);


                // The amount stays as raw text; the adapter parses it as an int when the row is
                // drawn.
                map_data.put("amount", amount);

                // replace the country code with a leading zero
                if (partyId.startsWith("256")){
                    // replaceFirst takes a regular expression, and here the group just matches the
                    // literal digits 256; startsWith above ensures they sit at the front, so
                    // 256700 becomes 0700.
                    partyId = partyId.replaceFirst("(256)", "0");
                }
                map_data.put("partyId", partyId);

                map_data.put("payeeNote", payeeNote);
                map_data.put("model", model);
                // The business name is stored under host, the key the adapter shows in the host
                // view and searches.
                map_data.put("host", businessName);
                map_data.put("pub_date", newDateString);
                dataArray.add(map_data);
            }

            // A fresh adapter is built only after every element has parsed, and it replaces any
            // earlier one with no filter applied.
            adapter = new UserPaymentsPdtnAdapter(userpaymentsscan2paypdtnListActivity.this, dataArray);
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
        setContentView(R.layout.activity_userscan2paypayments_list);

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
        ab.setTitle("Scan2Pay Payments");
        ab.show();

        // The login name doubles as the encryption password, so the preferences opened here are
        // tied to that account.
        accountId = UserPrefs.getLoginName(userpaymentsscan2paypdtnListActivity.this);
        preferences = new EncryptedPreferences.Builder(userpaymentsscan2paypdtnListActivity.this)
                .withEncryptionPassword(accountId)
                .build();

        token = preferences.getString("PP_TOKEN", "");

        listView = findViewById(R.id.listViewUserPayments);

        apiClient = new ApiClient(this);

        // apiClient and token are set before this point because the background fetch reads both.
        loadTask = new LoadScan2PayPaymentsTask();
        loadTask.execute((Void) null);

        FloatingActionButton fab = findViewById(R.id.fab);
        // The floating button opens scan2paypdtnListActivity on top of this screen, which stays
        // beneath it on the back stack.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(userpaymentsscan2paypdtnListActivity.this, scan2paypdtnListActivity.class);
                startActivity(intent);
            }
        });

    }

    public class LoadScan2PayPaymentsTask extends AsyncTask<Void, Void, String> {


        @Override
        protected String doInBackground(Void... params) {

            return fetchPayments(params);

        }

        private String fetchPayments(Void[] params) {
            // Runs on the worker thread and returns the response text from ApiClient.get for the
            // Scan2Pay user payments path, sent with the stored token.
            String response = apiClient.get("collections_scan2pay_production/user_payments/", token);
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
        // have loaded. The filter runs off the UI thread.
        if (adapter != null) adapter.getFilter().filter(s);
        // Returning true marks the text change as handled.
        return true;
    }

}
