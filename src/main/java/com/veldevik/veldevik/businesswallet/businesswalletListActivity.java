/*
 * Shows the wallet's transaction history together with its current balance. onCreate reads the
 * session token from encrypted preferences and starts TransactionsTask for
 * user/wallet_transactions/, whose onPostExecute passes the response to showTransactions. That
 * method turns each JSON object into a map for WalletAdapter and, only once the whole list has
 * parsed, starts BalanceTask for user/wallet_details/, so the two requests run one after the
 * other. BalanceTask hides the progress bar, and showBalance writes the balance into a custom
 * action bar title. Text typed in the toolbar search is passed to the adapter's filter once the
 * list exists.
 */
package com.veldevik.veldevik.businesswallet;

import android.app.SearchManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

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
import es.dmoral.toasty.Toasty;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class businesswalletListActivity extends AppCompatActivity implements SearchView.OnQueryTextListener {



    ListView listView;

    ProgressBar progressBar;
    ApiClient apiClient;
    // User Details
    String userId,amount,phoneNumber,mode,runningBalance,wallet,currentBalance;
    EncryptedPreferences prefs;

    String itemId;
    Bundle extras;
    /**
     * Kept as a field because showBalance later replaces the bar's title with a custom view.
     */
    private ActionBar actionBar;
    WalletAdapter adapter;
    private String token;
    private TransactionsTask transactionsTask = null;
    private BalanceTask balanceTask = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bids_wallet);
        // Slidr lets the user close this screen by swiping it away.
        Slidr.attach(this);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        progressBar = findViewById(R.id.progressBid);
        actionBar = getSupportActionBar();
        if(getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        extras = getIntent().getExtras();
        if(extras != null){
            // itemId comes from the launching intent's "id" extra when extras exist; without
            // extras it stays null.
            itemId = (String) extras.get("id");

        }

        userId = UserPrefs.getLoginName(this);
        // The preferences are opened with the login name as encryption password, so userId is read
        // first; the token under PP_TOKEN is then read with an empty-string default and reused by
        // both tasks.
        prefs = new EncryptedPreferences.Builder(this)
                .withEncryptionPassword(userId)
                .build();

        token = prefs.getString("PP_TOKEN","");




        listView = findViewById(R.id.listViewExpense);
        apiClient = new ApiClient(this);
        transactionsTask = new TransactionsTask();
        // Only the transaction fetch starts here; the balance fetch is chained from
        // showTransactions.
        transactionsTask.execute((Void) null);

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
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
        // The SearchView is given a submit button and this activity as listener, so each text
        // change reaches onQueryTextChange.
        searchView.setSubmitButtonEnabled (true);
        searchView.setOnQueryTextListener (this);
        searchView.setVisibility (View.VISIBLE);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId ()) {


            // The toolbar's up arrow simply finishes this activity.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

    }


    @Override
    public boolean onQueryTextSubmit(String s) {
        // Returning false leaves submission to the SearchView's default handling, since filtering
        // already happens on each change.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String s) {
        // the list may not be loaded yet
        if (adapter != null) adapter.getFilter().filter(s);
        return true;
    }

    public void showTransactions(String response) {
        DecimalFormat formatter = new DecimalFormat("#,###,###");
        try {
            JSONArray array = new JSONArray(response);
            ArrayList<HashMap<String, String>> datalist = new ArrayList<HashMap<String, String>>();

            // An empty result only adds a toast: the empty adapter is still installed and the
            // balance is still fetched.
            if (array.length() == 0) {
                Toasty.normal(getApplicationContext(),
                        "No Wallet Transaction Record Found",
                        Toast.LENGTH_LONG).show();
            }

            for (int i = 0; i < array.length(); i++) {
                HashMap<String, String> map = new HashMap<String, String>();
                JSONObject jsonObject = array.getJSONObject(i);

                // value and phone_number are stored under the keys amount and partyId, because
                // WalletAdapter reads those keys for display and search; the shared fields are
                // overwritten on every row.
                amount = jsonObject.getString("value");
                phoneNumber = jsonObject.getString("phone_number");
                mode = jsonObject.getString("mode");
                runningBalance = jsonObject.getString("running_balance");
                wallet = jsonObject.getString("wallet");

                String dateText = jsonObject.getString("created_at");
                String newstring = null;
                java.util.Date date;

                // created_at must have a date, a 'T' and a time; parsing stops after the seconds,
                // so a fraction is ignored (the shown time has minutes only). A value that does not
                // parse throws, and this skips the adapter and the balance fetch.
                SimpleDateFormat parse = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                // The shown time uses a 12-hour clock with a marker, so 14:05:00 appears as 02:05
                // PM in an English locale; both formats follow the device's default locale and
                // time zone.
                SimpleDateFormat format = new SimpleDateFormat("EEEE, MMM dd yyyy - hh:mm a");

                date = parse.parse(dateText);
                newstring = format.format(date);

                // putting data values in hash map
                map.put("amount", amount );
                map.put("partyId", phoneNumber);
                map.put("mode", mode);
                map.put("running_balance", runningBalance);
                map.put("host", wallet);
                map.put("pub_date", newstring);

                datalist.add(map);

            }

            // A new adapter replaces any earlier one, and query text typed before this point is
            // not reapplied, so the full list shows.
            adapter = new WalletAdapter(businesswalletListActivity.this, datalist);
            listView.setAdapter(adapter);
            listView.setTextFilterEnabled(false);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View v,
                                        int position, long id) {
                    HashMap< String, String > dataMap = new HashMap <String, String>();
                    // getItemAtPosition returns the map from WalletAdapter's shown list, so after
                    // filtering a tap yields the filtered row, not the one at that index of the
                    // full list.
                    Object listItemDetails = parent.getItemAtPosition(position);
                    dataMap = (HashMap< String, String >) listItemDetails;


                }
            });
            // Starting the balance fetch only here keeps it after the list is built; a parse
            // failure skips it, and the catches hide the progress bar instead.
            balanceTask = new BalanceTask();
            balanceTask.execute((Void) null);

        } catch ( JSONException e ) {
            e.printStackTrace();
            progressBar.setVisibility(View.GONE);
        } catch ( Exception e ) {
            e.printStackTrace();
            progressBar.setVisibility(View.GONE);
        }
    }


    /**
     * doInBackground makes the request on a worker thread, and the callbacks below run on the main
     * thread, where showTransactions may touch views.
     */
    public class TransactionsTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            String result;
            result = apiClient.get("user/wallet_transactions/", token);

            return result;
        }

        @Override
        protected void onCancelled() {
            transactionsTask = null;
        }


        @Override
        protected void onPostExecute(String result) {
            transactionsTask = null;
            // The progress bar is left visible here; BalanceTask hides it after the second
            // request, or showTransactions does when the list fails to parse.
            showTransactions(result);

        }
    }


    /**
     * Each array element rewrites the title with its current_balance, so with several elements the
     * last one's value is shown; an empty array or a parse error leaves the action bar untouched.
     */
    public void showBalance(String response) {
        DecimalFormat formatter = new DecimalFormat("#,###,###");
        try {
            JSONArray array = new JSONArray(response);
            ArrayList<HashMap<String, String>> datalist = new ArrayList<HashMap<String, String>>();
            for (int i = 0; i < array.length(); i++) {
                HashMap<String, String> map = new HashMap<String, String>();
                JSONObject jsonObject = array.getJSONObject(i);

                currentBalance = jsonObject.getString("current_balance");

                if ( currentBalance != null ) {
                    actionBar.setDisplayShowCustomEnabled(true);
                    actionBar.setCustomView(R.layout.action_bar_title_layout);

                    // action_bar_title is looked up after setCustomView has put the custom layout
                    // into the action bar.
                    TextView actionBarTitle = findViewById(R.id.action_bar_title);
                    // The newline puts the balance on a second line; the balance string is shown
                    // exactly as received, without the grouping the rows apply to amounts.
                    actionBarTitle.setText("Current Wallet Transactions \nBalance : UGX " + currentBalance);
                }

            }

        } catch ( JSONException e ) {
            e.printStackTrace();
        } catch ( Exception e ) {
            e.printStackTrace();
        }
    }


    /**
     * Second request of the load, started only from showTransactions after the transaction list is
     * in place.
     */
    public class BalanceTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            String result;
            result = apiClient.get("user/wallet_details/", token);

            return result;
        }

        @Override
        protected void onCancelled() {
            balanceTask = null;
            // This is the last request of the load, so the progress bar is hidden on both the
            // cancel and the completion path.
            progressBar.setVisibility(View.GONE);
        }


        @Override
        protected void onPostExecute(String result) {
            balanceTask = null;
            progressBar.setVisibility(View.GONE);
            showBalance(result);


        }
    }


}
