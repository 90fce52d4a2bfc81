/*
 * Shows the list of pay TV providers and opens the package list for whichever provider the user
 * taps. onCreate reads the session token from encrypted preferences and the extras from the
 * launching intent, then starts TvBundlesTask, which fetches the provider JSON off the main
 * thread. Its onPostExecute hands the response to populateList, which turns each JSON object into
 * a map row for MainTvPackageAdapter and attaches the click handler. The wallet balance received
 * in the extras is passed on to the next screen. A search view is set up in the options menu but
 * kept hidden.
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
public class tap2paypdtnTVBundlesListActivity extends AppCompatActivity implements SearchView.OnQueryTextListener {

    /**
     * These four are filled in onCreate from the launching intent's extras and stay null when it
     * carried none.
     */
    Bundle extras;
    String walletBalance = null;
    String businessName = null;
    String semiProduction = null;

    ListView listView;


    ApiClient apiClient;
    /**
     * populateList overwrites network, packageCode and logo for each JSON element, so after it
     * runs they hold the last provider's values.
     */
    String network = null;
    String packageCode = null;
    String logo = null;

    ProgressBar progressBar;
    EncryptedPreferences prefs;

    /**
     * Session token read in onCreate under the PP_TOKEN key and sent with the fetch request; it is
     * an empty string when the key is absent.
     */
    private String token;

    MainTvPackageAdapter adapter;

    private CardView cardView;

    String userPhone;
    /**
     * Reference to the running fetch, cleared to null when it finishes or is cancelled.
     */
    private TvBundlesTask task = null;

    public tap2paypdtnTVBundlesListActivity() {
    }

    /**
     * Parses the response as a JSON array of provider objects, each of which must have package,
     * network and logo strings. A missing key or a non-array response throws, and the exception is
     * only logged, so the list is left without an adapter. An empty array gives an empty list.
     */
    public void populateList(String responseString) {

        DecimalFormat formatter2 = new DecimalFormat("#,###,###");

        try {
            JSONArray providers = new JSONArray(responseString);

            ArrayList<HashMap<String, String>> providerList = new ArrayList<HashMap<String, String>>();
            for (int i = 0; i < providers.length(); i++) {

                HashMap<String, String> plan = new HashMap<String, String>();
                JSONObject provider = providers.getJSONObject(i);

                packageCode = provider.getString("package");
                network = provider.getString("network");
                logo = provider.getString("logo");

                // The network name is stored under package_name, and the clicked row's
                // package_name becomes the pay_tv extra that the package screen uses to pick its
                // provider.
                plan.put("package_name", network);
                plan.put("package_code", packageCode);
                plan.put("package_logo", logo);

                providerList.add(plan);
            }

            adapter = new MainTvPackageAdapter(this, providerList);
            listView.setAdapter(adapter);
            listView.setTextFilterEnabled(false);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Object listItem = parent.getItemAtPosition(position);

                    HashMap<String, String> fullObject = new HashMap<String, String>();
                    // The cast requires the adapter's items to be the HashMap rows it was built
                    // from.
                    fullObject = (HashMap<String, String>) listItem;

                    Intent bundles = new Intent(tap2paypdtnTVBundlesListActivity.this, tap2paypdtnTVBundlesSpecificListActivity.class);
                    bundles.putExtra("wallet_balance", walletBalance);
                    bundles.putExtra("business_name", "TV Bundles");
                    bundles.putExtra("pay_tv", "" + fullObject.get("package_name"));

                    // This extra is always the literal "true", not the is_semi_production value
                    // received in the extras.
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

    // Loads the pay TV providers in the background.
    public class TvBundlesTask extends AsyncTask<Void, Void, String> {

        /**
         * Runs on a worker thread so the network call does not block the UI.
         */
        @Override
        protected String doInBackground(Void... params) {
            return fetchPackages();

        }

        private String fetchPackages() {

            // Requests the full provider list with the session token; the returned string goes to
            // onPostExecute unchanged.
            return apiClient.get("get-tv-bundles-all-v2/", token);

        }

        /**
         * Runs on the UI thread, so showResult can safely change views.
         */
        @Override
        protected void onPostExecute(String response) {
            showResult(response);
        }

        protected void showResult(String response) {
            // Marks the fetch as finished and hides the spinner before the list is built.
            task = null;
            progressBar.setVisibility(View.GONE);
            populateList(response);

        }


        @Override
        protected void onCancelled() {
            // On cancellation the spinner is hidden and populateList never runs, so the list stays
            // empty.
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
        // Asks InternetConnectionChecker to show its no-internet dialog; onCreate carries on and
        // starts the fetch either way.
        connectionChecker.showNoInternetDialog();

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

        // The title TextView is looked up after setCustomView because it is part of that custom
        // layout.
        TextView textView = findViewById(R.id.action_bar_title);
        textView.setText("Select Pay TV Option");

        actionBar.show();

        userPhone = UserPrefs.getLoginName(this);
        // The preferences are decrypted with the login name as the password, so userPhone must be
        // read before the token.
        prefs = new EncryptedPreferences.Builder(this).withEncryptionPassword(userPhone).build();
        token = prefs.getString("PP_TOKEN", "");

        listView = findViewById(R.id.listViewMerchants);
        apiClient = new ApiClient(this);
        cardView = findViewById(R.id.card_view_select_merchant);
        extras = getIntent().getExtras();
        if (extras != null) {
            walletBalance = (String) extras.get("wallet_balance");
            businessName = (String) extras.get("business_name");
            semiProduction = (String) extras.get("is_semi_production");
        }

        // Starts only after apiClient, token and listView are set, because the task's methods use
        // all three.
        task = new TvBundlesTask();
        task.execute((Void) null);

        FloatingActionButton fab = findViewById(R.id.fab);
        // The button is hidden and its click handler does nothing.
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

        // Connects the search view to this activity's searchable configuration, then hides both
        // the menu item and the view.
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

        // The home/up arrow closes this screen and returns to the previous one; any other item is
        // passed to the superclass.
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
        // Returning false leaves submit handling to the SearchView's default behavior.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Filters the adapter that populateList built, as the query text changes.
        adapter.getFilter().filter(newText);
        return true;
    }
}
