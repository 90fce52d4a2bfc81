/*
 * Lists school-fee payments from the tap2pay collection with search filtering, and on Up returns
 * to MainActivity when the screen was opened with the sent_in marker. onCreate records the sent_in
 * extra, reads the token from encrypted preferences keyed by the login name and starts
 * LoadSchoolPaymentsTask. That task's onPostExecute hides the progress bar and passes the response
 * to loadPayments, which builds SchoolPaymentAdapter rows and installs the adapter. Text typed in
 * the search view goes to that adapter's filter.
 */
package com.veldevik.veldevik.schoolpaymentspdtn;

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
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.veldevik.veldevik.R;
import com.veldevik.veldevik.api.ApiClient;
import com.veldevik.veldevik.api.UserPrefs;
import com.veldevik.veldevik.activities.MainActivity;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class schoolpaymentstap2paypdtnListActivity extends AppCompatActivity implements SearchView.OnQueryTextListener {

    ListView paymentsList;
    SchoolPaymentAdapter adapter;

    ApiClient paymentApi;
    com.pddstudio.preferences.encrypted.EncryptedPreferences secureStorage;
    private String token;
    String storageKey;
    ProgressBar progressBar;
    private LoadSchoolPaymentsTask loadTask = null;

	Bundle extras;

	/**
	 * Set from the sent_in extra in onCreate and read when Up is pressed; it stays null when the
	 * extra is absent.
	 */
	String sentIn;
    /**
     * Scratch values overwritten for each JSON record in loadPayments; after a load they hold the
     * last record's fields.
     */
    String amountPaid;
    String phoneNumber;
    String studentName;
    String studentId;
    String studentClass;
    String model;
    String schoolName;
    String schoolTerm;
    String schoolYear;
	String outstandingBalance;


    /**
     * The response must be a top-level JSON array. A missing key, bad JSON or an unmatched date
     * throws, the exception is only printed, and the whole load stops with no adapter set.
     */
    public void loadPayments(String response) {

        DecimalFormat k = new DecimalFormat("#,###,###");

        try {
            JSONArray jarray = new JSONArray(response);
            ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();

			// An empty array shows a toast but still installs an adapter over the empty row list.
			if(jarray.length() == 0)es.dmoral.toasty.Toasty.normal(getApplicationContext(), "No School Fees Payment Record", Toast.LENGTH_LONG).show();


            for (int i = 0; i < jarray.length(); ++i) {
                HashMap<String, String> row = new HashMap<String, String>();
                JSONObject jsonobject = jarray.getJSONObject(i);

                amountPaid = jsonobject.getString("student_amount_paid");
                phoneNumber = jsonobject.getString("phone_number");
                studentName = jsonobject.getString("student_name");
                studentClass = jsonobject.getString("student_class");
                studentId = jsonobject.getString("student_id");//student_code
                model = jsonobject.getString("model");
                schoolName = jsonobject.getString("school_name");
                schoolTerm = jsonobject.getString("school_term");
                schoolYear = jsonobject.getString("school_year");

                amountPaid = jsonobject.getString("student_amount_paid");
                outstandingBalance = jsonobject.getString("student_outstanding_balance");

                String dateString = jsonobject.getString("publication_date");

                // publication_date must start with this pattern, with a literal 'T'; the fraction
                // digits after the seconds are ignored. It is reshown with weekday, month name,
                // date and a 12-hour time with AM/PM.
                SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                Date date = sf.parse(dateString);
                sf.applyPattern("EEEE, MMM dd yyyy - hh:mm a");
                String newFormat  = sf.format(date);


                row.put("sch_amount_paid", amountPaid);
                row.put("sch_balance", outstandingBalance);
				// Phone numbers starting with 256 get that prefix replaced by 0, so "256712"
				// becomes "0712"; other numbers are stored unchanged.
				if(phoneNumber.startsWith("256")){
					phoneNumber = phoneNumber.replaceFirst("(256)", "0");
				}
				row.put("sch_phone_number", phoneNumber);
                row.put("student_name", studentName);
                // student_id is stored as student_code, the key the adapter labels "Code" and
                // searches.
                row.put("student_code", studentId);
                row.put("student_class", studentClass);
                row.put("model", model);
                row.put("school_name", schoolName);
                row.put("school_term", schoolTerm);
                row.put("school_year", schoolYear);
                row.put("pub_date", newFormat);
                rows.add(row);

            }
            // A new adapter replaces the old one on each load and starts unfiltered, so text
            // already in the search view is not applied until it changes.
            adapter = new SchoolPaymentAdapter(schoolpaymentstap2paypdtnListActivity.this, rows);

            paymentsList.setAdapter(adapter);
            // The ListView's built-in text filter is off, so only the search view drives
            // filtering.
            paymentsList.setTextFilterEnabled(false);
            //payments list item Clicks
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
		setContentView(R.layout.activity_usertap2paypayments_list);

		Toolbar toolbar = findViewById(R.id.toolbar);

        progressBar = findViewById(R.id.progressBid);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        actionBar.setTitle("School Fees Payments");
		actionBar.show();

        // The extras may be absent; then sentIn stays null and Up only finishes.
        extras =  getIntent().getExtras();
		if(extras != null){
            sentIn = (String) extras.get("sent_in");
        }


        //Get Saved Tokens Here;
        storageKey =	UserPrefs.getLoginName(schoolpaymentstap2paypdtnListActivity.this);
        // The login name is the encryption password, and a missing PP_TOKEN yields an empty token.
        secureStorage	=	new com.pddstudio.preferences.encrypted.EncryptedPreferences.Builder(this).withEncryptionPassword(storageKey).build();
        token = secureStorage.getString("PP_TOKEN", "");


        // Get ListView object from xml
        paymentsList = findViewById(R.id.listViewUserPayments);

        paymentApi  = new ApiClient(this);
        loadTask = new LoadSchoolPaymentsTask();

        // The task starts only after paymentsList, paymentApi and token are set, since its
        // background step and onPostExecute use them.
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
		// Associate searchable configuration with the SearchView
		@SuppressWarnings("deprecation")
		SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
		// The search item's action view must exist; the calls below use searchView without a null
		// check.
		SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();
		if (null != searchView)
		{
		    searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
		}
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

        // Up with sent_in equal to "sent_in" in any letter case starts MainActivity before
        // finishing. Any other value, or none, only finishes.
        if(id == android.R.id.home)
        {
            if (sentIn != null && !sentIn.isEmpty()) {
                if (sentIn.equalsIgnoreCase("sent_in")) {

                    Intent intent = new Intent(this, MainActivity.class);
                    // NEW_TASK with CLEAR_TASK makes MainActivity the root of a fresh task, so
                    // Back from it does not come back to this screen.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                }

            }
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
		// Returning false leaves submit to the SearchView's default handling; filtering already
		// ran on each text change.
		return false;
	}



    /**
     * Fetches the raw tap2pay school-payments response off the UI thread; its callbacks run back
     * on the UI thread.
     */
    public class LoadSchoolPaymentsTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {

            String path = "collections_tap2pay_production/school_payments/";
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
            // On cancel only the progress bar is hidden; no rows are loaded.
            loadTask = null;
            progressBar.setVisibility(View.GONE);
        }
    }

}
