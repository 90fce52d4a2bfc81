/*
 * Downloads the list of donation campaigns, turns each JSON entry into a map of display strings
 * and shows them in a filterable ListView. onCreate sets up the toolbar, reads the user's token
 * from encrypted preferences and starts LoadDonationsTask. That task fetches the JSON off the main
 * thread and passes it to populateDonations on the main thread. populateDonations reformats the
 * publication and due dates, counts whole days left until the due date with daysBetween and
 * startOfDay, and makes a tap on a row open the duties screen for that donee. Typing in the search
 * field filters the adapter once it exists.
 */
package com.veldevik.veldevik.tap2donatepdtn;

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
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class tap2donatepdtnListActivity extends AppCompatActivity implements SearchView.OnQueryTextListener {

    private String token;
    EncryptedPreferences prefs;
    /**
     * Holds the running fetch; it is set in onCreate and cleared when the task finishes or is
     * cancelled.
     */
    private LoadDonationsTask loadTask = null;
    ProgressBar progressBar;
    String userId;
    ApiClient apiClient;
    /**
     * These scratch fields are rewritten for every JSON entry in populateDonations, so after the
     * loop they hold the last entry's values. The per-row values live in each row map.
     */
    String doneeTitle,
            isSemiProduction,
            doneeGoal,
            doneeLocation,
            goalAmount,
            goalCurrent,
            doneeContact,
            callbackHost,
            createdBy;

    /**
     * Counts the midnights crossed from d1 to d2 by stepping d1's day start forward one calendar
     * day at a time until it is no longer before d2's day start. Example: d1 at 22:00 on one day
     * and d2 at 01:00 two days later gives 2, whatever the hours. If d2 falls on d1's day or
     * earlier, the loop never runs and the result is 0, so it never goes negative. The number of
     * loop steps equals the gap in days.
     */
    public static long daysBetween(Date d1, Date d2) {
        long d2MinusD1 = 0;
        Calendar c1 = startOfDay(d1);
        Calendar c2 = startOfDay(d2);
        while (c1.before(c2)) {
            c1.add(Calendar.DATE, 1); // one day
            d2MinusD1 += 1;
        }
        return d2MinusD1;
    }

    /**
     * Returns a Calendar in the default time zone, set to 00:00:00.000 on the given date's day, so
     * daysBetween compares whole days only.
     */
    public static Calendar startOfDay(Date date) {
        Calendar c1 = Calendar.getInstance();
        c1.setTime(date);
        c1.set(Calendar.HOUR_OF_DAY, 0);
        c1.set(Calendar.MINUTE, 0);
        c1.set(Calendar.SECOND, 0);
        c1.set(Calendar.MILLISECOND, 0);
        return c1;
    }

    ListView listView;
    DoneeListAdapter adapter;

    /**
     * Parses the response as a JSON array of donee objects and builds one string map per object
     * for DoneeListAdapter. A missing key, a response that is not an array, or an unparseable date
     * throws an exception. It is caught below, so no new adapter is set and nothing from that
     * response is shown.
     */
    public void populateDonations(String donationsStr) {

        DecimalFormat formatter_overwrites = new DecimalFormat("#,###,###");
        try {
            JSONArray doneesJsonArray = new JSONArray(donationsStr);
            ArrayList<HashMap<String, String>> doneeList = new ArrayList<HashMap<String, String>>();

            for (int i = 0; i < doneesJsonArray.length(); i++) {
                HashMap<String, String> row = new HashMap<String, String>();
                JSONObject doneeJsonObject = doneesJsonArray.getJSONObject(i);
                // extract all values of interest
                callbackHost = doneeJsonObject.getString("provider_callback_host");

                doneeTitle = doneeJsonObject.getString("donee_title"); // donation beneficiary
                isSemiProduction = doneeJsonObject.getString("is_semi_production");
                doneeGoal = doneeJsonObject.getString("donee_goal");

                doneeLocation = doneeJsonObject.getString("donee_location");
                goalAmount = doneeJsonObject.getString("donee_goal_amount"); // pledge goal
                goalCurrent = doneeJsonObject.getString("donee_goal_current"); // current pledge tally

                doneeContact = doneeJsonObject.getString("donee_contact");
                createdBy = doneeJsonObject.getString("created_by");

                String publicationDate = doneeJsonObject.getString("publication_date");
                String dueDate = doneeJsonObject.getString("donee_due_date");

                // convert target date for filter by days left
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                // Both formatters first parse the ISO-like timestamp; parsing stops after the
                // seconds, so any trailing text is ignored. The due date is then formatted by sdf,
                // which already holds the same display pattern that sdfx is given.
                SimpleDateFormat sdfx = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

                Date pubDate = sdf.parse(publicationDate);
                // applyPattern changes the formatter in place, so the same object renders the day
                // name, month, day, year and 12-hour time with AM/PM.
                sdf.applyPattern("EEEE, MMM dd yyyy - hh:mm a");
                String pub_date = sdf.format(pubDate);

                Date dDueDate = sdfx.parse(dueDate);
                sdfx.applyPattern("EEEE, MMM dd yyyy - hh:mm a");
                String due_date = sdf.format(dDueDate);

                row.put("created_by", createdBy);
                row.put("provider_callback_host", callbackHost);
                row.put("donee_title", doneeTitle);
                row.put("is_semi_production", isSemiProduction);
                row.put("donee_goal", doneeGoal);
                row.put("donee_location", doneeLocation);
                row.put("donee_goal_amount", goalAmount);
                row.put("donee_goal_current", goalCurrent);
                row.put("donee_contact", doneeContact);
                row.put("pub_date", pub_date);
                row.put("donee_due_date", due_date);

                // sdfy reads the formatted due date back. Its pattern ends at the year, so parsing
                // stops there and the time is dropped. For parsing, a three-letter EEE field also
                // accepts the full day name.
                SimpleDateFormat sdfy = new SimpleDateFormat("EEE, MMM dd yyyy");
                Date today = Calendar.getInstance().getTime();
                // days left
                long daysLeft = daysBetween(today, sdfy.parse(due_date));
                row.put("days_left", String.valueOf(daysLeft));

                doneeList.add(row);
            }
            // The adapter is kept in a field so onQueryTextChange can filter it.
            adapter = new DoneeListAdapter(this, doneeList);

            // Assign adapter to ListView
            listView.setAdapter(adapter);

            // Filtering is driven by the SearchView rather than by the ListView's own
            // type-to-filter.
            listView.setTextFilterEnabled(false);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {

                    // The tapped row's map is read back and four of its values are forwarded. The
                    // map key provider_callback_host is sent under the extra name callback_host,
                    // the name the duties screen reads.
                    Object o = parent.getItemAtPosition(position);
                    HashMap<String, String> obj = new HashMap<String, String>();
                    obj = (HashMap) o;

                    Intent intent = new Intent(tap2donatepdtnListActivity.this, tap2donatepdtnBusinessDuties.class);
                    intent.putExtra("created_by", obj.get("created_by"));
                    intent.putExtra("callback_host", obj.get("provider_callback_host"));
                    intent.putExtra("donee_title", obj.get("donee_title"));
                    intent.putExtra("is_semi_production", obj.get("is_semi_production"));

                    startActivity(intent);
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
        setContentView(R.layout.activity_bids_list_bkp);
        Slidr.attach(this);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The checker is asked to show its no-connection dialog; the fetch below starts either
        // way.
        InternetConnectionChecker c = new InternetConnectionChecker(this);
        c.showNoInternetDialog();

        progressBar = (ProgressBar) findViewById(R.id.progressBid);
        ActionBar actionBar = getSupportActionBar();

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(R.layout.action_bar_title_layout);
        // The TextView is found only after setCustomView has inflated the title layout.
        TextView tv = (TextView) findViewById(R.id.action_bar_title);
        tv.setText("Tap on a \ncompaign to donate");

        userId = UserPrefs.getLoginName(this);
        // The store is opened with the login name as its password; the token defaults to an empty
        // string when none is stored.
        prefs = new EncryptedPreferences.Builder(this)
                .withEncryptionPassword(userId)
                .build();

        token = prefs.getString("PP_TOKEN", "");
        listView = (ListView) findViewById(R.id.listViewExpense);
        apiClient = new ApiClient(this);
        // The fetch starts after listView and apiClient are assigned, because the task and its
        // callbacks use both.
        loadTask = new LoadDonationsTask();
        loadTask.execute((Void) null);

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        // The floating button is hidden and its listener has an empty body, so it does nothing on
        // this screen.
        fab.setVisibility(View.GONE);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
    }

    /**
     * doInBackground runs on a worker thread. onPostExecute and onCancelled run on the main
     * thread, where views may be touched.
     */
    public class LoadDonationsTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... param) {
            // Performs the GET of the campaign list with the stored token; the returned string is
            // passed unchanged to onPostExecute.
            return apiClient.get("collections_production_donee/apiusers/", token);
        }

        @Override
        protected void onPostExecute(final String returnString) {
            loadTask = null;
            progressBar.setVisibility(View.GONE);
            // The progress bar is hidden before parsing, so it disappears even when the response
            // cannot be parsed.
            populateDonations(returnString);
        }

        @Override
        protected void onCancelled() {
            loadTask = null;
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.expense_menu, menu);

        SearchManager searchManager =
                (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView =
                (SearchView) menu.findItem(R.id.search).getActionView();
        if (null != searchView) {
            searchView.setSearchableInfo(
                    searchManager.getSearchableInfo(getComponentName()));
        }

        MenuItem searchItem = menu.findItem(R.id.search);
        if (searchItem != null) {
            searchView = (SearchView) searchItem.getActionView();
        }

        // The submit button is shown, but onQueryTextSubmit returns false, so results change
        // through onQueryTextChange as the user types.
        searchView.setSubmitButtonEnabled(true);
        searchView.setOnQueryTextListener(this);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            // Up arrow: finishing returns to the previous screen in the back stack.
            case android.R.id.home:
                this.finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves the submit action to the SearchView's default handling.
        return false;
    }
    //handles filtering of ListView contents
    @Override
    public boolean onQueryTextChange(String query) {
        // the list may not be loaded yet
        if (adapter != null) {
            // The adapter's Filter decides how the query matches rows. Returning true marks the
            // change as handled.
            adapter.getFilter().filter(query);
        }
        return true;
    }
}
