package com.veldevik.veldevik.todos;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.r0adkll.slidr.Slidr;
import com.veldevik.veldevik.R;
import com.veldevik.veldevik.api.ApiClient;
import com.veldevik.veldevik.api.NetworkChecker;
import com.veldevik.veldevik.api.UserPrefs;
import com.toptoche.searchablespinnerlibrary.SearchableSpinner;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddTodoActivity extends AppCompatActivity {
    com.pddstudio.preferences.encrypted.EncryptedPreferences prefs;
    Map<String, String> scratchMap = new HashMap<>();
    Button saveButton;
    EditText nameEdit, startDateEdit, endDateEdit;
    NetworkChecker connectionChecker;
    /**
     * Set once in onCreate; the save handler checks this value and does not test the connection
     * again.
     */
    Boolean isOnline = false;
    /**
     * Both date pickers share this calendar, so each picker opens on the date last picked in
     * either field, and each listener overwrites it.
     */
    Calendar calendar = Calendar.getInstance();
    ProgressBar progressBar;
    ScrollView scrollView;
    /**
     * Maps each objective title shown in the spinner to its server id; populateObjectives fills it
     * and the save handler reads it.
     */
    Map<String, String> objectiveIds = new HashMap<>();
    String todoName, startDate, endDate, selectedObjective, loginName;
    Map<String, String> extraValues = new HashMap<>();
    TextView codeLabel;
    ApiClient apiClient;
    private LoadObjectivesTask loadObjectivesTask = null;
    SearchableSpinner objectiveSpinner;
    private String authToken;
    SaveTodoTask saveTask;

    /**
     * Writes the shared calendar's date into the start field as a four-digit year, then two-digit
     * month and day, joined by hyphens; Locale.US keeps the digits ASCII whatever the device
     * locale.
     */
    private void updateStartDateField() {
        String myFormat = "yyyy-MM-dd";
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);
        startDateEdit.setText(sdf.format(calendar.getTime()));
    }

    /**
     * Uses the same format as the start field, but writes to the due-date field.
     */
    private void updateEndDateField() {
        String myFormat = "yyyy-MM-dd";
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);
        endDateEdit.setText(sdf.format(calendar.getTime()));
    }

    /**
     * Parses the reply as a JSON array of objects with title and id, then rebuilds the spinner
     * with a placeholder first, followed by every title in reply order. Two objectives with the
     * same title both appear in the spinner, but objectiveIds keeps only the later one's id. A
     * parse error is printed and no adapter is set, so the save handler sees no real selection.
     */
    public void populateObjectives(String response) {
        String id, title;
        DecimalFormat f = new DecimalFormat("#,###,###");

        try {
            JSONArray jsonArray = new JSONArray(response);
            ArrayList<HashMap<String, String>> items = new ArrayList<>();
            List<String> spinnerArray = new ArrayList<String>();
            // The save handler compares against this placeholder at position 0, so the two strings
            // must stay identical.
            spinnerArray.add("Select Objective");


            for (int i = 0; i < jsonArray.length(); i++) {
                HashMap<String, String> map = new HashMap<>();
                JSONObject objective = jsonArray.getJSONObject(i);
                title = objective.getString("title");
                id = objective.getString("id");
                objectiveIds.put(title,id);
                spinnerArray.add(title);
                map.put("title", title);
                items.add(map);
            }


            ArrayAdapter<String> adapter =new ArrayAdapter<String>(this, R.layout.goalviewtext, spinnerArray);

            adapter.setDropDownViewResource(R.layout.goalviewtext);
            objectiveSpinner.setAdapter(adapter);
            objectiveSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    Object item = parent.getItemAtPosition(position);
                    String type = parent.getItemAtPosition(position).getClass().getName();

                }
                @Override
                public void onNothingSelected(AdapterView<?> parent) {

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
        setContentView(R.layout.activity_add_todo);
        Slidr.attach(this);


        startDateEdit = findViewById(R.id.editStartDate);
        endDateEdit = findViewById(R.id.editEndDate);

        final DatePickerDialog.OnDateSetListener startDateListener = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                // DatePicker reports months counting from 0, as Calendar.MONTH does, so the values
                // pass straight through.
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, monthOfYear);
                calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                updateStartDateField();
            }

        };

        startDateEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // hide the keyboard before showing the picker
                if (view != null) {
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
                new DatePickerDialog(AddTodoActivity.this, startDateListener, calendar
                        .get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });


        final DatePickerDialog.OnDateSetListener endDateListener = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, monthOfYear);
                calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                updateEndDateField();
            }

        };

        endDateEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // hide the keyboard before showing the picker
                if (view != null) {
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
                new DatePickerDialog(AddTodoActivity.this, endDateListener, calendar
                        .get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });


        // Keeps the soft keyboard hidden when the window gains focus, so it does not cover the
        // form on arrival.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        progressBar = findViewById(R.id.progressBid1);
        scrollView = findViewById(R.id.scrollViewbid);

        final Toolbar toolbar = findViewById(R.id.toolbar2);
        setSupportActionBar(toolbar);

        TextView title = toolbar.findViewById(R.id.toolbar_title);

        connectionChecker = new NetworkChecker(this);
        apiClient = new ApiClient(this);
        isOnline = connectionChecker.isConnected();

        loginName = UserPrefs.getLoginName(this);
        // Init Preference Store
        prefs = new com.pddstudio.preferences.encrypted.EncryptedPreferences.Builder(this).withEncryptionPassword(loginName).build();
        authToken = prefs.getString("PP_TOKEN", "");

        saveButton = findViewById(R.id.btnSave);

        nameEdit = findViewById(R.id.editName);
        nameEdit.clearFocus();

        codeLabel = findViewById(R.id.textViewCode);


        objectiveSpinner = findViewById(R.id.spinnerobjective);
        objectiveSpinner.setTitle("Select objective");
        objectiveSpinner.setPositiveButton("OK");

        Calendar c = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        String formattedDate = df.format(c.getTime());



        // Objectives load asynchronously; until the reply arrives the spinner has no adapter, and
        // a save attempt is refused as having no objective.
        loadObjectivesTask = new LoadObjectivesTask();
        loadObjectivesTask.execute((Void)null);

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                todoName = nameEdit.getText().toString();
                startDate = startDateEdit.getText().toString();
                endDate = endDateEdit.getText().toString();
                // With no objectives loaded the spinner is empty, which counts as none selected.
                selectedObjective = objectiveSpinner.getSelectedItem() == null ? "Select Objective"
                        : objectiveSpinner.getSelectedItem().toString();

                boolean cancel = false;
                View focusView = null;

                // The objective is checked first, then the name, and checking stops at the first
                // failure, so a click with neither shows only the objective toast.
                if (selectedObjective.equals("Select Objective")){
                    Toast.makeText(getApplicationContext(),"Please Select Objective", Toast.LENGTH_LONG).show();
                    cancel = true;
                    focusView = objectiveSpinner;
                }else if (TextUtils.isEmpty(todoName)) {
                    nameEdit.setError(getString(R.string.error_field_required));
                    focusView = nameEdit;
                    cancel = true;
                }

                if (cancel) {
                    focusView.requestFocus();
                } else {
                    // When offline, only an alert is shown and the typed form is left as it is.
                    if (!isOnline) {
                        apiClient.showAlert("Internet Connection", "Internet is Required!");
                    }

                    else {
                        JSONObject object = new JSONObject();

                        try {
                            // The server field objective_name receives the id looked up by title,
                            // not the title itself; past validation the lookup finds a match,
                            // because populateObjectives puts every non-placeholder title into the
                            // map.
                            object.put("objective_name", objectiveIds.get(selectedObjective));
                            object.put("todo_name", todoName);
                            object.put("start_date", startDate);
                            object.put("due_date", endDate);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // The form is hidden behind the progress bar until SaveTodoTask finishes
                        // or is cancelled, which prevents a second tap on save.
                        progressBar.setVisibility(View.VISIBLE);
                        scrollView.setVisibility(View.GONE);

                        saveTask = new SaveTodoTask(object);
                        saveTask.execute((Void) null);
                    }
                }

            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (item.getItemId()) {
            // The toolbar's up arrow just closes this screen and returns to whatever launched it.
            case android.R.id.home:
                AddTodoActivity.this.finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

    }


    /**
     * Runs the objectives GET on a background thread and hands the reply to populateObjectives on
     * the UI thread.
     */
    public class LoadObjectivesTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {

            return apiClient.get("objectives/view/", authToken);
        }

        @Override
        protected void onPostExecute(final String result) {
            loadObjectivesTask = null;
            // The form is shown whatever the reply held, including a body that populateObjectives
            // cannot parse.
            progressBar.setVisibility(View.GONE);
            scrollView.setVisibility(View.VISIBLE);
            populateObjectives(result);
        }

        @Override
        protected void onCancelled() {
            loadObjectivesTask = null;

        }
    }

    /**
     * Posts the prepared payload to the add endpoint in the background; the result string decides
     * between closing the screen and showing the server's message.
     */
    public class SaveTodoTask extends AsyncTask<Void, Void, String> {

        JSONObject payload;

        SaveTodoTask(JSONObject obj) {
            this.payload = obj;
        }
        @Override
        protected String doInBackground(Void... params) {

            return apiClient.post(payload, "todos/add/", authToken);

        }

        @Override
        protected void onPostExecute(final String result) {

            saveTask = null;

            // Success means the lower-cased reply contains "success", e.g. a body with "Success"
            // in a status field. Any other reply is shown raw in a toast and the form comes back
            // for another try.
            if(result.toLowerCase().contains("success")) {
                Toast.makeText(getApplicationContext(), "Todo created", Toast.LENGTH_LONG).show();

                Intent intent = new Intent(AddTodoActivity.this,todosListActivity.class);
                startActivity(intent);
                finish();


            } else {
                Toast.makeText(getApplicationContext(), result, Toast.LENGTH_LONG).show();
            }

            progressBar.setVisibility(View.GONE);
            scrollView.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onCancelled() {
            saveTask = null;
            progressBar.setVisibility(View.GONE);
            scrollView.setVisibility(View.VISIBLE);
        }
    }

}
