/*
 * Shows a list of bill-payment packages fetched from the server and opens the payment screen that
 * matches the tapped row. onCreate reads the saved token and the per-service enabled flags from
 * the intent extras, then starts BillItemsTask. That task fetches the list off the main thread and
 * passes the response to populateList on the UI thread. populateList turns each JSON object into a
 * map row, installs the adapter and sets the item click handler; the adapter field stays null
 * until that succeeds, and onQueryTextChange checks for this. The search item is inflated into the
 * menu but kept hidden.
 */
package com.veldevik.veldevik.tap2paypdtn;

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
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;

import es.dmoral.toasty.Toasty;
import com.pddstudio.preferences.encrypted.EncryptedPreferences;
import com.r0adkll.slidr.Slidr;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.veldevik.veldevik.R;
import com.veldevik.veldevik.activities.InternetConnectionChecker;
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

public class tap2paypdtnBillPaymentsListActivity extends AppCompatActivity implements SearchView.OnQueryTextListener {
    EncryptedPreferences preferences;
    ProgressBar progressBar;
    String token;
    String packageName;
    String packageDescription;
    String packageCode;
    String loginName;
    ListView listView;
    /**
     * Set only by populateList; null until the first successful load.
     */
    PackageAdapter adapter;
    ApiClient apiClient;
    Bundle extras;

    String businessName;
    String walletBalance;
    String isSemiProduction;

    private CardView cardView;

    /**
     * Holds the running fetch; it is reset to null when the fetch finishes or is cancelled.
     */
    private BillItemsTask loadTask = null;

    /**
     * Per-service switches read from the intent extras in onCreate; each one gates one package
     * code in the item click handler.
     */
    Boolean payTvEnabled;
    Boolean nwscEnabled;
    Boolean yakaEnabled;
    Boolean postpaidEnabled;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_data_airtime_list);
        Slidr.attach(this);
        new InternetConnectionChecker(this).showNoInternetDialog();

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        progressBar = findViewById(R.id.progressBid);

        ActionBar actionBar = getSupportActionBar();
        if (getSupportActionBar() != null) {
            // Enable the Up button
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);

        }
        actionBar.setDisplayShowCustomEnabled(true);// enable displaying custom view in action toolbar
        actionBar.setCustomView(R.layout.action_bar_title_layout); // set your custom view
        TextView tvActionName = findViewById(R.id.action_bar_title);
        tvActionName.setText("Select Option");
        actionBar.show();  // to show your customized action bar

        loginName = (UserPrefs.getLoginName(this));
        // The preference store is opened with the login name as its encryption password; the token
        // read next falls back to an empty string when none is stored.
        preferences = new EncryptedPreferences.Builder(this).withEncryptionPassword(loginName).build();
        //retrieve saved token
        token = preferences.getString("PP_TOKEN", "");
        listView= findViewById(R.id.listViewMerchants);


            apiClient = new ApiClient(tap2paypdtnBillPaymentsListActivity.this);

        cardView=findViewById(R.id.card_view_select_merchant);

        // Extras are optional; without them the balance, the name and every service flag stay
        // null.
        extras = getIntent().getExtras();
        if (extras != null) {
            walletBalance = (String) extras.get("wallet_balance");
            businessName = (String) extras.get("business_name");
            nwscEnabled = (Boolean) extras.get("interswitch_nwsc");
            payTvEnabled = (Boolean)extras.get("interswitch_paytv");
            postpaidEnabled=(Boolean)extras.get("interswitch_postpaid");
            yakaEnabled=(Boolean)extras.get("interswitch_yaaka");
            isSemiProduction=(String) extras.get("is_semi_production");

        }
        // The fetch starts only after token and apiClient are set, because fetchBillItems reads
        // both from the background thread.
        loadTask = new BillItemsTask();
        loadTask.execute((Void) null);

        final FloatingActionButton buttonReload = findViewById(R.id.fab);
        buttonReload.setVisibility(View.GONE);
        buttonReload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


            }
        });
    }




    /**
     * Loads the package list asynchronously: the network call runs in doInBackground, and
     * onPostExecute hands its result to handleResponse on the UI thread.
     */
    public class BillItemsTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... voids) {
            return fetchBillItems();
        }

        @Override
        protected void onPostExecute(String result) {
            handleResponse(result);
        }

        @Override
        protected void onCancelled() {
            // Clearing the field and hiding the spinner mirror handleResponse, so a cancelled load
            // leaves the screen idle in the same way, only without rows.
            loadTask = null;
            progressBar.setVisibility(View.GONE);
        }

        protected String fetchBillItems() {
            // Sends a GET to the bill items endpoint with the stored token; the returned body goes
            // unchanged to populateList.
            return apiClient.get("collections_production/bill_items_v2/",
                    token);
        }

        /**
         * Runs on the UI thread, so it can touch the progress bar and the list view directly.
         */
        protected void handleResponse(String response) {
            loadTask = null;
            progressBar.setVisibility(View.GONE);
            populateList(response);
        }
    }



    /**
     * Expects a JSON array of objects, each with package_code, package_name, package_description
     * and publication_date. If the body is not an array, a key is missing or a date will not
     * parse, an exception is thrown and printed. In that case no adapter is installed, the list
     * stays empty and search filters nothing.
     */
    public void populateList(String responseString) {
        String publicationDate,formattedDate ;
        DecimalFormat formatter = new DecimalFormat("#,###,###");


        try {
            JSONArray packages = new JSONArray(responseString);

            ArrayList<HashMap<String, String>> dataList = new ArrayList<HashMap<String, String>>();

            for (int i = 0; i < packages.length(); i++) {
                HashMap<String, String> map = new HashMap<String, String>();

                JSONObject billPackage = packages.getJSONObject(i);

                // These fields are overwritten on each pass, so after the loop they hold the
                // values of the last row.
                packageCode = billPackage.getString("package_code");
                packageName = billPackage.getString("package_name");
                packageDescription = billPackage.getString("package_description");
                publicationDate = billPackage.getString("publication_date");
                // One SimpleDateFormat first parses with the server pattern. After applyPattern it
                // formats the parsed Date as weekday, month, day, year and 12-hour time with
                // AM/PM, using the default locale and time zone.
                SimpleDateFormat initialFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                Date date = initialFormat.parse(publicationDate);
                initialFormat.applyPattern("EEEE, MMM dd yyyy - hh:mm a");
                formattedDate=initialFormat.format(date);




                // package_code is the key the click handler matches on to choose the target
                // screen.
                map.put("package_name", packageName);
                map.put("package_code", packageCode);
                map.put("package_description", "" + packageDescription + "");
                map.put("pub_date", "" + formattedDate + "");

                dataList.add(map);

            }

            adapter = new PackageAdapter(tap2paypdtnBillPaymentsListActivity.this, dataList);
            listView.setAdapter(adapter);
            listView.setTextFilterEnabled(false);


            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // The cast relies on the adapter returning the row HashMap for a position.
                    Object o = listView.getItemAtPosition(i);
                    HashMap<String, String> data= new HashMap<String, String>();
                    data =(HashMap<String, String>)o;

                    // Codes 1 to 4 each open one service screen when that service's flag is true;
                    // otherwise a toast is shown. The four checks are separate ifs, but the codes
                    // are distinct, so at most one matches. Any other code does nothing.
                    if (data.get("package_code").equalsIgnoreCase("1")) {
                        if(yakaEnabled)
                        {
                            Intent intent = new Intent(tap2paypdtnBillPaymentsListActivity.this, tap2paypdtnYakaActivity.class);

                            intent.putExtra("wallet_balance", walletBalance);
                            intent.putExtra("business_name", "UMEME Prepaid (Yaka)");
                            // The literal "true" is sent here, not the isSemiProduction value read
                            // from the extras; the other three branches do the same.
                            intent.putExtra("is_semi_production", "true");

                            startActivity(intent);

                        }else {
                            Toasty.normal(getApplicationContext(),
                                    "Service temporary unavailable, please try again later.",
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    if (data.get("package_code").equalsIgnoreCase("2")) {
                        if(postpaidEnabled)
                        {
                            Intent intent = new Intent(tap2paypdtnBillPaymentsListActivity.this, tap2paypdtnUmemeBillActivity.class);

                            intent.putExtra("wallet_balance", walletBalance);
                            intent.putExtra("business_name", "UMEME Postpaid (Bill)");
                            intent.putExtra("is_semi_production", "true");

                            startActivity(intent);

                        }else {
                            Toasty.normal(getApplicationContext(),
                                    "Service temporary unavailable, please try again later.",
                                    Toast.LENGTH_LONG).show();
                        }
                    }

                    if (data.get("package_code").equalsIgnoreCase("3")) {
                        if(payTvEnabled)
                        {
                            Intent intent = new Intent(tap2paypdtnBillPaymentsListActivity.this, tap2paypdtnTVBundlesListActivity.class);

                            intent.putExtra("wallet_balance", walletBalance);
                            intent.putExtra("business_name", "TV payments");
                            intent.putExtra("is_semi_production", "true");

                            startActivity(intent);

                        }else {
                            Toasty.normal(getApplicationContext(),
                                    "Service temporary unavailable, please try again later.",
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    if (data.get("package_code").equalsIgnoreCase("4")) {
                        if(nwscEnabled)
                        {
                            Intent intent = new Intent(tap2paypdtnBillPaymentsListActivity.this, tap2paypdtnNWSCListActivity.class);

                            intent.putExtra("wallet_balance", walletBalance);
                            intent.putExtra("business_name", "NSWC Payments");
                            intent.putExtra("is_semi_production", "true");

                            startActivity(intent);

                        }else {
                            Toasty.normal(getApplicationContext(),
                                    "Service temporary unavailable, please try again later.",
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();

        } catch (Exception e) {
            e.printStackTrace();
        }


    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // The search item is inflated and wired to this listener, then hidden below. No search UI
        // shows, but the listener stays registered.
        getMenuInflater().inflate(R.menu.expense_menu, menu);
        // Associate searchable configuration with the SearchView
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();

        if (null != searchView) {
            searchView.setSearchableInfo(
                    searchManager.getSearchableInfo(getComponentName()));
        }
        MenuItem item = menu.findItem(R.id.search);

        if (null != item) {
            //get search_menu's searchView
            searchView = (SearchView) item.getActionView();
        }
        searchView.setSubmitButtonEnabled(true);
        searchView.setOnQueryTextListener(this);

        // hide the search item of the action toolbar
        item.setVisible(false);
        searchView.setVisibility(View.GONE);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The Up arrow enabled in onCreate closes this screen directly.
        if(item.getItemId() == android.R.id.home){
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }



    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submit to the SearchView's default handling; filtering happens
        // only as the text changes.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {

        // Rows are filtered through the adapter, which exists only after populateList has
        // succeeded; text typed before that filters nothing.
        if (adapter != null) adapter.getFilter().filter(newText);



        return true;
    }
}
