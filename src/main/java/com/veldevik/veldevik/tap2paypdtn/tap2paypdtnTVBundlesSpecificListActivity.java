/*
 * Lists the packages of one pay TV provider, named by the pay_tv extra, and opens the subscribe
 * screen with the details of the tapped package. onCreate reads the session token and the intent
 * extras, then starts TvPackagesTask, whose background fetch puts payTvName into the request path.
 * The response goes to populateList, which maps each JSON object's fields into a row for
 * TvBundleAdapter and attaches the click handler. Each row's fields, along with the wallet balance
 * passed in, are copied into string extras for tap2paypdtnTvSubscribeActivity. As on the provider
 * screen, search is set up but its menu item is hidden.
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

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;

import com.pddstudio.preferences.encrypted.EncryptedPreferences;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.veldevik.veldevik.R;
import com.veldevik.veldevik.activities.InternetConnectionChecker;
import com.veldevik.veldevik.api.ApiClient;
import com.veldevik.veldevik.api.UserPrefs;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("ALL")
public class tap2paypdtnTVBundlesSpecificListActivity extends AppCompatActivity implements SearchView.OnQueryTextListener {

    Bundle extras;
    String walletBalance = null;
    String businessName = null;
    /**
     * Provider name from the pay_tv extra. It becomes the last segment of the fetch path, so it
     * must be read before TvPackagesTask starts.
     */
    String payTvName = null;

    /**
     * populateList overwrites these fields for each JSON element, so afterwards they hold the last
     * package's values.
     */
    String packageCode = null;
    String description = null;
    String network = null;
    String logoUrl = null;
    String interswitchCode = null;
    String frequency = null;
    String dataVolume = null;
    String amount = null;
    String charge = null;

    ListView listView;

    TvBundleAdapter adapter;
    ApiClient apiClient;


    ProgressBar progressBar;
    EncryptedPreferences prefs;



    /**
     * Session token read under the PP_TOKEN key and sent with the fetch request; it is empty when
     * the key is absent.
     */
    private String token;
    String semiProduction;


    private CardView cardView;

    String userPhone;
    /**
     * The running fetch, set back to null when it finishes or is cancelled.
     */
    private TvPackagesTask task = null;

    public tap2paypdtnTVBundlesSpecificListActivity() {
    }

    /**
     * Each array element must carry the string keys package, network, description, logo,
     * interswitch_code, frequency, data_volume, amount and charge. If any key is missing,
     * getString throws and the whole list is dropped, with the exception only logged. Amount and
     * charge are kept exactly as the server sent them, with no number formatting.
     */
    public void populateList(String responseString) {

        DecimalFormat formatter2 = new DecimalFormat("#,###,###");

        try {
            JSONArray packages = new JSONArray(responseString);

            ArrayList<HashMap<String, String>> packageList = new ArrayList<HashMap<String, String>>();
            for (int i = 0; i < packages.length(); i++) {

                HashMap<String, String> plan = new HashMap<String, String>();
                JSONObject tvPackage = packages.getJSONObject(i);

                packageCode = tvPackage.getString("package");
                network = tvPackage.getString("network");
                description = tvPackage.getString("description");
                logoUrl = tvPackage.getString("logo");
                interswitchCode = tvPackage.getString("interswitch_code");
                frequency = tvPackage.getString("frequency");
                dataVolume = tvPackage.getString("data_volume");
                amount = tvPackage.getString("amount");
                charge = tvPackage.getString("charge");

                // Row keys are the names the click handler reads back, and the network name goes
                // under package_name.
                plan.put("package_name", network);
                plan.put("package_code", packageCode);
                plan.put("package_logo", logoUrl);
                plan.put("interswitch_code", interswitchCode);
                plan.put("frequency", frequency);
                plan.put("data_volume", dataVolume);
                plan.put("amount", amount);
                plan.put("charge", charge);

                packageList.add(plan);
            }

            adapter = new TvBundleAdapter(this, packageList);
            listView.setAdapter(adapter);
            listView.setTextFilterEnabled(false);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Object listItem = parent.getItemAtPosition(position);

                    HashMap<String, String> fullObject = new HashMap<String, String>();
                    // The cast requires the adapter's items to be the HashMap rows passed to
                    // TvBundleAdapter.
                    fullObject = (HashMap<String, String>) listItem;

                    Intent bundles = new Intent(tap2paypdtnTVBundlesSpecificListActivity.this, tap2paypdtnTvSubscribeActivity.class);
                    bundles.putExtra("wallet_balance", walletBalance);
                    bundles.putExtra("business_name", "TV Bundles");
                    // Each value is built with "" +, so a key absent from the row is sent as the
                    // text "null" rather than as a null extra.
                    bundles.putExtra("package_code", "" + fullObject.get("package_code"));
                    bundles.putExtra("pay_tv", "" + fullObject.get("package_name"));
                    bundles.putExtra("interswitch_code", "" + fullObject.get("interswitch_code"));
                    bundles.putExtra("frequency", "" + fullObject.get("frequency"));
                    bundles.putExtra("data_volume", "" + fullObject.get("data_volume"));
                    bundles.putExtra("amount", "" + fullObject.get("amount"));
                    bundles.putExtra("charge", "" + fullObject.get("charge"));
                    // Always the literal "true", whatever is_semi_production value this screen
                    // received.
                    bundles.putExtra("is_semi_production", "true");

                    startActivity(bundles);

                    final String selected = fullObject.get("package_code");


                    if (selected.equalsIgnoreCase("1")) {

                    } else if (selected.equalsIgnoreCase("2")) {

                    } else if (selected.equalsIgnoreCase("3")) {

                    }


                }
            });


        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    // Loads the packages of the selected pay TV provider in the background.
    public class TvPackagesTask extends AsyncTask<Void, Void, String> {

        /**
         * Runs off the UI thread so the request does not block the screen.
         */
        @Override
        protected String doInBackground(Void... params) {
            return fetchPackages();

        }

        private String fetchPackages() {

            // The provider name is added as the last path segment; for example, a pay_tv of X
            // gives get-tv-bundles/X.
            return apiClient.get("get-tv-bundles/" + payTvName, token);

        }

        /**
         * Called on the UI thread with the raw response string.
         */
        @Override
        protected void onPostExecute(String response) {
            showResult(response);
        }

        protected void showResult(String response) {
            // Marks the fetch as finished and hides the spinner before the rows are built.
            task = null;
            progressBar.setVisibility(View.GONE);
            populateList(response);

        }


        @Override
        protected void onCancelled() {
            // On cancellation only the spinner is hidden; no rows are ever built.
            task = null;
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_data_airtime_list);
        // Lets the user close the screen with a swipe gesture.
        com.r0adkll.slidr.Slidr.attach(this);

        InternetConnectionChecker connectionChecker = new InternetConnectionChecker(this);
        // Asks InternetConnectionChecker to show its no-internet dialog; the fetch below starts
        // either way.
        connectionChecker.showNoInternetDialog();

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        progressBar = findViewById(R.id.progressBid);


        ActionBar actionBar = getSupportActionBar();
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        userPhone = UserPrefs.getLoginName(this);
        // The login name is the encryption password, so it must be read before the token lookup.
        prefs = new EncryptedPreferences.Builder(this).withEncryptionPassword(userPhone).build();
        token = prefs.getString("PP_TOKEN", "");

        listView = findViewById(R.id.listViewMerchants);
        apiClient = new ApiClient(this);
        cardView = findViewById(R.id.card_view_select_merchant);

        // Extras are read before the task starts, because fetchPackages needs payTvName.
        extras = getIntent().getExtras();
        if (extras != null) {
            walletBalance = (String) extras.get("wallet_balance");
            businessName = (String) extras.get("business_name");
            payTvName = (String) extras.get("pay_tv");
            semiProduction = (String) extras.get("is_semi_production");
        }

        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(R.layout.action_bar_title_layout);

        // Found after setCustomView because the title view belongs to that custom layout.
        TextView textView = findViewById(R.id.action_bar_title);
        textView.setText("Select a Package");


        actionBar.show();

        // Started after apiClient, token, listView and payTvName are all set, since the task uses
        // each of them.
        task = new TvPackagesTask();
        task.execute((Void) null);

        FloatingActionButton fab = findViewById(R.id.fab);
        // Hidden, and its click handler does nothing.
        fab.setVisibility(View.GONE);

        fab.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

            }


        });


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.expense_menu, menu);

        // Connects the search view to this activity's searchable configuration, then hides the
        // menu item and the view.
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();
        if (searchView != null) {
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        }
        MenuItem searchMenuItem = menu.findItem(R.id.search);
        if (searchMenuItem != null) {
            searchView = (SearchView) searchMenuItem.getActionView();
        }


        searchView.setSubmitButtonEnabled(true);
        searchView.setOnQueryTextListener(this);

        searchMenuItem.setVisible(false);
        searchView.setVisibility(View.GONE);


        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The home/up arrow finishes this screen and returns to the provider list; other items go
        // to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();

                return true;
            default:
                break;
        }


        return super.onOptionsItemSelected(item);
    }


    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false lets the SearchView handle submit in its default way.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Applies the query text to the filter of the adapter created in populateList.
        adapter.getFilter().filter(newText);
        return true;
    }
}
