/*
 * Lists the current user's QR-code payments and filters them with a search box. onCreate reads the
 * API token from encrypted storage and starts LoadPaymentsTask, which fetches the payments in the
 * background and hands the reply to showPayments on the UI thread. showPayments turns the JSON
 * array into one map per payment, reformats each date and installs a MerchantScanAdapter. Search
 * text then reaches that adapter's filter through onQueryTextChange. The floating button opens the
 * scanner screen to start a new payment.
 */
package com.veldevik.veldevik.scan2paypdtn;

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

import com.pddstudio.preferences.encrypted.EncryptedPreferences;
import com.r0adkll.slidr.Slidr;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.veldevik.veldevik.R;
import com.veldevik.veldevik.api.ApiClient;
import com.veldevik.veldevik.api.UserPrefs;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class scan2paypdtnListActivity extends AppCompatActivity implements SearchView.OnQueryTextListener {


    ListView listView;
    ProgressBar loadingBar;
    MerchantScanAdapter adapter;
    ApiClient apiClient;
    /**
     * Reference to the running load; it is cleared when the load finishes or is cancelled.
     */
    private LoadPaymentsTask loadTask = null;
    String ownerId;
    EncryptedPreferences secureStorage;
    private String apiToken;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scanqr_payments_list);

        Slidr.attach(this);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        loadingBar = findViewById(R.id.progressBid);
        ActionBar actionBar = getSupportActionBar();

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        actionBar.setTitle("Current Scan Payments");
        actionBar.show();

        ownerId = UserPrefs.getLoginName(this);
        secureStorage = new EncryptedPreferences.Builder(this).withEncryptionPassword(ownerId).build();
        apiToken = secureStorage.getString("PP_TOKEN", ""); // get the API token

        listView = findViewById(R.id.listViewUserPayments);

        apiClient = new ApiClient(this);

        // The load starts in onCreate, so the list is fetched again each time the activity is
        // created.
        loadTask = new LoadPaymentsTask();
        loadTask.execute((Void) null);

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent more = new Intent(scan2paypdtnListActivity.this, DecoderActivitypdtn.class);
                startActivity(more);
            }
        });
    }

    /**
     * Parses the payments JSON array and fills the list view with it.
     */
    public void showPayments(final String payments) {

        NumberFormat nf = new DecimalFormat("#,###,###");


        JSONArray array;
        try {
            // If the reply is not a JSON array, or any element lacks one of the six keys read
            // below, an exception is thrown and logged by the catch blocks, and no adapter is set,
            // so no rows appear and search has nothing to filter.
            array = new JSONArray(payments);
            ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();

            for (int i = 0; i < array.length(); i++) {

                HashMap<String, String> map = new HashMap<String, String>();
                JSONObject jsonObject = array.getJSONObject(i);
                String amount = jsonObject.getString("amount");
                String partyId = jsonObject.getString("partyId");
                String publication_date = jsonObject.getString("publication_date");
                String message = jsonObject.getString("payeeNote");
                String host = jsonObject.getString("business_name");
                String student_id = jsonObject.getString("student_id");

                //change the pub date format
                SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                // publication_date must fit the input pattern, or parse throws and, as above, no
                // rows are shown. parse(String) stops after the seconds, so the server's six
                // fraction digits (microseconds) are ignored rather than read as milliseconds.
                Date date = inputFormat.parse(publication_date);
                // The same formatter is reused by switching it to the display pattern: full
                // weekday name, short month, day, year and 12-hour time with AM/PM.
                inputFormat.applyPattern("EEEE, MMM dd yyyy - hh:mm a");
                publication_date = inputFormat.format(date);

                //get the string values from json array and add to arraylist
                map.put("amount", amount);
                // The JSON names are mapped onto the keys given to the adapter: partyId is stored
                // as number and business_name as host.
                map.put("number", partyId);
                map.put("message", message);
                map.put("student_id", student_id);
                map.put("host", host);
                map.put("pub_date", publication_date);

                rows.add(map);    //add the row (map) to the list (rows)
            }   //end of loop statement


            // The adapter is created only after every element has parsed, so one bad element
            // leaves the whole list unset.
            adapter = new MerchantScanAdapter(scan2paypdtnListActivity.this, rows);
            listView.setAdapter(adapter);
            // Type-to-filter on the list itself stays off; filtering comes only from the
            // SearchView.
            listView.setTextFilterEnabled(false);


        }   // end of try statement
        catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }   // end of catch statement
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        //Inflate the optionsmenu; this adds items to the actionbar if it is present.
        getMenuInflater().inflate(R.menu.expense_menu, menu);

        //Associate searchable configuration with the SearchView
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        // The search item's action view is a SearchView; setSearchableInfo links it to this
        // activity's searchable configuration.
        SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();

        if (searchView != null) {
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        }

        // The second lookup fetches the same item's action view again.
        MenuItem searchItem = menu.findItem(R.id.search);
        if (searchItem != null) {
            searchView = (SearchView) searchItem.getActionView();
        }

        searchView.setSubmitButtonEnabled(true);
        // This listener sends each text change to onQueryTextChange.
        searchView.setOnQueryTextListener(this);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {

        // Returning false leaves submission to the SearchView's default handling; filtering
        // already happens as the text changes.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // the adapter exists only once the payments have been loaded
        if (adapter != null) {
            adapter.getFilter().filter(newText);
        }
        // Returning true marks the text change as handled.
        return true;
    }

    /**
     * Fetches the payment list off the UI thread and returns the reply string for onPostExecute.
     */
    public class LoadPaymentsTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {

            // The path is a fixed string, so apart from the token the request depends on no extra
            // or field.
            String url = "collections_production/merchant_qr_requests/" + "99999999";

            return apiClient.get(url, apiToken);
        }

        @Override
        protected void onPostExecute(final String reply) {

            loadTask = null;
            loadingBar.setVisibility(View.GONE);
            // The bar is hidden before parsing, so it disappears even when the reply cannot be
            // shown.
            showPayments(reply);
        }

        @Override
        protected void onCancelled() {

            loadTask = null;
            // Cancellation hides the bar and leaves the list unfilled.
            loadingBar.setVisibility(View.GONE);
        }
    }
}
