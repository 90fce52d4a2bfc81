/*
 * Shows a dashboard of collection totals by fetching two summaries one after the other and merging
 * them into one map. onCreate reads the token from encrypted preferences and starts SummaryTask.
 * showProductionSummary parses that result, writes the production totals into summaryRow and then
 * starts DoneeSummaryTask. showDoneeSummary adds the donee totals under d-suffixed keys, appends
 * the map to rows and binds a DashboardAdapter. The search box is set up but hidden, and
 * onQueryTextChange passes any query to the adapter's filter.
 */
package com.veldevik.veldevik.userdashboardpdtn;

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
import com.pddstudio.preferences.encrypted.EncryptedPreferences;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class userdashboardpdtnListActivity extends AppCompatActivity implements
SearchView.OnQueryTextListener {
	
	ListView listView;
	ApiClient apiClient; 
	
	ProgressBar progressBar;
	/**
	 * Each task field holds its running task and is set back to null when that task finishes or is
	 * cancelled.
	 */
	private SummaryTask summaryTask = null;
	private DoneeSummaryTask doneeTask = null;

    String todayTotal;
    String weeklyTotal;
    String  monthlyTotal;
    String allTotal;

	String   doneeTodayTotal;
	String    doneeWeeklyTotal;
	String    doneeMonthlyTotal;
	String   doneeAllTotal;
    DashboardAdapter adapter;
	
	
	/**
	 * One map shared by both loads. Production totals go under plain keys and donee totals under
	 * keys ending in d, so DashboardAdapter reads both from a single row.
	 */
	HashMap<String, String> summaryRow ;
	/**
	 * The list given to DashboardAdapter, which keeps this same list object as its full data set.
	 */
	ArrayList<HashMap<String, String>> rows ;

    EncryptedPreferences prefs;
    String accountKey;
    private String token;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bids_list_bkp);
		Slidr.attach(this);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		progressBar = (ProgressBar) findViewById(R.id.progressBid);
        
        ActionBar aBar = getSupportActionBar();
        if( getSupportActionBar() != null){
	        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	        getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

    	summaryRow = new HashMap<String, String>();
    	rows = new ArrayList<>();
    	
        aBar.setTitle("Dashboard"); 
        aBar.show();  
		
		//load user prefs
		accountKey = UserPrefs.getLoginName(this);
        prefs = new EncryptedPreferences.Builder(this).withEncryptionPassword(accountKey).build();
        // The token lookup matches the payment screen: the login name is the encryption password,
        // and the token is an empty string when none is stored.
        token = prefs.getString("PP_TOKEN", "");
		
		listView = (ListView) findViewById(R.id.listViewExpense);
		
		apiClient = new ApiClient(this);
        
        // Starts the chain. showProductionSummary launches DoneeSummaryTask, and only that task
        // sets the adapter; it hides the progress bar, as a failed production load does.
        summaryTask = new SummaryTask();
        summaryTask.execute((Void) null);

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setVisibility(View.GONE);

    }
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		
        getMenuInflater().inflate(R.menu.expense_menu, menu);

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();
        if (searchView != null) {
            // Ties the search view to this activity's searchable configuration.
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        }
        
        MenuItem searchItem = menu.findItem( R.id.search );
        SearchView mSearchView = null;
        if( searchItem != null ){
            mSearchView = (SearchView) searchItem.getActionView();
        }
        // Enables the submit button and routes text changes to onQueryTextChange in this activity.
        mSearchView.setSubmitButtonEnabled(true);
        mSearchView.setOnQueryTextListener(this);

        // The search view and its menu item are both hidden, so no query can be typed from this
        // menu as it stands.
        mSearchView.setVisibility( View.GONE );
        searchItem.setVisible( false );
        
        return true;
    }
	
	public class SummaryTask extends AsyncTask<Void, Void, String> {

		SummaryTask( ){
		
		}


		protected String loadSummary(Void... params) {

			//call API client
			String jsonResult;
			// Runs on the background thread, and the reply string goes unchanged to onPostExecute.
			jsonResult = apiClient.get( "collections_production/user_payments_summary/",token);

			return jsonResult;
		       
		}
              
		protected void onSummaryLoaded(String jsonResult) {
				// Cleared before parsing, so summaryTask refers only to a task that is still
				// running.
				summaryTask = null;
			    	

				showProductionSummary( jsonResult );

		}

		@Override
		protected String doInBackground(Void... params) {
			return loadSummary( params );
		}

		@Override
		protected void onCancelled() {
			// Cancelling skips parsing, so the donee load does not start.
			summaryTask = null;
		}

		@Override
		protected void onPostExecute( String jsonResult ) {
				
			onSummaryLoaded( jsonResult );
		}

}

	
	public class DoneeSummaryTask extends AsyncTask<Void, Void, String> {

				
		DoneeSummaryTask( ){
		
		}


		protected String loadDoneeSummary(Void... params) {

			//call API client
			String jsonResult;

			// Same token and request pattern as the production load, against the donee summary
			// path.
			jsonResult = apiClient.get( "collections_production_donee/user_payments_summary/",token);


			return jsonResult;
		       
		}
              
		protected void onDoneeSummaryLoaded(String jsonResult) {
				doneeTask = null;
				// Hidden before parsing, so the bar goes away whether or not showDoneeSummary
				// succeeds; its catch blocks therefore leave it alone.
				progressBar.setVisibility( View.GONE );

				showDoneeSummary( jsonResult );


		}

		@Override
		protected String doInBackground(Void... params) {
			return loadDoneeSummary( params );
		}

		@Override
		protected void onCancelled() {
			doneeTask = null;
			progressBar.setVisibility( View.GONE );
			
		}

		@Override
		protected void onPostExecute( String jsonResult ) {
				
			onDoneeSummaryLoaded( jsonResult );
		}

}

	public void showProductionSummary( String jsonResult )
	   {
		
		DecimalFormat formatter = new DecimalFormat("#,###,###");
	
		try
   	    {		

            // Expects a JSON array. Bad JSON is caught below and the donee task is never started,
            // so the catch hides the progress bar.
            JSONArray jsonArray = new JSONArray(jsonResult);

            // Fill the items
           for( int i=0; i<jsonArray.length(); i++)
             {
        	   
        	   // Each element overwrites the same four keys. With two objects in the array, only
        	   // the second object's totals remain in summaryRow.
        	   JSONObject r = jsonArray.getJSONObject(i);

			   // getString throws JSONException when a key is missing, which also lands in the
			   // catch below with no donee load.
			   monthlyTotal =  r.getString("collect_monthly");
			   todayTotal =  r.getString("collect_today");
			   weeklyTotal =  r.getString("collect_weekly");
			   allTotal = r.getString("all_collections");

				   summaryRow.put("collect_today", todayTotal);
				   summaryRow.put("collect_monthly", monthlyTotal);
				   summaryRow.put("collect_weekly", weeklyTotal);
				   summaryRow.put("all_collections", allTotal);
        	   
             }
             
			 // Started only after the production keys are in summaryRow. The two requests
			 // therefore never overlap, and showDoneeSummary adds to a map that already holds the
			 // production totals.
			 doneeTask = new DoneeSummaryTask();
			 doneeTask.execute((Void) null);
             
             // This listener is replaced when showDoneeSummary sets its own on the same list.
             listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
             {
                 public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
                 {   
                     Object listItem = listView.getItemAtPosition(position);
                     
                     HashMap<String, String> rowMap = new HashMap<String, String>();
                     rowMap = (HashMap<String, String>)listItem;
                 }  
             });
			
	      }
      
	   	catch (JSONException e)
	   	{
	        e.printStackTrace();
	        progressBar.setVisibility( View.GONE );
	    }
	   
	    catch (Exception e)
	    {
	    	e.printStackTrace();
	    	progressBar.setVisibility( View.GONE );
	    }
	}

	public void showDoneeSummary( String jsonResult )
	{

		DecimalFormat formatter = new DecimalFormat("#,###,###");

		try
		{

			JSONArray jsonArray = new JSONArray(jsonResult);

			// Fill the items
			for( int i=0; i<jsonArray.length(); i++)
			{

				JSONObject r = jsonArray.getJSONObject(i);

				// Donee values use the same response keys as the production summary; the d suffix
				// is added only when they are stored.
				doneeMonthlyTotal =  r.getString("collect_monthly");

				doneeTodayTotal =  r.getString("collect_today");

				doneeWeeklyTotal =  r.getString("collect_weekly");

				doneeAllTotal = r.getString("all_collections");

				summaryRow.put("collect_todayd", doneeTodayTotal);
				summaryRow.put("collect_monthlyd", doneeMonthlyTotal);
				summaryRow.put("collect_weeklyd", doneeWeeklyTotal);
				summaryRow.put("all_collectionsd", doneeAllTotal);

				// The same map object is added once per array element. A two-element reply gives
				// two rows that both show the last totals read.
				rows.add( summaryRow );

			}
			// Bind to our new adapter.
			adapter = new DashboardAdapter(this, rows);
    		listView.setAdapter( adapter );
    		// Turns off ListView's built-in type-to-filter, so filtering happens only through the
    		// search view listener.
    		listView.setTextFilterEnabled(false);

			listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
				{
					Object listItem = listView.getItemAtPosition(position);

					HashMap<String, String> rowMap = new HashMap<String, String>();
					rowMap = (HashMap<String, String>)listItem;
				}
			});

		}

		catch (JSONException e)
		{
			// On failure the list stays empty, because the adapter is set only after the loop
			// completes.
			e.printStackTrace();
		}

		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
	    int id = item.getItemId();
	    
	    // The toolbar's up arrow closes the dashboard.
	    if( id == android.R.id.home){
	        finish();
	        return true;
	    }
	    
		
		return super.onOptionsItemSelected( item );
	}

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves a submitted query to SearchView's default handling.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // adapter stays null until showDoneeSummary has bound it, and nothing is filtered till then.
        if (adapter != null) adapter.getFilter().filter(newText);

        // Returns true to mark the text change as handled.
        return true;
    }

}
