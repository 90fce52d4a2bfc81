/*
 * Shows the signed-in user's QR payment requests in a searchable list fetched from the server.
 * onCreate reads the stored token, then starts LoadRequestTask, which calls paymentApi.get on a
 * worker thread and, back on the main thread, hides the progress bar and passes the JSON text to
 * populateList. populateList turns each array entry into a map of display strings, reformats its
 * date and installs a new QrPayListAdapter on the list view. Text typed in the toolbar search view
 * is fed to that adapter's filter once it exists, and the floating button opens DecoderActivity.
 */
package com.veldevik.veldevik.scan2pay;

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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class scan2payListActivity extends AppCompatActivity implements SearchView.OnQueryTextListener {


    /**
     * Stays null until populateList succeeds, which is why onQueryTextChange checks it before
     * filtering.
     */
    QrPayListAdapter adapter;
    ListView listView;
    ApiClient paymentApi;
    ProgressBar progressBar;
    String loginName;
    EncryptedPreferences prefs;
    private String token;
    /**
     * Holds the running fetch and is cleared when it finishes or is cancelled.
     */
    private LoadRequestTask loadTask = null;


    /**
     * Expects a JSON array whose objects each carry amount, partyId, publication_date, payeeNote
     * and host; a missing key or an unparsable date throws before the adapter is built, so a bad
     * response leaves the list without an adapter.
     */
    public void populateList(String response) {
        DecimalFormat formatter = new DecimalFormat("#,###,###");

        try {
            JSONArray jsonArray = new JSONArray(response);

            ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();

            for (int i = 0; i < jsonArray.length(); i++) {

                HashMap<String, String> map = new HashMap<String, String>();
                JSONObject obj = jsonArray.getJSONObject(i);

                String amount = obj.getString("amount");

                // partyId and payeeNote are stored below under the keys number and message.
                String number = obj.getString("partyId");
                String pub_date = obj.getString("publication_date");
                String message = obj.getString("payeeNote");

                String host = obj.getString("host");

                // Parses the server's year-month-day date, then reuses the same formatter with a
                // new pattern, so yyyy-MM-dd input becomes weekday name, short month, two-digit
                // day and year; the names follow the device's default locale.
                SimpleDateFormat simpledateformat = new SimpleDateFormat("yyyy-MM-dd");
                Date date = simpledateformat.parse(pub_date);

                simpledateformat.applyPattern("EEEE, MMM dd yyyy");
                pub_date = simpledateformat.format(date);

                map.put("amount", amount);
                map.put("number", number);
                map.put("message", message);
                map.put("host", host);
                map.put("pub_date", pub_date);

                mylist.add(map);
            }
            // set the adapter


            adapter = new QrPayListAdapter(scan2payListActivity.this, mylist);
            // Each call replaces the whole adapter rather than adding to the old one.
            listView.setAdapter(adapter);
            // The list view's own type-to-filter is off; filtering comes only from the toolbar
            // search view.
            listView.setTextFilterEnabled(false);

        } catch (JSONException e1) {
            e1.printStackTrace();
        } catch (Exception e2) {
            e2.printStackTrace();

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
        ActionBar actionBar = getSupportActionBar();

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        actionBar.setTitle("Your QR Payments");
        actionBar.show();

        loginName = UserPrefs.getLoginName(this);
        // The preferences are decrypted with the login name as password, so the token is only
        // readable under the same login name that stored it.
        prefs = new EncryptedPreferences.Builder(this).withEncryptionPassword(loginName).build();
        // The saved token is sent with the fetch below.
        token = prefs.getString("PP_TOKEN", "");


        listView = findViewById(R.id.listViewExpense);

        paymentApi = new ApiClient(this);


        // Started only after listView and paymentApi are assigned, because the task's callbacks
        // use both.
        loadTask = new LoadRequestTask();
        loadTask.execute((Void) null);


        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(scan2payListActivity.this, DecoderActivity.class);

                startActivity(i);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.expense_menu, menu);

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();

        if (searchView != null) {
            // Links the search view to this activity's searchable configuration.
            searchView.setSearchableInfo((searchManager.getSearchableInfo(getComponentName())));
        }


        /* filter option */


        MenuItem searchMenuItem = menu.findItem(R.id.search);

        if (searchMenuItem != null) {
            searchView = (SearchView) searchMenuItem.getActionView();
        }

        searchView.setSubmitButtonEnabled(true);
        // This activity receives each query change and submit.
        searchView.setOnQueryTextListener(this);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // The toolbar's up arrow just closes this screen.
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves the submit to the search view's default handling.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // the list may not have been loaded yet
        if (adapter != null) {
            adapter.getFilter().filter(newText);
        }
        // true marks the change as handled.
        return true;
    }

    /**
     * doInBackground runs the fetch off the main thread; onPostExecute runs on the main thread and
     * hands the raw response to onResult.
     */
    public class LoadRequestTask extends AsyncTask<Void, Void, String> {


        protected String fetchRequest(Void... unused) {
            // The response string is passed on unchanged; populateList does all parsing.
            return paymentApi.get("collections/merchant_qr_requests/99999999", token);

        }

        protected void onResult(String json) {
            // Clears the field before touching views so the finished task is no longer referenced.
            loadTask = null;
            progressBar.setVisibility(View.GONE);
            populateList(json);

        }

        @Override
        protected void onCancelled() {
            loadTask = null;
            // A cancelled fetch only hides the progress bar; the list is left as it was.
            progressBar.setVisibility(View.GONE);
        }

        @Override
        protected String doInBackground(Void... unused) {
            return fetchRequest(unused);
        }

        @Override
        protected void onPostExecute(String payments) {
            onResult(payments);
        }
    }

}
