/*
 * Collects a farmer's registration form and sends it to the server in two steps. A profile request
 * goes first, and a username and password request follows only after the profile reply has status
 * OK; then LoginActivity opens and this screen finishes. The register button's click handler
 * copies every field into string fields, checks the password entries and connectivity, and calls
 * submitProfile. Each step runs in its own AsyncTask whose onPostExecute hands the reply text to a
 * Handle method on the main thread. The activity also listens to the region, division and district
 * spinners, switching which district spinner is shown and which string array fills it.
 */
package com.veldevik.veldevik.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputEditText;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.veldevik.veldevik.R;
import com.veldevik.veldevik.api.ApiClient;
import com.veldevik.veldevik.api.NetworkChecker;

/**
 * The activity is itself the selection listener for the location spinners; onItemSelected tells
 * them apart by view id.
 */
public class RegisterActivity extends AppCompatActivity implements AdapterView.OnItemSelectedListener {
    /**
     * Non-null only while a credential request is running; the click handler returns early while
     * it is set, and both onPostExecute and onCancelled reset it to null.
     */
    private RegisterTask registerTask = null;
    /**
     * Set by submitProfile and cleared when the profile request finishes or is cancelled.
     */
    private ProfileRegisterTask profileTask=null;
    private UserListTask listTask=null;
    //UI references.
    private Button registerButton;
    private EditText nameField;
    private EditText phoneField;
    private EditText farmLocationField;
    private EditText farmNameField;
    private EditText subFarmsField;
    private EditText acreageField;
    private EditText treesField;
    private TextInputEditText usernameField;
    private TextInputEditText passwordField;
    private TextInputEditText confirmPasswordField;
    /**
     * theRegionSpinner picks the region; districtAllSpinner lists the districts for Western,
     * Eastern and Northern and is shown only for those regions.
     */
    Spinner theRegionSpinner,districtAllSpinner;
    //Utilities
    NetworkChecker networkChecker;
    ApiClient apiClient;
    private View progressView;
    private ProgressDialog progressDialog;

    /**
     * Filled by handleUserList with each listed user's name as key and id as value; a name seen
     * twice keeps the later id.
     */
    Map<String, String> userIds = new HashMap<String, String>();
    private LoginTask loginTask=null;
    /**
     * Refreshed from NetworkChecker in onCreate and again just before submitting.
     */
    Boolean connected=false;
    /**
     * Set only by an OK login reply; the user-list request sends token with its GET.
     */
    String token,userId;
    Map<String, String> extras = new HashMap<String, String>();

    /**
     * Posts the profile JSON built by submitProfile; the reply text goes to HandleProfileResponse,
     * which starts the credential step on success.
     */
    public class ProfileRegisterTask extends AsyncTask<Void, Void, String> {
        JSONObject profile;
        ProfileRegisterTask(JSONObject p){
            this.profile=p;
        }
        @Override
        protected String doInBackground(Void... voids) {
            //takes the payload and sends it to the url defined below
            return apiClient.post(profile,"androidprofile/register/","") ;
        }

        @Override
        protected void onPostExecute(String result) {
            // Cleared first, so the field is already null when HandleProfileResponse runs.
            profileTask=null;
            HandleProfileResponse(result);
        }

        @Override
        protected void onCancelled() {
            profileTask=null;
        }
    }


    /**
     * Sends a profile built from the strings the click handler last stored, so it must run after
     * that handler has read the form.
     */
    private void submitProfile(){
        JSONObject o=new JSONObject();
        try
        {
            o.put("username",username);
            o.put("farmer_name",farmerName);
            o.put("farm_district",district);
            o.put("farm_location",farmLocation);
            o.put("farm_name",farmName);
            // subFarms, farmAcreage and treeCount must hold integer text such as "12"; "" or
            // "2.5" is refused below before anything is sent. The trees field counts only while
            // it is shown (Coffee); hidden, 0 trees are sent.
            o.put("sub_farms",Integer.parseInt(subFarms));
            o.put("crop_grown",cropGrown);
            // A value past the int range, such as "3000000000", also throws NumberFormatException
            // and is refused the same way as "2.5".
            o.put("farm_acerage",Integer.parseInt(farmAcreage));
            // Example: crop Coffee with trees "150" sends 150; any other crop sends 0 even if the
            // hidden field still holds "abc", because that text is never parsed.
            o.put("number_of_trees",treesField.getVisibility()==View.VISIBLE ? Integer.parseInt(treeCount) : 0);
            o.put("msisdn",phoneNumber);
        } catch (JSONException e)
        {
            // A JSONException is only printed; the request is still sent with whatever keys were
            // added before it.
            e.printStackTrace();
        } catch (NumberFormatException e)
        {
            // Returning here leaves the progress view and dialog hidden, since they are turned on
            // only after the object is complete.
            Toast.makeText(getApplicationContext(),"Please Enter whole numbers for sub farms, acreage and trees",Toast.LENGTH_LONG).show();
            return;
        }
        progressView.setVisibility(View.VISIBLE);
        // The dialog stays up through both requests. It is hidden when the credential
        // registration returns OK, or when either request fails.
        progressDialog.show();
        // A new task object each time, since an AsyncTask can be executed only once.
        profileTask=new ProfileRegisterTask(o);
        profileTask.execute((Void) null);
    }


    /**
     * Second step, called only from HandleProfileResponse on an OK reply; it reads the username
     * and password stored by the click handler.
     */
    private void submitCredentials() {

        JSONObject o=new JSONObject();
        try
        {
            o.put("username",username);
            o.put("password",password);
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
        progressView.setVisibility(View.VISIBLE);
        // From here until the reply arrives, the non-null registerTask makes the register button
        // ignore further taps.
        registerTask=new RegisterTask(o);
        registerTask.execute((Void) null);
    }

    /**
     * Final step: on OK it opens LoginActivity and finishes this activity; any other status or an
     * unparsable reply hides the progress and shows a failure toast. Nothing is done for a null
     * reply.
     */
    public void HandleRegisterResponse(String s) {
        if (s!=null){
            JSONObject o= null;
            try {
                o = new JSONObject(s);
                // getString throws JSONException when "status" is absent. That is caught below,
                // where such a reply, like any status other than OK, fails as ERROR does.
                String status=o.getString("status").toString();
                ArrayList<String> messages =new ArrayList<>();
                if(status.equals("OK")){
                    progressView.setVisibility(View.GONE);
                    progressDialog.hide();
                    Toast.makeText(this,"Farmer Registration Successful: Please use your UserName to Login ",Toast.LENGTH_LONG).show();
                    Intent i = new Intent(RegisterActivity.this, LoginActivity.class);
                    startActivity(i);
                    // finish() removes this screen from the back stack, so Back from the login
                    // screen does not return to the filled form.
                    finish();

                }

                if(!status.equals("OK")){
                    progressView.setVisibility(View.GONE);
                    progressDialog.hide();
                    // If the reply has no "response" key, getString throws and the catch below
                    // shows the whole reply text instead, e.g. {"status":"ERROR"} gives "Farmer
                    // Registration Failed: {"status":"ERROR"}".
                    Toast.makeText(this,"Farmer Registration Failed: "+ o.getString("response"),Toast.LENGTH_LONG).show();
                }


            } catch (JSONException e) {
                e.printStackTrace();
                progressView.setVisibility(View.GONE);
                progressDialog.hide();
                Toast.makeText(this,"Farmer Registration Failed: "+ s,Toast.LENGTH_LONG).show();
            }

        }

    }


    /**
     * On OK the progress view is hidden and then shown again at once by submitCredentials. On
     * ERROR, or a reply without a status, the progress is hidden, the server's text is shown and
     * no credentials are sent.
     */
    public void HandleProfileResponse(String s){
        // A null reply does nothing here, so no credentials are sent.
        if (s!=null){
            JSONObject o= null;
            try {
                o = new JSONObject(s);
                String status=o.getString("status").toString();
                ArrayList<String> messages =new ArrayList<>();
                if(status.equals("OK")){
                    progressView.setVisibility(View.GONE);
                    submitCredentials();
                }

                if(!status.equals("OK")){
                    progressView.setVisibility(View.GONE);
                    progressDialog.hide();
                    // Same fallback as in HandleRegisterResponse: a missing "response" key sends
                    // control to the catch, which shows the raw reply.
                    Toast.makeText(this,"Farmer Profile Registration Failed: "+ o.getString("response"),Toast.LENGTH_LONG).show();
                }


            } catch (JSONException e) {
                e.printStackTrace();
                progressView.setVisibility(View.GONE);
                progressDialog.hide();
                Toast.makeText(this,"Farmer Profile Registration Failed: "+ s,Toast.LENGTH_LONG).show();
            }

        }

    }

    /**
     * Fetches the registered-user list and passes the reply to handleUserList.
     */
    public class UserListTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... voids) {
            // GET with the stored token, which is null until an OK login reply sets it.
            return apiClient.get("user/registerlist/",token) ;
        }

        @Override
        protected void onPostExecute(String result) {
            listTask=null;
            handleUserList(result);

        }

        @Override
        protected void onCancelled() {
            listTask=null;
        }
    }

    /**
     * Parses the reply as a JSON array of objects with "user" and "id" keys, records each pair in
     * userIds and shows each user name in a toast.
     */
    public void handleUserList(String s){
        DecimalFormat formatter = new DecimalFormat("#,###,###");
        try {
            JSONArray thr = new JSONArray(s);
            ArrayList<Map<String, String>> valueListInfo =new ArrayList<Map<String, String>>();
            ArrayList<String> valueListTots =new ArrayList<String>();
            // An element without "user" or "id" throws and ends the loop; pairs already put into
            // userIds stay there.
            for(int i=0;i<thr.length();i++){
                Map<String, String> datnum = new HashMap<String, String>();

                JSONObject js = thr.getJSONObject(i);


                String item=js.getString("user");
                userIds.put(js.getString("user"),js.getString("id"));
                // One long toast per user, so an array of three users queues three toasts.
                Toast.makeText(getApplicationContext(),item,Toast.LENGTH_LONG).show();
                datnum.put("item", item);
                valueListInfo.add(datnum);

            }

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            // Every other exception is also caught and only printed, so a bad reply leaves userIds
            // partly filled or unchanged.
            e.printStackTrace();
        }

    }

    /**
     * Posts loginPayload to the "login" path with an empty token argument; the reply goes to
     * HandleLoginResponse.
     */
    public class LoginTask extends AsyncTask<Void, Void, String> {
        JSONObject loginPayload;
        @Override
        protected String doInBackground(Void... voids) {
            return apiClient.post(loginPayload,"login","") ;
        }

        @Override
        protected void onPostExecute(String result) {
            loginTask=null;
            HandleLoginResponse(result);

        }

        @Override
        protected void onCancelled() {
            loginTask=null;
        }
    }

    /**
     * On an OK reply it stores token and user_id, then submits the profile five seconds later; an
     * ERROR reply shows the server's "response" text, and other statuses or a null reply do
     * nothing.
     */
    public void HandleLoginResponse(String s){

        if (s!=null){
            JSONObject o= null;
            try {
                o = new JSONObject(s);
                String status=o.getString("status").toString();
                ArrayList<String> messages =new ArrayList<>();
                if(status.equals("OK")){
                    // Read before the delay is posted: if user_id is missing, token keeps its new
                    // value, getString throws, the catch prints it and submitProfile is never
                    // scheduled.
                    token =o.getString("token");
                    userId=o.getString("user_id");
                    // The no-argument Handler binds to the calling thread's looper, the main
                    // thread here because onPostExecute runs there, so submitProfile runs on the
                    // UI thread.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            submitProfile();
                        }
                    }, 5000); // 5000 is the delay time in milliseconds.
                }

                if(status.equals("ERROR")){
                    Toast.makeText(this,"Failed: "+ o.getString("response"),Toast.LENGTH_LONG).show();
                }


            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

    }



    /**
     * Holds the division/district spinner pair; it is visible only while Central is the chosen
     * region.
     */
    LinearLayout districtLayout;

    TextView selectDistrictLabel;

    // UI references.
    View parentView;
    /**
     * regionSpinner lists the divisions and districtSpinner the districts of the chosen division.
     */
    Spinner districtSpinner,regionSpinner,cropsSpinner;

    /**
     * Snapshot of the form taken on each register tap; submitProfile and submitCredentials read
     * these rather than the views, so a delayed submit sends the values of the last tap.
     */
    String farmerName,phoneNumber,district,farmLocation,farmName,subFarms,cropGrown,farmAcreage,treeCount,username,password,confirmPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.registermain);
        // Keeps the soft keyboard closed when the form opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        networkChecker = new NetworkChecker(this);
        apiClient=new ApiClient(this);
        // Connectivity is read here for the alert, and again by the register button.
        connected=networkChecker.isConnected();
        // Failing here only shows an alert; the form still loads.
        if (!connected){
            apiClient.showAlert("Internet Required","Please turn on your Internet!");
        }
        parentView=findViewById(R.id.parentView);
        registerButton=findViewById(R.id.regme);
        progressView=findViewById(R.id.register_progress);

        selectDistrictLabel=findViewById(R.id.selectDistrictAll);
        districtLayout=findViewById(R.id.viewStub);
        //Declare EditText and Editable fields
         nameField=findViewById(R.id.rname);
         phoneField=findViewById(R.id.rtelephonenumber);
         farmLocationField=findViewById(R.id.farm_location);
         farmNameField=findViewById(R.id.farm_name);
         subFarmsField=findViewById(R.id.sub_farms);
         acreageField=findViewById(R.id.farm_acerage);
         treesField=findViewById(R.id.number_of_trees);
         usernameField=findViewById(R.id.username);
         passwordField=findViewById(R.id.password);
         confirmPasswordField=findViewById(R.id.confirm_password);

        theRegionSpinner=findViewById(R.id.theRegion);
        districtAllSpinner=findViewById(R.id.districtAll);
        regionSpinner=findViewById(R.id.region);
        districtSpinner=findViewById(R.id.district);




        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,R.array.default_crops, android.R.layout.simple_spinner_item);
        //Declare the progress dialog

        progressDialog =new ProgressDialog(this);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage("Registering...");
        //Declare and set up the default Crop Spinner
        cropsSpinner=findViewById(R.id.crops_grown);
        cropsSpinner.setAdapter(adapter);
        cropsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // Only an exact, case-sensitive match on "Coffee" shows the tree count field;
                // every other item hides it.
                if(!cropsSpinner.getSelectedItem().toString().equals("Coffee")){
                    treesField.setVisibility(View.GONE);
                }
                if(cropsSpinner.getSelectedItem().toString().equals("Coffee")){
                    treesField.setVisibility(View.VISIBLE);

                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                Toast.makeText(getApplicationContext(),cropsSpinner.getSelectedItem().toString(), Toast.LENGTH_LONG).show();
            }
        });

        //Declare the Region Spinner
        if (regionSpinner != null) {
            // Selections here reach the activity's onItemSelected under the id R.id.region.
            regionSpinner.setOnItemSelectedListener(this);
            String [] classNames=getResources().getStringArray(R.array.divisions);
            ArrayAdapter adapter3 = new ArrayAdapter(this,R.layout.spinner_layout,R.id.inflateRegion, classNames);
            regionSpinner.setAdapter(adapter3);
        }

        //Declare the Region Spinner
        if (theRegionSpinner != null) {
            theRegionSpinner.setOnItemSelectedListener(this);
            String [] classNames=getResources().getStringArray(R.array.theRegion);
            ArrayAdapter adapter3 = new ArrayAdapter(this,R.layout.spinner_layout,R.id.inflateRegion, classNames);
            theRegionSpinner.setAdapter(adapter3);
        }

        //Declare the all district Spinner
        if (districtAllSpinner != null) {
            districtAllSpinner.setOnItemSelectedListener(this);
            String [] classNames=getResources().getStringArray(R.array.theRegion);
            ArrayAdapter adapter3 = new ArrayAdapter(this,R.layout.spinner_layout,R.id.inflateRegion, classNames);
            theRegionSpinner.setAdapter(adapter3);
        }

        //Declare the district Spinner
        if (districtSpinner != null) {
            // Selections on districtSpinner reach onItemSelected too, but no branch there matches
            // its id, so they change nothing.
            districtSpinner.setOnItemSelectedListener(this);
            String [] classNames=getResources().getStringArray(R.array.theRegion);
            ArrayAdapter adapter3 = new ArrayAdapter(this,R.layout.spinner_layout,R.id.inflateRegion, classNames);
            districtSpinner.setAdapter(adapter3);
        }



        // Tap flow: clear old errors, copy the fields into the string snapshot, check the three
        // password inputs, then check connectivity and start submitProfile.
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //If there is no instance of the task already running
                if(registerTask!=null){return;}
                View focusView=null;

                //Reset errors.
                nameField.setError(null);
                phoneField.setError(null);
                farmLocationField.setError(null);
                farmNameField.setError(null);
                subFarmsField.setError(null);
                acreageField.setError(null);
                usernameField.setError(null);
                passwordField.setError(null);
                confirmPasswordField.setError(null);
                //Get all values in string
                farmerName=nameField.getText().toString();
                phoneNumber=phoneField.getText().toString();
                // Central shows the division/district pair (districtAllSpinner hidden); the other regions districtAllSpinner.
                district=(districtAllSpinner.getVisibility()==View.VISIBLE ? districtAllSpinner : districtSpinner).getSelectedItem().toString();
                farmLocation=farmLocationField.getText().toString();
                farmName=farmNameField.getText().toString();
                subFarms=subFarmsField.getText().toString();
                cropGrown=cropsSpinner.getSelectedItem().toString();
                farmAcreage=acreageField.getText().toString();
                treeCount=treesField.getText().toString();
                username=usernameField.getText().toString();
                password=passwordField.getText().toString();
                confirmPassword=confirmPasswordField.getText().toString();

                // Set to 0 or 1 by the username check, then only raised to 1 by the two checks
                // that follow.
                int field_Errors;
                //if user didn't enter USER NAME
                if (TextUtils.isEmpty(username)) {
                    Toast.makeText(getApplicationContext(),"Please Enter USER name",Toast.LENGTH_SHORT).show();
                    // focusView ends on the last empty input: with username and password both
                    // empty it is passwordField, and with the confirmation also empty it is
                    // confirmPasswordField.
                    focusView = usernameField;
                    field_Errors=1;
                } else {
                    field_Errors=0;
                }

                //if user didn't enter PASSWORD
                if (TextUtils.isEmpty(password)) {
                    Toast.makeText(getApplicationContext(),"Please Enter password",Toast.LENGTH_SHORT).show();
                    focusView = passwordField;
                    field_Errors=1;
                }

                //if user didn't confirm PASSWORD
                if (TextUtils.isEmpty(confirmPassword)) {
                    Toast.makeText(getApplicationContext(),"Please Confirm Password",Toast.LENGTH_SHORT).show();
                    focusView = confirmPasswordField;
                    field_Errors=1;
                }

                //checking if the passwords are equal
                if(!password.equals(confirmPassword)){
                    // The mismatch test runs before the error test, so password "" with
                    // confirmation "abc" shows only this toast and focuses nothing; two empty
                    // entries are equal and fall through to the focus step.
                    Toast.makeText(getApplicationContext(),"Password and Confirm password must be equal",Toast.LENGTH_LONG).show();
                }else{
                    if(field_Errors!=0){
                        // There was an error; don't attempt register and focus the last
                        // form field with an error.
                        focusView.requestFocus();
                    }

                    else{
                        //Final test for connectivity
                        connected=networkChecker.isConnected();
                        // A second connectivity check at submit time, since the network may have
                        // dropped after onCreate.
                        if(!connected){
                            apiClient.showAlert("Internet Connection","Internet is Required!");
                        }
                        else{

                            // Starts step one; the credential step follows from
                            // HandleProfileResponse.
                            submitProfile();

                        }

                    }

                }

            }
        });
    }

    //Asynctask for registering the user credentials. Pass an object of the form {username:"",password:""}
    public class RegisterTask extends AsyncTask<Void, Void, String> {
        /**
         * Holds the username and password built by submitCredentials.
         */
        JSONObject credentials;
        RegisterTask(JSONObject c){
            this.credentials=c;
        }
        @Override
        protected String doInBackground(Void... voids) {
            //takes the payload and sends it to the url defined below
            return apiClient.post(credentials,"user/register/","") ;
        }

        @Override
        protected void onPostExecute(String result) {
            // Cleared before handling, so after a failed registration the button can start a new
            // attempt.
            registerTask=null;
            HandleRegisterResponse(result);

        }

        @Override
        protected void onCancelled() {
            registerTask=null;
        }
    }


    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        // Dispatches on the view id of the spinner whose selection changed; ids other than region
        // and theRegion fall through untouched.
        int id = adapterView.getId();
        if (id == R.id.region) {
                String selectedItem = adapterView.getSelectedItem().toString();
                //For the case when the division rows have been selected
                if (selectedItem.equals("CBD")) {
                    // Each division branch loads the string array of the same name into
                    // districtSpinner; an item not listed here leaves the previous districts in
                    // place.
                    districtSpinner.setOnItemSelectedListener(this);
                    String[] classNames = getResources().getStringArray(R.array.CBD);
                    ArrayAdapter adapter5 = new ArrayAdapter(this, R.layout.district_spinner_layout, R.id.inflateDistrict, classNames);
                    districtSpinner.setAdapter(adapter5);
                }
                if (selectedItem.equals("Kawempe")) {
                    districtSpinner.setOnItemSelectedListener(this);
                    String[] classNames = getResources().getStringArray(R.array.Kawempe);
                    ArrayAdapter adapter5 = new ArrayAdapter(this, R.layout.district_spinner_layout, R.id.inflateDistrict, classNames);
                    districtSpinner.setAdapter(adapter5);
                }
                if (selectedItem.equals("Nakawa")) {
                    districtSpinner.setOnItemSelectedListener(this);
                    String[] classNames = getResources().getStringArray(R.array.Nakawa);
                    ArrayAdapter adapter5 = new ArrayAdapter(this, R.layout.district_spinner_layout, R.id.inflateDistrict, classNames);
                    districtSpinner.setAdapter(adapter5);
                }
                if (selectedItem.equals("Makindye")) {
                    districtSpinner.setOnItemSelectedListener(this);
                    String[] classNames = getResources().getStringArray(R.array.Makindye);
                    ArrayAdapter adapter5 = new ArrayAdapter(this, R.layout.district_spinner_layout, R.id.inflateDistrict, classNames);
                    districtSpinner.setAdapter(adapter5);
                }
                if (selectedItem.equals("Lubaga")) {
                    districtSpinner.setOnItemSelectedListener(this);
                    String[] classNames = getResources().getStringArray(R.array.Lubaga);
                    ArrayAdapter adapter5 = new ArrayAdapter(this, R.layout.district_spinner_layout, R.id.inflateDistrict, classNames);
                    districtSpinner.setAdapter(adapter5);
                }
                if (selectedItem.equals("Mukono")) {
                    districtSpinner.setOnItemSelectedListener(this);
                    String[] classNames = getResources().getStringArray(R.array.Mukono);
                    ArrayAdapter adapter5 = new ArrayAdapter(this, R.layout.district_spinner_layout, R.id.inflateDistrict, classNames);
                    districtSpinner.setAdapter(adapter5);
                }

                if (selectedItem.equals("Entebbe")) {
                    districtSpinner.setOnItemSelectedListener(this);
                    String[] classNames = getResources().getStringArray(R.array.Entebbe);
                    ArrayAdapter adapter5 = new ArrayAdapter(this, R.layout.district_spinner_layout, R.id.inflateDistrict, classNames);
                    districtSpinner.setAdapter(adapter5);
                }

        } else if (id == R.id.theRegion) {
                String selectedRegion = adapterView.getSelectedItem().toString();


                //For the case when the Region rows have been selected
                if (selectedRegion.equals("Western")) {

                        // Western, Eastern and Northern share one pattern: hide the
                        // division/district pair and fill districtAllSpinner with that region's
                        // array, which the click handler then reads because it is visible.
                        districtLayout.setVisibility(View.GONE);
                        districtAllSpinner.setVisibility(View.VISIBLE);
                        selectDistrictLabel.setVisibility(View.VISIBLE);
                        districtAllSpinner.setOnItemSelectedListener(this);
                        String[] classNames = getResources().getStringArray(R.array.Western);
                        ArrayAdapter adapter4 = new ArrayAdapter(this, R.layout.district_spinner_layout, R.id.inflateDistrict, classNames);
                        districtAllSpinner.setAdapter(adapter4);

                }
                if (selectedRegion.equals("Eastern")) {

                    districtLayout.setVisibility(View.GONE);
                    districtAllSpinner.setVisibility(View.VISIBLE);
                    selectDistrictLabel.setVisibility(View.VISIBLE);
                    districtAllSpinner.setOnItemSelectedListener(this);
                    String[] classNames = getResources().getStringArray(R.array.Eastern);
                    ArrayAdapter adapter4 = new ArrayAdapter(this, R.layout.district_spinner_layout, R.id.inflateDistrict, classNames);
                    districtAllSpinner.setAdapter(adapter4);

                }
                if (selectedRegion.equals("Northern")) {

                    districtLayout.setVisibility(View.GONE);
                    districtAllSpinner.setVisibility(View.VISIBLE);
                    selectDistrictLabel.setVisibility(View.VISIBLE);
                    districtAllSpinner.setOnItemSelectedListener(this);
                    String[] classNames = getResources().getStringArray(R.array.Northern);
                    ArrayAdapter adapter4 = new ArrayAdapter(this, R.layout.district_spinner_layout, R.id.inflateDistrict, classNames);
                    districtAllSpinner.setAdapter(adapter4);

                }
                if (selectedRegion.equals("Central")) {
                    // Central reverses this: the division/district pair is shown and
                    // districtAllSpinner hidden, so the click handler reads districtSpinner.
                    districtLayout.setVisibility(View.VISIBLE);
                    districtAllSpinner.setVisibility(View.GONE);
                    selectDistrictLabel.setVisibility(View.GONE);
                    regionSpinner.setOnItemSelectedListener(this);
                    // regionSpinner is refilled with the divisions array, the same one it got in
                    // onCreate.
                    String[] classNames = getResources().getStringArray(R.array.divisions);
                    ArrayAdapter adapter3 = new ArrayAdapter(this, R.layout.district_spinner_layout, R.id.inflateDistrict, classNames);
                    regionSpinner.setAdapter(adapter3);
                }

        }

    }

    /**
     * A cleared selection leaves the form as it is.
     */
    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }
}
