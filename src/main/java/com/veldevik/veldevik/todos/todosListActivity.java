package com.veldevik.veldevik.todos;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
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

public class todosListActivity extends AppCompatActivity implements
        SearchView.OnQueryTextListener {

    com.pddstudio.preferences.encrypted.EncryptedPreferences prefs;

    ProgressBar progressBar;
    ListView listView;
    TodoAdapter adapter;
    ApiClient apiHelper;
    private LoadTodosTask loadTodosTask = null;
    private String authToken;
    String loginName;

    public void populateTodos(String response) {
        String status, dueDate, todoName;
        DecimalFormat f = new DecimalFormat("#,###,###");

        try {
            JSONArray jsonArray = new JSONArray(response);
            ArrayList<HashMap<String, String>> items = new ArrayList<HashMap<String, String>>();

            for (int i = 0; i < jsonArray.length(); i++) {
                HashMap<String, String> map = new HashMap<String, String>();
                JSONObject todo = jsonArray.getJSONObject(i);
                todoName = todo.getString("todo_name");
                status = todo.getString("todo_status");
                dueDate = todo.getString("due_date");

                SimpleDateFormat originalFormat = new SimpleDateFormat("yyyy-MM-dd");
                Date date = originalFormat.parse(dueDate); // converts to Date


                SimpleDateFormat targetFormat = new SimpleDateFormat("EEEE, MMM dd yyyy");
                dueDate = targetFormat.format(date); // in the format specified

                map.put("todo_name", todoName);
                map.put("todo_status", status);
                map.put("due_date", dueDate);

                items.add(map);

            }
            adapter = new TodoAdapter(this, items);
            listView.setAdapter(adapter);
            // Turns off the ListView's own type-to-filter; searching works only through the
            // toolbar SearchView and the adapter's filter.
            listView.setTextFilterEnabled(false);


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

        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        progressBar = findViewById(R.id.progressBid);
        ActionBar actionBar = getSupportActionBar();
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        actionBar.setTitle("Todos");
        actionBar.show();

        loginName = UserPrefs.getLoginName(this);
        // Init Preference Store
        prefs = new com.pddstudio.preferences.encrypted.EncryptedPreferences.Builder(this).withEncryptionPassword(loginName).build();

        // Reads the token under the same login-name password setup as the add screen; an empty
        // string comes back when none is stored.
        authToken = prefs.getString("PP_TOKEN", "");

        listView = findViewById(R.id.listViewExpense);
        apiHelper = new ApiClient(this);

        loadTodosTask = new LoadTodosTask();
        loadTodosTask.execute((Void)null);

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // This list stays in the back stack; after a successful save, the add screen opens
                // a fresh list on top.
                Intent intent = new Intent(todosListActivity.this, AddTodoActivity.class);
                startActivity(intent);
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.expense_menu, menu);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();
        if (null != searchView) {
            // Links the SearchView to this activity's searchable configuration, taken from the
            // search service.
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

        }

        MenuItem searchMenuItem = menu.findItem(R.id.search);
        if (searchMenuItem != null) {
            searchView = (SearchView) searchMenuItem.getActionView();
        }
        searchView.setSubmitButtonEnabled(true);
        searchView.setOnQueryTextListener(this);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (item.getItemId()) {
            case android.R.id.home:
                todosListActivity.this.finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

    }

    /**
     * Called on every keystroke; each call filters from the full list, so deleting characters
     * widens the result again.
     */
    public boolean onQueryTextChange(String newText) {
        // the list may not be loaded yet
        if (adapter != null) {
            adapter.getFilter().filter(newText);
        }
        return true;
    }

    /**
     * Returning false leaves submission to the SearchView's default handling.
     */
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    public class LoadTodosTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {

            return apiHelper.get("todos/view", authToken);
        }

        @Override
        protected void onPostExecute(final String result) {
            loadTodosTask = null;
            progressBar.setVisibility(View.GONE);
            populateTodos(result);
        }

        @Override
        protected void onCancelled() {
            loadTodosTask = null;
            progressBar.setVisibility(View.GONE);
        }
    }

}
