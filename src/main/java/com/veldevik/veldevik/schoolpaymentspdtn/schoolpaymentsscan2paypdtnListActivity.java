/*
 * Lists school-fee payments from the scan2pay collection and lets the search view filter them.
 * onCreate reads a token from encrypted preferences, whose password is the login name, and starts
 * LoadUserPaymentsTask, which fetches the JSON on a background thread. Its onPostExecute hides the
 * progress bar and hands the text to loadPayments. loadPayments turns each JSON object into a row
 * with the keys SchoolPaymentAdapter reads and installs a new adapter, which onQueryTextChange
 * then filters as the user types.
 */
package com.veldevik.veldevik.schoolpaymentspdtn;

import android.app.SearchManager;
import android.content.Context;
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

public class schoolpaymentsscan2paypdtnListActivity extends AppCompatActivity implements SearchView.OnQueryTextListener {

    /**
     * Scratch values overwritten for each JSON object in loadPayments; after a load they hold the
     * last record's fields.
     */
    String businessName;
    String amount;
    String partyId;
    String payeeNote;
    String model;
    ListView paymentsList;
	SchoolPaymentAdapter adapter;


    ApiClient paymentApi;
    com.pddstudio.preferences.encrypted.EncryptedPreferences secureStorage;
    private String token;
    String storageKey;
    ProgressBar progressBar;
    private LoadUserPaymentsTask loadTask = null;

    /**
     * A missing key, wrong type or unparsable date throws out of the loop. The exception is only
     * printed and no adapter is set, so the list shows nothing from that response.
     */
    public void loadPayments(String response) {

        DecimalFormat k = new DecimalFormat("#,###,###");
        try {
            JSONArray jarray = new JSONArray(response);
            ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();


            for (int i = 0; i < jarray.length(); ++i) {
                HashMap<String, String> row = new HashMap<String, String>();
                JSONObject jsonobject = jarray.getJSONObject(i);

                amount = jsonobject.getString("amount");
                partyId = jsonobject.getString("partyId");
                payeeNote = jsonobject.getString("payeeNote");
                model = jsonobject.getString("model");
                businessName = jsonobject.getString("business_name");

                String dateString = jsonobject.getString("publication_date");

                // publication_date must begin with a yyyy-MM-dd date. The same formatter is then
                // switched to print the weekday, short month name, two-digit day and year.
                SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd");
                Date date = sf.parse(dateString);
                sf.applyPattern("EEEE, MMM dd yyyy");
                String newFormat  = sf.format(date);

                row.put("amount", amount);
                // A number with the 256 prefix has that prefix replaced by 0, so "256712" becomes
                // "0712", and only then is a partyId key stored. sch_phone_number below always
                // gets the value, converted or not.
                if(partyId.startsWith("256")){
                    partyId = partyId.replaceFirst("(256)", "0");
                    row.put("partyId", partyId);
                }
                row.put("payeeNote", payeeNote);
                row.put("model", model);
                row.put("host", businessName);
                row.put("pub_date", newFormat);
                // The school columns SchoolPaymentAdapter shows, as the tap2pay school list reads them.
                row.put("school_name", jsonobject.getString("school_name"));
                row.put("school_term", jsonobject.getString("school_term"));
                row.put("school_year", jsonobject.getString("school_year"));
                row.put("student_name", jsonobject.getString("student_name"));
                row.put("student_class", jsonobject.getString("student_class"));
                // The API's student_id is stored under student_code, the key the adapter shows as
                // "Code" and searches.
                row.put("student_code", jsonobject.getString("student_id"));
                row.put("sch_phone_number", partyId);
                row.put("sch_amount_paid", jsonobject.getString("student_amount_paid"));
                row.put("sch_balance", jsonobject.getString("student_outstanding_balance"));
                rows.add(row);

            }
            // A new adapter built from this load's rows replaces any earlier one. Turning off the
            // ListView's own text filter leaves the search view as the only way to filter.
            adapter = new SchoolPaymentAdapter(schoolpaymentsscan2paypdtnListActivity.this, rows);

            paymentsList.setAdapter(adapter);
            paymentsList.setTextFilterEnabled(false);
            paymentsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Object o = parent.getItemAtPosition(position);
                    HashMap<String, String> cat = new HashMap<String, String>();
                    @SuppressWarnings("unchecked")
                    HashMap<String, String> obj = (HashMap<String, String>) o;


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

		progressBar = findViewById(R.id.progressBid);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        actionBar.setTitle("Scan2Pay Payments");
		actionBar.show();


        // The login name serves as the password for the encrypted preferences. The token is read
        // under PP_TOKEN and is empty if none is saved.
        storageKey =	UserPrefs.getLoginName(schoolpaymentsscan2paypdtnListActivity.this);
        secureStorage	=	new com.pddstudio.preferences.encrypted.EncryptedPreferences.Builder(this).withEncryptionPassword(storageKey).build();
        token = secureStorage.getString("PP_TOKEN", "");

        // Get ListView object from xml
        paymentsList = findViewById(R.id.listViewUserPayments);


        paymentApi  = new ApiClient(this);
        loadTask = new LoadUserPaymentsTask();

        // The task starts only after paymentsList, paymentApi and token are assigned, since
        // doInBackground reads paymentApi and token and onPostExecute fills paymentsList.
        loadTask.execute((Void) null);


        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });


	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.expense_menu, menu);
	@SuppressWarnings("deprecation")
    SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
    SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();
    if (null != searchView)
    {
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
    }
    // The search item's action view is looked up again and used for the listener; it must exist,
    // because the calls below use searchView without a null check.
    MenuItem myActionMenuItem = menu.findItem(R.id.search);
    if (null != myActionMenuItem) {
        searchView = (SearchView)myActionMenuItem.getActionView();
    }

    searchView.setSubmitButtonEnabled(true);
    searchView.setOnQueryTextListener(this);

    searchView.setVisibility(View.VISIBLE);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

        if(id == android.R.id.home)
        {
            finish();
            return true;

        }

        return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onQueryTextChange(String newText)
	{
    // this is your adapter that will be filtered; the list may not be loaded yet
   if (adapter != null) adapter.getFilter().filter(newText);
    return true;
	}

	@Override
	public boolean onQueryTextSubmit(String query)
	{
	    // Returning false leaves submit to the SearchView's default handling; filtering has
	    // already happened on each text change.
	    return false;
	}


    /**
     * Fetches the raw scan2pay school-payments response off the UI thread; onPostExecute and
     * onCancelled run back on the UI thread.
     */
    public class LoadUserPaymentsTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {

            String path = "collections_scan2pay_production/school_payments/";
            String response = paymentApi.get(path, token);
            return response;
        }

        @Override
        protected void onPostExecute(final String apiResponse) {
            // Clearing the reference marks that no load is in flight. The progress bar is hidden
            // before parsing, so it goes away even if parsing fails.
            loadTask = null;
            progressBar.setVisibility(View.GONE);
            loadPayments(apiResponse);

        }

        @Override
        protected void onCancelled() {
            loadTask = null;
            progressBar.setVisibility(View.GONE);
        }
    }

}
