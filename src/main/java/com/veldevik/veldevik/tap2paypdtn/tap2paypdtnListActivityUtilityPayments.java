/*
 * Fetches the user's bill payment history once and shows it in a filterable list with readable
 * dates and a status label. onCreate reads the token from encrypted preferences opened with the
 * login name, then starts UtilityPaymentsTask, which fetches on a worker thread and passes the
 * reply to populateList on the UI thread. Each row keeps every field as a string in a map for
 * UtilityBillAdapter, plus a derived status label.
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
import com.veldevik.veldevik.activities.InternetConnectionChecker;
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
 * The user's bill payments (Yaka, UMEME postpaid, NWSC, pay TV, airtime and data), newest as the
 * server orders them, in a searchable list. Opened from the drawer and after each bill payment.
 */
public class tap2paypdtnListActivityUtilityPayments extends AppCompatActivity implements SearchView.OnQueryTextListener {

    EncryptedPreferences preferences;
    ProgressBar progressBar;
    String token;
    ListView listView;
    /**
     * Stays null until populateList succeeds; onQueryTextChange checks for that before filtering.
     */
    UtilityBillAdapter adapter;
    ApiClient apiClient;

    /**
     * Set when loading starts and cleared in both task callbacks.
     */
    private UtilityPaymentsTask loadTask = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reuses the airtime list's layout, which is why the list is R.id.listViewMerchants.
        setContentView(R.layout.activity_data_airtime_list);
        Slidr.attach(this);
        // The dialog's result is not used, so the load below starts in every case.
        new InternetConnectionChecker(this).showNoInternetDialog();

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        progressBar = findViewById(R.id.progressBid);

        ActionBar actionBar = getSupportActionBar();
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(R.layout.action_bar_title_layout);
        TextView tvActionName = findViewById(R.id.action_bar_title);
        tvActionName.setText("My Bill Payments");
        actionBar.show();

        // The login name is read inline here as the preferences' encryption password.
        preferences = new EncryptedPreferences.Builder(this).withEncryptionPassword(UserPrefs.getLoginName(this)).build();
        // With no stored token the empty string is used, and ApiClient then sends no Authorization
        // header.
        token = preferences.getString("PP_TOKEN", "");
        listView = findViewById(R.id.listViewMerchants);
        apiClient = new ApiClient(this);

        loadTask = new UtilityPaymentsTask();
        // Views are looked up before this because onPostExecute uses listView and progressBar.
        loadTask.execute((Void) null);

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setVisibility(View.GONE);
    }

    /**
     * Fetches the user's bill payments in the background and hands the raw response to
     * populateList.
     */
    public class UtilityPaymentsTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... voids) {
            // The path carries no user id; the token header is the only part of the request that
            // names the caller.
            return apiClient.get("collections_production/utility_payments/", token);
        }

        @Override
        protected void onPostExecute(String result) {
            loadTask = null;
            progressBar.setVisibility(View.GONE);
            // Runs on the UI thread, so populateList may touch views.
            populateList(result);
        }

        @Override
        protected void onCancelled() {
            loadTask = null;
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Expects a JSON array of {bill_type, bill_amount (whole UGX), bill_customer_id,
     * momo_phonenumber, response_code, recharge_pin, publication_date}. On any parse failure the
     * list stays empty.
     */
    public void populateList(String responseString) {
        try {
            // A reply that is not a JSON array, such as ApiClient's error text, throws here and
            // lands in the catch.
            JSONArray payments = new JSONArray(responseString);
            ArrayList<HashMap<String, String>> dataList = new ArrayList<HashMap<String, String>>();

            for (int i = 0; i < payments.length(); i++) {
                JSONObject payment = payments.getJSONObject(i);
                HashMap<String, String> map = new HashMap<String, String>();

                // A new formatter is made for each row because applyPattern below switches it to
                // the output pattern.
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                // Parse and format both use the device time zone, so the hour shown is the hour in
                // the string; weekday and month names follow the default Locale.
                Date date = format.parse(payment.getString("publication_date"));
                format.applyPattern("EEEE, MMM dd yyyy - hh:mm a");

                // The comparison is exact on the string, so only "9000" gives "Success"; any other
                // code, including a blank one, gives "Error".
                String responseCode = payment.getString("response_code");
                map.put("bill_type", payment.getString("bill_type"));
                // The amount is kept as the text the server sent, and no arithmetic is done on it.
                map.put("bill_amount", payment.getString("bill_amount"));
                map.put("bill_customer_id", payment.getString("bill_customer_id"));
                map.put("momo_phonenumber", payment.getString("momo_phonenumber"));
                map.put("response_code", responseCode);
                map.put("recharge_pin", payment.getString("recharge_pin"));
                map.put("pub_date", format.format(date));
                // the label the row shows, so that searching for it finds the row
                map.put("status", responseCode.equals("9000") ? "Success" : "Error");
                dataList.add(map);
            }

            // The adapter is set only after the whole array parsed, so one bad record leaves no
            // partial list.
            adapter = new UtilityBillAdapter(tap2paypdtnListActivityUtilityPayments.this, dataList);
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
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.expense_menu, menu);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setSubmitButtonEnabled(true);
        // With this activity as the listener, each keystroke reaches onQueryTextChange.
        searchView.setOnQueryTextListener(this);
        searchView.setVisibility(View.VISIBLE);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up arrow closes the screen.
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
    public boolean onQueryTextChange(String newText) {
        // The list may not be loaded yet, and the filter also matches the derived status label.
        if (adapter != null) {
            adapter.getFilter().filter(newText);
        }
        return true;
    }
}
