/*
 * Runs a sign-up screen. On creation it loads regions from the API, and each selection in the
 * region, district, sub-county and parish spinners starts a background task that fetches the next
 * level filtered by the chosen pk. Every loader fills its spinner through a populate method that
 * records display name to pk in the shared refs map, which later turns the chosen names back into
 * ids. The Save handler copies the form into fields, validates them and, when online, calls
 * submitRegistration, which posts a profile JSON to userprofile through RegisterTask. A success
 * reply opens VerifyActivity and closes this screen, while other replies are shown as toasts.
 */
package com.veldevik.veldevik.activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.r0adkll.slidr.Slidr;
import com.veldevik.veldevik.R;
import com.veldevik.veldevik.api.ApiClient;
import com.veldevik.veldevik.api.NetworkChecker;
import com.toptoche.searchablespinnerlibrary.SearchableSpinner;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * State here is shared between the UI thread and the loader tasks. The ref fields are written by
 * spinner listeners and read by the next task's doInBackground. The selected fields are written by
 * the Save handler and read by submitRegistration, so submitRegistration relies on that handler
 * having run first.
 */
public class Register extends AppCompatActivity {
	String phoneNumber;
    String organization;
    String regionRef;
    String districtRef;
    String subCountyRef;
    String parishRef;

    String email;
    String firstName;
    String lastName;
    String password;
    String confirmPassword;
    /**
     * Set to the empty string in onCreate, and every GET made by the location loaders sends it as
     * the token argument.
     */
    private String authToken;

    Map<String, String> extras = new HashMap<String, String>();

	 ProgressBar progressBar;
	 ScrollView scrollView;
	 EditText firstNameField;
    EditText lastNameField;
    EditText organizationField;
    EditText emailField;
    EditText phoneField;
    EditText passwordField;
    EditText confirmPasswordField;

    SearchableSpinner regionSpinner;
    SearchableSpinner districtSpinner;
    SearchableSpinner subCountySpinner;
    SearchableSpinner parishSpinner;

    /**
     * Display text of each spinner's current item, captured when Save is pressed; placeholder
     * texts such as Select a Parish mark a level with no choice.
     */
    String selectedRegion;
    String selectedDistrict;
    String selectedSubCounty;
    String selectedParish;

    /**
     * Refreshed from NetworkChecker in onCreate and again on every Save press; only the value read
     * on Save gates submission.
     */
    Boolean online = false;
    NetworkChecker networkChecker;
    Spinner paymentModeSpinner;
    /**
     * One map for every location level, keyed by display name and holding the server pk. A name
     * that appears at two levels keeps whichever pk was loaded last. Entries are never removed, so
     * names from earlier lists stay after a new list loads.
     */
    Map<String, String> refs = new HashMap<String, String>();
    /**
     * Maps each payment mode's text to its id, filled by populatePaymentModes.
     */
    Map<String, String> paymentModeIds = new HashMap<String, String>();
	Button saveButton;

    ApiClient apiClient;
    /**
     * Each task field holds the running loader and is reset to null in both onPostExecute and
     * onCancelled.
     */
    private RegionTask regionTask;
    private DistrictTask districtTask;
    private SubCountyTask subCountyTask;
    private ParishTask parishTask;

    RegisterTask registerTask;
    private PaymentTask paymentTask;

    /**
     * Accepts exactly ten digits starting with 07, e.g. 0712345678; a leading +256, spaces or nine
     * digits fail the match.
     */
    Pattern phonePattern = Pattern.compile("^07\\d{8}$");

	/**
	 * Fetches the top-level list, started once from onCreate. doInBackground runs off the UI
	 * thread while onPostExecute and onCancelled run on it, so only the latter touch views.
	 */
	public class RegionTask extends AsyncTask<Void, Void, String> {
    	
        @Override
	    protected String doInBackground(Void... params) {
	        return requestRegions(params);
	    }

	    protected String requestRegions(Void... params) {
	    	// The reply body is passed on as a String; populateRegions expects a JSON array.
	    	return apiClient.get("region/", authToken);
	    }

	    @Override
	    protected void onPostExecute(String response) {
	        onRegionsLoaded(response);
	    }


	    protected void onRegionsLoaded(String response) {

    		// Clearing the field lets a later request start a fresh task; then the loading
    		// indicator gives way to the form before the spinner is filled.
    		regionTask = null;
    		progressBar.setVisibility(View.GONE);
    		scrollView.setVisibility(View.VISIBLE);
    		populateRegions(response);
	    	
	    }
	    @Override
	    protected void onCancelled() {
	    	regionTask = null;
	    }
	}

	/**
	 * Started by the region spinner listener. It reads regionRef when doInBackground runs, so it
	 * uses whatever the latest region selection stored.
	 */
	public class DistrictTask extends AsyncTask<Void, Void, String> {
    	
        @Override
	    protected String doInBackground(Void... params) {
	        return requestDistricts(params);
	    }

	    protected String requestDistricts(Void... params) {
	    	// Selecting the placeholder finds no entry in refs, so regionRef is null and the query
	    	// carries the text null.
	    	return apiClient.get("district/?region_ref="+ regionRef, authToken);
	    }

	    @Override
	    protected void onPostExecute(String response) {
	        onDistrictsLoaded(response);
	    }


	    protected void onDistrictsLoaded(String response) {

    		// Same sequence as the region loader, ending in populateDistricts.
    		districtTask = null;
    		progressBar.setVisibility(View.GONE);
    		scrollView.setVisibility(View.VISIBLE);
    		populateDistricts(response);
	    	
	    }
	    @Override
	    protected void onCancelled() {
	    	districtTask = null;
	    }
	}

	/**
	 * Started by the district listener, with districtRef as the filter read on the background
	 * thread.
	 */
	public class SubCountyTask extends AsyncTask<Void, Void, String> {
    	
        @Override
	    protected String doInBackground(Void... params) {
	        return requestSubCounties(params);
	    }

	    protected String requestSubCounties(Void... params) {
	    	// As with districts, a placeholder selection leaves districtRef null and the query
	    	// carries that text.
	    	return apiClient.get("subcounty/?district_ref="+ districtRef, authToken);
	    }

	    @Override
	    protected void onPostExecute(String response) {
	        onSubCountiesLoaded(response);
	    }


	    protected void onSubCountiesLoaded(String response) {

    		subCountyTask = null;
    		progressBar.setVisibility(View.GONE);
    		scrollView.setVisibility(View.VISIBLE);
    		populateSubCounties(response);
	    	
	    }
	    @Override
	    protected void onCancelled() {
	    	subCountyTask = null;
	    }
	}

	/**
	 * Last level of the cascade. Its result feeds populateParishes, whose listener only stores
	 * parishRef and starts no further task.
	 */
	public class ParishTask extends AsyncTask<Void, Void, String> {
    	
        @Override
	    protected String doInBackground(Void... params) {
	        return requestParishes(params);
	    }

	    protected String requestParishes(Void... params) {
	    	return apiClient.get("parish/?subcounty_ref="+ subCountyRef, authToken);
	    }

	    @Override
	    protected void onPostExecute(String response) {
	        onParishesLoaded(response);

	    }


	    protected void onParishesLoaded(String response) {

    		// Same sequence as the other loaders: clear the task field, show the form, then fill
    		// the parish spinner.
    		parishTask = null;
    		progressBar.setVisibility(View.GONE);
    		scrollView.setVisibility(View.VISIBLE);
    		populateParishes(response);
	    	
	    }
	    @Override
	    protected void onCancelled() {
	    	parishTask = null;
	    }
	}
	/**
	 * Unlike the location loaders, this task reaches apiClient, authToken and paymentTask through
	 * its activity field rather than the enclosing instance. activity must be assigned before
	 * execute, since every callback dereferences it.
	 */
	public class PaymentTask extends AsyncTask<Void, Void, String> {

    	Register activity;
	    @Override
	    protected String doInBackground(Void... params) {
	        return requestPaymentModes(params);
	    }

	    protected String requestPaymentModes(Void... params) {
	    	return activity.apiClient.get("pm/listnow/",activity.authToken);
	    }

	    @Override
	    protected void onPostExecute(String response) {
	        onPaymentModesLoaded(response);
	    }


	    protected void onPaymentModesLoaded(String response) {
	    	// The result goes to populatePaymentModes, which fills paymentModeSpinner. This path
	    	// neither hides the progress bar nor shows the form.
	    	activity.paymentTask = null;
	    	activity.populatePaymentModes(response);

	    }

	    @Override
	    protected void onCancelled() {
	        activity.paymentTask = null;
	    }
	}

    /**
     * Builds the profile JSON from the fields the Save handler stored and hands it to a new
     * RegisterTask. A JSONException is printed, and the task still starts with whatever keys were
     * put before it.
     */
    public void submitRegistration() {
        // phoneNumber has already matched ^07\d{8}$, so replaceFirst swaps its leading 0, e.g.
        // 0712345678 becomes 256712345678.
        JSONObject data = new JSONObject();
        try {
            // Local "0" prefix is replaced by the country code.
            data.put("phone_number",phoneNumber.replaceFirst("0", "256"));
            data.put("first_name",firstName);
            data.put("last_name",lastName);
            data.put("email",email);
            data.put("organization",organization);
            // Send the most specific location that was selected.
            if (selectedParish.equals("Select a Parish") && selectedSubCounty.equals("Select a SubCounty")){
                // Neither sub-county nor parish is chosen, so the district's pk goes under the
                // district key.
                data.put("district",refs.get(selectedDistrict));
            }else if (selectedParish.equals("Select a Parish") && !selectedSubCounty.equals("Select a SubCounty")){
                // A sub-county without a parish sends the sub-county pk only.
                data.put("subcounty",refs.get(selectedSubCounty));
            }else if (!selectedParish.equals("Select a Parish") && !selectedSubCounty.equals("Select a SubCounty")){
                // With both chosen, only the parish pk is sent; a parish without a sub-county
                // matches no branch and adds no location key. The Save handler calls this only
                // after all four levels pass validation, so from there this branch is the one
                // taken.
                data.put("parish",refs.get(selectedParish));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }


        // A new task is created on each call because an AsyncTask instance can be executed only
        // once.
        registerTask = new RegisterTask(data);
        registerTask.execute((Void) null);
    }
    /**
     * Posts the payload to userprofile with an empty token, then routes the reply text by keyword
     * on the UI thread.
     */
    public class RegisterTask extends AsyncTask<Void, Void, String> {

        JSONObject payload;

        RegisterTask(JSONObject payload){
            this.payload = payload;
        }

        @Override
        protected String doInBackground(Void... params) {
            return submitProfile(params);
        }

        protected String submitProfile(Void... params) {
            // Runs off the UI thread. onProfileResult lowercases the returned text, so the reply
            // must be non-null.
            return apiClient.post(payload,"userprofile", "");
        }

        @Override
        protected void onPostExecute(String response) {
            onProfileResult(response);
        }


        protected void onProfileResult(String response) {
            registerTask = null;

            // Matching is case-insensitive and on substrings, e.g. a reply of Profile Created
            // Successfully contains success and takes this branch.
            if (response.toLowerCase().contains("success")){
                Toast.makeText(getApplicationContext(),"Profile registered Successfully, Please Verify your Profile to Start Trading" , Toast.LENGTH_LONG).show();
                Intent mainactivity = new Intent(Register.this, VerifyActivity.class);
                startActivity(mainactivity);
                // finish removes the sign-up screen from the back stack once VerifyActivity has
                // been started.
                finish();
            }else {
                // A reply mentioning incorrect is shown as is and leaves the progress bar and form
                // visibility unchanged; any other reply is shown and the form is restored.
                if (response.toLowerCase().contains("incorrect")){
                    Toast.makeText(getApplicationContext(),response,Toast.LENGTH_LONG).show();

                }else{
                    Toast.makeText(getApplicationContext(),response,Toast.LENGTH_LONG).show();
                    progressBar.setVisibility(View.GONE);
                    scrollView.setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        protected void onCancelled() {
            // A cancelled submit restores the form so the user can edit and retry.
            registerTask = null;
            progressBar.setVisibility(View.GONE);
            scrollView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Parses formdata as a JSON array of objects with mode and id keys and lists the modes below a
     * placeholder. setAdapter comes after the loop, so any parse or key failure leaves the spinner
     * as it was, while ids put before the failure remain in paymentModeIds.
     */
    public void populatePaymentModes(String formdata){

        DecimalFormat formatter;
        formatter = new DecimalFormat("#,###,###");


        try {
            JSONArray serverData = new JSONArray(formdata);
            ArrayList<HashMap<String, String>> paymentmodeDetails = new ArrayList<HashMap<String, String>>();
            List<String> items  = new ArrayList<String>();

            // The placeholder sits at position 0 and has no id in paymentModeIds.
            items.add("Select a Payment Method");
            for (int i =0; i < serverData.length(); i++){

                HashMap<String,String> paymentmode = new HashMap<String,String>();

                JSONObject paymentmodeData = serverData.getJSONObject(i);

                String regionString = paymentmodeData.getString("mode");
                // A repeated mode text replaces its earlier id, but the spinner still lists it
                // twice.
                paymentModeIds.put(paymentmodeData.getString("mode"),paymentmodeData.getString("id"));

                items.add(regionString);

                paymentmode.put("item",regionString);

                paymentmodeDetails.add(paymentmode);
            }

            ArrayAdapter<String> paymentModeAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, items);

            // Specify the layout to use when the list of choices appears
            paymentModeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            // Apply the adapter to the spinner
            paymentModeSpinner.setAdapter(paymentModeAdapter);



        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    /**
     * Expects a JSON array whose objects carry region and pk keys. A missing key throws before
     * setAdapter, so the spinner keeps its old list, and pks put before the failure remain in
     * refs.
     */
    public void populateRegions(String formdata){

        DecimalFormat formatter;
        formatter = new DecimalFormat("#,###,###");


        try {
            JSONArray serverData = new JSONArray(formdata);
            ArrayList<HashMap<String, String>> regionDetails = new ArrayList<HashMap<String, String>>();
            List<String> items  = new ArrayList<String>();

            // This placeholder text must match the string the Save handler compares against to
            // detect an unselected region.
            items.add("Select a Region");
            for (int i =0; i < serverData.length(); i++){

                HashMap<String,String> region = new HashMap<String,String>();

                JSONObject regionData = serverData.getJSONObject(i);

                String regionString = regionData.getString("region");
                refs.put(regionData.getString("region"),regionData.getString("pk"));

                items.add(regionString);

                region.put("item",regionString);

                regionDetails.add(region);
            }

            ArrayAdapter<String> regionAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, items);

            // Specify the layout to use when the list of choices appears
            regionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            // Apply the adapter to the spinner
            regionSpinner.setAdapter(regionAdapter);
            // The listener is installed each time regions load. Every selection, the placeholder
            // included, starts a new DistrictTask.
            regionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
            {

                @Override
                public void onItemSelected(AdapterView<?> arg0, View arg1, int position,
                                           long id)
                {
                    Object ls = arg0.getItemAtPosition(position);
                    Object t = arg0.getItemAtPosition(position).getClass().getName();
                    // getItemAtPosition returns the displayed String, which is the refs key; e.g.
                    // picking a region listed with pk 3 sets regionRef to 3.
                    regionRef = refs.get(ls);
                    districtTask = new DistrictTask();
                    districtTask.execute((Void) null);
                }

                @Override
                public void onNothingSelected(AdapterView arg0)
                {

                }
            });


        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


	/**
	 * Same parsing as populateRegions, using the district key. It builds a fresh adapter for this
	 * spinner only, so the sub-county and parish spinners keep their old lists until a district
	 * selection reloads them.
	 */
	public void populateDistricts(String formdata){

        DecimalFormat formatter;
        formatter = new DecimalFormat("#,###,###");


        try {
            JSONArray serverData = new JSONArray(formdata);
            ArrayList<HashMap<String, String>> districtDetails = new ArrayList<HashMap<String, String>>();
            List<String> items  = new ArrayList<String>();

            // Must match the text the Save handler checks for an unselected district.
            items.add("Select a District");

            for (int i =0; i < serverData.length(); i++){

                HashMap<String,String> district = new HashMap<String,String>();

                JSONObject districtData = serverData.getJSONObject(i);

                String districtString = districtData.getString("district");
                refs.put(districtData.getString("district"),districtData.getString("pk"));

                items.add(districtString);

                district.put("item",districtString);

                districtDetails.add(district);
            }

            ArrayAdapter<String> districtAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, items);

            // Specify the layout to use when the list of choices appears
            districtAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            // Apply the adapter to the spinner
            districtSpinner.setAdapter(districtAdapter);

            districtSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
            {

                @Override
                public void onItemSelected(AdapterView<?> arg0, View arg1, int position,
                                           long id)
                {
                    Object ls = arg0.getItemAtPosition(position);
                    Object t = arg0.getItemAtPosition(position).getClass().getName();
                    // Feeds the sub-county request; a district name shared with another level
                    // resolves to whichever pk was stored last under that name.
                    districtRef = refs.get(ls);
                    subCountyTask = new SubCountyTask();
                    subCountyTask.execute((Void) null);
                }

                @Override
                public void onNothingSelected(AdapterView arg0)
                {

                }
            });


        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }




	}
	/**
	 * Fills the sub-county spinner from subcounty and pk keys. Its placeholder text is also
	 * checked by submitRegistration when choosing which location key to send.
	 */
	public void populateSubCounties(String formdata){

        DecimalFormat formatter;
        formatter = new DecimalFormat("#,###,###");


        try {
            JSONArray serverData = new JSONArray(formdata);
            ArrayList<HashMap<String, String>> subCountyDetails = new ArrayList<HashMap<String, String>>();
            List<String> items  = new ArrayList<String>();

            // Must match the text compared in both the Save handler and submitRegistration.
            items.add("Select a SubCounty");

            for (int i =0; i < serverData.length(); i++){

                HashMap<String,String> subCounty = new HashMap<String,String>();

                JSONObject subCountyData = serverData.getJSONObject(i);

                String subCountyString = subCountyData.getString("subcounty");
                refs.put(subCountyData.getString("subcounty"),subCountyData.getString("pk"));
                items.add(subCountyString);

                subCounty.put("item",subCountyString);

                subCountyDetails.add(subCounty);
            }

            ArrayAdapter<String> subCountyAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, items);

            // Specify the layout to use when the list of choices appears
            subCountyAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            // Apply the adapter to the spinner


            subCountySpinner.setAdapter(subCountyAdapter);

            subCountySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
            {

                @Override
                public void onItemSelected(AdapterView<?> arg0, View arg1, int position,
                                           long id)
                {
                    Object ls = arg0.getItemAtPosition(position);
                    Object t = arg0.getItemAtPosition(position).getClass().getName();
                    // Every selection, the placeholder included, stores the ref and starts a
                    // ParishTask for it.
                    subCountyRef = refs.get(ls);

                    parishTask = new ParishTask();
                    parishTask.execute((Void) null);
                }

                @Override
                public void onNothingSelected(AdapterView arg0)
                {

                }
            });


        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }




	}
	/**
	 * Fills the parish spinner from parish and pk keys. Its placeholder marks no parish chosen for
	 * both validation and submitRegistration.
	 */
	public void populateParishes(String formdata){

        DecimalFormat formatter;
        formatter = new DecimalFormat("#,###,###");


        try {
            JSONArray serverData = new JSONArray(formdata);
            ArrayList<HashMap<String, String>> parishDetails = new ArrayList<HashMap<String, String>>();
            List<String> items  = new ArrayList<String>();

            // Must match the text compared in both the Save handler and submitRegistration.
            items.add("Select a Parish");

            for (int i =0; i < serverData.length(); i++){

                HashMap<String,String> parish = new HashMap<String,String>();

                JSONObject parishData = serverData.getJSONObject(i);

                String parishString = parishData.getString("parish");
                refs.put(parishData.getString("parish"),parishData.getString("pk"));
                items.add(parishString);

                parish.put("item",parishString);

                parishDetails.add(parish);
            }

            ArrayAdapter<String> parishAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, items);

            // Specify the layout to use when the list of choices appears
            parishAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            // Apply the adapter to the spinner


            parishSpinner.setAdapter(parishAdapter);

            parishSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
            {

                @Override
                public void onItemSelected(AdapterView<?> arg0, View arg1, int position,
                                           long id)
                {
                    Object ls = arg0.getItemAtPosition(position);
                    Object t = arg0.getItemAtPosition(position).getClass().getName();
                    // parishRef is only stored here; submitRegistration looks the parish up in
                    // refs by its display name instead.
                    parishRef = refs.get(ls);
                }

                @Override
                public void onNothingSelected(AdapterView arg0)
                {

                }
            });


        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

	}

	/**
	 * Binds the views, attaches Slidr so the screen can be swiped away, configures the spinners,
	 * starts the region loader and installs the Save handler.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		Slidr.attach(Register.this);
        InternetConnectionChecker internetConnectionChecker = new InternetConnectionChecker(Register.this);
        internetConnectionChecker.showNoInternetDialog();

        // Keeps the soft keyboard hidden when the window takes focus; the clearFocus calls below
        // keep the fields from holding focus at start.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		progressBar = findViewById(R.id.progressBid1);
        scrollView = findViewById(R.id.scrollViewbid);

		 Toolbar toolbar = findViewById(R.id.toolbar2);
		 setSupportActionBar(toolbar);

         TextView title = toolbar.findViewById(R.id.toolbar_title);

        networkChecker = new NetworkChecker(Register.this);
        apiClient = new ApiClient(Register.this);
        // Connectivity is checked when the activity is created, and again by the save handler.
        online = networkChecker.isConnected();
        // Assigned before regionTask starts, since RegionTask reads it on its background thread.
        authToken = "";

		saveButton = findViewById(R.id.btnSave);

        phoneField = findViewById(R.id.editPhoneNumber);
        passwordField = findViewById(R.id.editPassword);
        confirmPasswordField = findViewById(R.id.editConfirmPassword);

        firstNameField = findViewById(R.id.editFirstName);
        lastNameField = findViewById(R.id.editLastName);
        organizationField = findViewById(R.id.editOrganization);
        emailField = findViewById(R.id.editEmail);

        phoneField.clearFocus();
        passwordField.clearFocus();
        firstNameField.clearFocus();
        lastNameField.clearFocus();
        organizationField.clearFocus();
        emailField.clearFocus();
        confirmPasswordField.clearFocus();

        regionSpinner = findViewById(R.id.spinnerRegion);
        districtSpinner = findViewById(R.id.spinnerDistrict);
        subCountySpinner = findViewById(R.id.spinnerSubcounty);
        parishSpinner = findViewById(R.id.spinnerParish);


        // setTitle and setPositiveButton configure the searchable dialog that each spinner opens.
        regionSpinner.setTitle("Select Region");
        regionSpinner.setPositiveButton("OK");

        districtSpinner.setTitle("Select District");
        districtSpinner.setPositiveButton("OK");

        subCountySpinner.setTitle("Select Sub-County");
        subCountySpinner.setPositiveButton("OK");

        parishSpinner.setTitle("Select Parish");
        parishSpinner.setPositiveButton("OK");

        Calendar c = Calendar.getInstance();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

		// Only the region list is fetched here; each lower level loads when the level above is
		// selected.
		regionTask = new RegionTask();
        regionTask.execute((Void)null);

		// Reads every field, then runs all checks. Each failing check sets cancel and overwrites
		// focusView, so several errors can be marked in one press.
		saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View view){

                // Read the form values.
                phoneNumber = phoneField.getText().toString();
                password = passwordField.getText().toString();
                confirmPassword = confirmPasswordField.getText().toString();

                firstName = firstNameField.getText().toString();
                lastName = lastNameField.getText().toString();
                organization = organizationField.getText().toString();
                email = emailField.getText().toString();

                // Each spinner needs an adapter with a selection before Save, because the item is
                // dereferenced here; the district and lower spinners get theirs only after the
                // level above is selected.
                selectedRegion = regionSpinner.getSelectedItem().toString();
                selectedDistrict = districtSpinner.getSelectedItem().toString();
                selectedSubCounty = subCountySpinner.getSelectedItem().toString();
                selectedParish = parishSpinner.getSelectedItem().toString();

                boolean cancel = false;
                View focusView = null;

                if (TextUtils.isEmpty(firstName)) {
                    firstNameField.setError(getString(R.string.error_field_required));
                    focusView = firstNameField;
                    cancel = true;
                }
                if (TextUtils.isEmpty(lastName)) {
                    lastNameField.setError(getString(R.string.error_field_required));
                    focusView = lastNameField;
                    cancel = true;
                }
                // Check for a valid email address.
                if (!TextUtils.isEmpty(email)){
                    // Email is optional; a non-empty value only needs an @ to pass, e.g. a@b.
                    if (!email.contains("@")){
                        Toast.makeText(getApplicationContext(),"Please Enter Correct Email",Toast.LENGTH_SHORT).show();
                        focusView = emailField;
                        cancel = true;
                    }
                }

                // An empty phone gets the required error here and also fails the pattern below,
                // which adds a toast.
                if (TextUtils.isEmpty(phoneNumber)) {
                    phoneField.setError(getString(R.string.error_field_required));
                    focusView = phoneField;
                    cancel = true;
                }
                // The location checks sit in an else-if chain after the phone check, so at most
                // one toast appears. An invalid phone hides any location message, and only the
                // highest unselected level is reported.
                if (!phonePattern.matcher(phoneNumber).matches()){
                    Toast.makeText(getApplicationContext(),"Please Enter a Valid Phone Number",Toast.LENGTH_LONG).show();
                    focusView = phoneField;
                    cancel = true;
                }else if(selectedRegion.equals("Select a Region")) {
                    Toast.makeText(getApplicationContext(),"Please Select a Region",Toast.LENGTH_LONG).show();
                    focusView = regionSpinner;
                    cancel = true;
                }else if(selectedDistrict.equals("Select a District")) {
                    Toast.makeText(getApplicationContext(),"Please Select a District",Toast.LENGTH_LONG).show();
                    focusView = districtSpinner;
                    cancel = true;
                }else if(selectedSubCounty.equals("Select a SubCounty")) {
                    Toast.makeText(getApplicationContext(),"Please Select a SubCounty",Toast.LENGTH_LONG).show();
                    focusView = subCountySpinner;
                    cancel = true;
                }else if (selectedParish.equals("Select a Parish")){
                    Toast.makeText(getApplicationContext(),"Please Select a Parish",Toast.LENGTH_LONG).show();
                    focusView = parishSpinner;
                    cancel = true;
                }


                // Connectivity is re-read and the request sent only when every check has passed.
                if (cancel) {
                    // There was an error; focus the last field that failed.
                    focusView.requestFocus();
                } else {
                    online = networkChecker.isConnected();
                    if (!online) {
                        apiClient.showAlert("Internet Connection", "Internet is Required!");
                    } else {
                        JSONObject registerData = new JSONObject();
                        try {
                            registerData.put("username",phoneNumber.replaceFirst("0", "256"));
                            registerData.put("password1",password);
                            registerData.put("password2",confirmPassword);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // submitRegistration reads the fields copied at the top of this handler
                        // rather than taking parameters.
                        submitRegistration();
                    }
                }
            }
        });

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// android.R.id.home is the toolbar's Up button, which closes this screen; other items fall
		// through to the superclass.
		switch (item.getItemId()) {
	    case android.R.id.home:
	        this.finish();
	        return true;
	    }

	    return super.onOptionsItemSelected(item);
	}

}
