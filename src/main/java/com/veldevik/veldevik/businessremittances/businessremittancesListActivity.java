/*
 * Shows the signed-in user's remittance transfers as a searchable list. onCreate reads the session
 * token from encrypted preferences and starts RemittancesTask, which fetches
 * remittances/transfers/ off the main thread. Its onPostExecute hides the progress bar and hands
 * the response to showRemittances, which turns each JSON object into a string map and installs a
 * new RemittancesAdapter. Text typed in the toolbar SearchView then goes to that adapter's filter,
 * and the floating button opens businessremittancesActivity.
 */
package com.veldevik.veldevik.businessremittances;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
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
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class businessremittancesListActivity extends AppCompatActivity implements SearchView.OnQueryTextListener {



    ListView listView;

    ProgressBar progressBar;
    ApiClient apiClient;
    // User Details
    String userId,amount,partyId,payerMessage;
    EncryptedPreferences prefs;

    String itemId;
    Bundle extras;
    RemittancesAdapter adapter;
    private String token;
    private RemittancesTask remittancesTask = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bids_list_bkp);
        // Slidr lets the user close this screen by swiping it away.
        Slidr.attach(this);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        progressBar = findViewById(R.id.progressBid);
        ActionBar actionBar = getSupportActionBar();
        if(getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        // itemId is taken from the launching intent's "id" extra when extras exist; without extras
        // it stays null.
        extras = getIntent().getExtras();
        if(extras != null){
            itemId = (String) extras.get("id");

        }
        actionBar.setTitle("Remittances");
        actionBar.show();
        userId = UserPrefs.getLoginName(this);
        // The preferences are opened with the login name as encryption password, so userId has to
        // be read first; the token under PP_TOKEN is then read with an empty-string default.
        prefs = new EncryptedPreferences.Builder(this)
                .withEncryptionPassword(userId)
                .build();

        token = prefs.getString("PP_TOKEN", "");

         listView = findViewById(R.id.listViewExpense);
        apiClient = new ApiClient(this);
        // The list is fetched once per creation; until that task finishes, adapter is null and
        // search input is ignored.
        remittancesTask = new RemittancesTask();
        remittancesTask.execute((Void) null);
        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                    Intent intent = new Intent(businessremittancesListActivity.this, businessremittancesActivity.class);
                    startActivity(intent);
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate (R.menu.expense_menu, menu);

        SearchManager searchManager = (SearchManager) getSystemService (Context.SEARCH_SERVICE);

        SearchView searchView = (SearchView) menu.findItem (R.id.search).getActionView ();
        if (searchView != null) {
            searchView.setSearchableInfo (searchManager.getSearchableInfo (getComponentName ()));
        }

        MenuItem searchMenuItem = menu.findItem (R.id.search);
        if(searchMenuItem != null){
            searchView = (SearchView) searchMenuItem.getActionView ();
        }
        // The SearchView gets this component's searchable configuration, a submit button and this
        // activity as listener, so each text change reaches onQueryTextChange.
        searchView.setSubmitButtonEnabled (true);
        searchView.setOnQueryTextListener (this);
        searchView.setVisibility (View.VISIBLE);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId ()) {


            // The toolbar's up arrow simply finishes this activity, returning to whatever screen
            // is below it.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

    }


    @Override
    public boolean onQueryTextSubmit(String s) {
        // Returning false leaves submission to the SearchView's default handling; the list is
        // already filtered on every change.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String s) {
        // Each keystroke refilters the adapter with the current query text, once the list has
        // loaded.
        if (adapter != null) adapter.getFilter().filter(s);
        return true;
    }

    public void showRemittances(String response) {
        DecimalFormat formatter = new DecimalFormat("#,###,###");
        try {
            // A response that is not a JSON array, a missing key or a date that does not parse
            // throws into the catches below, so no adapter is set and the list stays empty, even
            // for rows read before the failure.
            JSONArray array = new JSONArray(response);
            ArrayList<HashMap<String, String>> datalist = new ArrayList<HashMap<String, String>>();
            for (int i = 0; i < array.length(); i++) {
                HashMap<String, String> map = new HashMap<String, String>();
                JSONObject jsonObject = array.getJSONObject(i);

                // These fields only carry each row's values into its map and are overwritten on
                // every iteration.
                amount = jsonObject.getString("amount");
                partyId = jsonObject.getString("partyId");
                payerMessage = jsonObject.getString("payerMessage");

                String dateText = jsonObject.getString("publication_date");
                String newstring = null;
                java.util.Date date;

                // publication_date is read as year-month-day and shown as full weekday, short
                // month, two-digit day and year, using the device's default locale.
                SimpleDateFormat parse = new SimpleDateFormat("yyyy-MM-dd");
                SimpleDateFormat format = new SimpleDateFormat("EEEE, MMM dd yyyy");

                date = parse.parse(dateText);
                newstring = format.format(date);

                // putting data values in hash map
                map.put("amount", amount );
                map.put("partyId", partyId);
                map.put("payerMessage", payerMessage);
                map.put("pub_date", newstring);

                datalist.add(map);

            }

            // Each call builds a fresh adapter from the new list, replacing any earlier adapter
            // and its filter state.
            adapter = new RemittancesAdapter (businessremittancesListActivity.this, datalist);
            listView.setAdapter(adapter);
            listView.setTextFilterEnabled(false);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View v,
                                        int position, long id) {
                    HashMap< String, String > dataMap = new HashMap <String, String>();
                    Object listItemDetails = parent.getItemAtPosition(position);
                    dataMap = (HashMap< String, String >) listItemDetails;


                }
            });

        } catch ( JSONException e ) {
            e.printStackTrace();
        } catch ( Exception e ) {
            e.printStackTrace();
        }
    }


    /**
     * doInBackground runs on a worker thread while onCancelled and onPostExecute run on the main
     * thread, which is why the views are only touched in those two.
     */
    public class RemittancesTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            String result;
            result = apiClient.get("remittances/transfers/", token);

            return result;
        }

        @Override
        protected void onCancelled() {
            // Clearing the field on both end paths marks that no fetch is running, and the
            // progress bar is hidden whether or not the fetch completed.
            remittancesTask = null;
            progressBar.setVisibility(View.GONE);
        }


        @Override
        protected void onPostExecute(String result) {
            remittancesTask = null;
            progressBar.setVisibility(View.GONE);
            showRemittances(result);


        }
    }



}
