package com.veldevik.veldevik.activities;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.drawerlayout.widget.DrawerLayout;

import com.daimajia.slider.library.Tricks.ViewPagerEx;
import com.github.omadahealth.lollipin.lib.PinCompatActivity;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.onesignal.OneSignal;
import com.pddstudio.preferences.encrypted.EncryptedPreferences;
import com.veldevik.veldevik.R;
import com.veldevik.veldevik.api.ApiClient;
import com.veldevik.veldevik.api.UserPrefs;
import com.veldevik.veldevik.businesscollectionspdtn.businessscan2paycollectionspdtnListActivity;
import com.veldevik.veldevik.businesscollectionspdtn.businesstap2paycollectionspdtnListActivity;
import com.veldevik.veldevik.businessdashboardpdtn.businessdashboardpdtnListActivity;
import com.veldevik.veldevik.businesswallet.businesswalletListActivity;
import com.veldevik.veldevik.pinmgt.CustomPinActivity;
import com.veldevik.veldevik.scan2paypdtn.scan2paypdtnBusinessDuties;
import com.veldevik.veldevik.schoolpaymentspdtn.schoolpaymentstap2paypdtnListActivity;
import com.veldevik.veldevik.tap2donatepdtn.tap2donatepdtnListActivity;
import com.veldevik.veldevik.tap2paypdtn.tap2paypdtnBillPaymentsListActivity;
import com.veldevik.veldevik.tap2paypdtn.tap2paypdtnDataAirtimeListActivity;
import com.veldevik.veldevik.tap2paypdtn.tap2paypdtnListActivity;
import com.veldevik.veldevik.tap2paypdtn.tap2paypdtnListActivityUtilityPayments;
import com.veldevik.veldevik.tap2paypdtn.tap2paypdtnListActivityschools;
import com.veldevik.veldevik.tap2paypdtn.tap2paypdtnWalletTopUpActivity;
import com.veldevik.veldevik.userdashboardpdtn.userdashboardpdtnListActivity;
import com.veldevik.veldevik.userdonationspdtn.userdonationstap2paypdtnListActivity;
import com.veldevik.veldevik.userpaymentspdtn.userpaymentsscan2paypdtnListActivity;
import com.veldevik.veldevik.userpaymentspdtn.userpaymentstap2paypdtnListActivity;

import java.net.URISyntaxException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import de.cketti.mailto.EmailIntentBuilder;
import es.dmoral.toasty.Toasty;

/**
 * Extends the PIN-locking base activity and implements the slider page listener. The three page
 * callbacks below are empty, so page changes have no effect here.
 */
public class MainActivity extends PinCompatActivity implements ViewPagerEx.OnPageChangeListener {

    /**
     * Created lazily by showLoading and reused afterward. It stays null until the first
     * showLoading call, which is why hideLoading checks for null.
     */
    ProgressDialog loadingDialog;

    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    private Toolbar toolbar;

    private String userFirstName;
    private String userLastName;
    private String phoneNumber;
    private String msisdn;

    /**
     * Read from encrypted preferences under PP_TOKEN in onCreate and loadSession. An absent entry
     * yields the empty string, and all four request tasks send whatever value is here.
     */
    private String token;
    ApiClient apiClient;
    /**
     * Opened with the current login name as its encryption password, and rebuilt on every load.
     */
    EncryptedPreferences tokenStore;

    private TextView navNameText;
    private TextView loginNameText;
    private ImageView navImage;
    /**
     * Set to true once in onCreate and never cleared in this class. While it is true, connectivity
     * broadcasts and onRestart call loadSession.
     */
    private Boolean exited = false;
    private Boolean loaded ;
    private TextView versionText;
    private TextView copyrightText;

    AppUpdateDialog updateDialog;
    private FirebaseAuth firebaseAuth;
    private FirebaseFirestore firestore;
    FirebaseRemoteConfig remoteConfig;

    Resources resources;
    Context localizedContext;

    private String firebaseMessage;

    /**
     * Each task sets its own reference back to null when it finishes or is cancelled. A repeated
     * loadSession points these fields at the newest tasks.
     */
    private UserDetailTask userDetailTaskRef = null;
    private WalletTask walletTaskRef = null;
    private ServiceStatusTask serviceStatusTaskRef = null;
    private InterswitchStatusTask interswitchTaskRef = null;

    String accountPhone;
    String userId;
    /**
     * Balance text exactly as the wallet reply sent it. The top-up, airtime and bill handlers read
     * it, and it is null until the first wallet reply is parsed.
     */
    String walletBalance;
    String image;
    String firstName;
    String lastName;
    String organization;
    String whatsappContact;
    String copyright;

    /**
     * Account flags are kept as the text of the JSON values and compared case-insensitively with
     * "true".
     */
    String isBusiness;
    String isCustomer;
    String isSandbox;
    String isProduction;
    String isSemiProduction;
    String aggregatorName;

    NavigationView navigationView;
    ProgressBar progressHome;
    ImageButton airtimePayButton, yakaPayButton, schoolPayButton, nationalPayButton, donateButton, supportChatButton, addMoneyButton;
    TextView walletTextView;
    private Button viewOtherButton;
    private CardView otherCard;
    private ImageView headerSeparator;

    /**
     * Boxed so that null means no reply yet. serviceAvailable is tested with Boolean.TRUE.equals,
     * which treats null as unavailable.
     */
    Boolean airtimeEnabled, dataEnabled, payTvEnabled, yakaEnabled, postpaidEnabled, nwscEnabled, serviceAvailable;

    BroadcastReceiver networkReceiver;

    String languageName, languageCode;


    final Handler handler = new Handler();
    /**
     * Realtime database node "message"; the listener attached in onCreate copies its value into
     * firebaseMessage.
     */
    FirebaseDatabase firebaseDatabase = FirebaseDatabase.getInstance();
    DatabaseReference messageRef = firebaseDatabase.getReference("message");

    /**
     * Example with contact 12345: omitPlus true gives "12345" and false gives "phone=12345". A
     * null or empty contact gives "" in both cases.
     */
    private String buildPhoneParam(boolean omitPlus) {
        if (whatsappContact == null || whatsappContact.length() == 0)
            return "";
        return (omitPlus ? "" : "phone=") + whatsappContact;
    }

    /**
     * The dialog is built once and made non-cancellable, so back and outside taps cannot dismiss
     * it. Later calls only show it again.
     */
    private void showLoading(){
        if(loadingDialog == null) {
            loadingDialog = new ProgressDialog(this);
            loadingDialog.setMessage("Loading. Please wait...");
            loadingDialog.setIndeterminate(false);
            loadingDialog.setCancelable(false);
        }
        loadingDialog.show();
    }

    /**
     * Dismisses only when the dialog exists and is showing, so a call made before showLoading does
     * nothing.
     */
    private void hideLoading(){
        if(loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    @Override
    public void onPageSelected(int position) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageScrollStateChanged(int position) {

    }

    /**
     * Opens this app's store page through the market scheme. If no installed app handles that
     * scheme, ActivityNotFoundException becomes an error toast and nothing else opens.
     */
    private void openPlayStore() {

        //code to redirect to playstore app
        Uri uri = Uri.parse("market://details?id=" + getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            Toasty.error(this, "Unable to locate app in Market", Toast.LENGTH_LONG, true).show();
        }
    }

    private void openWhatsApp() { //Takes the phone number of WhatsApp admin and redirects the user to chat on WhatsApp
        try {
            String phoneParam = buildPhoneParam(true) + "@s.whatsapp.net";
            Intent intent2 = new Intent(Intent.ACTION_MAIN);
            intent2.setComponent(new ComponentName("com.whatsapp", "com.whatsapp.Conversation"));
            intent2.putExtra("jid", phoneParam);
            intent2.putExtra("displayname", "+" + buildPhoneParam(true));
            Intent sendIntent = Intent.parseUri("whatsapp://send/?" + buildPhoneParam(false), 0);
            startActivity(sendIntent);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        } catch (android.content.ActivityNotFoundException ex) {
            Toasty.error(this, "You have to install whatsapp to open chat directly", Toast.LENGTH_SHORT, true).show();
        }
    }

    /**
     * Only the first character changes, using the default locale: "john" becomes "John" and "mary
     * ann" becomes "Mary ann". A null or empty input comes back unchanged.
     */
    public String capitalize(String text) {//Capitalizes the first letter of the name
        if (text == null || text.length() == 0) {
            return text;
        }
        return text.substring(0, 1).toUpperCase() + text.substring(1);
    }

    /**
     * The remote value wins unless it is empty; otherwise the default from the map is cast to
     * String. A key absent from the map therefore returns null. Example: an empty remote
     * update_title gives "Update Available".
     */
    public String getConfigString(String key, HashMap<String, Object> defaultValues) { //Fetches strings from firebase remote configs
        String remoteString = remoteConfig.getString(key);
        if(TextUtils.isEmpty(remoteString)){
            return (String) defaultValues.get(key);
        } else {
            return remoteString;
        }
    }

    public void checkForUpdate() { //Checks from firebase remote configs if there is a higher version code to update the app.

        HashMap<String, Object> firebaseDefaults = new HashMap<>();
        firebaseDefaults.put("update_title", "Update Available");
        firebaseDefaults.put("update_description", "A new version of the application is available please click below to update the latest version.");
        firebaseDefaults.put("force_update_version", "160010402");
        firebaseDefaults.put("latest_version", "160010402");

        remoteConfig = FirebaseRemoteConfig.getInstance();
        remoteConfig.setConfigSettings(new FirebaseRemoteConfigSettings.Builder().setDeveloperModeEnabled(false).build());
        // Defaults are registered before the fetch, so getString still returns them when nothing
        // has been fetched or activated.
        remoteConfig.setDefaults(firebaseDefaults);

        // fetch reuses values cached within this many seconds instead of contacting the server
        // again.
        long cacheExpiration = 14400; // 4 hours in seconds.
        remoteConfig.fetch(cacheExpiration).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (task.isSuccessful()) {
                    // Makes the just-fetched values visible to getString. Without this step the
                    // reads below would see the previously active set.
                    remoteConfig.activateFetched();
                    String title = getConfigString("update_title", firebaseDefaults);
                    String description = getConfigString("update_description", firebaseDefaults);
                    // Both version values go through Integer.parseInt, so the remote strings must
                    // be decimal integers within int range.
                    int force_update_version = Integer.parseInt(getConfigString("force_update_version", firebaseDefaults));
                    int latest_version = Integer.parseInt(getConfigString("latest_version", firebaseDefaults));

                    // The dialog appears only when the remote latest_version is greater than this
                    // fixed constant. The default equals the constant, so with no remote value the
                    // check 160010402 > 160010402 is false and nothing is shown.
                    if(latest_version > 160010402) {
                        updateDialog = new AppUpdateDialog(MainActivity.this, title, description, false);
                        // Non-cancellable, so back and outside taps leave the prompt on screen.
                        updateDialog.setCancelable(false);
                        updateDialog.show();
                        Window window = updateDialog.getWindow();
                        assert window != null;
                        // The size is set after show() so the window exists. It then spans the
                        // full width and wraps its content height.
                        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    }
                }
            }
        });
    }

    /**
     * Filled by UserDetailTask. Sets the account fields that the collection drawer items pass on,
     * and hides the home progress bar for customer or business accounts.
     */
    public void parseUserDetails(String json) { //Takes the details from the user detail API and stores them in the variables below

        final DecimalFormat format = new DecimalFormat("#,###,###");

        try {
            // Parsing json
            JSONArray data = new JSONArray(json);
            // Store accounts in a list
            ArrayList<HashMap<String, String>> accountsList = new ArrayList<>();
                // looping through all accounts
                for (int i = 0; i < data.length(); i++) {
                    HashMap<String, String> map = new HashMap<>();
                    JSONObject c = data.getJSONObject(i);

                    // Every element overwrites the same fields, so with several accounts the last
                    // element's id, organization and flags remain. A missing key throws
                    // JSONException and ends the loop, keeping values stored from earlier
                    // elements.
                    userId = c.getString("id");
                    organization = c.getString("organization");
                    image = c.getString("image");
                    firstName = c.getString("first_name");
                    lastName = c.getString("last_name");
                    // getString returns a JSON boolean as "true" or "false", so these flags work
                    // whether the server sends booleans or strings.
                    isBusiness = c.getString("is_business");
                    isCustomer = c.getString("is_customer");
                    isSandbox = c.getString("is_sandbox");
                    isProduction = c.getString("is_production");
                    isSemiProduction = c.getString("is_semi_production");

                    map.put("image", image);
                    map.put("id", userId);
                    map.put("is_customer", isCustomer);
                    map.put("is_business", isBusiness);

                    // adding HashMap to ArrayList
                    accountsList.add(map);
                }

                // The progress bar hides when the last account is a customer or a business. On a
                // first reply with an empty array, isCustomer is still null; the
                // NullPointerException lands in the generic catch and the bar stays visible.
                if(isCustomer.equalsIgnoreCase("true")) {
                    isProduction.equalsIgnoreCase("true");
                    progressHome.setVisibility(View.GONE);
                }
                if(isBusiness.equalsIgnoreCase("true")) {
                    isProduction.equalsIgnoreCase("true");
                    progressHome.setVisibility(View.GONE);
                }

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs the load again after reconnects and onRestart. Without a login it opens LoginActivity
     * and finishes. Otherwise it reopens the token store and starts the service-status,
     * aggregator-status and wallet tasks, but not the user-detail task, so the account fields keep
     * their earlier values.
     */
    public void loadSession() { //check if user is logged in and launch login page

        if (!UserPrefs.isLoggedIn(this)) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        } else {
            accountPhone = UserPrefs.getLoginName(this);
            // The current login name is the password for the encrypted token store.
            tokenStore = new EncryptedPreferences.Builder(this).withEncryptionPassword(accountPhone).build();
            token = tokenStore.getString("PP_TOKEN", "");
            apiClient = new ApiClient(this);

            // On AsyncTask's default serial executor these run one at a time in submission order,
            // so the wallet reply is parsed after both status replies.
            serviceStatusTaskRef = new MainActivity.ServiceStatusTask();
            serviceStatusTaskRef.execute((Void) null);

            interswitchTaskRef = new MainActivity.InterswitchStatusTask();
            interswitchTaskRef.execute((Void) null);

            walletTaskRef = new MainActivity.WalletTask();
            walletTaskRef.execute((Void) null);
        }
    }

    /**
     * Shows the balance string as sent, prefixed with "UGX ". With several wallet entries, each
     * one overwrites the last, so the final entry is what stays on screen. An empty array leaves
     * the loading dialog up, because only this loop and a failed request dismiss it.
     */
    public void parseWalletBalance(String json) { //Takes the wallet details from the API and shows the balance

        final DecimalFormat format = new DecimalFormat("#,###,###");

        try {
            // Parsing json
            JSONArray data = new JSONArray(json);
            ArrayList<HashMap<String, String>> walletList = new ArrayList<>();
            // looping through all wallets
            for (int i = 0; i < data.length(); i++) {
                HashMap<String, String> map = new HashMap<>();
                JSONObject c = data.getJSONObject(i);

                // getString returns a numeric balance as its plain text. For example, a whole
                // number 15000 shows as "UGX 15000", with no grouping separators added.
                walletBalance = c.getString("current_balance");

                walletTextView.setText("UGX "+ walletBalance);
                hideLoading();
                JSONObject properties = new JSONObject();
                try {
                    properties.put("wallet_balance", walletBalance);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The tag is sent once per element, so with several wallets the last balance is
                // the tag left on the push profile.
                OneSignal.sendTags(properties);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // A request that never reached the server ("Error: ..." from ApiClient) keeps the
            // session; only a server reply that is not the wallet list logs the user out.
            if (json.startsWith("Error: ")) {
                hideLoading();
                return;
            }
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit();
            editor.clear();
            editor.commit();
            startActivity(new Intent(this, LoginActivity.class));
            finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //Takes the status of services API
    public void parseServiceStatus(String json) {
        final DecimalFormat format = new DecimalFormat("#,###,###");

        try {
            JSONObject json_response = new JSONObject(json.toString());

            serviceAvailable = json_response.getBoolean("status");
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //Takes the status of interswitch services API
    public void parseInterswitchStatuses(String json) {

        final DecimalFormat format = new DecimalFormat("#,###,###");

        try {
            // Parsing json
            JSONArray data = new JSONArray(json);

            // Names match case-insensitively, so a lower-case spelling of a listed name still sets
            // its flag. Unknown names are ignored, a repeated name keeps the last status, and a
            // flag with no entry in the reply keeps its earlier value.
            for (int i = 0; i < data.length(); i++) {
                JSONObject c = data.getJSONObject(i);
                // A missing aggregator_name or status throws JSONException and stops the loop.
                // Flags set by earlier entries stay as set.
                aggregatorName = c.getString("aggregator_name");

                if(aggregatorName.equalsIgnoreCase("INTERSWITCH AIRTIME")) {
                    airtimeEnabled = c.getBoolean("status");
                }
                if(aggregatorName.equalsIgnoreCase("INTERSWITCH DATA")) {
                    dataEnabled = c.getBoolean("status");
                }
                if(aggregatorName.equalsIgnoreCase("INTERSWITCH PAY TV")) {
                    payTvEnabled = c.getBoolean("status");
                }
                if(aggregatorName.equalsIgnoreCase("INTERSWITCH Yaaka")) {
                    yakaEnabled = c.getBoolean("status");
                }
                if(aggregatorName.equalsIgnoreCase("INTERSWITCH Postpaid")) {
                    postpaidEnabled = c.getBoolean("status");
                }
                if(aggregatorName.equalsIgnoreCase("INTERSWITCH NWSC")) {
                    nwscEnabled = c.getBoolean("status");
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Request code 11 starts a fresh MainActivity and finishes this one, so onCreate reloads
     * everything. Other request codes and every result code are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) { //Restarts the activity for request code 11
        super.onActivityResult(requestCode, resultCode, data);
        switch(requestCode) {
            case(11) : {
                startActivity(new Intent(this, MainActivity.class));
                finish();
                break;
            }
        }
    }

    @Override
    public void onBackPressed() {//Hides the other services card, or closes the activity
        // The first back press while the card is open only collapses it and brings back its
        // button. The next press finishes the activity.
        if(otherCard.getVisibility() == View.VISIBLE){
            otherCard.setVisibility(View.GONE);
            viewOtherButton.setVisibility(View.VISIBLE);
        } else {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_activity_main44);

        // The same connectivity check runs again in onRestart, onResume and the network receiver.
        InternetConnectionChecker internetObject = new InternetConnectionChecker(this);
        internetObject.showNoInternetDialog();

        versionText = findViewById(R.id.textViewVersion);
        copyrightText = findViewById(R.id.textViewppCopyright);

        //Shows the current version name
        try {
            PackageInfo pinfo = getApplicationContext().getPackageManager().getPackageInfo(getPackageName(), 0);
            String versionName = pinfo.versionName;
            versionText.setText("Version: "+versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // The dialog goes up before any request starts. Only the wallet-reply handling and
        // onDestroy take it down.
        showLoading();
        checkForUpdate();
        // From this point on, reconnect broadcasts and onRestart call loadSession.
        exited = true;

        //Reads the message value from the realtime database
        messageRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                firebaseMessage = dataSnapshot.getValue(String.class);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

        loaded = false;

        firebaseAuth = FirebaseAuth.getInstance();
        firestore = FirebaseFirestore.getInstance();

        // Reads the shared variables document once. The callback runs on the main thread after
        // onCreate returns, so supportChatButton, assigned further down, is already set when it
        // runs.
        firestore.collection("variables").document("variables").get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                if(task.isSuccessful()) {
                    DocumentSnapshot document = task.getResult();
                    if(document.exists()) {
                        // String.valueOf stores numbers and other value types as their text.
                        whatsappContact = String.valueOf(document.getData().get("whatsapp_contact"));
                        copyright = String.valueOf(document.getData().get("copyright"));
                        copyrightText.setText(copyright);

                        // The support button becomes visible half a second after the contact is
                        // stored, so a tap on it uses that stored number.
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                supportChatButton.setVisibility(View.VISIBLE);
                            }
                        }, 500);
                    }
                }
            }
        });

        // Only the code "lg" gets a display name, so the language toast appears only for that
        // code. The localized context and resources are built for every code.
        languageCode = LanguageHelper.getLanguage(MainActivity.this);

        if(languageCode.equalsIgnoreCase("lg")) {
            languageName = "Luganda";
        }

        localizedContext = LanguageHelper.setLocale(MainActivity.this, languageCode);
        resources = localizedContext.getResources();

        if(languageName!=null) {
            Toast.makeText(getApplicationContext(), languageName + " Set", Toast.LENGTH_LONG).show();
        }

        //Drawer initialization
        drawerLayout = findViewById(R.id.drawerLayout);
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.open, R.string.close);
        toolbar = findViewById(R.id.nav_action);
        setSupportActionBar(toolbar);

        drawerLayout.addDrawerListener(drawerToggle);

        // syncState matches the drawer icon to the drawer's current open or closed state. The
        // arrow is then tinted white.
        drawerToggle.syncState();
        drawerToggle.getDrawerArrowDrawable().setColor(getResources().getColor(R.color.white));

        ActionBar actionBar = getSupportActionBar();

        if (getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        phoneNumber = UserPrefs.getLoginName(this);
        userFirstName = UserPrefs.getFirstName(this);
        userLastName = UserPrefs.getLastName(this);
        // Replaces the first "0" wherever it occurs; for a login name "0712345678" this gives
        // "256712345678".
        msisdn = (phoneNumber).replaceFirst("0", "256");

        // Links this device's push registration to msisdn. The completion callback ignores the
        // result.
        OneSignal.setExternalUserId(msisdn, new OneSignal.OSExternalUserIdUpdateCompletionHandler() {
            @Override
            public void onComplete(JSONObject ids) {
            }
        });

        JSONObject properties = new JSONObject();
        try {
            properties.put("full_name", userFirstName+" "+userLastName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        OneSignal.sendTags(properties);

        //nav side text declaration
        navigationView = findViewById(R.id.nav_view);
        View header = navigationView.getHeaderView(0);

        navNameText = header.findViewById(R.id.nav_text);
        loginNameText = findViewById(R.id.tv_loginname);

        //nav side picture
        navImage = header.findViewById(R.id.imageView5);

        // Marks the first drawer item checked. onStart repeats this every time the screen becomes
        // visible.
        navigationView.getMenu().getItem(0).setChecked(true);

        progressHome = findViewById(R.id.progresshome);

        airtimePayButton = findViewById(R.id.airtime_pay_pdtn);
        yakaPayButton = findViewById(R.id.yaka_pay_pdtn);
        schoolPayButton = findViewById(R.id.school_pay_pdtn);
        nationalPayButton = findViewById(R.id.national_pay_pdtn);
        donateButton = findViewById(R.id.donate_pdtn);
        supportChatButton = findViewById(R.id.support_chat_button);
        viewOtherButton = findViewById(R.id.btnViewOther);
        otherCard = findViewById(R.id.card_view_other);
        addMoneyButton = findViewById(R.id.add_money);
        walletTextView = findViewById(R.id.textViewWallet);
        headerSeparator = findViewById(R.id.diary_header_separator1);

        //Handles the add money button click event
        addMoneyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, tap2paypdtnWalletTopUpActivity.class);
                // Uses the same "UGX " prefix as the wallet text. Before the first wallet reply,
                // string concatenation makes this "UGX null".
                intent.putExtra("wallet_balance","UGX "+walletBalance);
                intent.putExtra("business_name","Wallet topup");
                intent.putExtra("is_semi_production","true");
                startActivity(intent);
            }
        });

        //Handles the support chat button click event
        supportChatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openWhatsApp();
            }
        });

        //Handles the view other button click event
        viewOtherButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                otherCard.setVisibility(View.VISIBLE);
                viewOtherButton.setVisibility(View.GONE);
            }
        });

        //Handles the national pay button click event
        nationalPayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, tap2paypdtnListActivity.class);
                startActivity(intent);
            }
        });

        //Handles the school pay button click event
        schoolPayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, tap2paypdtnListActivityschools.class);
                startActivity(intent);
            }
        });

        //Handles the airtime pay button click event
        airtimePayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Three gates apply in order: the service status must be true, the balance must
                // parse, and it must be at least 500. Locale.US parsing reads "1,500" as 1500,
                // while "499.99" truncates to 499 and gets the top-up toast.
                if(Boolean.TRUE.equals(serviceAvailable)) {
                    try {
                        NumberFormat format = NumberFormat.getInstance(Locale.US);
                        Number number = format.parse(walletBalance);
                        if(number.intValue() >= 500) {
                            Intent intent = new Intent(MainActivity.this, tap2paypdtnDataAirtimeListActivity.class);
                            intent.putExtra("wallet_balance",walletBalance);
                            // Boolean fields go through the Serializable overload of putExtra, so
                            // a status that has not arrived yet reaches the next screen as null
                            // rather than false.
                            intent.putExtra("interswitch_airtime",airtimeEnabled);
                            intent.putExtra("interswitch_data",dataEnabled);
                            intent.putExtra("business_name","Airtime");
                            intent.putExtra("is_semi_production","true");
                            startActivity(intent);
                        } else {
                            Toasty.normal(getApplicationContext(), "Press + button to topup your wallet with atleast UGX 500 to buy airtime or data", Toast.LENGTH_LONG).show();
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                } else {
                    Toasty.normal(getApplicationContext(), "Service temporary unavailable, please try again later.", Toast.LENGTH_LONG).show();
                }
            }
        });

        //Handles the yaka pay button click event
        yakaPayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(Boolean.TRUE.equals(serviceAvailable)) {
                    try {
                        NumberFormat format = NumberFormat.getInstance(Locale.US);
                        Number number = format.parse(walletBalance);
                        // Bill payments need at least 2000: "2,000" passes, while "1,999.50"
                        // truncates to 1999 and gets the top-up toast.
                        if (number.intValue() >= 2000) {
                            Intent intent = new Intent(MainActivity.this, tap2paypdtnBillPaymentsListActivity.class);
                            intent.putExtra("wallet_balance", walletBalance);
                            intent.putExtra("interswitch_yaaka", yakaEnabled);
                            intent.putExtra("interswitch_postpaid", postpaidEnabled);
                            intent.putExtra("interswitch_nwsc", nwscEnabled);
                            intent.putExtra("interswitch_paytv", payTvEnabled);
                            intent.putExtra("business_name", "UMEME Prepaid (Yaka)");
                            intent.putExtra("is_semi_production", "true");
                            startActivity(intent);
                        } else {
                            Toasty.normal(getApplicationContext(), "Press + button to topup your wallet with atleast UGX 2,000 to buy yaka or pay TV", Toast.LENGTH_LONG).show();
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                } else {
                    Toasty.normal(getApplicationContext(), "Service temporary unavailable, please try again later.", Toast.LENGTH_LONG).show();
                }
            }
        });

        //Handles the donate button click event
        donateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, tap2donatepdtnListActivity.class);
                startActivity(intent);
            }
        });

        // The Wi-Fi and mobile branches do the same thing: run the check, then reload the session
        // when exited is true. With no active network, only the check runs.
        networkReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ConnectivityManager connectivityManager =
                        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
                if (netInfo != null) {
                    if (netInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                        InternetConnectionChecker internetObject = new InternetConnectionChecker(MainActivity.this);
                        internetObject.showNoInternetDialog();
                        if(exited){
                            loadSession();
                        }
                    } else if (netInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                        InternetConnectionChecker internetObject = new InternetConnectionChecker(MainActivity.this);
                        internetObject.showNoInternetDialog();
                        if(exited){
                            loadSession();
                        }
                    }
                } else {
                    InternetConnectionChecker internetObject = new InternetConnectionChecker(MainActivity.this);
                    internetObject.showNoInternetDialog();
                }
            }
        };
        // Registered here and removed in onDestroy.
        registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        loginNameText.setText("Hello "+capitalize(userFirstName)+",");
        navNameText.setText("User Id: "+phoneNumber);

        // The same login gate as loadSession, plus the user-detail task, which only onCreate
        // starts.
        if (!UserPrefs.isLoggedIn(this)) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        } else {
            accountPhone = UserPrefs.getLoginName(this);
            tokenStore = new EncryptedPreferences.Builder(this).withEncryptionPassword(accountPhone).build();
            token = tokenStore.getString("PP_TOKEN", "");
            apiClient = new ApiClient(this);

            serviceStatusTaskRef = new MainActivity.ServiceStatusTask();
            serviceStatusTaskRef.execute((Void) null);

            interswitchTaskRef = new MainActivity.InterswitchStatusTask();
            interswitchTaskRef.execute((Void) null);

            walletTaskRef = new MainActivity.WalletTask();
            walletTaskRef.execute((Void) null);

            // Queued last on the serial executor, so userId, organization and the account flags
            // arrive after the wallet reply.
            userDetailTaskRef = new MainActivity.UserDetailTask();
            userDetailTaskRef.execute((Void) null);
        }

        navigationView.setNavigationItemSelectedListener(
                new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    case R.id.nav_business_wallet_pdtn: {
                        Intent intent = new Intent(MainActivity.this, businesswalletListActivity.class);
                        startActivity(intent);
                        drawerLayout.closeDrawers();
                        return true;
                    }
                    case R.id.nav_businessdashboard_pdtn: {
                        Intent intent = new Intent(MainActivity.this, businessdashboardpdtnListActivity.class);
                        startActivity(intent);
                        drawerLayout.closeDrawers();
                        return true;
                    }
                    // userId and organization come from the user-detail reply. A tap before that
                    // reply arrives sends null extras.
                    case R.id.nav_collections_scan2pay_pdtn: {
                        Intent intent = new Intent(MainActivity.this, businessscan2paycollectionspdtnListActivity.class);
                        intent.putExtra("id", userId);
                        intent.putExtra("business_name", organization);
                        startActivity(intent);
                        drawerLayout.closeDrawers();
                        return true;
                    }
                    case R.id.nav_collections_tap2pay_pdtn: {
                        Intent intent = new Intent(MainActivity.this, businesstap2paycollectionspdtnListActivity.class);
                        intent.putExtra("id", userId);
                        intent.putExtra("business_name", organization);
                        startActivity(intent);
                        drawerLayout.closeDrawers();
                        return true;
                    }
                    // Opens the PIN screen with type 4. Unlike the other items, this one leaves
                    // the drawer open.
                    case R.id.nav_lock: {
                        Intent intent = new Intent(MainActivity.this, CustomPinActivity.class);
                        intent.putExtra("type", 4);
                        startActivity(intent);
                        return true;
                    }
                    case R.id.nav_logout: {
                        AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create();
                        alertDialog.setTitle("Exit!");
                        alertDialog.setMessage("Do you want to logout of the app?");
                        alertDialog.setCancelable(false);

                        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "YES", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                // Clears every entry in the default shared preferences before
                                // returning to the login screen, and only after the user confirms
                                // with YES.
                                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit();
                                editor.clear();
                                editor.commit();
                                Intent intent = new Intent(MainActivity.this, LoginActivity.class);
                                startActivity(intent);
                                finish();
                            }
                        });

                        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "NO", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        alertDialog.show();
                        return true;
                    }
                    case R.id.nav_payments_scan2pay_pdtn: {
                        Intent intent = new Intent(MainActivity.this, userpaymentsscan2paypdtnListActivity.class);
                        startActivity(intent);
                        drawerLayout.closeDrawers();
                        return true;
                    }
                    case R.id.nav_payments_tap2donate_pdtn: {
                        Intent intent = new Intent(MainActivity.this, userdonationstap2paypdtnListActivity.class);
                        startActivity(intent);
                        drawerLayout.closeDrawers();
                        return true;
                    }
                    case R.id.nav_payments_tap2pay_pdtn: {
                        Intent intent = new Intent(MainActivity.this, userpaymentstap2paypdtnListActivity.class);
                        startActivity(intent);
                        drawerLayout.closeDrawers();
                        return true;
                    }
                    case R.id.nav_profile: {
                        Intent intent = new Intent(MainActivity.this, language_translator.class);
                        startActivity(intent);
                        drawerLayout.closeDrawers();
                        return true;
                    }
                    case R.id.nav_schoolpayments_pdtn: {
                        Intent intent = new Intent(MainActivity.this, schoolpaymentstap2paypdtnListActivity.class);
                        startActivity(intent);
                        drawerLayout.closeDrawers();
                        return true;
                    }
                    case R.id.nav_userdashboard_pdtn: {
                        Intent intent = new Intent(MainActivity.this, userdashboardpdtnListActivity.class);
                        startActivity(intent);
                        drawerLayout.closeDrawers();
                        return true;
                    }
                    case R.id.nav_utilitypayments_pdtn: {
                        Intent intent = new Intent(MainActivity.this, tap2paypdtnListActivityUtilityPayments.class);
                        intent.putExtra("is_semi_production","true");
                        startActivity(intent);
                        drawerLayout.closeDrawers();
                        return true;
                    }
                    // Any other item only closes the drawer and still reports the selection as
                    // handled.
                    default:
                        drawerLayout.closeDrawers();
                        return true;
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) { //Inflates the options menu
        getMenuInflater().inflate(R.menu.main_side, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        // Removes the receiver registered in onCreate and dismisses the loading dialog, so neither
        // outlives this activity.
        if (networkReceiver != null)
            this.unregisterReceiver(networkReceiver);
        hideLoading();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle consumes the drawer-icon tap first. Only other items reach the switch below.
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        else {
            switch (item.getItemId()) {
                case R.id.action_contact_us:
                    // Opens a mail composer with a fixed recipient, a fixed subject and an empty
                    // body.
                    EmailIntentBuilder.from(this).to("info@walletly.example")
                            .subject("Walletly Response")
                            .body("")
                            .start();
                    return true;
                case R.id.action_donate:
                    startActivity(new Intent(this, tap2donatepdtnListActivity.class));
                    return true;
                case R.id.action_rate:
                    Toasty.normal(getApplicationContext(), "Rate App on PlayStore", Toast.LENGTH_LONG).show();
                    openPlayStore();
                    return true;
                case R.id.action_scan:
                    startActivity(new Intent(this, scan2paypdtnBusinessDuties.class));
                    return true;
                case R.id.action_share:
                    // Any exception while building or starting the share chooser is swallowed, and
                    // the item still reports handled.
                    try {
                        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Walletly");
                        String shareMessage = "\nWalletly App Download link\n\n";
                        shareMessage = shareMessage + "https://play.google.com/store/apps/details?id=com.veldevik.veldevik&hl=en_US";
                        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareMessage);
                        startActivity(Intent.createChooser(shareIntent, "Share Link Using"));
                    } catch (Exception e) {
                    }
                    return true;
                case R.id.action_whatsapp_us:
                    openWhatsApp();
                    return true;
                case R.id.nav_logout:
                    // Logs out at once, without the confirmation dialog that the drawer's logout
                    // item shows.
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit();
                    editor.clear();
                    editor.commit();
                    startActivity(new Intent(this, LoginActivity.class));
                    finish();
                    return true;
                case R.id.nav_settings:
                    Toast.makeText(getApplicationContext(), "Settings", Toast.LENGTH_SHORT).show();
                    return true;
            }
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onRestart() {
        // Coming back from a stopped state runs the connectivity check again and, once exited is
        // true, reloads the status and wallet data.
        super.onRestart();
        InternetConnectionChecker internetObject = new InternetConnectionChecker(this);
        internetObject.showNoInternetDialog();
        if(exited){
            loadSession();
        }
    }

    @Override
    protected void onResume() { //Re-checks the connection and refreshes the version text
        super.onResume();
        InternetConnectionChecker internetObject = new InternetConnectionChecker(this);
        internetObject.showNoInternetDialog();

        //Shows the current version name
        try {
            // The version text is refreshed on every resume, using the same lookup as onCreate.
            PackageInfo pinfo = getApplicationContext().getPackageManager().getPackageInfo(getPackageName(), 0);
            String versionName = pinfo.versionName;
            versionText.setText("Version: "+versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

    }

    /**
     * Runs before super.onStart, so the first drawer item is checked again each time the screen
     * becomes visible.
     */
    @Override
    protected void onStart(){
        //Sets the first item checked on the navigation drawer
        navigationView.getMenu().getItem(0).setChecked(true);
        super.onStart();
    }

    @Override
    protected void onStop(){
        super.onStop();
    }

    /**
     * doInBackground calls the API off the main thread. onPostExecute runs on the main thread, so
     * the parse step can update views.
     */
    public class UserDetailTask extends AsyncTask<Void, Void, String> {

        UserDetailTask() {

        }

        @Override
        protected String doInBackground(Void... params) {
            // Sends the token read at load time; an empty token is sent as it is.
            return apiClient.get("user/detail", token);
        }

        @Override
        protected void onPostExecute(final String json) {
            userDetailTaskRef = null;
            parseUserDetails(json);
        }

        @Override
        protected void onCancelled() {
            userDetailTaskRef = null;
        }
    }

    /**
     * Fetches the wallet list. Its reply drives the balance text, the dismissal of the loading
     * dialog and the logout path in parseWalletBalance.
     */
    public class WalletTask extends AsyncTask<Void, Void, String> {

        WalletTask() {

        }

        @Override
        protected String doInBackground(Void... params) {
            return apiClient.get("user/wallet_details/", token);
        }

        @Override
        protected void onPostExecute(final String json) {
            walletTaskRef = null;
            // Clears the reference first, then parses, including the "Error: " replies that
            // parseWalletBalance separates from server replies.
            parseWalletBalance(json);
        }

        @Override
        protected void onCancelled() {
            walletTaskRef = null;
        }
    }


    /**
     * Fetches the overall service status for parseServiceStatus. The progress type is String, but
     * no progress is published.
     */
    public class ServiceStatusTask extends AsyncTask<Void, String, String> {

        ServiceStatusTask() {

        }

        @Override
        protected String doInBackground(Void... params) {
            return apiClient.get("interswitch-service-status/", token);
        }

        @Override
        protected void onPostExecute(final String json) {
            serviceStatusTaskRef = null;
            parseServiceStatus(json);
        }

        @Override
        protected void onCancelled() {
            serviceStatusTaskRef = null;
        }
    }

    /**
     * Fetches the per-aggregator status list, which sets the flags that the airtime and bill
     * buttons pass on.
     */
    public class InterswitchStatusTask extends AsyncTask<Void, String, String> {

        InterswitchStatusTask() {

        }

        @Override
        protected String doInBackground(Void... params) {
            return apiClient.get("interswitch-service-status-all/", token);
        }

        @Override
        protected void onPostExecute(final String json) {
            interswitchTaskRef = null;
            // Runs on the main thread, so flag updates are ordered with the button handlers that
            // read them.
            parseInterswitchStatuses(json);
        }

        @Override
        protected void onCancelled() {
            interswitchTaskRef = null;
        }
    }
}
