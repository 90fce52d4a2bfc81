/*
 * Collects an amount, a party id and an optional note, then posts them as a payment request to a
 * path ending with the created_by intent extra. onCreate wires up the form and reads the login
 * name, the token stored in encrypted preferences and the intent extras. It also records
 * connectivity once. The save button checks the required fields and that stored connectivity flag,
 * then starts RequestPaymentTask, which hides the form behind a progress bar while the request
 * runs in the background. The task reports the server's reply in a toast and shows the form again.
 */
package com.veldevik.veldevik.userdashboardpdtn;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.r0adkll.slidr.Slidr;
import com.veldevik.veldevik.R;
import com.veldevik.veldevik.api.ApiClient;
import com.veldevik.veldevik.api.NetworkChecker;
import com.veldevik.veldevik.api.UserPrefs;
import com.pddstudio.preferences.encrypted.EncryptedPreferences;
import es.dmoral.toasty.Toasty;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class userdashboardpdtnActivity extends AppCompatActivity {
    
    EditText numberInput;
    EditText amountInput;
    EditText reasonInput;
    /**
     * These are filled from the form on each save click, and the task receives them through the
     * JSON body it is given.
     */
    String amountText;
    String partyIdText;
    String reasonText;

    ApiClient apiClient;
	Map<String, String> params = new HashMap<String, String>();  
	/**
	 * Connectivity as sampled in onCreate. The save handler reads this stored value, so a change
	 * after the screen opens is not seen.
	 */
	Boolean online = false;
	Calendar calendar = Calendar.getInstance();
    Map<String, String> headers = new HashMap<String, String>(); 
    Map<String, String> extraFields = new HashMap<String, String>();
    
    NetworkChecker networkStatus;  

    /**
     * The running request task, set back to null when it finishes or is cancelled.
     */
    RequestPaymentTask requestTask;

    TextView codeView;
    String collectionKey;
    Bundle extras;
    /**
     * Filled from intent extras. They stay null when the activity starts with no extras.
     */
    String accountKey, createdBy, callbackHost;
	EncryptedPreferences prefs;
	/**
	 * Auth token read from encrypted preferences. It is an empty string when nothing is stored
	 * under PP_TOKEN.
	 */
	private String token;
    Button saveButton;

    ScrollView scrollView;
    ProgressBar progressBar;




    /**
     * getCurrentFocus returns null when no view has focus; then there is no keyboard to hide.
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(
                Activity.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();
        if (view != null) inputMethodManager.hideSoftInputFromWindow(
                view.getWindowToken(), 0);
    }

    @Override
	    protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.activity_requesttopay);
	        Slidr.attach(this);

            // Keeps the soft keyboard hidden when the form first appears.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

            progressBar = (ProgressBar) findViewById(R.id.progressBid1);
            scrollView = (ScrollView)findViewById(R.id.scrollViewbid);

            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar2);
	        setSupportActionBar(toolbar);
	        ActionBar aBar = getSupportActionBar();
	        if( getSupportActionBar() != null){
	            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	            getSupportActionBar().setDisplayShowHomeEnabled(true);

	        }
			TextView toolBarTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);

			networkStatus = new NetworkChecker(this);
			apiClient = new ApiClient(this);
			online = networkStatus.isConnected();	
			accountKey = UserPrefs.getLoginName(this);
	        // The login name is the encryption password for these preferences, and the payment and
	        // dashboard screens read the token the same way.
	        prefs = new EncryptedPreferences.Builder(this).withEncryptionPassword(accountKey).build();
	        token = prefs.getString("PP_TOKEN", "");

            saveButton = (Button) findViewById(R.id.btnSave);

		    numberInput = (EditText) findViewById(R.id.editNumber);
            numberInput.clearFocus();

			amountInput = (EditText) findViewById(R.id.editAmount);
            amountInput.clearFocus();

			reasonInput = (EditText) findViewById(R.id.editReason);
            reasonInput.clearFocus();

            codeView = (TextView) findViewById(R.id.textViewCode);

			extras = getIntent().getExtras();
			
	        if (extras != null) {
	        	// Each extra is cast to String. createdBy later ends the request path, and
	        	// callbackHost goes into the toolbar title.
	        	collectionKey =  (String) extras.get("collection_key");
	        	createdBy =  (String) extras.get("created_by");
	        	callbackHost =  (String) extras.get("callback_host");
	        }
	        
	        
	        aBar.setTitle("Send Payment to: \n"+callbackHost);
	        aBar.show(); 
	        
	        
	        Calendar c = Calendar.getInstance();
	        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
	        String formattedDate = df.format(c.getTime());

            saveButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {


                    // The fields are read fresh on every click, so corrections made after a
                    // rejected attempt are picked up.
                    amountText = amountInput.getText().toString();
					partyIdText = numberInput.getText().toString();
					// The note is optional; only the amount and the number are checked below.
					reasonText = reasonInput.getText().toString();

                    hideKeyboard(userdashboardpdtnActivity.this);

                    // is all entered correctly?

                    boolean cancel = false;
                    // Each failing check sets this in turn, so the last failing field wins. With
                    // amount and number both empty, both fields show an error and focus goes to
                    // the number field.
                    View focusView = null;


                    // Check for a valid amount
                    if (TextUtils.isEmpty(amountText)) {
                        amountInput.setError( getString( R.string.error_field_required ) );
                        focusView = amountInput;

                        cancel = true;
                    }

                    // Check for a valid number
                    if (TextUtils.isEmpty(partyIdText)) {
                        numberInput.setError( getString( R.string.error_field_required ) );
                        focusView = numberInput;

                        cancel = true;
                    }


                    if (cancel) {
                        // There was an error; don't attempt Payment tx and focus the
                        // form field with an error.
                        focusView.requestFocus();
                    }else{


                        //check connection to network
                        if( !online){
                            apiClient.showAlert("Internet Connection","Internet is Required!");

                        }else{
                            // execute the process here ..payment process here..
                            // start async task here...
                            JSONObject postbody = new JSONObject();

                            try {

                                // Amount and party id are sent as the typed text, not as parsed
                                // numbers, and an empty note is sent as an empty string.
                                postbody.put("amount", amountText );
                                postbody.put("partyId", partyIdText );
                                postbody.put("payeeNote", reasonText );
                            }
                            catch (JSONException e1) {
                                e1.printStackTrace();
                            }


                            // The form is hidden while the request runs. onRequestDone and
                            // onCancelled both hide the bar and show the form again.
                            progressBar.setVisibility( View.VISIBLE );
                            scrollView.setVisibility( View.GONE );

                            // A new task is created per click because an AsyncTask instance can be
                            // executed only once.
                            requestTask = new RequestPaymentTask ( postbody );
                            requestTask.execute((Void) null);
                        }

                    }
                }
			});



	}


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // The toolbar's up arrow closes this screen.
        if( id == android.R.id.home){
            finish();
            return true;
        }


        return super.onOptionsItemSelected(item);
    }





    /**
     * Posts the form JSON off the UI thread and handles the string reply back on the UI thread.
     */
    public class RequestPaymentTask extends AsyncTask<Void, Void, String> {
        JSONObject postdata;

        RequestPaymentTask(JSONObject postbody){
            this.postdata = postbody;
        }


        protected String sendRequest(Void... params) {

            //call API client
            String jsonResult;

            // Runs on the background thread. The path ends with the created_by extra and the call
            // carries the stored token, and its string result goes unchanged to onPostExecute.
            jsonResult = apiClient.post( postdata,"collections/merchant_mobile_requests/"+createdBy,token);

            return jsonResult;

        }

        protected void onRequestDone(String jsonResult) {
            Toast toastmsg;
            // Cleared first, so requestTask only ever refers to a task that is still running.
            requestTask = null;


            // The checks are case-insensitive substring tests in order. A reply such as
            // {"status":"SUCCESS"} lowercases to contain success and gets the success toast, even
            // if it also contains incorrect.
            if( jsonResult.toLowerCase().contains("success")   ){
                toastmsg = Toasty.success(getApplicationContext(), "Request Success", Toast.LENGTH_LONG, true);

            }else if(jsonResult.toLowerCase().contains("incorrect")){
                // Any reply without success, whether or not it contains incorrect, is shown word
                // for word in an error toast.
                toastmsg = Toasty.error(getApplicationContext(), jsonResult, Toast.LENGTH_LONG, true);
            }


            else{
                toastmsg = Toasty.error(getApplicationContext(), jsonResult, Toast.LENGTH_LONG, true);

            }

            toastmsg.show();
            progressBar.setVisibility( View.GONE );
            scrollView.setVisibility( View.VISIBLE );

        }

        @Override
        protected String doInBackground(Void... params) {
            // Runs sendRequest on the background thread. onPostExecute then passes its result to
            // onRequestDone on the UI thread.
            return sendRequest( params );
        }

        @Override
        protected void onCancelled() {
            // On cancellation no toast is shown; only the task reference and the form's visibility
            // are reset.
            requestTask = null;
            progressBar.setVisibility( View.GONE );
            scrollView.setVisibility( View.VISIBLE );

        }

        @Override
        protected void onPostExecute( String jsonResult ) {

            onRequestDone( jsonResult );
        }

    }
}
